/*
 * A ScrollView that caps its own height relative to the screen, so long dialog content scrolls
 * instead of growing the dialog.
 */
package com.oppo.ota.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ScrollView;

public class DialogScrollView extends ScrollView {
    private Context mContext;

    public DialogScrollView(Context context) {
        super(context);
        init(context);
    }

    public DialogScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public DialogScrollView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Limit the height to at most 3/8 of the display height
        try {
            Display display = this.mContext.getDisplay();
            // With no display, the parent's height spec is used as is, and the same happens if
            // reading the display throws.
            if (display != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                // Integer.MIN_VALUE is the AT_MOST mode, so the view may be shorter than the cap
                // but never taller. On a 2400-pixel-high display the cap is 900 pixels, and it
                // replaces the parent's height spec entirely.
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((displayMetrics.heightPixels * 3) / 8, Integer.MIN_VALUE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
