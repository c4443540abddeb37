/* Stand-in for the vendor UI library's ColorInstallLoadProgress: a rounded download/install button
 * that draws its state (0 ready, 1 running, 2 paused, 3 failed), a progress fill (0-100) while
 * running or paused, and its label (the last text or text id set). */
package com.color.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class ColorInstallLoadProgress extends View {
    private static final int COLOR_ACCENT = 0xFF2D7CF6;
    private static final int COLOR_TRACK = 0xFFE6E6E6;
    private static final int COLOR_RUNNING_FILL = 0xFF9CC4FB;
    private static final int COLOR_PAUSED_FILL = 0xFFC4C4C4;
    private static final int COLOR_TEXT_DARK = 0xDE000000;
    private static final int COLOR_TEXT_FAILED = 0xFFC62828;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mDensity;
    private int mState;
    private int mProgress;
    private int mGravity = Gravity.CENTER;
    private String mText = "";

    public ColorInstallLoadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
    }

    public void setState(int state) {
        mState = state;
        invalidate();
    }

    public int getState() {
        return mState;
    }

    public void setTextId(int resId) {
        setText(getResources().getString(resId));
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        setContentDescription(mText);
        requestLayout();
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(mTextPaint.measureText(mText) + 48 * mDensity);
        int height = Math.round(44 * mDensity);
        setMeasuredDimension(resolveSize(Math.max(width, Math.round(120 * mDensity)), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        mRect.set(0, 0, getWidth(), getHeight());
        mPaint.setColor(mState == 0 ? COLOR_ACCENT : COLOR_TRACK);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        if ((mState == 1 || mState == 2) && mProgress > 0) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth() * mProgress / 100f, getHeight());
            mPaint.setColor(mState == 1 ? COLOR_RUNNING_FILL : COLOR_PAUSED_FILL);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
            canvas.restore();
        }
        mTextPaint.setColor(mState == 0 ? 0xFFFFFFFF : (mState == 3 ? COLOR_TEXT_FAILED : COLOR_TEXT_DARK));
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        Rect container = new Rect(getPaddingLeft() + Math.round(radius), getPaddingTop(),
                getWidth() - getPaddingRight() - Math.round(radius), getHeight() - getPaddingBottom());
        Rect textBounds = new Rect();
        Gravity.apply(mGravity, Math.round(mTextPaint.measureText(mText)), Math.round(fm.descent - fm.ascent),
                container, textBounds, getLayoutDirection());
        canvas.drawText(mText, textBounds.left, textBounds.top - fm.ascent, mTextPaint);
    }
}
