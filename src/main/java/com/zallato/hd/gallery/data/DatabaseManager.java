/*
 * Keeps the local ActiveAndroid database in step with the server and with the user's own edits,
 * and runs nearly every write as a task on one low-priority HandlerThread so writes happen one at
 * a time, in the order they were posted. A moment sync starts only after DataEventBus reports the
 * end of a load. It then pages through SyncMomentByDeviceRequest replies and sends each moment
 * through handlePushMoment, saving a "timestamp,page" resume marker in preferences when a page
 * fails. Network replies come back as EventBus onEvent calls once registerObservers has run. A
 * ContentObserver reacts to review, moment author and tag rows. Business ads and music are
 * compared with cached rows and fetched with DownloadManager, and the completion broadcast writes
 * the local path back.
 */
package com.zallato.hd.gallery.data;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.data.filter.TagFilter;
import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.Friend;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaAuthor;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.MediaTag;
import com.zallato.hd.gallery.entity.MomentAuthor;
import com.zallato.hd.gallery.entity.Music;
import com.zallato.hd.gallery.entity.PhotoMetadata;
import com.zallato.hd.gallery.entity.Review;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.entity.VideoMetadata;
import com.zallato.hd.gallery.entity.net.BusinessAd;
import com.zallato.hd.gallery.entity.net.BusinessMusic;
import com.zallato.hd.gallery.entity.net.NetMoment;
import com.zallato.hd.gallery.entity.net.NetMyContact;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.log.CommonUtils;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.log.MediaShareHelper;
import com.zallato.hd.gallery.log.StoragePaths;
import com.zallato.hd.gallery.message.push.MomentPushMessage;
import com.zallato.hd.gallery.network.event.AppEvent;
import com.zallato.hd.gallery.network.request.CreateOrUpdateTagRequest;
import com.zallato.hd.gallery.network.request.CreateVoteForMediaRequest;
import com.zallato.hd.gallery.network.request.DelContactRequest;
import com.zallato.hd.gallery.network.request.DeleteOrUpdateTagRequest;
import com.zallato.hd.gallery.network.request.GetBusinessAdRequest;
import com.zallato.hd.gallery.network.request.GetBusinessMusicRequest;
import com.zallato.hd.gallery.network.request.GetContactsByUsernameRequest;
import com.zallato.hd.gallery.network.request.SyncMomentByDeviceRequest;
import com.zallato.hd.gallery.network.service.AppManager;
import com.zallato.hd.gallery.util.CollectionUtils;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that is also the DatabaseCallback its constructor registers on DataEventBus.
 * onLoadStart and onLoadEnd switch moment syncing off and on. The public methods mostly do any
 * in-memory change on the caller's thread and post the database part to workHandler.
 */
public class DatabaseManager implements DatabaseCallback {
    private static final String TAG = "DatabaseManager";

    /**
     * Application context stored by the constructor. Every network command and toast in this class
     * uses it, so it is only usable after the first getInstance call.
     */
    private static Context appContext;

    /**
     * Created with no Looper argument, so it posts to the thread that built the singleton. That
     * thread must have a Looper. handlePushMoment uses it to add pushed ids for moments it keeps
     * by slug.
     */
    private Handler mainHandler = new Handler();

    /**
     * Stays false from onLoadStart until the worker task posted by onLoadEnd sets it. While it is
     * false, syncGalleryFromNet returns without doing anything.
     */
    private AtomicBoolean databaseLoaded = new AtomicBoolean(false);

    /**
     * Its looper backs workHandler. Because there is a single thread, posted database tasks never
     * overlap and always run in the order they were posted.
     */
    private HandlerThread syncThread;
    /**
     * Every transaction in this class except the two cache reads in requestBusinessAd and
     * loadBusinessMusic runs on this handler's thread. So do the delayed sync retries and the
     * ContentObserver callbacks.
     */
    private Handler workHandler;
    /**
     * Set before the first page request. Cleared when a page arrives with no next link, or when
     * the resume marker is too short. A failed page leaves it set, so later syncGalleryFromNet
     * calls return at once while the 5 second retries run.
     */
    private AtomicBoolean syncing = new AtomicBoolean(false);

    /**
     * Page of the sync in progress. It starts at 1, or at the marker's page, and only the worker
     * task scheduled by the success handler increments it.
     */
    private int syncPage;
    /**
     * Timestamp sent with every page of the current sync. Together with syncPage it forms the
     * string "tstp,page" that the success handler compares with the resume marker.
     */
    private long lastSyncTstp;

    /**
     * Ids of moments inserted while notify was true. saveMomentMedia removes an id when it sends
     * the push message for that moment. The same set object is handed out by the getter.
     */
    private HashSet<Integer> pushedMomentIds = new HashSet<Integer>();
    /**
     * Media ids collected alongside pushedMomentIds. Nothing in this class reads it back except
     * through getPushedMediaIds.
     */
    private HashSet<Integer> pushedMediaIds = new HashSet<Integer>();
    /**
     * Snapshot of MediaDataStore's push moments, taken in onLoadEnd and keyed by moment id. It is
     * null before the first load ends. handlePushMoment and updatePushMoment only read it, so it
     * changes only when onLoadEnd runs again.
     */
    private HashMap<Integer, NetPushMoment> pushMomentsById;

    /**
     * Moments of source type 4 whose first media already had a local photo origin or video path
     * when they arrived. A later moment with the same slug replaces the stored one and removes the
     * entry here.
     */
    public HashMap<String, NetPushMoment> pushMomentsBySlug = new HashMap<>();

    /**
     * Created once by getInstance and never reset.
     */
    private static DatabaseManager INSTANCE;

    /**
     * Replaced on every registerChangeObserver call, so unregisterChangeObserver only removes the
     * most recent observer.
     */
    private ContentObserver changeObserver;

    /**
     * The first BusinessAd row, read by requestBusinessAd. An incoming ad equal to it, with its
     * file on disk, is not downloaded again.
     */
    private BusinessAd cachedBusinessAd;
    /**
     * All Music rows, read at the start of loadBusinessMusic. After the last page, every row not
     * kept by that load is deleted.
     */
    private List<Music> cachedMusics;
    // The music kept by every page of one load, checked against the cache after its last page.
    private List<Music> existLocalMusics = new ArrayList<>();

