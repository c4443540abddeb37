/*
 * Abstract base for custom views whose drawing depends on a radius, scale, blur filter and alpha
 * that can change over time. Each setter stores its value and calls invalidate(), so changing a
 * property, whether directly or through an animator, schedules a redraw. Subclasses supply init,
 * the draw check and cancelAllAnimator, and they can report a finished animation through the
 * optional end callback.
 */
package com.oppo.otaui.viewAnimator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseUiView extends View {
    public static final String TAG = "BaseUiView";

    //Radius of the dynamic particle
    private int mRadius = 0;

    //Scale of the dynamic particle
    private float mScale = 0;

    /**
     * Starts at 0.1 while radius and scale start at 0; it is read and written through
     * getMBlurMarkFilter and setMBlurMarkFilter.
     */
    private float mRlurMarkFilter = 0.1f;

    /**
     * Starts at 255, the top of the usual 0–255 integer alpha range.
     */
    private int mAlpha = 255;

    /**
     * Stays null until setEndCallback runs, so a subclass that calls getEndCallback must allow for
     * null.
     */
    private OtaAnimatorCallback mEndCallback = null;

    public BaseUiView(Context context) {
        super(context);
    }

    public BaseUiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseUiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void init(Context context);

    public abstract boolean checkDrawEnable();

    public void setEndCallback(OtaAnimatorCallback callback) {
        this.mEndCallback = callback;
    }

    /**
     * Cancel all animators
     */
    public abstract boolean cancelAllAnimator();

    public OtaAnimatorCallback getEndCallback() {
        return this.mEndCallback;
    }

    public float getMScale() {
        return mScale;
    }

    public void setMScale(float mScale) {
        this.mScale = mScale;
        invalidate();
    }

    public void setMBlurMarkFilter(float mBlurMarkFilter) {
        this.mRlurMarkFilter = mBlurMarkFilter;
        invalidate();
    }

    public float getMBlurMarkFilter() {
        return this.mRlurMarkFilter;
    }

    public void setMRadius(int mRadius) {
        this.mRadius = mRadius;
        invalidate();
    }

    public int getMRadius() {
        return mRadius;
    }

    public int getMAlpha() {
        return mAlpha;
    }

    public void setMAlpha(int mAlpha) {
        this.mAlpha = mAlpha;
        invalidate();
    }

    public interface OtaAnimatorCallback {
        /**
         * The meaning of the boolean is decided by the subclass that calls it.
         */
        void isAnimatorEnd(boolean result);
    }

}
