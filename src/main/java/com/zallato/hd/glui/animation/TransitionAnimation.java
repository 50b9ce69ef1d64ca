/*
 * Animates a screen change using a captured ScreenTexture of the previous screen. A TransitionInfo
 * preset gives start and end alpha and scale for three layers: the texture drawn as a background
 * after clearing the buffer, a transform for the live content, and the texture drawn again as a
 * photo layer without clearing. Construction calls TransitionState.begin. Once advance finds the
 * animation stopped, it recycles the texture and calls TransitionState.end. applyProgress stores
 * the values that the two draw passes and applyTransform read.
 */
package com.zallato.hd.glui.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.zallato.hd.glui.gl.GLCanvas;
import com.zallato.hd.glui.gl.ScreenTexture;
import com.zallato.hd.glui.ui.GLView;
import com.zallato.hd.glui.ui.TransitionState;

public class TransitionAnimation extends Animation {
	public enum TransitionType {
		None,
		Outgoing,
		Incoming,
		PhotoIncoming
	}

	/**
	 * Presets are shared mutable instances, and PHOTO_INCOMING is the same object as INCOMING, so
	 * editing one edits the other.
	 */
	public static class TransitionInfo {
		// Declared first so that the instances below pick it up as their interpolator
		private static final Interpolator DECELERATE = new DecelerateInterpolator();
		public static final TransitionInfo OUTGOING = new TransitionInfo();
		public static final TransitionInfo INCOMING = new TransitionInfo();
		public static final TransitionInfo PHOTO_INCOMING = INCOMING;

		/**
		 * None yields null, which the constructor replaces with OUTGOING.
		 */
		private static TransitionInfo forType(TransitionType type) {
			switch (type) {
			case Incoming:
				return INCOMING;
			case Outgoing:
				return OUTGOING;
			case PhotoIncoming:
				return PHOTO_INCOMING;
			}
			return null;
		}

		public int duration = 330;

		/**
		 * Background and photo alphas default to 0, so drawFirstPass and drawSecondPass draw
		 * nothing unless a preset raises them.
		 */
		public float startAlpha =0.0f;
		public float endAlpha = 0.0f;
		public float startScale = 0.0f;
		public float endScale = 0.0f;
		public float startContentAlpha = 1.0f;
		public float endContentAlpha = 1.0f;
		public float startContentScale = 1.0f;
		public float endContentScale = 1.0f;

		public float photoStartAlpha = 0.0f;
		public float photoEndAlpha = 0.0f;
		public float photoStartScale = 0.0f;
		public float photoEndScale = 0.0f;

		public Interpolator interpolator = DECELERATE;

		static {
			OUTGOING.startAlpha = 0.5f;
			OUTGOING.endAlpha = 0.0f;
			OUTGOING.startScale = 1.0f;
			OUTGOING.endScale = 0.0f;
			OUTGOING.startContentAlpha = 0.5f;
			OUTGOING.endContentAlpha = 1.0f;
			OUTGOING.startContentScale = 3.0f;
			OUTGOING.endContentScale = 1.0f;

			INCOMING.photoStartAlpha = 1.0f;
			INCOMING.photoEndAlpha = 0.0f;
			INCOMING.photoStartScale = 1.0f;
			INCOMING.photoEndScale = 3.0f;
			INCOMING.startContentAlpha = 0.0f;
			INCOMING.endContentAlpha = 1.0f;
			INCOMING.startContentScale = 0.25f;
			INCOMING.endContentScale = 1.0f;
		}
	}

	private final TransitionInfo info;

	private float contentAlpha;
	private float backgroundAlpha;
	private float contentScale;
	private float backgroundScale;

	private float photoAlpha;
	private float photoScale;

	private ScreenTexture texture;

	public TransitionAnimation(TransitionType type, ScreenTexture texture) {
		this(TransitionInfo.forType(type), texture);
	}


