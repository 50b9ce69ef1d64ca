/*
 * Drives, inside Robolectric tests, the system-side work that the app asks for. install() must run
 * first in each test: it clears the process-wide singletons and the helper's own static tables,
 * then creates every service declared in the manifest. run() and runUntil() then repeat step().
 * Each step, in a fixed order, delivers started-service intents, runs requested syncs, completes
 * DownloadManager requests and media scans, and finally moves the main looper on 50 ms. Everything
 * runs on the test thread except sync adapters, which get threads of their own. Two nested shadows
 * give DownloadManager working queries and public-directory destinations.
 */
package com.zallato.hd.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.app.DownloadManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.INetworkPolicyManager;
import android.net.INetworkStatsService;
import android.net.NetworkPolicy;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.zallato.hd.device.MediaStoreProvider;
import com.zallato.hd.gallery.log.StoragePaths;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric only records: it creates the services that the
 * manifest declares and registers their binders for bindService, runs the services that the app
 * started and the declared sync adapter for a requested sync, finishes the media scans it asked
 * for (with MediaScannerShadow), and lets time pass on the main looper while background threads
 * finish.
 */
public final class Host {
    /**
     * Service instances keyed by class name; install() fills the map, and service() and
     * runStartedServices read it.
     */
    private static final Map<String, Service> services = new HashMap<String, Service>();
    /** The declared sync adapters: service, account type, authority; and the syncs run for each. */
    private static final List<Object[]> syncAdapters = new ArrayList<Object[]>();
    /**
     * Keyed "account/authority"; the value is the count of sync requests already served for that
     * pair.
     */
    private static final Map<String, Integer> syncsRun = new HashMap<String, Integer>();
    /**
     * Start ids keep rising across tests, since install() doesn't reset this counter.
     */
    private static int startId;
    /**
     * Pairs of class name and static field name that install() sets to null. A class or field that
     * can't be found makes install() throw.
     */
    private static final String[][] SINGLETONS = {
            {"de.greenrobot.event.EventBus", "defaultInstance"},
            {"com.zallato.hd.gallery.data.MediaDataStore", "instance"},
            {"com.zallato.hd.gallery.data.DatabaseManager", "INSTANCE"},
            {"com.zallato.hd.gallery.data.DataEventBus", "instance"},
            {"com.zallato.hd.gallery.data.PushNotifier", "instance"},
            {"com.zallato.hd.gallery.log.MediaLibrary", "instance"},
            {"com.zallato.hd.gallery.network.service.AppManager", "manager"},
            {"com.zallato.hd.remote.service.HttpRequestQueue", "sInstance"},
            {"com.zallato.gallery.SSPushManager", "pushService"},
    };

    /** The looper threads of the data layer's singletons: they would go on with a test's work. */
    private static final java.util.Set<String> DATA_THREADS = java.util.Set.of("moment_sync_thread",
            "data_loader", "push_downloader");

    private Host() {
    }

