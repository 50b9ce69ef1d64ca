/*
 * Moves a view sideways by its own width with ease-in-out timing, uncovering what lies beneath it.
 * When the move ends, the view is hidden and its translation reset to 0, so it is back in place
 * for its next use.
 */
package com.zallato.hd.slideshow.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Slides a view out of its place sideways by its own width, uncovering what lies underneath,
 * then hides it and puts it back. Directions: 1 left, 2 right.
 */
public class SlideOutUnderneathAnimation extends Animation {

	/**
	 * Any value other than 2 slides left, not only 1.
	 */
	int direction = 1;
	long duration = 500L;

	public SlideOutUnderneathAnimation(View view) {
		this.view = view;
	}

	public SlideOutUnderneathAnimation setDirection(int direction) {
		this.direction = direction;
		return this;
	}

	public SlideOutUnderneathAnimation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public void animate() {
		// 1 slides it out to the left, 2 to the right.
		ObjectAnimator slide = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
				direction == 2 ? view.getWidth() : -view.getWidth());
		slide.setInterpolator(new AccelerateDecelerateInterpolator());
		slide.setDuration(duration);
		slide.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.INVISIBLE);
				// The translation is reset only after the view is hidden, so the snap back is
				// never visible.
				view.setTranslationX(0f);
			}
		});
		slide.start();
	}
}
