package com.zallato.hd.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric only records: it creates the services that the
 * manifest declares and registers their binders for bindService, runs the services that the app
 * started, and lets time pass on the main looper while background threads finish.
 */
public final class Host {
    private static final Map<String, Service> services = new HashMap<String, Service>();
    private static int startId;
    private static final String[][] SINGLETONS = {
            {"de.greenrobot.event.EventBus", "defaultInstance"},
            {"com.zallato.hd.gallery.data.MediaDataStore", "instance"},
            {"com.zallato.hd.gallery.data.DatabaseManager", "INSTANCE"},
            {"com.zallato.hd.gallery.data.DataEventBus", "instance"},
            {"com.zallato.hd.gallery.data.PushNotifier", "instance"},
            {"com.zallato.hd.gallery.log.MediaLibrary", "instance"},
            {"com.zallato.hd.gallery.network.service.AppManager", "manager"},
    };

    private Host() {
    }

    /**
     * A new process: forgets the app's process-wide singletons of an earlier test, then creates
     * every declared service and registers its binder, RoboSpice's service first.
     */
    public static void install(Application app) throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        services.clear();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        ServiceInfo[] declared = info.services.clone();
        java.util.Arrays.sort(declared, (a, b) -> Boolean.compare(!isSpiceService(a), !isSpiceService(b)));
        for (ServiceInfo serviceInfo : declared) {
            Class<? extends Service> type = Class.forName(serviceInfo.name).asSubclass(Service.class);
            Intent intent = new Intent().setClassName(app, serviceInfo.name);
            Service service = Robolectric.buildService(type, intent).create().get();
            services.put(serviceInfo.name, service);
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, serviceInfo.name), binder);
            }
        }
    }

    private static boolean isSpiceService(ServiceInfo info) {
        try {
            return com.octo.android.robospice.SpiceService.class.isAssignableFrom(Class.forName(info.name));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /** Runs onStartCommand of each service that the app started since the last call. */
    public static void runStartedServices(Application app) {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            Service service = services.get(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Lets time pass in small steps until the condition holds; false when it never did. */
    public static boolean runUntil(Application app, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step(app);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    /** Lets about this much real time pass, with the clock moved on as far. */
    public static void run(Application app, long ms) {
        runUntil(app, () -> false, ms);
    }

    private static void step(Application app) {
        runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
