/*
 * Keeps the gallery's media in memory as a single shared store, split into three lists: network
 * moments, locally created media and prebuilt media. It also holds month tags, custom tags, voices
 * and pushed moments. It registers itself on DataEventBus as a DatabaseCallback. Its callbacks and
 * most public mutators post work to a Handler on the main looper, so the lists are changed on that
 * thread. Queries run a MediaFilter over the three lists in a fixed order. Most changes end in
 * notifyChanged, which sets the data and layout flags and calls each listener; listeners then read
 * and reset the flags through the consume methods.
 */
package com.zallato.hd.gallery.data;

import android.content.Context;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.util.CollectionUtils;
import com.zallato.hd.gallery.data.filter.AlbumFilter;
import com.zallato.hd.gallery.data.filter.AllFilter;
import com.zallato.hd.gallery.data.filter.MediaFilter;
import com.zallato.hd.gallery.data.filter.TagFilter;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.MediaInfo.MediaType;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.entity.Tag.TagType;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.log.Comparators;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.glui.util.GlLogger;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 相册中所有的数据的存储位置
 */
public class MediaDataStore implements DatabaseCallback {
	// 单例对象
	private static MediaDataStore instance;
	// 所有的网络媒体数据
	private List<MediaInfo> moments;
	// 网络媒体ID集合
	private HashSet<Integer> momentIds;
	// 推送的动态数据
	private HashMap<Integer, NetPushMoment> pushMoments;
	// 预置的本地媒体数据
	private List<MediaInfo> prebuiltMedias;
	// 其他本地新建媒体
	private List<MediaInfo> localMedias;

	/**
	 * Media ids already in localMedias. onMediaAdded uses this set to skip duplicate local items,
	 * and deleteMedia and clearLocalMedias keep it in step with the list.
	 */
	private HashSet<Integer> localIds;

	// 语音数据
	private HashMap<Integer, Media> voices;
	// 月分类变签列表
	private List<Tag> monthTags;
	// 自定义标签列表
	private List<Tag> tags;
	/**
	 * The filter used by getCurrentMedias and by takeMedias when withFilter is set. It starts as
	 * AllFilter and is only replaced inside the runnable posted by setFilter.
	 */
	private MediaFilter currentFilter;
	// 变签监听列表
	private List<ChangeListener> listeners;
	// 异步处理handler对象
	private Handler handler;
	/**
	 * Set by notifyChanged and cleared by consumeDataChanged through compareAndSet, so each true
	 * value is reported to one consumer only.
	 */
	private AtomicBoolean dataChanged;
	private AtomicBoolean layoutChanged;
	/**
	 * Application context, used by deleteImageFile and deleteVideoFile to remove MediaStore rows.
	 */
	private Context context;
	// 页头"新建"标签
	private Tag newTag;
	// 变签内容递进列表末尾的“新建”按钮对象
	private MediaInfo buttonInfo;
	// 标记过滤器
	private MediaFilter pendingFilter;
	/**
	 * The filter that the last applied setFilter replaced. applyPendingFilter falls back to it
	 * when nothing is pending.
	 */
	private MediaFilter lastFilter;
	// 年月文本
	private String yearText;
	/**
	 * Loaded once from resources and joined by fillTagFromTime into month tag names.
	 */
	private String monthText;
	// 《未知》
	private String unknownText;

	/**
	 * Uses the application context and a Handler on the main looper, so every posted runnable in
	 * this class runs on the main thread. Registering on DataEventBus is what routes the database
	 * callbacks below into this store.
	 */
	private MediaDataStore(Context context) {
		this.context = context.getApplicationContext();
		handler = new Handler(context.getMainLooper());
		pushMoments = new HashMap<Integer, NetPushMoment>();
		moments = new ArrayList<MediaInfo>();
		momentIds = new HashSet<Integer>();
		prebuiltMedias = new ArrayList<MediaInfo>();
		localMedias = new ArrayList<MediaInfo>();
		localIds = new HashSet<Integer>();
		monthTags = new ArrayList<Tag>();
		tags = new ArrayList<Tag>();
		voices = new HashMap<Integer, Media>();
		listeners = new ArrayList<ChangeListener>();
		currentFilter = new AllFilter();
		dataChanged = new AtomicBoolean(false);
		layoutChanged = new AtomicBoolean(false);
		DataEventBus.getInstance().register(this);
		newTag = createNewTag();
		buttonInfo = createButtonInfo();
		yearText = context.getResources().getString(R.string.year);
		monthText = context.getResources().getString(R.string.month);
		unknownText = context.getResources().getString(R.string.unkown);
	}

