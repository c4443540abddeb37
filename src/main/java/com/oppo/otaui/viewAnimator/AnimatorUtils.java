/*
 * Fades a view from fully transparent to opaque, with a duration and interpolator read from
 * resources. The two methods differ only in that the idle variant registers the caller's listener,
 * so that caller hears when the fade starts, ends or is cancelled.
 */
package com.oppo.otaui.viewAnimator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.oppo.ota.R;

public class AnimatorUtils {
    /**
     * ObjectAnimator turns this property name into the view's setAlpha(float) setter and calls it
     * by reflection on each frame.
     */
    private static final String ALPHA = "Alpha";

    public static void startFragmentIdleAlphaAnimator(View target, Context context, Animator.AnimatorListener listener){
        int costTime = context.getResources().getInteger(R.integer.oppo_animation_time_move_slow);
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, ALPHA,  0f, 1.0f);
        animator.setDuration(costTime);
        animator.setInterpolator(AnimationUtils.loadInterpolator(context, R.interpolator.oppo_curve_opacity_inout));
        // The listener is added before start() so that it also receives onAnimationStart.
        animator.addListener(listener);
        animator.start();
    }

    public static void startFragmentBusyAlphaAnimator(View target, Context context){
        int costTime = context.getResources().getInteger(R.integer.oppo_animation_time_move_slow);
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, ALPHA,  0f, 1.0f);
        animator.setDuration(costTime);
        animator.setInterpolator(AnimationUtils.loadInterpolator(context, R.interpolator.oppo_curve_opacity_inout));
        animator.start();
    }
}