	public TransitionAnimation(TransitionInfo info, ScreenTexture texture) {
		// A null info, including the one forType returns for None, falls back to OUTGOING.
		this.info = info == null ? TransitionInfo.OUTGOING : info;
		setDuration(this.info.duration);
		setInterpolator(this.info.interpolator);
		this.texture = texture;
		// Paired with TransitionState.end in advance once the animation stops.
		TransitionState.begin();
	}

	@Override
	public boolean advance(long time) {
		boolean more = super.advance(time);
		// isStarted is also false if advance runs before reset or setStartTime, since startTime
		// begins at -2. Advancing an unstarted transition therefore releases the texture too.
		if (!isStarted()) {
			if (texture != null) {
				texture.recycle();
				// Clearing the reference makes drawScaled return early and keeps later calls from
				// recycling it again.
				texture = null;
			}
			TransitionState.end();
		}
		return more;
	}

	@Override
	protected void applyProgress(float progress) {
		// Each value is start + (end - start) * progress. OUTGOING's startContentScale of 3.0 and
		// endContentScale of 1.0 give 2.0 at progress 0.5.
		contentScale = info.startContentScale + (info.endContentScale - info.startContentScale)
				* progress;
		contentAlpha = info.startContentAlpha + (info.endContentAlpha - info.startContentAlpha)
				* progress;

		backgroundAlpha = info.startAlpha + (info.endAlpha - info.startAlpha)
				* progress;
		backgroundScale = info.startScale + (info.endScale - info.startScale) * progress;

		// For INCOMING at progress 0.5 the photo layer sits at scale 2.0 and alpha 0.5; OUTGOING
		// leaves both at 0.
		photoScale = info.photoStartScale + (info.photoEndScale - info.photoStartScale) * progress;
		photoAlpha = info.photoStartAlpha + (info.photoEndAlpha - info.photoStartAlpha) * progress;
	}

	/**
	 * Draws the screen texture scaled about the view centre. clearBuffer clears the buffer to
	 * the background colour first.
	 */
	private void drawScaled(GLView view, GLCanvas canvas, float alpha, float scale,
			boolean clearBuffer) {
		if (texture == null) {
			return;
		}
		if (clearBuffer) {
			canvas.clearBuffer(view.getBackgroundColor());
		}
		// save and restore keep this alpha and transform from carrying over into the content
		// drawing.
		canvas.save();
		canvas.setAlpha(alpha);

		// Translating to the centre, scaling, and then drawing at -hw,-hh scales about the view
		// centre. An 800x480 texture in an 800x480 view at scale 3 covers x from -800 to 1600 and
		// y from -480 to 960.
		int hw = view.getWidth() / 2;
		int hh = view.getHeight() / 2;
		canvas.translate(hw, hh);
		canvas.scale(scale, scale, 1.0f);
		texture.draw(canvas, -hw, -hh);
		canvas.restore();
	}

	public void drawFirstPass(GLView view, GLCanvas canvas) {
		if (backgroundAlpha > 0f) {
			drawScaled(view, canvas, backgroundAlpha, backgroundScale, true);
		}
	}

	/**
	 * Changes the canvas matrix and alpha without saving them, so they stay in effect for
	 * everything drawn afterwards until the caller restores.
	 */
	public void applyTransform(GLView view, GLCanvas canvas) {
		int hw = view.getWidth() / 2;
		int hh = view.getHeight() / 2;
		canvas.translate(hw, hh);
		canvas.scale(contentScale, contentScale, 1);
		canvas.translate(-hw, -hh);
		canvas.setAlpha(contentAlpha);
	}

	public void drawSecondPass(GLView view, GLCanvas canvas) {
		// No clearing here, so the photo layer is drawn over whatever content is already in the
		// buffer.
		if (photoAlpha > 0f) {
			drawScaled(view, canvas, photoAlpha, photoScale, false);
		}
	}
}