    /**
     * A new process: ends the data layer's looper threads and forgets the app's process-wide
     * singletons of an earlier test, puts in the MediaStore stand-in (over mounted storage) and a
     * new media scanner, then creates every declared service and registers its binder,
     * RoboSpice's service first.
     */
    public static void install(Application app) throws Exception {
        // Looks through every live thread; quit() ends each matching looper so it stops handling
        // an earlier test's messages.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && DATA_THREADS.contains(thread.getName())) {
                ((HandlerThread) thread).quit();
            }
        }
        for (String[] singleton : SINGLETONS) {
            // The fields are static, so the target passed to set is null; setAccessible opens
            // private fields.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // as a new process would, the files go under this test's external storage
        StoragePaths.basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.zallato";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the MediaStoreProvider under the MediaStore authority, so the app's media
        // queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MediaScannerShadow.reset();
        // The tables are emptied so that intents and syncs never reach an earlier test's services.
        services.clear();
        syncAdapters.clear();
        syncsRun.clear();
        // DeviceInfo's network statistics and policies: Robolectric has no statistics service, and
        // its policy service answers null where Android answers an empty list.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createDeepProxy(INetworkStatsService.class));
        // The proxy answers an empty NetworkPolicy array for any method returning that type, and
        // null for every other method.
        ShadowServiceManager.addBinderService(Context.NETWORK_POLICY_SERVICE, INetworkPolicyManager.class,
                (INetworkPolicyManager) Proxy.newProxyInstance(Host.class.getClassLoader(),
                        new Class<?>[] {INetworkPolicyManager.class}, (proxy, method, args) ->
                                method.getReturnType() == NetworkPolicy[].class ? new NetworkPolicy[0] : null));
        // GET_META_DATA is needed so that each ServiceInfo carries its sync-adapter meta-data.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
        if (info.services == null) {
            // With no services declared, install() stops after the process-wide setup above.
            return;
        }
        // A clone is sorted so that PackageInfo's own array keeps manifest order.
        ServiceInfo[] declared = info.services.clone();
        // The negation makes RoboSpice services compare as false and so sort first. Arrays.sort on
        // objects is stable, so the other services keep manifest order.
        java.util.Arrays.sort(declared, (a, b) -> Boolean.compare(!isSpiceService(a), !isSpiceService(b)));
        for (ServiceInfo serviceInfo : declared) {
            Class<? extends Service> type = Class.forName(serviceInfo.name).asSubclass(Service.class);
            Intent intent = new Intent().setClassName(app, serviceInfo.name);
            // create() runs the service's onCreate before its binder is requested.
            Service service = Robolectric.buildService(type, intent).create().get();
            services.put(serviceInfo.name, service);
            // A bindService for this intent then receives this binder; services that return null
            // from onBind are not registered.
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, serviceInfo.name), binder);
            }
            if (serviceInfo.metaData != null && serviceInfo.metaData.containsKey("android.content.SyncAdapter")) {
                // The meta-data value is the resource id of the sync-adapter XML.
                XmlResourceParser xml = app.getResources().getXml(serviceInfo.metaData.getInt("android.content.SyncAdapter"));
                // Skips ahead to the first start tag, the root element that holds the adapter's
                // attributes.
                while (xml.next() != XmlResourceParser.START_TAG) {
                }
                String ns = "http://schemas.android.com/apk/res/android";
                syncAdapters.add(new Object[] {service, xml.getAttributeValue(ns, "accountType"),
                        xml.getAttributeValue(ns, "contentAuthority")});
            }
        }
    }

    /** Runs a declared sync adapter once for each sync that the app requested, as Android's SyncManager does. */
    private static void runRequestedSyncs(Application app) {
        for (Object[] adapter : syncAdapters) {
            String authority = (String) adapter[2];
            // Every account of the adapter's type is checked against its own request count.
            for (Account account : AccountManager.get(app).getAccountsByType((String) adapter[1])) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
                String key = account + "/" + authority;
                // Runs only when new requests have come in since the last run. For example, with 3
                // requests and 2 already served, it runs once and records 3, so several new
                // requests collapse into one run.
                if (status == null || status.syncRequests <= syncsRun.getOrDefault(key, 0)) {
                    continue;
                }
                // The count is recorded before the thread starts, so the next step won't start
                // this sync again.
                syncsRun.put(key, status.syncRequests);
                // the adapter behind the service's binder, run on a thread of its own (Robolectric
                // has no provider for the authority, which Android hands to the adapter)
                IBinder binder = ((Service) adapter[0]).onBind(new Intent("android.content.SyncAdapter"));
                // The binder is an inner class of AbstractThreadedSyncAdapter, and "this$0" is its
                // reference to the enclosing adapter.
                AbstractThreadedSyncAdapter sync = ReflectionHelpers.getField(binder, "this$0");
                Bundle extras = status.syncExtras;
                // The thread is not joined, so the step goes on while the sync runs; the provider
                // argument is null.
                new Thread(() -> sync.onPerformSync(account, extras, authority, null, new SyncResult()),
                        "SyncAdapterThread").start();
            }
        }
    }

    private static boolean isSpiceService(ServiceInfo info) {
        try {
            return com.octo.android.robospice.SpiceService.class.isAssignableFrom(Class.forName(info.name));
        } catch (ClassNotFoundException e) {
            // A class that can't be loaded counts as not a RoboSpice service, so it sorts after
            // them.
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        // Null when the type isn't a declared service or install() hasn't run.
        return (T) services.get(type.getName());
    }

    /** Runs onStartCommand of each service that the app started since the last call. */
    public static void runStartedServices(Application app) {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Each started intent is taken off Robolectric's queue, so it is delivered only once.
        while ((intent = shadow.getNextStartedService()) != null) {
            // Looked up by the intent's component class name; intents for services install()
            // didn't create are dropped.
            Service service = services.get(intent.getComponent().getClassName());
            if (service != null) {
                // Flags are 0, and every delivery gets the next start id.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Carries out what the app enqueued on DownloadManager: fetches each file to its destination
     * and broadcasts the completion, as the system's download service would.
     */
    private static void runDownloads(Application app) {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadow.extract(manager);
        // Walks the ids from 0 up to the request count and skips ids with no request.
        for (long id = 0; id <= shadow.getRequestCount(); id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            ShadowDownloadManager.ShadowRequest download = request == null ? null : Shadow.extract(request);
            // Finished requests are skipped, so each file is fetched once across all steps.
            if (download == null || download.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                    || download.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File file = new File(download.getDestination().getPath());
            // Creates the destination's directories, as the download service does before writing.
            file.getParentFile().mkdirs();
            // The fetch runs synchronously on the test thread through java.net.URL, so any scheme
            // that URL can open works.
            try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The status is set before the broadcast, so a receiver that queries the download
                // sees the final state.
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                download.setStatus(DownloadManager.STATUS_FAILED);
            }
            // The completion broadcast goes out for failures too, carrying the download's id.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Robolectric's DownloadManager, with the downloads' files and statuses in its query. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The same columns are filled for every row; the reason is always 0.
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_URI,
                    DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_REASON});
            ShadowDownloadManager.ShadowQuery shadowQuery = Shadow.extract(query);
            // Only the ids the query names are returned, and ids with no request are left out.
            for (long id : shadowQuery.getIds()) {
                DownloadManager.Request request = getRequest(id);
                if (request != null) {
                    ShadowDownloadManager.ShadowRequest download = Shadow.extract(request);
                    cursor.addRow(new Object[]{id, download.getStatus(), download.getUri().toString(),
                            download.getDestination().getPath(), 0});
                }
            }
            return cursor;
        }
    }

    /**
     * Robolectric's download request, which takes any public directory, as Android does for an
     * app that targets API 19, and puts it under the external storage, as Android does.
     */
    @Implements(DownloadManager.Request.class)
    public static class DownloadRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The directory type becomes a folder under external storage: for "Pictures" and
            // "a.jpg" the file is <external storage>/Pictures/a.jpg.
            setDestinationFromBase(new File(Environment.getExternalStorageDirectory(), dirType), subPath);
            // Returns the real request so that calls can be chained.
            return request;
        }
    }

    /** Lets time pass in small steps until the condition holds; false when it never did. */
    public static boolean runUntil(Application app, BooleanSupplier condition, long timeoutMs) {
        // The timeout is wall-clock time, while each step moves the looper clock 50 ms and sleeps
        // 20 ms. So a 1000 ms timeout allows at most about 50 steps, or about 2.5 s of looper
        // time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step(app);
            // The condition is checked after each step, so at least one step runs even with a zero
            // timeout.
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline is checked after the condition, so a condition met on the final step
            // still returns true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    /** Lets about this much real time pass, with the clock moved on as far. */
    public static void run(Application app, long ms) {
        // The condition is never true, so this runs until the timeout and ignores the false
        // result.
        runUntil(app, () -> false, ms);
    }

    private static void step(Application app) {
        // System work runs first, and the looper last, so that messages posted by services, syncs,
        // downloads and scans are handled in the same step.
        runStartedServices(app);
        runRequestedSyncs(app);
        runDownloads(app);
        MediaScannerShadow.finishScans();
        // Moves the main looper's clock on 50 ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            // The real sleep gives sync threads and the data layer's background threads time to
            // run.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
