package com.zallato.hd.slideshow.animation;

/**
 * callback when an animation/transition has ended
 * @usage
 * <pre>
 * {
 * 	&#064;code
 * 	new AnimationListener() {
 * 
 * 		&#064;Override
 * 		public void onAnimationEnd(Animation animation) {
 * 			Log.v(TAG, &quot;animation ended&quot;);
 * 		}
 * 	};
 * }
 * </pre>
 */
public interface AnimationListener {
	/**
	 * Receives the finished Animation itself, not the underlying Animator.
	 */
	void onAnimationEnd(Animation animation);
}
