/*
 * Builds an in-memory index of the device's images and videos from MediaStore, held by one lazily
 * created instance. init keeps an application context and a resolver, then reload clears the
 * buckets and items and runs loadImages, which first fills the thumbnails map, followed by
 * loadVideos. Each kept row becomes a MediaItem that is added both to the flat items list and to a
 * MediaBucket looked up by name. Buckets keep their insertion order through the LinkedHashMap.
 */
package com.zallato.hd.gallery.log;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zallato.hd.gallery.util.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MediaLibrary {
	final String tag = MediaLibrary.class.getSimpleName() + ":";

	Context context;
	ContentResolver resolver;
	/**
	 * Maps an image id, as a decimal string, to a thumbnail file path; reload does not clear it,
	 * so entries from earlier loads stay and are overwritten per id.
	 */
	HashMap<String, String> thumbnails = new HashMap<String, String>();
	LinkedHashMap<String, MediaBucket> buckets = new LinkedHashMap<String, MediaBucket>();
	List<MediaItem> items = new ArrayList<MediaItem>();

	/**
	 * Set only by loadImages once an image cursor was obtained; loadVideos never changes it.
	 */
	boolean loaded = false;
	HashMap<String, String> mediaCache = new HashMap<String, String>();

	private MediaLibrary() {

	}

	private static MediaLibrary instance;

	public static MediaLibrary getInstance() {
		if (instance == null) {
			instance = new MediaLibrary();
		}
		return instance;
	}

	/**
	 * Only the first call that supplies a context is kept; once both context and resolver are set,
	 * later contexts are ignored. Every call reads the media again.
	 */
	public void init(Context context) {
		if (this.context == null || resolver == null) {
			this.context = context.getApplicationContext();
			this.resolver = context.getContentResolver();
		}
		reload();
	}

	private void loadThumbnails() {
		String[] projection = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };

		if (resolver != null) {
			// No selection is given, so every external thumbnail row is read; without a resolver
			// nothing is loaded.
			Cursor cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
			readThumbnails(cursor);
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * A null or empty cursor leaves the map unchanged; otherwise every row is keyed by its
	 * IMAGE_ID, so when two rows share an image the later row's path wins.
	 */
	private void readThumbnails(Cursor cursor) {
		if (cursor == null || !cursor.moveToFirst()) {
			return;
		}
		int id;
		String path;
		int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
		int dataColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
		do {
			id = cursor.getInt(imageIdColumn);
			path = cursor.getString(dataColumn);
			thumbnails.put("" + id, path);
		} while (cursor.moveToNext());

	}

	public class MediaBucket {
		public String name;
		public int count;
		public List<MediaItem> items;
	}

	public class MediaItem implements Serializable {
		public String path;
		public String thumbnailPath;
		public int mediaId;
		public int type; // 1:Photos, 2:Videos
	}

	void loadImages() {
		Logger.log(tag, "buildImagesBucketList");
		loadThumbnails();

		String columns[] = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.DATE_MODIFIED };
		// get cursor
		if (resolver != null) {
			// Rows arrive most recently modified first, which fixes the order within items and
			// each bucket, and which bucket is created first.
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (cursor != null) {
				String id, date, display, path, picaId, title, size, bucketId, bucketName;
				int idIndex, displayIndex, pathIndex, titleIndex, sizeIndex, bucketNameIndex, bucketIdIndex, picaIdIndex, dateAddedIndex, dateIndex;
				// Column indexes are looked up only when at least one row exists; with no rows the
				// loop is skipped, but the cursor is still closed and loaded is still set.
				if (cursor.moveToFirst()) {
					idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					displayIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
					titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
					sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
					bucketNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					bucketIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
					picaIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.PICASA_ID);
					dateAddedIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
					dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
					int count = cursor.getCount();
					do {
						id = cursor.getString(idIndex);
						display = cursor.getString(displayIndex);
						path = cursor.getString(pathIndex);
						title = cursor.getString(titleIndex);
						size = cursor.getString(sizeIndex);
						bucketName = cursor.getString(bucketNameIndex);
						bucketId = cursor.getString(bucketIdIndex);
						picaId = cursor.getString(picaIdIndex);
						date = cursor.getString(dateAddedIndex);
						date = cursor.getString(dateIndex);

						/* 过滤掉非正常的图片，不显示在相册中 */
						if ((TextUtils.isEmpty(size) || "0".equals(size)) && thumbnails.get(id) == null) {
							// An image is dropped only when its size is missing or "0" and it also
							// has no thumbnail, so a zero-size image with a thumbnail is kept.
							// Inside a do-while, continue jumps to the moveToNext condition, so
							// the cursor still advances past the skipped row.
							continue;
						}
						// Images in the ".zallato" and "SSIOT" buckets never appear in the
						// gallery.
						if (".zallato".equals(bucketName) || "SSIOT".equals(bucketName)) {
							continue;
						}

						// Buckets are keyed by BUCKET_DISPLAY_NAME, so different folders with the
						// same display name share one bucket and one count.
						MediaBucket mediaBucket = buckets.get(bucketName);
						if (mediaBucket == null) {
							mediaBucket = new MediaBucket();
							buckets.put(bucketName, mediaBucket);
							mediaBucket.items = new ArrayList<MediaItem>();
							mediaBucket.name = bucketName;
						}
						mediaBucket.count++;

						MediaItem mediaItem = new MediaItem();
						// The decimal id string is parsed and shifted by a fixed offset, so id
						// "42" gives 1073741865.
						int imageId = 1073741823 + Integer.decode(id);
						mediaItem.mediaId = imageId;
						mediaItem.path = path;
						// Stays null when no thumbnail row named this image.
						mediaItem.thumbnailPath = thumbnails.get(id);
						mediaItem.type = 1;

						items.add(mediaItem);
						mediaBucket.items.add(mediaItem);

					} while (cursor.moveToNext());
				}
				if (cursor != null) {
					cursor.close();
				}
				Logger.log(tag, "imageList.size:" + (CollectionUtils.isEmpty(items) ? 0 : items.size()));
				loaded = true;
			}
		}
	}

	public void loadVideos() {
		if (resolver != null) {
			String columns[] = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DATE_MODIFIED };
			Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
			if (cursor != null) {
				String id, date, display, path, title;
				int idIndex, displayIndex, pathIndex, titleIndex, dateAddedIndex, dateIndex;
				if (cursor.moveToFirst()) {
					idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
					pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					displayIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
					titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
					dateAddedIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
					dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
				} else {
					// With no rows the cursor is closed and the method returns before the loop.
					if (cursor != null) {
						cursor.close();
					}
					return;
				}

				do {
					id = cursor.getString(idIndex);
					display = cursor.getString(displayIndex);
					path = cursor.getString(pathIndex);
					title = cursor.getString(titleIndex);
					date = cursor.getString(dateAddedIndex);
					date = cursor.getString(dateIndex);

					// Videos are grouped by their DISPLAY_NAME and share the buckets map with
					// images, so a video whose name equals an image bucket's name joins that
					// bucket.
					MediaBucket mediaBucket = buckets.get(display);
					if (mediaBucket == null) {
						mediaBucket = new MediaBucket();
						buckets.put(display, mediaBucket);
						mediaBucket.items = new ArrayList<MediaItem>();
						mediaBucket.name = display;
					}
					mediaBucket.count++;

					MediaItem mediaItem = new MediaItem();
					// Uses the same offset as images, so id "7" gives 1073741830; thumbnailPath is
					// never set for videos and stays null.
					int videoId = Integer.decode(id) + 1073741823;
					mediaItem.mediaId = videoId;
					mediaItem.path = path;
					mediaItem.type = 2;

					items.add(mediaItem);
					mediaBucket.items.add(mediaItem);

				} while (cursor.moveToNext());

			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Clearing first keeps repeated init or reload calls from duplicating entries. Images load
	 * before videos, so images come first in items, and image buckets come first in iteration
	 * order.
	 */
	public void reload() {
		buckets.clear();
		items.clear();
		loadImages();
		loadVideos();
	}

	public int getCount() {
		return items != null ? items.size() : 0;
	}

	public List<MediaItem> getItems() {
		// Returns the same list that reload clears and refills, not a copy, so a caller holding it
		// sees later reloads.
		return items != null ? items : null;
	}

}
