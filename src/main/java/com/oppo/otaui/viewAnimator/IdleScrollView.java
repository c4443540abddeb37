/*
 * A ScrollView that asks its ancestors not to intercept on every intercept check, so its own
 * scrolling keeps the touch gesture.
 */
package com.oppo.otaui.viewAnimator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class IdleScrollView extends ScrollView {
    public IdleScrollView(Context context) {
        super(context, null);
    }

    public IdleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public IdleScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This runs on every check, including each DOWN, because the framework clears the disallow
        // flag when a new gesture starts.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }
}
