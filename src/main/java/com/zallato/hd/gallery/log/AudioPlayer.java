package com.zallato.hd.gallery.log;

import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;

public class AudioPlayer {
	private static MediaPlayer player;
	private static final String tag = AudioPlayer.class.getSimpleName();

	/**
	 * Reuses one static player. It is reset only for a non-empty path, so an empty path keeps the
	 * previous source. A setDataSource failure is printed and returns false.
	 */
	static boolean prepare(String path) {
		if (player == null) {
			player = new MediaPlayer();
		}

		if (!TextUtils.isEmpty(path)) {
			player.reset();

			try {
				player.setDataSource(path);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public static void play(String path) {
		if (!prepare(path)) {
			return;
		}

		// The previous source, kept for an empty path, is stopped first, also once it has played
		// to its end, so that it can be prepared again.
		if (isPlaying() || TextUtils.isEmpty(path)) {
			Logger.log(tag, "isAudioPlaying...");
			player.stop();
		}

		player.prepareAsync();
		// Playback starts in onPrepared once the asynchronous prepare finishes; the callback uses
		// the static player, not its argument.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer player) {
				AudioPlayer.player.seekTo(0);
				AudioPlayer.player.start();
			}
		});

	}

	public static void stop() {
		if (isPlaying()) {
			Logger.log(tag, "isAudioPlaying...");
			player.stop();
		}
	}

	public static void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
		if (player != null) {
			player.setOnCompletionListener(listener);
		}
	}

	public static boolean isPlaying() {
		return player != null && player.isPlaying();
	}

}
