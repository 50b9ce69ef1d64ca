/*
 * Records microphone audio to a new file named by the current milliseconds in a gallery folder
 * under StoragePaths.basePath, then registers that file with MediaStore and measures its length.
 * All state is static and shared: start configures a recorder and begins capture, and stop ends
 * it, inserts the file, releases the recorder and sets duration. After stop, getOutputPath and
 * getDuration describe that recording, and stop relies on the recorder and context a successful
 * start left behind.
 */
package com.zallato.hd.gallery.log;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
	private static MediaRecorder recorder;
	private static ContentResolver resolver;
	private static Uri uri;
	private static final String tag = AudioRecorder.class.getSimpleName();
	private static final String recordDir = StoragePaths.basePath + File.separator + "gallery";
	private static String outputPath;
	private static float duration;
	private static Context context;
	/**
	 * Source, output format and encoder are set in this order before the output file, which is the
	 * order MediaRecorder accepts.
	 */
	private static void configure(Context context) {
		AudioRecorder.context = context;
		if (recorder == null) {
			recorder = new MediaRecorder();
		}
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		new File(recordDir).mkdirs();
		outputPath = recordDir + File.separator + System.currentTimeMillis() + ".amr";
		recorder.setOutputFile(outputPath);
		resolver = context.getContentResolver();
	}

	public static String getOutputPath() {
		return outputPath;
	}

	public static float getDuration() {
		return duration;
	}

	/**
	 * Returns whether recording began. On a prepare or start failure, which is printed, the
	 * recorder is released.
	 */
	public static boolean start(Context context) {
		try {
			configure(context);
			recorder.prepare();
			recorder.start();
			return true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releasing and nulling the recorder here makes the next start build a new one rather than
		// reuse the failed instance.
		releaseRecorder();
		return false;
	}

	public static void stop() {
		recorder.setOnErrorListener(null);
		recorder.setPreviewDisplay(null);
		try {
			recorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			recorder.reset();

			// The file is registered and the recorder released even when stop threw.
			insertMediaStore();
			releaseRecorder();

			// create gives null for an empty or unreadable file, whose duration is then 0.
			MediaPlayer mp = MediaPlayer.create(context, Uri.parse(outputPath));
			// Milliseconds become seconds, so 2500 ms gives 2.5.
			duration = mp != null ? mp.getDuration() / 1000f : 0;
			if (mp != null) {
				mp.release();
			}
			Logger.log(tag, "outpath:" + outputPath + ", duration:" + duration);
		}
	}

	private static void insertMediaStore() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, outputPath);
		values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.Audio.Media.DATA, outputPath);
		uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		Logger.log(tag, "insertMediaStore:" + uri);
	}

	private static void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Gives 0 before any start and after stop or a failed start, since the recorder is null then.
	 */
	public static int getMaxAmplitude() {
		return recorder != null ? recorder.getMaxAmplitude() : 0;
	}

}