	/**
	 * Only the first call creates the store from the given context; later calls return the
	 * existing instance and ignore their argument.
	 */
	public static MediaDataStore getInstance(Context context) {
		if (instance == null) {
			synchronized (MediaDataStore.class) {
				if (instance == null) {
					instance = new MediaDataStore(context);
				}
			}
			return instance;
		}
		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has run at least once.
	 */
	public static MediaDataStore getInstance() {
		return instance;
	}

	/**
	 * Returns the live map that onMomentsAddedOrUpdated fills on the handler thread.
	 */
	public HashMap<Integer, NetPushMoment> getPushMoments() {
		return pushMoments;
	}

	/**
	 * The runnable drops the push entry and asks removeMediaById to remove each of its media from
	 * moments. Those removals are posted again, so they run after this runnable. Its own
	 * notifyChanged is queued behind them and so fires after they finish.
	 */
	public void removePushMoment(final int id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (pushMoments.containsKey(id)) {
					NetPushMoment pushMoment = pushMoments.remove(id);
					if (pushMoment != null && pushMoment.media != null) {
						for (Media media : pushMoment.media) {
							removeMediaById(media.getId());
						}
					}
					notifyChanged(true, true);
				}
			}
		});
	}

	/**
	 * Searches only the moments list and removes at most the first item whose media id matches. It
	 * then recomputes the cover of any tag that showed that item and drops month tags left empty.
	 * It notifies even when nothing matched.
	 */
	public void removeMediaById(final long id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The loop breaks right after the removal, so the cached count never reaches past
				// the shortened list.
				int count = moments.size();
				for (int index = 0; index < count; index++) {
					MediaInfo mi = moments.get(index);
					if (mi.media.getId() == id) {
						moments.remove(mi);
						refreshCoversOf(mi);
						removeEmptyMonthTags();
						break;
					}
				}
				notifyChanged(true, true);
			}
		});
	}

	/**
	 * 删除媒体列表中的所有媒体内容
	 */
	public void deleteMedias(final List<MediaInfo> medias) {
		// The list is read when the runnable runs, not at call time. Each item goes through
		// deleteMedia, then month tags are cleaned once and one notification is sent.
		Logger.log("MediaDataStore", "deleteMedias:" + medias.size());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.log("MediaDataStore", "run:" + medias.size());
				for (int index = 0; index < medias.size(); index++) {
					Logger.log("MediaDataStore", "deleteMedias:" + index);
					MediaInfo mi = medias.get(index);
					Logger.log("MediaDataStore", "deleteMedias:" + mi);
					deleteMedia(mi);
				}
				removeEmptyMonthTags();
				notifyChanged(true, true);
			}
		});
	}

	/**
	 * 删除媒体信息对应的媒体内容
	 */
	public void deleteMedia(MediaInfo mi) {
		Logger.log("MediaDataStore", "deleteMedia:" + mi);
		File f = null;
		// Moments are also marked deleted in the database. Their cached files (original, large and
		// small thumbnail, or video and snapshot) are deleted directly, with no MediaStore update.
		if (mi.type == MediaType.MOMENT) {
			moments.remove(mi);
			DatabaseManager.peekInstance().markMediaDeleted(mi);
			if (mi.media.photo != null) {
				// 删除原图
				if (!TextUtils.isEmpty(mi.media.photo.local_origin)) {
					f = new File(mi.media.photo.local_origin);
					if (f != null && f.exists()) {
						f.delete();
					}
				}
				// 删除大缩略图
				if (!TextUtils.isEmpty(mi.media.photo.local_thumb)) {
					f = new File(mi.media.photo.local_thumb);
					if (f != null && f.exists()) {
						f.delete();
					}
				}
				// 删除小缩略图
				if (!TextUtils.isEmpty(mi.media.photo.local_small_thumb)) {
					f = new File(mi.media.photo.local_small_thumb);
					if (f != null && f.exists()) {
						f.delete();
					}
				}
			} else if (mi.media.video != null) {
				// 删除视频
				if (!TextUtils.isEmpty(mi.media.video.localPath)) {
					f = new File(mi.media.video.localPath);
					if (f != null && f.exists()) {
						f.delete();
					}
				}
				// 删除视频截图
				if (!TextUtils.isEmpty(mi.media.video.snapshotPath)) {
					f = new File(mi.media.video.snapshotPath);
					if (f != null && f.exists()) {
						f.delete();
					}
				}
			}
		} else if (mi.type == MediaType.LOCAL) {
			localMedias.remove(mi);
			localIds.remove(mi.media.id);
			if (mi.media.photo != null) {
				if (!TextUtils.isEmpty(mi.media.photo.local_origin)) {
					f = new File(mi.media.photo.local_origin);
					if (f != null && f.exists()) {
						deleteImageFile(f);
					}
				}
			} else if (mi.media.video != null) {
				if (!TextUtils.isEmpty(mi.media.video.localPath)) {
					f = new File(mi.media.video.localPath);
					if (f != null && f.exists()) {
						deleteVideoFile(f);
					}
				}
				if (!TextUtils.isEmpty(mi.media.video.snapshotPath)) {
					f = new File(mi.media.video.snapshotPath);
					if (f != null && f.exists()) {
						deleteImageFile(f);
					}
				}
			}
		} else if (mi.type == MediaType.PREBUILT) {
			// 已删除的预置媒体按位记录在偏好设置中
			int deletedBits = GalleryApp.getInstance().getPreferences().getInt("pref_key_prebuilt_delete", 0);
			// media.size serves as a bit index into the stored mask. For example, size 3 sets 1 <<
			// 3 = 8, so a stored 0 becomes 8 and a stored 5 becomes 13. commit() writes the
			// preference synchronously.
			deletedBits |= (1 << mi.media.size);
			GalleryApp.getInstance().getPreferences().edit().putInt("pref_key_prebuilt_delete", deletedBits).commit();
			prebuiltMedias.remove(mi);
		}
		// The item is already out of its list here, so the cover query for its tags can no longer
		// return it.
		refreshCoversOf(mi);
	}

	/**
	 * Deletes the file, then removes the Images row whose DATA column equals its absolute path.
	 * The path string is still available after the file is gone.
	 */
	private void deleteImageFile(File f) {
		f.delete();
		context.getContentResolver().delete(
		                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		                MediaStore.Images.Media.DATA + " = ?",
		                new String[] { f.getAbsolutePath() });
	}

	private void deleteVideoFile(File f) {
		f.delete();
		context.getContentResolver().delete(
		                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
		                MediaStore.Video.Media.DATA + " = ?",
		                new String[] { f.getAbsolutePath() });
	}

	/**
	 * Every custom tag cover is recomputed because any of them may have pointed at a local item.
	 */
	public void clearLocalMedias() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				localMedias.clear();
				localIds.clear();
				refreshAllTagCovers();
				notifyChanged(true, true);
			}
		});
	}

	/**
	 * 删除标签
	 */
	public void removeTag(final Tag tag) {
		// Removes the tag from the list and then strips it from the tags array of each media that
		// carries it. ArrayUtils.remove returns a new array without the first occurrence. The
		// trailing buttonInfo returned by the TagFilter query is passed over, because
		// ArrayUtils.indexOf returns -1 for a null array.
		handler.post(new Runnable() {
			@Override
			public void run() {
				tags.remove(tag);
				List<MediaInfo> mis = queryMedias(
						new TagFilter(tag)
				);
				for (int i = 0; i < mis.size(); i++) {
					MediaInfo mi = mis.get(i);
					int index = ArrayUtils.indexOf(mi.media.tags, tag);
					if (index >= 0 && index < mi.media.tags.length) {
						mi.media.tags = ArrayUtils.remove(mi.media.tags, index);
					}
				}
				notifyChanged(true, true);
			}
		});
	}

	/**
	 * 按照指定过滤器筛选媒体
	 */
	public List<MediaInfo> queryMedias(MediaFilter filter) {
		// A null filter yields null. Otherwise the result joins filtered moments, then local, then
		// prebuilt media. A TagFilter that is not an AlbumFilter also gets the shared buttonInfo
		// appended, but only when at least one real item matched, so element 0 is always real
		// media.
		List<MediaInfo> result = null;
		if (filter != null) {
			result = new ArrayList<MediaInfo>();
			if (!CollectionUtils.isEmpty(moments)) {
				result.addAll(filter.filter(moments));
			}
			if (!CollectionUtils.isEmpty(localMedias)) {
				result.addAll(filter.filter(localMedias));
			}
			if (!CollectionUtils.isEmpty(prebuiltMedias)) {
				result.addAll(filter.filter(prebuiltMedias));
			}
			if (filter instanceof TagFilter && !(filter instanceof AlbumFilter) && result.size() > 0) {
				result.add(buttonInfo);
			}
		}
		return result;
	}

	/**
	 * 返回当前过滤条件下的筛选结果
	 */
	public List<MediaInfo> getCurrentMedias() {
		return queryMedias(currentFilter);
	}

	/**
	 * 从变签内容中取几张媒体对象
	 */
	public List<MediaInfo> takeMedias(int count, boolean includeVideo, boolean withFilter) {
		// Fills up to count items from moments first, then local, then prebuilt, skipping
		// non-photo items unless includeVideo is set. Prebuilt items are taken without that check.
		// For example, with count 3, includeVideo false and moments holding one photo and one
		// video, one moment is taken and the remaining two come from the next lists.
		List<MediaInfo> result = new ArrayList<MediaInfo>();
		List<MediaInfo> ownMedias = null;
		if (!CollectionUtils.isEmpty(moments)) {
			if (withFilter) {
				ownMedias = currentFilter.filter(moments);
			} else {
				ownMedias = moments;
			}
			for (int index = 0; result.size() < count && index < ownMedias.size(); index++) {
				if (includeVideo || ownMedias.get(index).media.photo != null) {
					result.add(ownMedias.get(index));
				}
			}
		}
		if (result.size() < count) {
			if (!CollectionUtils.isEmpty(localMedias)) {
				if (withFilter) {
					ownMedias = currentFilter.filter(localMedias);
				} else {
					ownMedias = localMedias;
				}
				for (int index = 0; result.size() < count && index < ownMedias.size(); index++) {
					if (includeVideo || ownMedias.get(index).media.photo != null) {
						result.add(ownMedias.get(index));
					}
				}
			}
		}
		if (result.size() < count) {
			if (!CollectionUtils.isEmpty(prebuiltMedias)) {
				if (withFilter) {
					ownMedias = currentFilter.filter(prebuiltMedias);
				} else {
					ownMedias = prebuiltMedias;
				}
				for (int index = 0; result.size() < count && index < ownMedias.size(); index++) {
					result.add(ownMedias.get(index));
				}
			}
		}
		return result;
	}

	/**
	 * Live map, filled by onVoiceAdded on the handler thread.
	 */
	public HashMap<Integer, Media> getVoices() {
		return voices;
	}

	public List<Tag> getMonthTags() {
		return monthTags;
	}

	/**
	 * Appends the header "new" tag to the live tag list the first time it is missing, so callers
	 * always see it in the list. A later addTag sort may move it.
	 */
	public List<Tag> getTags() {
		if (!tags.contains(newTag)) {
			tags.add(newTag);
		}
		return tags;
	}

	/**
	 * Relies on Tag.equals matching a probe that has only its name set.
	 */
	public boolean hasTag(String tagName) {
		Tag probe = new Tag();
		probe.name = tagName;
		return tags != null && tags.contains(probe);
	}

	/**
	 * 设置过滤器
	 */
	public void setFilter(final MediaFilter filter) {
		// A filter of a new class is always applied. A filter of the same class is applied only
		// for AlbumFilter or TagFilter; any other same-class filter is ignored.
		boolean classChanged = !filter.getClass().equals(currentFilter.getClass());
		// 同类的标签或相册过滤器也需要重新应用
		boolean sameClassRefresh = filter.getClass().equals(currentFilter.getClass()) &&
		                (filter instanceof AlbumFilter || filter instanceof TagFilter);
		// Both operands are plain booleans already computed, so the non-short-circuit operator
		// gives the same result as ||.
		if (classChanged | sameClassRefresh) {
			// Posted at the front of the queue so the switch happens before any data updates
			// already waiting. The replaced filter is kept in lastFilter.
			handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					lastFilter = currentFilter;
					currentFilter = filter;
					notifyChanged(true, true);
				}
			});
		}
	}

	/**
	 * 挂起当前的过滤器条件
	 */
	public void setPendingFilter(MediaFilter filter) {
		// Only stores the filter; nothing changes until applyPendingFilter runs.
		pendingFilter = filter;
	}

	/**
	 * 应用挂起的过滤器条件
	 */
	public void applyPendingFilter() {
		// A copy of the pending filter is applied, so later changes to the stored object do not
		// reach currentFilter, and the pending slot is cleared. With nothing pending, lastFilter
		// is applied again. Because setFilter records the replaced filter there, repeated calls
		// can swap between the last two filters.
		if (pendingFilter != null) {
			setFilter(pendingFilter.copy());
			pendingFilter = null;
		} else if (lastFilter != null) {
			setFilter(lastFilter);
		}
	}

	/**
	 * 返回当前过滤器对象
	 */
	public MediaFilter getFilter() {
		return currentFilter;
	}

	/**
	 * 添加变签监听对象
	 */
	public void addListener(final ChangeListener listener) {
		// Posted like removeListener, so listener changes are ordered with notifications on one
		// thread. Null and duplicate listeners are ignored.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && !listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		});
	}

	/**
	 * 删除变签监听对象
	 */
	public void removeListener(final ChangeListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && listeners.contains(listener)) {
					listeners.remove(listener);
				}
			}
		});
	}

	/**
	 * 通知监听器变签内容或者布局发生变化，以便重新刷新列表
	 */
	public void notifyChanged(final boolean data, final boolean layout) {
		// The flags are overwritten, not merged, so the last call before a consumer reads them
		// decides their value. removeListener only posts, so a listener removing itself inside
		// onChange does not disturb this loop.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dataChanged.set(data);
				layoutChanged.set(layout);
				for (ChangeListener listener : listeners) {
					listener.onChange();
				}
			}
		});
	}

	/**
	 * Returns true at most once for each notification that set the flag.
	 */
	public boolean consumeDataChanged() {
		return dataChanged.compareAndSet(true, false);
	}

	public boolean consumeLayoutChanged() {
		return layoutChanged.compareAndSet(true, false);
	}

	@Override
	public void onLoadStart() {

	}

	@Override
	public void onLoadEnd() {

	}

	/**
	 * Stores pushes by id, so a later push with the same id replaces the earlier one. No
	 * notification is sent.
	 */
	@Override
	public void onMomentsAddedOrUpdated(final List<NetPushMoment> moments) {
		if (moments != null) {
			Logger.log("MediaDataStore", "--------------------onMomentAddedOrUpdated " + moments.size());
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < moments.size(); i++) {
						NetPushMoment moment = moments.get(i);
						pushMoments.put(moment.id, moment);
					}
				}
			});
		}
	}

	/**
	 * 添加媒体列表
	 */
	@Override
	public void onMediaAdded(final List<MediaInfo> mis) {
		if (mis != null) {
			Logger.log("MediaDataStore", "--------------------onAdded " + mis.size());
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (MediaInfo mi : mis) {
						assignMonthTag(mi);
						fillTagCover(mi);
						switch (mi.type) {
							case MOMENT:
								if (!momentIds.contains(mi.media.id)) {
									momentIds.add(mi.media.id);
									moments.add(mi);
								}
								break;
							case LOCAL:
								if(!localIds.contains(mi.media.id)){
									localIds.add(mi.media.id);
									localMedias.add(mi);
								}
								break;
							case PREBUILT:
								if (!prebuiltMedias.contains(mi)) {
									prebuiltMedias.add(mi);
								}
								break;
						}
					}
					Collections.sort(moments, new Comparators.MediaInfoComparator());
					Collections.sort(localMedias, new Comparators.MediaInfoComparator());
					notifyChanged(true, true);
				}
			});
		}
	}

	/**
	 * 更新媒体数据
	 */
	@Override
	public void onMediaUpdated(final List<MediaInfo> mis) {
		if (mis != null) {
			Logger.log("MediaDataStore", "--------------------onUpdated " + mis.size());
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (MediaInfo mi : mis) {
						switch (mi.type) {
							case MOMENT:
								int index = moments.indexOf(mi);
								if (index >= 0) {
									moments.set(index, mi);
								}
								break;
							case LOCAL:
								if (localMedias.indexOf(mi) >= 0) {
									localMedias.set(localMedias.indexOf(mi), mi);
								}
								break;
							case PREBUILT:
								if (prebuiltMedias.indexOf(mi) >= 0) {
									prebuiltMedias.set(prebuiltMedias.indexOf(mi), mi);
								}
								break;
						}
					}
					notifyChanged(true, true);
				}
			});
		}
	}

	/**
	 * 添加语音
	 */
	@Override
	public void onVoiceAdded(final int id, final Media media) {
		Logger.log("MediaDataStore", "--------------------onVoiceAdded");
		handler.post(new Runnable() {
			@Override
			public void run() {
				voices.put(id, media);
			}
		});
	}

	@Override
	public void onTagAdded(final List<Tag> tags) {
		Logger.log("MediaDataStore", "--------------------onTagAdded " + tags.size());
		handler.post(new Runnable() {
			@Override
			public void run() {
				addTags(tags);
				notifyChanged(true, true);
			}
		});
	}

	/**
	 * Unknown tags are added. For known tags, only the stored instance's cover is recomputed;
	 * other fields of the incoming tag are not copied into it.
	 */
	@Override
	public void onTagUpdated(final List<Tag> tags) {
		Logger.log("MediaDataStore", "--------------------onTagUpdated " + tags.size());
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Tag tag : tags) {
					if (!MediaDataStore.this.tags.contains(tag)) {
						addTag(tag);
					} else {
						int index = MediaDataStore.this.tags.indexOf(tag);
						if (index >= 0 && index < MediaDataStore.this.tags.size()) {
							Tag t = MediaDataStore.this.tags.get(index);
							refreshCover(t);
						}
					}
				}
				notifyChanged(true, true);
			}
		});
	}

	private void addTags(List<Tag> tags) {
		for (Tag tag : tags) {
			addTag(tag);
		}
	}

	/**
	 * Forces the custom type and computes the cover from current media before inserting, then
	 * re-sorts the list with TagComparator.
	 */
	private void addTag(Tag tag) {
		if (tag != null && !tags.contains(tag)) {
			tag.type = TagType.TAG_TYPE_CUSTOM;
			refreshCover(tag);
			tags.add(tag);
			Collections.sort(tags, new Comparators.TagComparator());
		}
	}

	/**
	 * 为没有封面的标签设置该媒体为封面
	 */
	private void fillTagCover(MediaInfo mi) {
		// Fills only covers that are still null, so the first added item carrying a tag stays its
		// cover until refreshCover recomputes it.
		if (mi == null || mi.media.tags == null) {
			return;
		}
		for (Tag t : mi.media.tags) {
			if (t.cover == null) {
				t.cover = mi;
			}
		}
	}

	private void refreshAllTagCovers() {
		for (Tag tag : tags) {
			refreshCover(tag);
		}
	}

	/**
	 * 为变签对象设置封面图
	 */
	private void refreshCoversOf(MediaInfo mi) {
		if (mi != null) {
			if (mi.media == null) {
				GlLogger.error("MediaDataStore", "updateTagCover error : mediaInfo.media is null");
			}
			// Only tags whose current cover is this item are recomputed.
			if (mi.media.tags != null) {
				for (Tag t : mi.media.tags) {
					if (t.cover != null && t.cover.equals(mi)) {
						refreshCover(t);
					}
				}
			}
		}
	}

	/**
	 * The cover becomes the first match of the tag query, which looks at sorted moments first,
	 * then local, then prebuilt media. It is null when nothing matches.
	 */
	private void refreshCover(Tag tag) {
		if (tag != null) {
			List<MediaInfo> result = queryMedias(
					new TagFilter(tag)
			);
			if (!CollectionUtils.isEmpty(result)) {
				tag.cover = result.get(0);
			} else {
				tag.cover = null;
			}
		}
	}

	/**
	 * 创建月分类变签对象
	 */
	private void assignMonthTag(MediaInfo mi) {
		// media.created is multiplied by 1000 to get milliseconds. A new month starts with this
		// item as cover. For a known month, the stored instance is used and its cover moves to the
		// item if it is newer. mi.monthTag points at that shared instance.
		Tag monthTag = new Tag();
		if (fillTagFromTime(monthTag, mi.media.created * 1000L)) {
			if (!monthTags.contains(monthTag)) {
				Logger.log("MediaDataStore", "new month tag:" + monthTag);
				monthTag.type = TagType.TAG_TYPE_MONTH;
				monthTag.cover = mi;
				monthTags.add(monthTag);
				Collections.sort(monthTags, new Comparators.TagComparator());
			} else {
				int index = monthTags.indexOf(monthTag);
				monthTag = monthTags.get(index);
				if (mi.media.created > monthTag.cover.media.created) {
					monthTag.cover = mi;
				}
			}
			mi.monthTag = monthTag;
		}
	}

	/**
	 * After a removal, index is stepped back and count reread, so the element that shifted into
	 * the freed slot is still checked.
	 */
	private void removeEmptyMonthTags() {
		int count = monthTags.size();
		for (int index = 0; index < count; index++) {
			Tag t = monthTags.get(index);
			List<MediaInfo> albums = queryMedias(new AlbumFilter(t));
			if (CollectionUtils.isEmpty(albums)) {
				monthTags.remove(t);
				count = monthTags.size();
				index--;
			}
		}
	}

	/**
	 * 填充月分类变签对象的ID和标签名字
	 */
	private boolean fillTagFromTime(Tag tag, long time) {
		// A negative time yields false and no month tag. Zero yields id -1 and the "unknown" name.
		// Otherwise the default-time-zone Calendar gives year Y and a zero-based month M. For
		// example, M = 2 gives id -(Y*100 + 2) and a name showing Y and month 3.
		boolean result = false;
		if (time >= 0) {
			if (time == 0) {
				tag.id = -1;
				tag.name = unknownText;
				result = true;
			} else {
				try {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(time);
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);// 1月到12月对应0到11
					tag.id = -(year * 100 + month);// ID绝对值也是年月的int表示
					tag.name = year + yearText + (month + 1) + monthText;// 显示1月到12月
					result = true;
				} catch (Exception e) {
					Logger.log("MediaDataStore", "produceTagFromTime error:" + e);
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	// 生成页头”新建“按钮标签对象
	private Tag createNewTag() {
		// Header tag with id Integer.MAX_VALUE and type TAG_TYPE_NEW. Its cover is a prebuilt
		// MediaInfo built around a drawable resource; getTags appends it to the tag list.
		Tag newTag = new Tag();
		newTag.id = Integer.MAX_VALUE;
		newTag.name = "";
		newTag.type = TagType.TAG_TYPE_NEW;
		Media footerMedia = new Media();
		footerMedia.id = R.drawable.photo_new_background_default;
		newTag.cover = new MediaInfo(MediaType.PREBUILT, footerMedia, R.drawable.photo_new_background_default, -2L, null, null, null, null, null, null, null);
		return newTag;
	}

	// 生成变签内容递进列表末尾处“新建”按钮对象
	private MediaInfo createButtonInfo() {
		// One shared BUTTON entry with media id Integer.MIN_VALUE. queryMedias appends the same
		// object to tag results.
		MediaInfo mediaInfo = new MediaInfo();
		mediaInfo.type = MediaType.BUTTON;
		Media buttonMedia = new Media();
		buttonMedia.id = Integer.MIN_VALUE;
		mediaInfo.media = buttonMedia;
		return mediaInfo;
	}
}
