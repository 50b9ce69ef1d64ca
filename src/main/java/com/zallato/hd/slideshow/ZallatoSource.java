/*
 * Supplies slideshow images from the shared media store: the constructor registers as a change
 * listener and loads entries through takeMedias, the find methods turn that list into ImageData
 * records in list order, and getStream opens each record's bytes. Prebuilt entries get a null url
 * and their media id, while others get a file path, either a video's snapshot or a photo's local
 * original. mMediaInfos is shared state that fetchImageData replaces on each store change, so the
 * find methods see whatever list was loaded last. release unregisters the listener.
 */
package com.zallato.hd.slideshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zallato.hd.gallery.util.BlankStrings;
import com.zallato.hd.gallery.util.CollectionUtils;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.data.ChangeListener;
import com.zallato.hd.gallery.data.filter.AllFilter;
import com.zallato.hd.gallery.data.filter.MediaFilter;
import com.zallato.hd.gallery.data.filter.TypeFilter;
import com.zallato.hd.gallery.data.filter.VideoFilter;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.glui.graphics.GraphicsUtils;
import com.zallato.hd.glui.exif.ExifData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ZallatoSource extends PhotoSource implements ChangeListener {

	/**
	 * Null until takeMedias has been assigned; while it is null both find methods return an empty
	 * queue.
	 */
	private List<MediaInfo> mMediaInfos;

	public ZallatoSource(Context context, SharedPreferences settings) {
		super(context, settings);
		MediaDataStore.getInstance().addListener(this);
		this.fetchImageData();
	}

	@Override
	protected InputStream getStream(ImageData imageData, int maxSize) {
		// Stays null if the file cannot be opened or the resource fails to decode; exceptions are
		// logged, not thrown, so callers get null.
		InputStream in = null;
		Bitmap bitmap = null;
		ByteArrayOutputStream out = null;
		try {
			Logger.log(TAG, "opening:" + imageData.url);
			if (imageData.url != null) {
				in = new FileInputStream(imageData.url);
			} else {
				// no file path: the id is a drawable resource id, decoded into a bitmap of its own
				// (a drawable's bitmap is shared by the resources' cache) that is recycled below
				int id = Integer.decode(imageData.id);
				// For prebuilt entries the id is the media id written by the find methods;
				// Integer.decode also accepts hex, so "0x10" gives 16.
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
				out = new ByteArrayOutputStream();
				// Re-encodes at JPEG quality 100 into a byte copy that stays valid after the
				// bitmap is recycled in finally.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				byte[] buffer = out.toByteArray();
				Logger.log(TAG, "........length......" + buffer.length);
				in = new ByteArrayInputStream(buffer);
			}
		} catch (Exception e) {
			Logger.log(TAG, e.toString());
			e.printStackTrace();
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != bitmap) {
				bitmap.recycle();
			}
		}
		return in;
	}

	@Override
	public Collection<AlbumData> findAlbums() {
		return null;
	}

	@Override
	protected Collection<ImageData> findImages(int howMany) {
		Logger.log(TAG, "findImages " + howMany);
		Collection<ImageData> queue = new LinkedList<ImageData>();
		// howMany limits records added, not entries scanned; non-prebuilt entries with a blank url
		// are skipped, so with howMany 2 and entries [blank, a, b] the result is a, b.
		if (null == this.mMediaInfos) {
			return queue;
		}
		int index = 0;
		while (queue.size() < howMany && index < this.mMediaInfos.size()) {
			MediaInfo mediaInfo = this.mMediaInfos.get(index);
			ImageData imageData = new ImageData();
			imageData.id = Integer.toString(mediaInfo.media.id);
			if (mediaInfo.type == MediaInfo.MediaType.PREBUILT) {
				imageData.url = null;
			} else if (mediaInfo.media.video != null) {
				imageData.url = mediaInfo.media.video.snapshotPath;
			} else {
				imageData.url = mediaInfo.media.photo.local_origin;
			}
			// read orientation information
			try {
				// If reading fails the exception is only printed and orientation keeps its
				// default, so the record is still added.
				ExifData exif = new ExifData();
				exif.readExif(imageData.url);
				imageData.orientation = GraphicsUtils.getOrientation(exif);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			if (!BlankStrings.isBlank(imageData.url)
					|| mediaInfo.type == MediaInfo.MediaType.PREBUILT)
				queue.add(imageData);
			index++;
		}
		return queue;
	}

	/**
	 * Starts at the entry whose media id equals photoId, then wraps: ids [5, 7, 9] with photoId 7
	 * give 7, 9, 5.
	 */
	@Override
	public Collection<ImageData> findImagesStartFromId(int howMany,
			int photoId) {
		Logger.log(TAG, "findImagesStartFromId --> howMany : " + howMany
				+ " , startId : " + photoId);
		Collection<ImageData> queue = new LinkedList<ImageData>();
		if (null == this.mMediaInfos) {
			return queue;
		}
		int index = 0;
		// Scans the whole list without stopping, so if several entries share photoId the last
		// match sets the start; with no match the start stays 0 and the wrap pass adds nothing.
		for (MediaInfo mediaInfo : this.mMediaInfos) {
			index = mediaInfo.media.id == photoId ? this.mMediaInfos.indexOf(mediaInfo) : index;
		}
		int startIndex = index;

		while (queue.size() < howMany && index < this.mMediaInfos.size()) {
			MediaInfo mediaInfo = this.mMediaInfos.get(index);
			ImageData imageData = new ImageData();
			imageData.id = Integer.toString(mediaInfo.media.id);
			if (mediaInfo.type == MediaInfo.MediaType.PREBUILT) {
				imageData.url = null;
			} else if (mediaInfo.media.video != null) {
				imageData.url = mediaInfo.media.video.snapshotPath;
			} else {
				imageData.url = mediaInfo.media.photo.local_origin;
			}
			// read orientation information
			try {
				ExifData exif = new ExifData();
				exif.readExif(imageData.url);
				imageData.orientation = GraphicsUtils.getOrientation(exif);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			if (!BlankStrings.isBlank(imageData.url)
					|| mediaInfo.type == MediaInfo.MediaType.PREBUILT)
				queue.add(imageData);
			index++;
		}
		index = 0;
		// Wrap pass over entries before the start, stopping at startIndex so no entry is visited
		// twice.
		while (index < startIndex && queue.size() < howMany) {
			MediaInfo mediaInfo = this.mMediaInfos.get(index);
			ImageData imageData = new ImageData();
			imageData.id = Integer.toString(mediaInfo.media.id);
			if (mediaInfo.type == MediaInfo.MediaType.PREBUILT) {
				imageData.url = null;
			} else if (mediaInfo.media.video != null) {
				imageData.url = mediaInfo.media.video.snapshotPath;
			} else {
				imageData.url = mediaInfo.media.photo.local_origin;
			}
			// read orientation information
			try {
				ExifData exif = new ExifData();
				exif.readExif(imageData.url);
				imageData.orientation = GraphicsUtils.getOrientation(exif);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			if (!BlankStrings.isBlank(imageData.url)
					|| mediaInfo.type == MediaInfo.MediaType.PREBUILT)
				queue.add(imageData);
			index++;
		}
		return queue;
	}

	private static final String TAG = "ZallatoSource";
	private static final int DEFAULT_SLIDE_SIZE = 9999;

	/**
	 * Video and type filters are replaced by AllFilter without loading, leaving mMediaInfos
	 * unchanged. Otherwise the list is loaded and the queue filled when it is non-empty or the
	 * filter already is AllFilter; an empty result under any other filter also falls back to
	 * AllFilter.
	 */
	private void fetchImageData() {
		Logger.log(TAG, "--------------->fetchImageData");
		MediaFilter filter = MediaDataStore.getInstance().getFilter();
		if ((filter instanceof VideoFilter) || (filter instanceof TypeFilter)) {
			MediaDataStore.getInstance().setFilter(new AllFilter());
		} else {
			mMediaInfos = MediaDataStore.getInstance().takeMedias(
					DEFAULT_SLIDE_SIZE, true, true);
			if (!CollectionUtils.isEmpty(mMediaInfos) || (filter instanceof AllFilter)) {
				fillQueue();
			} else {
				MediaDataStore.getInstance().setFilter(new AllFilter());
			}
		}
	}

	@Override
	public void onChange() {
		// On the loading path fetchImageData has already called fillQueue, so it runs twice; on
		// the filter-switch paths it runs once with the previous list.
		this.fetchImageData();
		this.fillQueue();
	}

	public void release() {
		MediaDataStore.getInstance().removeListener(this);
	}
}
