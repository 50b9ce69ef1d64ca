/*
 * Flips from the view to the flip-to view about the vertical axis, by rotating around Y.
 */
package com.zallato.hd.slideshow.animation;

import android.view.View;

/** Flips to the other view about the vertical axis. */
public class FlipHorizontalToAnimation extends FlipToAnimation {

	public FlipHorizontalToAnimation(View view) {
		super(view, View.ROTATION_Y);
	}
}
