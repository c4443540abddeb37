/* Stand-in for the vendor animation library's EffectiveAnimationView: an ImageView that records the
 * animation resource and shows a plain round placeholder instead of playing it (no animation engine). */
package com.coloros.anim;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EffectiveAnimationView extends ImageView {
    private static final int PLACEHOLDER_SIZE_DP = 120;
    private int mAnimationRes;

    public EffectiveAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimation(int rawRes) {
        mAnimationRes = rawRes;
    }

    /** Shows the placeholder once an animation has been set. */
    public void playAnimation() {
        if (mAnimationRes == 0 || getDrawable() != null) {
            return;
        }
        int size = Math.round(PLACEHOLDER_SIZE_DP * getResources().getDisplayMetrics().density);
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setShape(GradientDrawable.OVAL);
        placeholder.setColor(0xFFB8D4F5);
        placeholder.setSize(size, size);
        setImageDrawable(placeholder);
    }
}
