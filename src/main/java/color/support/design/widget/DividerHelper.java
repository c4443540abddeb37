/*
 * Draws a horizontal divider along the bottom of the host view's locally visible area, using two
 * strokes of the same thickness. A full-width background line is drawn first, then a colored line
 * inset by a margin. updateCurrentRange drives both the inset and the thickness: as the range goes
 * from 0 to 1, the margins shrink to zero and the stroke thins from the max height to the min
 * height. The host must call draw from its own drawing pass, and nothing appears until
 * setDrawDivider(true) is called.
 */
package color.support.design.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import androidx.core.math.MathUtils;
import androidx.core.view.ViewCompat;

public class DividerHelper {
    /**
     * Sizes in dp; the constructor converts them to pixels using the display density.
     */
    private static final int DIVIDER_MAX_HEIGHT = 3;
    private static final int DIVIDER_MIN_HEIGHT = 1;
    private static final int DIVIDER_MARGIN = 24;

    public static final int DIVIDER_COLOR = Color.argb(16, 0, 0, 0);
    public static final int DIVIDER_BACKGROUND_COLOR = Color.argb(16, 255, 255, 255);

    private int mDividerMaxHeight;

    private int mDividerMinHeight;

    private int mDividerCurrentHeight;

    private int mDividerColor;

    private int mDividerBackgroundColor;

    private boolean mIsDrawDivider;

    private Paint mPaint;

    private View mView;


    private Point mStartPoint;

    private Point mEndPoint;

    private float mCurrentRange;

    private int mDividerMargin;

    public DividerHelper(View view) {
        mView = view;
        float density = view.getContext().getResources().getDisplayMetrics().density;
        mDividerMaxHeight = Math.round(DIVIDER_MAX_HEIGHT * density);
        mDividerMinHeight = Math.round(DIVIDER_MIN_HEIGHT * density);
        mDividerCurrentHeight = mDividerMaxHeight;
        mDividerColor = DIVIDER_COLOR;
        mDividerBackgroundColor = DIVIDER_BACKGROUND_COLOR;
        mDividerMargin = Math.round(density * DIVIDER_MARGIN);
        mPaint = new Paint();
        mCurrentRange = 0;
        mStartPoint = new Point();
        mEndPoint = new Point();
    }

    /**
     * The background stroke covers the full view width, so the inset colored stroke sits over it,
     * and the uncovered ends show only the background color.
     */
    public void draw(Canvas canvas) {
        if (!mIsDrawDivider) {
            return;
        }
        updateDrawPosition(canvas);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDividerCurrentHeight);
        mPaint.setColor(mDividerBackgroundColor);
        Path backgroundPath = new Path();
        backgroundPath.moveTo(0, mStartPoint.y);
        backgroundPath.lineTo(mView.getWidth(), mEndPoint.y);
        canvas.drawPath(backgroundPath, mPaint);

        Path path = new Path();
        mPaint.setColor(mDividerColor);
        path.moveTo(mStartPoint.x, mStartPoint.y);
        path.lineTo(mEndPoint.x, mEndPoint.y);
        canvas.drawPath(path, mPaint);
    }

    private void updateDrawPosition(Canvas canvas) {
        // Example at density 2: the margin is 48px, so a range of 0.5 gives x = 24 and a range of
        // 1 gives x = 0.
        mStartPoint.x = Math.round(mDividerMargin * (1 - mCurrentRange));
        Rect rect = new Rect();
        mView.getLocalVisibleRect(rect);
        // Subtracting half the stroke width centers the stroke so that it ends at the visible
        // bottom edge instead of spilling below it.
        mStartPoint.y =  rect.bottom - mDividerCurrentHeight / 2;
        mEndPoint.x =  Math.round(mView.getMeasuredWidth() - mDividerMargin * (1 - mCurrentRange));
        mEndPoint.y =  mStartPoint.y;
    }

    public void updateCurrentRange(float currentRange) {
        currentRange = MathUtils.clamp(currentRange, 0, 1);
        // The height is recomputed and a redraw posted only when the clamped range actually
        // changes.
        if (mCurrentRange != currentRange) {
            mCurrentRange = currentRange;
            // Example at density 2: max 6 and min 2, so a range of 0.5 gives 2 + round(4 * 0.5) =
            // 4.
            mDividerCurrentHeight = mDividerMinHeight + Math.round(((float)(mDividerMaxHeight - mDividerMinHeight)) * (1 - currentRange));
            ViewCompat.postInvalidateOnAnimation(mView);
        }
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
    }

    public void setDividerBackgroundColor(int dividerBackgroundColor) {
        mDividerBackgroundColor = dividerBackgroundColor;
    }

    /**
     * Does not recompute mDividerCurrentHeight; the new bound takes effect at the next changed
     * updateCurrentRange call.
     */
    public void setDividerMaxHeight(int dividerMaxHeight) {
        mDividerMaxHeight = dividerMaxHeight;
    }

    public int getDividerMaxHeight() {
        return mDividerMaxHeight;
    }

    public void setDividerMinHeight(int dividerMinHeight) {
        mDividerMinHeight = dividerMinHeight;
    }

    public int getDividerMinHeight() {
        return mDividerMinHeight;
    }


    public int getCurrentHeight() {
        return  mDividerCurrentHeight;
    }

    public void setDrawDivider(boolean isDraw) {
        mIsDrawDivider = isDraw;
        ViewCompat.postInvalidateOnAnimation(mView);
    }

    public void setDividerMargin(int margin) {
        mDividerMargin = margin;
    }

    public int getDividerMargin() {
        return mDividerMargin;
    }
    /**
     * Unlike updateCurrentRange, this posts no invalidation, so the new height shows only on the
     * next redraw.
     */
    public void setCurrentHeight(int currentHeight) {
        if (mDividerCurrentHeight != currentHeight) {
            mDividerCurrentHeight = currentHeight;
        }
    }
}
