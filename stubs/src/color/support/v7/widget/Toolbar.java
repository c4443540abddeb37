/* Stand-in for the vendor UI library's Toolbar: the androidx Toolbar with a bottom divider (drawn by
 * DividerHelper) that can be hidden, and an optional horizontally centred title. */
package color.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import color.support.design.widget.DividerHelper;

public class Toolbar extends androidx.appcompat.widget.Toolbar {
    private final DividerHelper mDividerHelper;
    private boolean mIsTitleCenterStyle;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDividerHelper = new DividerHelper(this);
        mDividerHelper.setDrawDivider(true);
    }

    public void hideDivider() {
        mDividerHelper.setDrawDivider(false);
    }

    public void setIsTitleCenterStyle(boolean isCenter) {
        mIsTitleCenterStyle = isCenter;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mIsTitleCenterStyle) {
            return;
        }
        // Moves the title view so that it is centred in the whole toolbar width.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), getTitle())) {
                child.offsetLeftAndRight((getWidth() - child.getWidth()) / 2 - child.getLeft());
                break;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        mDividerHelper.draw(canvas);
    }
}
