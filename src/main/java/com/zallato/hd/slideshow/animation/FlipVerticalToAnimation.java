/*
 * Flips from the view to the flip-to view about the horizontal axis, by rotating around X.
 */
package com.zallato.hd.slideshow.animation;

import android.view.View;

/** Flips to the other view about the horizontal axis. */
public class FlipVerticalToAnimation extends FlipToAnimation {

	public FlipVerticalToAnimation(View view) {
		super(view, View.ROTATION_X);
	}
}
