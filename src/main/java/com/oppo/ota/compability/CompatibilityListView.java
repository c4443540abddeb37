/*
 * A ListView that measures itself at the full height of all its rows instead of a bounded,
 * scrolling height.
 */
package com.oppo.ota.compability;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class CompatibilityListView extends ListView {
    public CompatibilityListView(Context context) {
        super(context);
    }

    public CompatibilityListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompatibilityListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an effectively unbounded height so all items are laid out
        int heightSize = View.MeasureSpec.getSize(Integer.MAX_VALUE >> 2);
        // Shifting right by two keeps the size within the 30 bits a MeasureSpec leaves for size,
        // since its top two bits hold the mode. AT_MOST lets the list take only the height its
        // rows need.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
