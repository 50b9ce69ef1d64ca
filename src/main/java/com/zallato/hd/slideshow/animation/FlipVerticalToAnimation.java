package com.zallato.hd.slideshow.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Turns a view about its horizontal axis like a card: the view turns away for the first half of the
 * duration and is hidden, then the flip-to view turns in from the other side.
 */
public class FlipVerticalToAnimation extends Animation {

	View flipToView;
	long duration = 500L;

	public FlipVerticalToAnimation(View view) {
		this.view = view;
	}

	public FlipVerticalToAnimation setFlipToView(View flipToView) {
		this.flipToView = flipToView;
		return this;
	}

	public FlipVerticalToAnimation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public void animate() {
		ObjectAnimator out = ObjectAnimator.ofFloat(view, View.ROTATION_X, 0f, 90f);
		out.setInterpolator(new AccelerateInterpolator());
		out.setDuration(duration / 2);
		out.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.INVISIBLE);
				view.setRotationX(0f);
				flipToView.setRotationX(-90f);
				flipToView.setVisibility(View.VISIBLE);
			}
		});
		ObjectAnimator in = ObjectAnimator.ofFloat(flipToView, View.ROTATION_X, -90f, 0f);
		in.setInterpolator(new DecelerateInterpolator());
		in.setDuration(duration / 2);

		AnimatorSet set = new AnimatorSet();
		set.playSequentially(out, in);
		set.start();
	}
}