    /**
     * System download service. Its enqueue ids are the keys of the two maps below, and its
     * completion broadcast reaches downloadReceiver.
     */
    private DownloadManager downloadManager;
    /**
     * Download id to ad. On a successful download, the receiver stores the local file name in the
     * ad and saves it. Entries are never removed.
     */
    private HashMap<Long, BusinessAd> downloadingAds = new HashMap<>();
    /**
     * Download id to music, handled the same way as downloadingAds when the download completes.
     */
    private HashMap<Long, Music> downloadingMusics = new HashMap<>();
    /**
     * URLs with a queued download. The ad and music handlers skip these. The receiver removes a
     * URL when its broadcast arrives, whatever the status, so a URL that failed can be queued
     * again.
     */
    private List<String> downloadingUrls = new ArrayList<>();
    // broadcast receiver to handle different download status.
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        // Runs for each download-complete broadcast. It reads the download's row by id, releases
        // its URL, and on success writes the local file name into the ad or music queued under
        // that id, saving that row.
        @Override
        public void onReceive(Context context, Intent intent) {

            // -1 is the value used when the broadcast carries no download id.
            long id = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);

            Cursor cursor = null;
            try {
                cursor = downloadManager.query(query);
                // it shouldn't be empty, but just in case
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    Logger.debug(TAG, "status " + status);
                    String url = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                    Logger.debug(TAG, "url " + url);
                    // The URL is freed before the status check, so success and failure both allow
                    // a new download of the same URL later.
                    downloadingUrls.remove(url);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        String filename = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME));
                        Logger.debug(TAG, "filename " + filename);
                        // Both maps are filled from the same DownloadManager's enqueue ids, so an
                        // id is in at most one of them. The ad map is checked first.
                        if (downloadingAds.get(id) != null) {
                            BusinessAd ad = downloadingAds.get(id);
                            // The path is only set here, so a music or ad row stored through this
                            // receiver always points at the file DownloadManager reported.
                            ad.path = filename;
                            ad.save();
                        } else if (downloadingMusics.get(id) != null) {
                            Music music = downloadingMusics.get(id);
                            music.path = filename;
                            music.save();
                        }
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        // A failure is only logged. The ad or music keeps no path, and its map
                        // entry stays in place.
                        int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));

                        String filename = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME));

                        Logger.debug(TAG, "reason " + reason + " url " + url + " filename " + filename);
                    }
                }
            } finally {
                // The cursor is closed on every path, including when reading a column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    };

    /**
     * Order matters: the thread is started before getLooper is called, and the receiver is
     * registered before any download is queued. It also registers with DataEventBus, so
     * onLoadStart and onLoadEnd can arrive as soon as construction finishes.
     */
    private DatabaseManager(Context context) {
        // Converted to the application context so the static field and the registered receiver do
        // not hold on to an Activity.
        context = context.getApplicationContext();
        appContext = context;
        syncThread = new HandlerThread("moment_sync_thread", Thread.MIN_PRIORITY);
        syncThread.start();
        // HandlerThread.getLooper blocks until the started thread has created its looper, so
        // workHandler is ready when the constructor returns.
        workHandler = new Handler(syncThread.getLooper());
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered on the application context.
        context.registerReceiver(downloadReceiver, filter);
        // register database callback
        DataEventBus.getInstance().register(this);

        // Runs last, on the constructing thread, so the ad and music folders exist before any
        // download result is checked against them.
        ensureDownloadDirs();
    }

    /**
     * Double-checked creation under the class lock. The context is used only by the call that
     * creates the instance, and later calls ignore their argument.
     */
    public static DatabaseManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (DatabaseManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DatabaseManager(context);
                }
            }
            return INSTANCE;
        } else {
            return INSTANCE;
        }
    }

    /**
     * Returns null until getInstance has been called once. It never creates the instance.
     */
    public static DatabaseManager peekInstance() {
        return INSTANCE;
    }

    @Override
    public void onLoadStart() {
        // Each load start blocks syncing again until the next onLoadEnd.
        databaseLoaded.set(false);
    }

    /**
     * Posts to the worker so that setting the flag, taking the snapshot and starting the first
     * sync happen after any database tasks already queued.
     */
    @Override
    public void onLoadEnd() {
        Logger.debug(TAG, "onComplete");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                databaseLoaded.set(true);
                // Taken before the sync starts, so every moment of this sync is compared against
                // the state the load ended with.
                pushMomentsById = MediaDataStore.getInstance().getPushMoments();
                // notice is false, so moments this sync inserts are not added to the pushed id
                // sets and trigger no push message.
                syncGalleryFromNet(false);
            }
        });
    }

    /**
     * The remaining DataEventBus callbacks are required by DatabaseCallback and take no action
     * here.
     */
    @Override
    public void onMomentsAddedOrUpdated(List<NetPushMoment> posts) {
    }

    @Override
    public void onMediaAdded(List<MediaInfo> medias) {
    }

    @Override
    public void onMediaUpdated(List<MediaInfo> medias) {
    }

    @Override
    public void onVoiceAdded(int momentId, Media media) {
    }

    @Override
    public void onTagAdded(List<Tag> tags) {
    }

    @Override
    public void onTagUpdated(List<Tag> tags) {
    }

    /**
     * Must be called before any network reply is expected, because onEvent methods only run while
     * registered. The isRegistered check keeps repeated calls to a single EventBus registration.
     * Each call also builds and registers a new ContentObserver.
     */
    public void registerObservers(ContentResolver resolver) {
        // register on the event bus if not registered yet
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }
        registerChangeObserver(resolver);
    }

    /**
     * Undoes registerObservers. Only the observer from the latest registerChangeObserver call is
     * removed.
     */
    public void unregisterObservers(ContentResolver resolver) {
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }
        unregisterChangeObserver(resolver);
    }

    /**
     * diff sync...
     */
    public void syncGalleryFromNet(final boolean notice) {
        // network is not available or no token, just skip
        Logger.debug(TAG, "updateGalleryFromNet" + ":mDatabaseLoaded:" + databaseLoaded.get());
        // The checks run on the caller's thread in this order: network and token, load flag, then
        // the syncing flag. Any failed check returns without a request and without a retry. notice
        // travels with every page request and comes back on the success event, where it decides
        // whether new moments count as pushed.
        if (!CommonUtils.isNetworkConnected(DatabaseManager.appContext)
                || TextUtils.isEmpty(GalleryApp.getInstance().getAccount().getToken())) {
            return;
        }
        // database is not loaded, just skip
        if (!databaseLoaded.get()) {
            return;
        }

        if (syncing.get()) {
            return;
        }

        // From here until the last page arrives, or the marker turns out too short, no other sync
        // can start.
        syncing.set(true);

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                // pref_key_failure_sync holds "tstp,page", written by the failure handler. The
                // success handler writes an empty string, which TextUtils.isEmpty treats the same
                // as a missing marker.
                String lastFailure = GalleryApp.getInstance()
                        .getPreferences()
                        .getString("pref_key_failure_sync", null);
                if (!TextUtils.isEmpty(lastFailure)) {
                    Logger.debug(TAG, "lastFailure:" + Arrays.toString(lastFailure.split(",")));
                    // The marker must have at least a timestamp and a page separated by a comma.
                    // Anything shorter ends the sync without sending a request.
                    String[] fields = lastFailure.split(",");
                    if (ArrayUtils.isEmpty(fields) || fields.length < 2) {
                        syncing.set(false);
                        return;
                    }
                    // The marker resumes at its stored page, and later pages and the marker check
                    // in SucSyncMomentByDevice go on from it.
                    lastSyncTstp = Integer.parseInt(lastFailure.split(",")[0]);
                    syncPage = Integer.parseInt(lastFailure.split(",")[1]);
                    requestMomentSync(lastSyncTstp, syncPage, true, notice);
                } else {
                    // With no marker, the sync starts at page 1 using the modified value of the
                    // most recently modified stored moment. An empty table sends 0.
                    NetPushMoment lastMoment = new Select().from(NetPushMoment.class)
                            .orderBy("modified DESC")
                            .executeSingle();
                    if (lastMoment != null) {
                        lastSyncTstp = lastMoment.modified;
                        syncPage = 1;
                        requestMomentSync(lastSyncTstp, syncPage, true, notice);
                    } else {
                        syncPage = 1;
                        requestMomentSync(0, syncPage, true, notice);
                    }
                }
            }
        });
    }

    /**
     * Every page asks for 30 moments. Callers in this class always pass asc as true. The reply
     * arrives as SucSyncMomentByDevice or FailSyncMomentByDevice, and the failure event carries
     * these same four values back.
     */
    private void requestMomentSync(long tstp, int page, boolean asc, boolean notice) {
        Logger.debug(TAG, "diffSyncFromNet:tstp:" + tstp + ",page:" + page + ",asc:" + asc);
        AppManager.getInstance(DatabaseManager.appContext).action(
                new AppManager.Cmd("cmd_retrofit_spice_request", new SyncMomentByDeviceRequest(tstp,
                        30, page, asc, notice)));
    }

    /**
     * The marker is cleared only when it names exactly the page that just succeeded. For example,
     * after "1500,3" failed and was retried, it is cleared when the success arrives with
     * lastSyncTstp 1500 and syncPage 3. Each moment is then passed to handlePushMoment, which
     * queues its own worker task.
     */
    public void onEvent(final AppEvent.SucSyncMomentByDevice event) {
        Logger.debug("DATA", TAG + " SucSyncMomentByDevice:" + event.moment.results.length);
        String lastFailure = GalleryApp.getInstance()
                .getPreferences()
                .getString("pref_key_failure_sync", null);
        if (!TextUtils.isEmpty(lastFailure)
                && lastFailure.equals(lastSyncTstp + "," + syncPage)) {
            GalleryApp.getInstance()
                    .getPreferences()
                    .edit()
                    .putString("pref_key_failure_sync", "")
                    .commit();
        }
        NetMoment netMoment = event.moment;
        NetPushMoment[] posts = netMoment.results;
        for (NetPushMoment post : posts) {
            handlePushMoment(post, event.notice);
        }

        // A non-null next means more pages remain. After 800 ms the worker increments syncPage and
        // requests that page with the same timestamp, and syncing stays true.
        if (netMoment.next != null) {
            workHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    syncPage += 1;
                    requestMomentSync(
                            lastSyncTstp,
                            syncPage,
                            true,
                            event.notice);
                }
            }, 800);
        } else {
            // The last page ends the sync, and the next syncGalleryFromNet call can start a new
            // one.
            syncing.set(false);
        }
    }

    /**
     * Saves the failed timestamp and page as the resume marker, then retries the same request
     * every 5 seconds until it succeeds. syncing stays set and syncPage does not move during this
     * time.
     */
    public void onEvent(final AppEvent.FailSyncMomentByDevice event) {
        Logger.debug("DATA", TAG + " FailSyncMomentByDevice:" + event.tstp);
        GalleryApp.getInstance()
                .getPreferences()
                .edit()
                .putString("pref_key_failure_sync",
                        event.tstp + "," + event.page)
                .commit();
        // The retry uses the event's own values, not syncPage, so it repeats exactly the request
        // that failed.
        workHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                requestMomentSync(
                        event.tstp,
                        event.page,
                        event.asc,
                        event.notice);
            }
        }, 5000);
    }

    /**
     * Returns the live set rather than a copy. Ids added through it are the ones saveMomentMedia
     * later checks and removes.
     */
    public HashSet<Integer> getPushedMomentIds() {
        return pushedMomentIds;
    }

    public HashSet<Integer> getPushedMediaIds() {
        return pushedMediaIds;
    }

    /**
     * Null moments are ignored, and all other work runs on the worker. Moments of source type 4
     * are matched by slug against pushMomentsBySlug and the stored rows. All other moments are
     * matched by id against the snapshot from onLoadEnd.
     */
    public void handlePushMoment(final NetPushMoment pushMoment, final boolean notify) {
        if (pushMoment == null) {
            return;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pushMoment.source.type == 4) {
                    Logger.debug("DatabaseManagerSSIOT-YB",
                            "-------------------INTO QQ ZONE----------------------");
                    // The slug was remembered from an earlier arrival. The incoming moment takes
                    // over the local file fields of the remembered moment's first media. Then the
                    // stored rows for that slug are replaced by the incoming moment in one
                    // transaction.
                    if (pushMomentsBySlug.containsKey(pushMoment.slug)) {
                        NetPushMoment oldMoment = pushMomentsBySlug.get(pushMoment.slug);
                        // Only the first media element of each moment is compared or copied, here
                        // and in every other check of this branch.
                        if (oldMoment.media[0].photo != null) {
                            pushMoment.media[0].photo.local_origin = oldMoment.media[0].photo.local_origin;
                        }
                        if (oldMoment.media[0].video != null) {
                            pushMoment.media[0].video.localPath = oldMoment.media[0].video.localPath;
                            pushMoment.media[0].video.snapshotPath = oldMoment.media[0].video.snapshotPath;
                        }
                        Logger.debug("DatabaseManagerSSIOT-YB",
                                "newMoment : slug = " + pushMoment.slug + " , newMoment for save : "
                                        + pushMoment.toString());
                        // The stored row is looked up by slug. Its id then selects the Media rows
                        // to delete and the moment row to delete through its mid column.
                        NetPushMoment oldMomentForDelete = new Select().from(
                                NetPushMoment.class).where(
                                "slug=?", pushMoment.slug).executeSingle();
                        Logger.debug("DatabaseManagerSSIOT-YB",
                                "oldMoment : slug = " + oldMomentForDelete.slug + " , oldMoment for delete : " + oldMomentForDelete);
                        // If any delete or the save throws, setTransactionSuccessful is skipped,
                        // and endTransaction rolls back every step of the replacement.
                        ActiveAndroid.beginTransaction();
                        try {
                            Media media = new Select().from(Media.class).where(
                                    "moment=" + oldMomentForDelete.id)
                                    .executeSingle();
                            // The branch is chosen by the remembered moment's photo. Photo
                            // metadata is deleted by local_origin, and otherwise video metadata is
                            // deleted by local_path.
                            if (oldMoment.media[0].photo != null) {
                                new Delete().from(PhotoMetadata.class)
                                        .where("local_origin=?", media.photo.local_origin)
                                        .execute();
                            } else {
                                new Delete().from(VideoMetadata.class)
                                        .where("local_path=?", media.video.localPath)
                                        .execute();
                            }
                            new Delete().from(Media.class).where(
                                    "moment=" + oldMomentForDelete.id)
                                    .execute();
                            new Delete().from(NetPushMoment.class).where(
                                    "mid=" + oldMomentForDelete.id).execute();
                            pushMoment.saveAll();
                            ActiveAndroid.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                        // The slug is removed after the transaction ends, whether it committed or
                        // not, so a third arrival of the same slug goes through the branch below.
                        Logger.debug("DatabaseManagerSSIOT-YB",
                                "MAP DELETE NetPushMoment : " + pushMomentsBySlug.remove(pushMoment.slug));
                    } else {
                        final NetPushMoment storedMoment = new Select().from(NetPushMoment.class).where("slug=?", pushMoment.slug).executeSingle();
                        // An incoming moment with no media deletes the stored moment with the same
                        // slug. If nothing is stored under that slug, it is dropped.
                        if (ArrayUtils.isEmpty(pushMoment.media)) {
                            if (storedMoment != null) {
                                Logger.debug("DatabaseManagerSSIOT-YB",
                                        "delete moment : newMoment : " + pushMoment.toString()
                                                + " , oriMoment : " + storedMoment);
                                deletePushMoment(storedMoment);
                            }
                        } else {
                            // A slug that is already stored but not remembered is dropped, and the
                            // stored row stays as it is.
                            if (storedMoment != null) {
                                Logger.debug("DatabaseManagerSSIOT-YB",
                                        "discard moment come again : " + storedMoment);
                            } else {
                                Logger.debug("DatabaseManagerSSIOT-YB",
                                        "slug = " + pushMoment.slug + " , newMoment for show: " + pushMoment.toString());
                                // A first media whose photo has no local_origin, or whose video
                                // has no localPath, is treated as a new moment: it is inserted,
                                // flagged and announced. Any other first media, including one with
                                // neither photo nor video, goes to the remembering branch below.
                                if ((pushMoment.media[0].photo != null
                                        && TextUtils.isEmpty(pushMoment.media[0].photo.local_origin))
                                        || (pushMoment.media[0].video != null
                                        && TextUtils.isEmpty(pushMoment.media[0].video.localPath))) {
                                    if (insertPushMoment(pushMoment)) {
                                        // only notify on real push moment
                                        if (notify) {
                                            getPushedMomentIds().add(pushMoment.id);
                                            for (Media media : pushMoment.media) {
                                                getPushedMediaIds().add(media.id);
                                            }
                                        }
                                        // PushNotifier is called for every successful insert,
                                        // whether notify is true or false.
                                        PushNotifier.getInstance().processMoment(pushMoment, appContext);
                                    }
                                } else {
                                    // Remembered so that the next moment with this slug replaces
                                    // the row saved just below.
                                    pushMomentsBySlug.put(pushMoment.slug, pushMoment);
                                    // 无论是照片 还是视频
                                    DataEventBus.getInstance().notifyMediaChanged(pushMoment, pushMoment.media[0]);
                                    pushMoment.saveAll();
                                    // In this branch the pushed ids are added on mainHandler's
                                    // thread, and only the first media's id is added.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.debug("DatabaseManagerSSIOT-YB",
                                                    "notice : " + notify);
                                            if (notify) {
                                                getPushedMomentIds().add(pushMoment.id);
                                                getPushedMediaIds().add(pushMoment.media[0].id);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // Other sources are matched by id against the snapshot taken in
                    // onLoadEnd. Before that snapshot exists, every moment is treated as new.
                    NetPushMoment compareWith = null;
                    // With no snapshot, compareWith stays null and the moment is treated as new.
                    if (pushMomentsById != null) {
                        compareWith = pushMomentsById.get(pushMoment.id);
                    }
                    // One transaction covers the insert, update or author refresh, so an exception
                    // in any of them undoes that moment's writes.
                    ActiveAndroid.beginTransaction();
                    try {
                        // An unknown id is stored only if it has at least one media. An unknown
                        // moment with no media changes nothing.
                        if (compareWith == null) {
                            if (!ArrayUtils.isEmpty(pushMoment.media)) {
                                if (insertPushMoment(pushMoment)) {
                                    // only notify on real push moment
                                    if (notify) {
                                        // Only when notify is true are the ids flagged, which
                                        // later lets saveMomentMedia send a push message for this
                                        // moment.
                                        getPushedMomentIds().add(pushMoment.id);
                                        for (Media media : pushMoment.media) {
                                            getPushedMediaIds().add(media.id);
                                        }
                                    }
                                    PushNotifier.getInstance().processMoment(pushMoment, appContext);
                                }
                            }
                        } else if (!compareWith.equals(pushMoment)) {
                            Logger.debug(TAG, "update " + pushMoment.id);
                            Logger.debug(TAG, "origin=" + compareWith);
                            Logger.debug(TAG, "new=" + pushMoment.toString());
                            // update is called on the incoming moment with the snapshot copy. The
                            // empty-media check then looks at the incoming moment.
                            pushMoment.update(compareWith);

                            // all media deleted
                            if (ArrayUtils.isEmpty(pushMoment.media)) {
                                deletePushMoment(compareWith);
                            }
                        } else if (compareWith.equals(pushMoment)) {
                            // 目前仅处理点赞....
                            pushMoment.updateRelateTable(compareWith, Author.class);
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }
            }
        });
    }

    /**
     * Returns what saveAll returned, or false when it throws. The exception is caught here, so the
     * caller's transaction can still commit.
     */
    private boolean insertPushMoment(NetPushMoment post) {
        boolean saved = false;
        Logger.debug(TAG, "insertPushMoment:" + post.id);
        try {
            saved = post.saveAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * On the worker, each media is linked to the moment and takes its id and created time. Only
     * media whose saveAll returned true raise a change event, and the share helper runs only for
     * moments with a non-empty slug. A moment id flagged as pushed is unflagged, and the message,
     * ring and light fire once for it.
     */
    public void saveMomentMedia(final NetPushMoment pushMoment) {
        workHandler.post(new Runnable() {

            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    for (Media media : pushMoment.media) {
                        media.mNetPushMoment = pushMoment;
                        media.moment = pushMoment.id;
                        media.created = pushMoment.created;
                        if (media.saveAll()) {
                            DataEventBus.getInstance().notifyMediaChanged(pushMoment, media);
                            if (!TextUtils.isEmpty(pushMoment.slug)) {
                                MediaShareHelper.onMediaSaved(media, pushMoment, appContext);
                            }
                        }
                    }

                    // The id is present only if handlePushMoment added it with notify true before
                    // this task ran.
                    if (getPushedMomentIds().contains(pushMoment.id)) {
                        Logger.debug("DatabaseManager", "onInsert of push moment");
                        getPushedMomentIds().remove(pushMoment.id);
                        MomentPushMessage message = new MomentPushMessage(pushMoment);
                        message.send(appContext);
                        CommonUtils.notifyRing(appContext);
                        CommonUtils.notifyLightOn(appContext);
                    } else {
                        Logger.debug("DatabaseManager", "onInsert of non push moment not process");
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });
    }

    /**
     * Links the review to the moment and saves it on the worker. A failure rolls back and is only
     * printed.
     */
    public void insertReview(final Review review, final NetPushMoment pushMoment) {
        Logger.debug(TAG, "insertReview:" + review.id);
        workHandler.post(new Runnable() {

            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    review.mNetPushMoment = pushMoment;
                    review.saveAll();
                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });
    }

    /**
     * Returns null for a null moment, when there is no snapshot yet, or when equalMedias reports
     * different media. Otherwise it queues moment.update(origin) on the worker and returns the
     * snapshot copy at once, before that update has run.
     */
    public NetPushMoment updatePushMoment(final NetPushMoment moment) {

        if (moment == null || pushMomentsById == null) {
            return null;
        }
        final NetPushMoment origin = pushMomentsById.get(moment.id);

        if (!moment.equalMedias(origin)) {
            return null;
        }

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                moment.update(origin);
            }
        });

        return origin;
    }

    /**
     * Delegates by id. The object itself is only used for logging.
     */
    public void deletePushMoment(final NetPushMoment post) {
        Logger.debug(TAG, "deletePushMoment:" + post);
        deletePushMomentById(post.id);
    }

    /**
     * The in-memory store drops the moment right away on the caller's thread. The row delete by
     * mid waits its turn on the worker, so database reads queued before it still find the row.
     */
    public void deletePushMomentById(final int id) {
        Logger.debug(TAG, "deletePushMoment:" + id);
        // remove from data loader's push posts
        MediaDataStore.getInstance().removePushMoment(id);

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    new Delete().from(NetPushMoment.class).where("mid=?", id).execute();

                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });
    }

    /**
     * Same two steps as deletePushMomentById: the in-memory removal happens immediately, and the
     * Media row is deleted later by its id column.
     */
    public void deleteMedia(final long mediaId) {
        Logger.debug(TAG, "deleteMedia:" + mediaId);

        MediaDataStore.getInstance().removeMediaById(mediaId);

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    Logger.debug(TAG, "delete media from db:" + mediaId);
                    new Delete().from(Media.class).where("id=?", mediaId).execute();

                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });
    }

    /**
     * Deletes any ActiveAndroid model on the worker, in order with the other queued writes.
     */
    public void deleteModel(final Model model) {

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    model.delete();

                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });
    }

    /**
     * Keeps the row and only sets localDeleted on it, so the media is hidden rather than removed
     * from the database.
     */
    public void markMediaDeleted(final MediaInfo info) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    info.media.localDeleted = true;
                    info.media.save();

                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });

    }

    /**
     * Returns true only when the call results in a like. MOMENT media also send a vote request.
     * PREBUILT media only toggle a stored like, and other types do nothing and return false. The
     * in-memory vote changes on the caller's thread, and the database change follows on the
     * worker.
     */
    public boolean voteMedia(final MediaInfo info) {
        boolean result = false;
        if (info == null) {
            return result;
        }

        final Author self = new Author();
        switch (info.type) {
            case MOMENT:
                // The vote starts as a dislike and becomes a like when checkAndUpdateVote returns
                // false. The request carries the moment id, the media id and that vote.
                int vote = MediaInfo.VOTE_FALSE;// dislike
                if (!CommonUtils.checkAndUpdateVote(info)) {
                    vote = MediaInfo.VOTE_TRUE;// like
                    result = true;
                }
                AppManager.getInstance(DatabaseManager.appContext).action(
                        new AppManager.Cmd("cmd_retrofit_spice_request",
                                new CreateVoteForMediaRequest(info.momentId, info.media.id, vote)));
                info.vote = vote;
                // Listeners are notified before the database write below has run.
                MediaDataStore.getInstance().notifyChanged(true, true);

                // update to local again
                self.username = CommonUtils.urlEncode(GalleryApp.getInstance().getAccount().getUsername());
                self.setDisplayName(GalleryApp.getInstance().getAccount().getDisplayName());

                final int voteValue = vote;
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ActiveAndroid.beginTransaction();
                        try {
                            // A like saves the user as an Author and links it to the media. If
                            // saveAll returns null, the unsaved object is linked instead. An
                            // unlike deletes the link to the first liker whose username matches.
                            if (voteValue == MediaInfo.VOTE_TRUE) {
                                Author stored = self.saveAll();
                                new MediaAuthor(info.media, stored != null ? stored : self).saveAll();
                            } else {
                                for (Author author : info.media.like) {
                                    if (author.username.equals(self.username)) {
                                        new Delete().from(MediaAuthor.class)
                                                .where("media=" + info.media.getId() + " AND author=" + author
                                                        .getId())
                                                .execute();
                                        break;
                                    }
                                }
                            }

                            ActiveAndroid.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                });
                break;
            case PREBUILT:
                self.username = GalleryApp.getInstance().getAccount().getUsername();
                self.setDisplayName(GalleryApp.getInstance().getAccount().getDisplayName());

                // Toggles the like: a null list becomes a one-element list holding the user, and a
                // non-null list is cleared. The whole MediaInfo is then saved on the worker.
                if (info.mediaLike == null) {
                    result = true;
                    info.mediaLike = new Author[1];
                    info.mediaLike[0] = self;
                    info.vote = MediaInfo.VOTE_TRUE;
                } else {
                    info.mediaLike = null;
                    info.vote = MediaInfo.VOTE_FALSE;
                }
                workHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ActiveAndroid.beginTransaction();
                        try {
                            info.saveAll();
                            ActiveAndroid.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                });

                break;

            default:
                break;
        }
        return result;
    }

    /**
     * The new id is 0 when the store has fewer than two tags. Otherwise it is one more than the id
     * of the second-to-last tag. For ids [3, 4, 7], index 1 holds 4, so the new id is 5. The name
     * is URL-encoded, and no server request is sent.
     */
    public void createTag(final String name) {
        workHandler.post(new Runnable() {

            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    Tag tag = new Tag();
                    List<Tag> tags = MediaDataStore.getInstance().getTags();
                    if (tags == null || tags.size() < 2) {
                        tag.id = 0;
                    } else {
                        tag.id = tags.get(tags.size() - 2).id + 1;
                    }
                    tag.name = CommonUtils.urlEncode(name);
                    tag.saveAll();
                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });
    }

    /**
     * Deletes the media links by the tag's row id, then the tag rows with that name. It then drops
     * the tag from the store and sends a request with the tag name and an empty media list. The
     * request goes out inside the transaction, before commit.
     */
    public void deleteTag(final Tag tag) {
        workHandler.post(new Runnable() {

            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    new Delete().from(MediaTag.class)
                            .where("tag=" + tag.getId())
                            .execute();

                    new Delete().from(Tag.class)
                            .where("name=?", tag.name)
                            .execute();

                    MediaDataStore.getInstance().removeTag(tag);

                    AppManager.getInstance(DatabaseManager.appContext).action(
                            new AppManager.Cmd("cmd_retrofit_spice_request",
                                    new DeleteOrUpdateTagRequest(tag.name, "")));

                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });
    }

    /**
     * Rewrites the name in every in-memory media that the TagFilter query returns. The tag is
     * found with ArrayUtils, which relies on Tag.equals. Then the tag row is saved with the new
     * URL-encoded name, and no request is sent.
     */
    public void renameTag(final Tag tag, final String name) {

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    String newName = CommonUtils.urlEncode(name);
                    List<MediaInfo> infos = MediaDataStore.getInstance().queryMedias(new TagFilter(tag));
                    for (MediaInfo mi : infos) {
                        if (ArrayUtils.contains(mi.media.tags, tag)) {
                            mi.media.tags[ArrayUtils.indexOf(mi.media.tags, tag)].name = newName;
                        }
                    }

                    tag.name = newName;
                    tag.saveAll();
                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });
    }

    /**
     * An empty list or a null name returns at once. On the worker, an unknown tag name returns
     * before anything is written. Otherwise each media gets a MediaTag link and reloads its
     * related tables, and the server is told the tag name with the comma-joined media ids.
     */
    public void moveMediaIntoTag(final List<Media> medias, final String tagName) {
        Logger.debug(TAG, "moveMediaIntoTag " + tagName);
        if (CollectionUtils.isEmpty(medias) || tagName == null) {
            return;
        }

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    final Tag tag = new Select().from(Tag.class).where("name = ?", tagName).executeSingle();
                    if (tag == null) {
                        return;
                    }
                    String mediaIds = "";
                    for (Media media : medias) {
                        MediaTag mediaTag = new MediaTag();
                        mediaTag.media = media;
                        mediaTag.tag = tag;
                        mediaTag.saveAll();
                        media.queryRelateTables();

                        // Builds the id list without a leading comma. Media ids 5, 8 and 13 give
                        // "5,8,13".
                        mediaIds = mediaIds.equals("") ? (media.id + "") : (mediaIds + "," + media.id);
                    }

                    DataEventBus.getInstance().notifyTagChanged(tag);

                    AppManager.getInstance(DatabaseManager.appContext).action(
                            new AppManager.Cmd("cmd_retrofit_spice_request",
                                    new CreateOrUpdateTagRequest(tag.name, mediaIds)));
                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });
    }

    /**
     * Mirrors moveMediaIntoTag. The link is found by media and tag row ids and then deleted. If a
     * media has no link, the resulting exception is caught, the transaction rolls back, and no
     * request is sent.
     */
    public void removeMediaFromTag(final List<Media> medias, final String tagName) {
        Logger.debug(TAG, "removeMediaFromTag " + tagName);
        if (CollectionUtils.isEmpty(medias) || tagName == null) {
            return;
        }

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    final Tag tag = new Select().from(Tag.class).where("name = ?", tagName).executeSingle();
                    if (tag == null) {
                        return;
                    }
                    String mediaIds = "";
                    for (Media media : medias) {
                        MediaTag mediaTag = new Select()
                                .from(MediaTag.class)
                                .where("media=" + media.getId() + " AND tag=" + tag.getId())
                                .executeSingle();
                        mediaTag.delete();
                        media.queryRelateTables();

                        mediaIds = mediaIds.equals("") ? (media.id + "") : (mediaIds + "," + media.id);
                    }

                    DataEventBus.getInstance().notifyTagChanged(tag);

                    AppManager.getInstance(DatabaseManager.appContext).action(
                            new AppManager.Cmd("cmd_retrofit_spice_request",
                                    new DeleteOrUpdateTagRequest(tag.name, mediaIds)));
                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        });
    }

    /**
     * The observer is bound to workHandler, so every callback and the work it queues run on the
     * worker thread. The one-argument onChange forwards a null URI, which the null check then
     * ignores.
     */
    public void registerChangeObserver(ContentResolver resolver) {
        changeObserver = new ContentObserver(workHandler) {
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Logger.debug(TAG, "onChange uri:" + uri);

                // URIs containing "media" are ignored. The rest are matched against "review",
                // "moment_author" and "tag" in that order, and the first match wins. In each case
                // the text after the last slash is parsed as the row id, so a URI ending in "/42"
                // gives 42, and a non-numeric tail throws into that branch's catch.
                if (uri != null && !uri.toString().contains("media")) {
                    if (uri.toString().contains("review")) {
                        try {
                            String idStr = null;
                            String[] segments = uri.toString().split("/");
                            if (segments != null) {
                                idStr = segments[segments.length - 1];
                                Logger.debug(TAG, "review idStr:" + idStr);
                            }

                            if (idStr != null) {
                                final long reviewId = Long.parseLong(idStr);

                                // The row is read again 200 ms later on the worker, inside a
                                // transaction.
                                workHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActiveAndroid.beginTransaction();
                                        try {
                                            // From the review row, its moment row is found through
                                            // the stored foreign key. The moment reloads its
                                            // related tables, the review is added to the data
                                            // store, and a moment-changed event is sent. A missing
                                            // review or moment is skipped without error.
                                            Review review = new Select().from(Review.class)
                                                    .where("id = ?", reviewId)
                                                    .executeSingle();
                                            if (review != null) {
                                                NetPushMoment moment = new Select()
                                                        .from(NetPushMoment.class)
                                                        .where("id = ?", review.mNetPushMoment.getId())
                                                        .executeSingle();
                                                if (moment != null) {
                                                    moment.queryRelateTables();
                                                    GalleryApp.getInstance().getDataStore().addReview(moment.id, review);
                                                    DataEventBus.getInstance().notifyMomentChanged(moment);
                                                }
                                            }
                                            ActiveAndroid.setTransactionSuccessful();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            ActiveAndroid.endTransaction();
                                        }
                                    }

                                }, 200);
                            }
                        } catch (Exception e) {
                            // this exception is an expected one, do not
                            // forward....
                        }
                    } else if (uri.toString().contains("moment_author")) {
                        try {
                            String idStr = null;
                            String[] segments = uri.toString().split("/");
                            if (segments != null) {
                                idStr = segments[segments.length - 1];
                                Logger.debug(TAG, "moment_author idStr:" + idStr);
                            }

                            if (idStr != null) {
                                final long authorId = Long.parseLong(idStr);

                                workHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActiveAndroid.beginTransaction();
                                        try {
                                            // Same lookup as for reviews, but starting from the
                                            // moment author row, with no data-store update, only
                                            // the moment-changed event.
                                            MomentAuthor author = new Select()
                                                    .from(MomentAuthor.class)
                                                    .where("id = ?", authorId)
                                                    .executeSingle();
                                            if (author != null) {
                                                NetPushMoment moment = new Select()
                                                        .from(NetPushMoment.class)
                                                        .where("id = ?", author.mNetPushMoment.getId())
                                                        .executeSingle();
                                                if (moment != null) {
                                                    moment.queryRelateTables();
                                                    DataEventBus.getInstance().notifyMomentChanged(moment);
                                                }
                                            }
                                            ActiveAndroid.setTransactionSuccessful();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            ActiveAndroid.endTransaction();
                                        }
                                    }

                                }, 200);
                            }
                        } catch (Exception e) {
                        }
                    } else if (uri.toString().contains("tag")) {
                        try {
                            String idStr = null;
                            String[] segments = uri.toString().split("/");
                            if (segments != null) {
                                idStr = segments[segments.length - 1];
                                Logger.debug(TAG, "tag idStr:" + idStr);
                            }

                            if (idStr != null) {
                                final long tagId = Long.parseLong(idStr);

                                workHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActiveAndroid.beginTransaction();
                                        try {
                                            // Reads the tag by row id and sends a tag-changed
                                            // event. A deleted tag reads back as null, and no
                                            // event is sent.
                                            Tag tag = new Select().from(Tag.class)
                                                    .where("id = ?", tagId)
                                                    .executeSingle();
                                            if (tag != null) {
                                                DataEventBus.getInstance().notifyTagChanged(tag);
                                            }
                                            ActiveAndroid.setTransactionSuccessful();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            ActiveAndroid.endTransaction();
                                        }
                                    }

                                }, 200);
                            }
                        } catch (Exception ex) {
                            // this exception is an expected one, do not
                            // forward....
                        }
                    } else if (uri.toString().contains("media_tag")) {

                    }
                }
            }
        };

        // notifyForDescendants is true, so changes to single rows under each table URI also reach
        // the observer.
        resolver.registerContentObserver(ContentProvider.createUri(Review.class, null), true, changeObserver);
        resolver.registerContentObserver(ContentProvider.createUri(MomentAuthor.class, null), true, changeObserver);
        resolver.registerContentObserver(ContentProvider.createUri(Tag.class, null), true, changeObserver);
    }

    /**
     * Any exception from unregistering is printed and otherwise ignored.
     */
    public void unregisterChangeObserver(ContentResolver resolver) {
        try {
            resolver.unregisterContentObserver(changeObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a network connection or a token it returns without sending the request and without
     * scheduling a retry. The reply comes back as one of the two contact events below.
     */
    public void syncContacts() {
        if (CommonUtils.isNetworkConnected(appContext)
                && !TextUtils.isEmpty(GalleryApp.getInstance().getAccount().getToken())) {
            AppManager.getInstance(appContext).action(
                    new AppManager.Cmd("cmd_retrofit_spice_request",
                            new GetContactsByUsernameRequest(getClass(), GalleryApp.getInstance()
                                    .getAccount().getUsername())));
        }
    }

    /**
     * The callback, if one is set, gets the contacts as Friend objects on the event's thread.
     * After that, saving the contact object is queued on the worker.
     */
    public void onEvent(AppEvent.SucGetContactByUsernameEvent event) {
        Logger.debug("DATA", TAG + " SucGetContactByUsernameEvent:" + event.getContacts().contacts.length);

        final NetMyContact myContact = event.getContacts();
        if (friendsCallback != null) {
            List<Friend> friends = new ArrayList<Friend>();
            for (Author contact : myContact.contacts) {
                friends.add(new Friend(contact));
            }
            friendsCallback.onFriendsLoaded(friends);
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                myContact.save();
            }
        });
    }

    public void onEvent(AppEvent.FailGetContactByUsernameEvent event) {
        Logger.debug("DATA", TAG + " FailGetContactByUsernameEvent");
        // Retries 30 seconds later through syncContacts. If that call finds no network or token,
        // the retry chain ends.
        workHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                syncContacts();
            }
        }, 30 * 1000);
    }

    /**
     * Sends nothing when offline or without a token, and gives the user no message in that case.
     */
    public void deleteContact(String username) {
        if (CommonUtils.isNetworkConnected(appContext)
                && !TextUtils.isEmpty(GalleryApp.getInstance().getAccount().getToken())) {
            AppManager.getInstance(appContext).action(
                    new AppManager.Cmd("cmd_retrofit_spice_request", new DelContactRequest(1, username)));
        }
    }

    /**
     * Success and failure of a contact delete are only reported to the user as a short toast.
     */
    public void onEvent(AppEvent.SucDelContactEvent event) {
        Logger.debug("DATA", TAG + " SucDelContactEvent:" + event.username);

        Toast.makeText(appContext, appContext.getResources().getString(R.string.notice_delete_success),
                Toast.LENGTH_SHORT).show();
    }

    public void onEvent(AppEvent.FailDelContactEvent event) {
        Logger.debug("DATA", TAG + " FailDelContactEvent:" + event.username);

        Toast.makeText(appContext, appContext.getResources().getString(R.string.notice_delete_failed),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives every contact of a successful contact load, each wrapped in a Friend.
     */
    public static interface FriendsCallback {
        public void onFriendsLoaded(List<Friend> friends);
    }

    /**
     * Only one listener is held, and setFriendsCallback replaces it.
     */
    public DatabaseManager.FriendsCallback friendsCallback;

    public void setFriendsCallback(DatabaseManager.FriendsCallback callback) {
        friendsCallback = callback;
    }

    /**
     * The cached ad is read on the caller's thread, not on the worker. The request is then sent
     * only when online with a token.
     */
    public void requestBusinessAd() {
        // get cached ad
        ActiveAndroid.beginTransaction();
        try {
            cachedBusinessAd = new Select()
                    .from(BusinessAd.class)
                    .executeSingle();
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
        if (CommonUtils.isNetworkConnected(appContext)
                && !TextUtils.isEmpty(GalleryApp.getInstance().getAccount().getToken())) {
            AppManager.getInstance(appContext).action(
                    new AppManager.Cmd("cmd_retrofit_spice_request",
                            new GetBusinessAdRequest("wojia", "VGA1920*1080")));
        }
    }

    /**
     * Each ad's file is expected under basePath/business/ad, named after its URL. A download is
     * skipped when the ad equals the cached one and that file exists, or when its URL is already
     * downloading. Otherwise any old file is removed, the download is queued, and the cached ad
     * row is deleted. The new ad row is saved only when the receiver reports success.
     */
    public void onEvent(AppEvent.SucGetBusinessAdEvent event) {
        Logger.debug(TAG,
                "SucGetBusinessAd " + Arrays.toString(event.ad));

        for (final BusinessAd ad : event.ad) {
            File localFile = new File(StoragePaths.basePath + File.separator + "business"
                    + File.separator + "ad" + File.separator + CommonUtils.getFileName(ad.res));
            // already exists locally, skip
            if (cachedBusinessAd != null && cachedBusinessAd.equals(ad) && (localFile == null ||
                    localFile.exists())) {
                Logger.debug(TAG, "exist local business-ad url " + ad.res);
            } else {
                // already downloading, skip
                if (downloadingUrls.contains(ad.res)) {
                    Logger.debug(TAG, "exist downloading business-ad url " + ad.res);
                } else {
                    // start new download
                    downloadingUrls.add(ad.res);
                    // must guarantee local file not exist
                    if (localFile != null && localFile.exists()) {
                        // The old file is removed first so the download does not land next to a
                        // stale copy of the same name.
                        localFile.delete();
                    }
                    Logger.debug(TAG, "start download business-ad url " + ad.res);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ad.res));
                    request.setVisibleInDownloadsUi(false);
                    request.setDestinationInExternalPublicDir(
                            ".zallato",
                            "business" + File.separator + "ad" + File.separator + CommonUtils.getFileName(ad.res)
                    );
                    long id = downloadManager.enqueue(request);
                    downloadingAds.put(id, ad);

                    // delete cached ad
                    if (cachedBusinessAd != null) {
                        cachedBusinessAd.delete();
                    }
                }
            }
        }
    }

    /**
     * Retries at once by re-running requestBusinessAd, which reads the cache again and requests
     * again only when online.
     */
    public void onEvent(AppEvent.FailGetBusinessAdEvent event) {
        // just retry
        requestBusinessAd();
    }

    /**
     * Reads every Music row, then resets the keep list so it reflects this load only. If online
     * with a token, it requests page 1 with 12 entries per page.
     */
    public void loadBusinessMusic() {
        // cached music
        ActiveAndroid.beginTransaction();
        try {
            cachedMusics = new Select()
                    .from(Music.class)
                    .execute();
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
        existLocalMusics = new ArrayList<>();
        if (CommonUtils.isNetworkConnected(appContext)
                && !TextUtils.isEmpty(GalleryApp.getInstance().getAccount().getToken())) {
            requestBusinessMusicPage(12, 1);
        }
    }

    private void requestBusinessMusicPage(int pageSize, int pageNo) {
        AppManager.getInstance(appContext).action(
                new AppManager.Cmd("cmd_retrofit_spice_request",
                        new GetBusinessMusicRequest(pageSize, pageNo)));
    }

    /**
     * Each entry is kept if it is in the cache and its file exists, or if its URL is already
     * downloading. Otherwise its download is queued. The cache check relies on Music.equals.
     */
    public void onEvent(AppEvent.SucGetBusinessMusicEvent event) {
        Logger.debug(TAG, "SucGetBusinessMusic " + Arrays.toString(event.music));

        for (BusinessMusic businessMusic : event.music) {
            if (businessMusic.res == null || businessMusic.res.length <= 0) {
                continue;
            }
            for (final Music music : businessMusic.res) {
                File localFile = new File(StoragePaths.basePath + File.separator + "business"
                        + File.separator + "music" + File.separator + CommonUtils.getFileName(music.url));
                // already exists locally, keep it
                if (cachedMusics != null && cachedMusics.contains(music) && (localFile == null ||
                        localFile.exists())) {
                    Logger.debug(TAG, "exist local music url " + music.url);
                    existLocalMusics.add(music);
                } else {
                    // already downloading, keep it
                    if (downloadingUrls.contains(music.url)) {
                        Logger.debug(TAG, "exist downloading music url " + music.url);
                        existLocalMusics.add(music);
                    } else {
                        // start new download
                        downloadingUrls.add(music.url);
                        // must guarantee local file not exist
                        if (localFile != null && localFile.exists()) {
                            localFile.delete();
                        }
                        Logger.debug(TAG, "start download music url " + music.url);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(music.url));
                        request.setVisibleInDownloadsUi(false);
                        request.setDestinationInExternalPublicDir(
                                ".zallato",
                                "business" + File.separator + "music" + File.separator + CommonUtils.getFileName(music.url)
                        );
                        long id = downloadManager.enqueue(request);
                        downloadingMusics.put(id, music);
                    }
                }
            }
            // A page with exactly 12 entries requests page page_range + 1. For example, a full
            // page with page_range 2 leads to page 3. A shorter page ends the load and starts the
            // cleanup.
            if (businessMusic.res.length == 12) {
                requestBusinessMusicPage(12, businessMusic.page_range + 1);
            } else {
                // check need delete exist local music
                for (Music music : cachedMusics) {
                    Logger.debug(TAG, "check music " + music);
                    // Cached rows not kept by any page of this load are deleted by URL.
                    if (!existLocalMusics.contains(music)) {
                        Logger.debug(TAG, "delete music " + music);
                        // delete local music
                        try {
                            // A cached entry whose file is gone is downloaded again and not kept,
                            // so its old row is deleted here. A row is written again when its
                            // download succeeds.
                            new Delete().from(Music.class).where("url=?", music.url).execute();
                        } catch (Exception ex) {
                            Logger.debug(TAG, "delete error " + ex);
                            ex.printStackTrace();
                        }
                    } else {
                        Logger.debug(TAG, "remind music " + music);
                    }
                }
            }
        }
    }

    /**
     * Retries the failed page at once, with no delay and no network check.
     */
    public void onEvent(AppEvent.FailGetBusinessMusicEvent event) {
        requestBusinessMusicPage(event.page_size, event.page);
    }

    /**
     * Creates the folders parent first. File.mkdir creates only one level, so the ad and music
     * folders need the business folder to exist already.
     */
    private void ensureDownloadDirs() {
        String[] dirs = new String[]{
                StoragePaths.basePath + File.separator + "business",
                StoragePaths.basePath + File.separator + "business" + File.separator + "ad",
                StoragePaths.basePath + File.separator + "business" + File.separator + "music"
        };
        for (int i = 0; i < dirs.length; i++) {
            File directory = new File(dirs[i]);
            if (directory != null && !directory.exists()) {
                directory.mkdir();
            }
        }
    }
}
