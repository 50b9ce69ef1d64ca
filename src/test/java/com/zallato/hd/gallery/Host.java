package com.zallato.hd.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.INetworkPolicyManager;
import android.net.INetworkStatsService;
import android.net.NetworkPolicy;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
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

    private Host() {
    }

    /** Creates every declared service and registers its binder, RoboSpice's service first. */
    public static void install(Application app) throws Exception {
        services.clear();
        // DeviceInfo's network statistics and policies: Robolectric has no statistics service, and
        // its policy service answers null where Android answers an empty list.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createDeepProxy(INetworkStatsService.class));
        ShadowServiceManager.addBinderService(Context.NETWORK_POLICY_SERVICE, INetworkPolicyManager.class,
                (INetworkPolicyManager) Proxy.newProxyInstance(Host.class.getClassLoader(),
                        new Class<?>[] {INetworkPolicyManager.class}, (proxy, method, args) ->
                                method.getReturnType() == NetworkPolicy[].class ? new NetworkPolicy[0] : null));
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
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceInfo.name), binder);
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
