/*
 * Swells a view to three times its size while fading it to transparent, accelerating toward the
 * end. When the animation ends, the view is hidden and its scale and alpha go back to normal, so
 * the same view can be shown again later.
 */
package com.zallato.hd.slideshow.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Blows a view apart: it swells to three times its size while it fades away, then it is hidden
 * and its scale and alpha are restored.
 */
public class ExplodeAnimation extends Animation {

	/**
	 * Default length; setDuration changes it for later animate() calls.
	 */
	long duration = 500L;

	public ExplodeAnimation(View view) {
		this.view = view;
	}

	public ExplodeAnimation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public void animate() {
		AnimatorSet set = new AnimatorSet();
		// Each animator runs from the view's current value to the target, so a view that is
		// already scaled starts from that scale.
		set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 3f),
				ObjectAnimator.ofFloat(view, View.SCALE_Y, 3f),
				ObjectAnimator.ofFloat(view, View.ALPHA, 0f));
		set.setInterpolator(new AccelerateInterpolator());
		set.setDuration(duration);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The view is hidden first, so putting scale and alpha back to 1 never shows on
				// screen.
				view.setVisibility(View.INVISIBLE);
				view.setScaleX(1f);
				view.setScaleY(1f);
				view.setAlpha(1f);
			}
		});
		set.start();
	}
}
