/*
 * Turns one view away edge-on while accelerating, hides it, then turns the flip-to view in from
 * the opposite edge while decelerating. The two halves run one after the other through an
 * AnimatorSet. Subclasses choose only the rotation property, X or Y. setFlipToView must be called
 * before animate(), because both halves use that view.
 */
package com.zallato.hd.slideshow.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Turns a view about one axis like a card: the view turns away for the first half of the duration
 * and is hidden, then the flip-to view turns in from the other side.
 */
abstract class FlipToAnimation extends Animation {

	/**
	 * The rotation property to animate, ROTATION_X or ROTATION_Y, passed in by a subclass.
	 */
	private final Property<View, Float> rotation;
	View flipToView;
	long duration = 500L;

	FlipToAnimation(View view, Property<View, Float> rotation) {
		this.view = view;
		this.rotation = rotation;
	}

	public FlipToAnimation setFlipToView(View flipToView) {
		this.flipToView = flipToView;
		return this;
	}

	public FlipToAnimation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public void animate() {
		ObjectAnimator out = ObjectAnimator.ofFloat(view, rotation, 0f, 90f);
		out.setInterpolator(new AccelerateInterpolator());
		// Each half gets half the duration using integer division: 500 gives 250 ms each, and 501
		// gives 250 too.
		out.setDuration(duration / 2);
		out.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.INVISIBLE);
				// The outgoing view's rotation goes back to 0 while it is hidden, so it is upright
				// if it is shown again.
				rotation.set(view, 0f);
				// The incoming view is set edge-on before it is made visible, so it never shows at
				// its old angle.
				rotation.set(flipToView, -90f);
				flipToView.setVisibility(View.VISIBLE);
			}
		});
		// The start value is given explicitly, so this animator doesn't depend on the view's
		// rotation when the set starts.
		ObjectAnimator in = ObjectAnimator.ofFloat(flipToView, rotation, -90f, 0f);
		in.setInterpolator(new DecelerateInterpolator());
		in.setDuration(duration / 2);

		AnimatorSet set = new AnimatorSet();
		// The second half starts only after the first has ended and its listener has made the
		// swap.
		set.playSequentially(out, in);
		set.start();
	}
}
