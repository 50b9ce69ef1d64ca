/*
 * Base type for transitions: each subclass keeps the view it acts on and runs its effect when
 * animate() is called.
 */
package com.zallato.hd.slideshow.animation;

import android.view.View;

/**
 * Base of the slideshow's transitions: each one animates its view when animate() is called.
 */
public abstract class Animation {
	/**
	 * Package-private and set by each subclass's constructor.
	 */
	View view;

	public abstract void animate();
}
