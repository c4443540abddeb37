/* Stand-in for the vendor UI library's ColorSimpleLock: the PIN dots indicator (4 or 6 dots, one
 * filled per entered digit) with a shake animation for a wrong PIN that clears the dots. */
package com.color.support.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorSimpleLock extends View {
    private static final int DOT_COLOR = 0xFF333333;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotRadius;
    private final float mDotGap;
    private int mCount = 4;
    private int mFilled;

    public ColorSimpleLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mDotRadius = 6 * density;
        mDotGap = 20 * density;
        mPaint.setColor(DOT_COLOR);
        mPaint.setStrokeWidth(1.5f * density);
    }

    /** 0 for a 4-digit PIN, 1 for 6 digits. */
    public void setSimpleLockType(int type) {
        mCount = type == 1 ? 6 : 4;
        mFilled = 0;
        requestLayout();
        invalidate();
    }

    public void setOneCode(int digit) {
        if (mFilled < mCount) {
            mFilled++;
            invalidate();
        }
    }

    public void setDeleteLast(boolean deleteLast) {
        if (deleteLast && mFilled > 0) {
            mFilled--;
            invalidate();
        }
    }

    public Animator getFailedAnimator() {
        float shift = mDotGap / 2;
        ObjectAnimator shake = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0, shift, -shift, shift, -shift, 0);
        shake.setDuration(400);
        shake.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFilled = 0;
                invalidate();
            }
        });
        return shake;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(mCount * 2 * mDotRadius + (mCount - 1) * mDotGap) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(4 * mDotRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = 2 * mDotRadius + mDotGap;
        float x = (getWidth() - (mCount * step - mDotGap)) / 2 + mDotRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setStyle(i < mFilled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * step, y, mDotRadius, mPaint);
        }
    }
}
