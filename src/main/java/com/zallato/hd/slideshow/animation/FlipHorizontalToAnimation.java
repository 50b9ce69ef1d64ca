package com.zallato.hd.slideshow.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Turns a view about its vertical axis like a card: the view turns away for the first half of the
 * duration and is hidden, then the flip-to view turns in from the other side.
 */
public class FlipHorizontalToAnimation extends Animation {

	View flipToView;
	long duration = 500L;

	public FlipHorizontalToAnimation(View view) {
		this.view = view;
	}

	public FlipHorizontalToAnimation setFlipToView(View flipToView) {
		this.flipToView = flipToView;
		return this;
	}

	public FlipHorizontalToAnimation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public void animate() {
		ObjectAnimator out = ObjectAnimator.ofFloat(view, View.ROTATION_Y, 0f, 90f);
		out.setInterpolator(new AccelerateInterpolator());
		out.setDuration(duration / 2);
		out.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.INVISIBLE);
				view.setRotationY(0f);
				flipToView.setRotationY(-90f);
				flipToView.setVisibility(View.VISIBLE);
			}
		});
		ObjectAnimator in = ObjectAnimator.ofFloat(flipToView, View.ROTATION_Y, -90f, 0f);
		in.setInterpolator(new DecelerateInterpolator());
		in.setDuration(duration / 2);

		AnimatorSet set = new AnimatorSet();
		set.playSequentially(out, in);
		set.start();
	}
}
