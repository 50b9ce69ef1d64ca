/*
 * Builds an AnimatorSet that takes a view's alpha to 0 and then hides the view and sets its alpha
 * back to 1. When the set ends, the listener held at that moment is told. animate() builds and
 * starts a set; getAnimatorSet() returns an unstarted one, so a caller can combine it with other
 * animators.
 */
package com.zallato.hd.slideshow.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Fades a view from opaque to transparent, then hides it and restores its alpha; defaults are
 * 500 ms with accelerate-decelerate easing.
 */
public class FadeOutAnimation extends Animation implements Combinable {

	TimeInterpolator interpolator;
	long duration;
	/**
	 * Null by default; checked at the end of each run.
	 */
	AnimationListener listener;

	public FadeOutAnimation(View view) {
		super();

		this.view = view;

		interpolator = new AccelerateDecelerateInterpolator();
		duration = 500L;
		listener = null;
	}

	@Override
	public void animate() {
		// Each call builds a fresh set, so changes made through the setters apply to the next run.
		this.getAnimatorSet().start();
	}

	@Override
	public AnimatorSet getAnimatorSet() {
		// The interpolator, duration and listener are read now. Changing them afterwards leaves a
		// set already returned unaffected, except for the listener, which is read when the set
		// ends.
		AnimatorSet set = new AnimatorSet();
		// Runs from the view's current alpha down to 0.
		set.play(ObjectAnimator.ofFloat(view, View.ALPHA, 0));
		set.setInterpolator(interpolator);
		set.setDuration(duration);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.INVISIBLE);
				// Alpha is reset only after the view is hidden, so the view never flashes back.
				view.setAlpha(1f);
				// The listener is looked up when the fade ends, so a listener set during the run
				// is the one notified.
				if (getListener() != null)
					getListener().onAnimationEnd(FadeOutAnimation.this);
			}
		});

		return set;
	}

	public TimeInterpolator getInterpolator() {
		return interpolator;
	}

	@Override
	public FadeOutAnimation setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
		return this;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public FadeOutAnimation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public AnimationListener getListener() {
		return listener;
	}

	@Override
	public FadeOutAnimation setListener(AnimationListener listener) {
		this.listener = listener;
		return this;
	}
}
