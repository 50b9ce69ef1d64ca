package com.zallato.hd.slideshow.animation;

import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;

/**
 * Subclasses of Animation that implement Combinable ensure that they can be combined with others
 *
 */
public interface Combinable {
	/**
	 * The AnimatorSet that this does
	 */
	AnimatorSet getAnimatorSet();
	
	/**
	 * The duration of this animation
	 * @return
	 */
	long getDuration();
	
	/**
	 * Have the animation actually start
	 */
	void animate();

	/**
	 * Setters return the Animation itself so configuration calls can chain before animate().
	 */
	Animation setDuration(long duration);

	Animation setInterpolator(TimeInterpolator interpolator);

	Animation setListener(AnimationListener listener);
}
