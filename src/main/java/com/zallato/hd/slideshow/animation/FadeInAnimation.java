/*
 * Fades a view from fully transparent to opaque, by default over 500 ms with an
 * accelerate-decelerate curve. Each getAnimatorSet call builds a new set from the current
 * interpolator and duration, so the chainable setters take effect only if called before it or
 * animate.
 */
package com.zallato.hd.slideshow.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class FadeInAnimation extends Animation implements Combinable {

	TimeInterpolator interpolator;
	long duration;
	AnimationListener listener;

	public FadeInAnimation(View view) {
		super();

		this.view = view;

		interpolator = new AccelerateDecelerateInterpolator();
		duration = 500L;
		listener = null;
	}

	@Override
	public void animate() {
		this.getAnimatorSet().start();
	}

	@Override
	public AnimatorSet getAnimatorSet() {
		// Runs on every call, even if the set is never started, so a hidden view becomes visible
		// at once with alpha 0.
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);

		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(view, View.ALPHA, 1));
		set.setInterpolator(interpolator);
		set.setDuration(duration);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The listener is read when the animation ends, so one set after start is still
				// notified.
				if (getListener() != null)
					getListener().onAnimationEnd(FadeInAnimation.this);				
			}
		});

		return set;
	}

	public TimeInterpolator getInterpolator() {
		return interpolator;
	}

	@Override
	public FadeInAnimation setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
		return this;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public FadeInAnimation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public AnimationListener getListener() {
		return listener;
	}

	@Override
	public FadeInAnimation setListener(AnimationListener listener) {
		this.listener = listener;
		return this;
	}
}
