/*
 * Runs the app under Robolectric against a BackendServer on port 80 and follows pushes end to end.
 * Each push test first starts RemoteService through signIn, then feeds a message in, either
 * through MsgCenterNet's Java callback, a Baidu broadcast or PushManager directly. It then checks
 * the server's Store for what the device sent back. setUp starts a new server and Store for every
 * test, and tearDown stops it. The welcome-screen tests need no sign-in and check
 * WelcomeActivity's views against the Wi-Fi state in the shadow ConnectivityManager.
 */
package com.zallato.hd.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallato.gallery.MsgCenterNet;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.R;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.service.activity.PopupActivity;
import com.zallato.hd.remote.service.activity.WelcomeActivity;
import com.zallato.hd.remote.viewpagerindicator.CirclePageIndicator;
import com.zallato.hd.remote.widget.CustomViewPager;
import com.zallato.hd.server.BackendServer;
import com.zallato.hd.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The push channels (SSPush through the native stand-in, Baidu), the settings sync and the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoteChannelsTest {
    private GalleryApp app;
    private BackendServer server;
    /**
     * The server's Store, from which the tests read the sign-in acks, users, push records and sync
     * state that the device produced.
     */
    private Store store;

    @Before
    public void setUp() throws Exception {
        app = (GalleryApp) RuntimeEnvironment.getApplication();
        server = BackendServer.start(80);
        store = server.store();
        Host.install(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts RemoteService and waits, through Host.runUntil with a 10000 limit, until
     * Utils.accountId() is non-zero. The steps after it read accountId and accountName, so it must
     * run first.
     */
    private void signIn() {
        app.startService(new Intent(app, RemoteService.class));
        assertTrue(Host.runUntil(app, () -> Utils.accountId() != 0, 10000));
    }

    @Test
    public void sspushSignsTheAppUserInAndBringsPushes() {
        signIn();
        // The SSPush sign-in ack is awaited separately from the account sign-in. It must carry app
        // id 10001 plus the account's id, as a string, and its name.
        assertTrue(Host.runUntil(app, () -> !store.signInAcks.isEmpty(), 10000));
        Store.SignInAck ack = store.signInAcks.get(0);
        assertEquals("10001", ack.appId);
        assertEquals(String.valueOf(Utils.accountId()), ack.userId);
        assertEquals(Utils.accountName(app), ack.user);

        JsonObject popup = new JsonObject();
        popup.addProperty("url", "http://api.example/popup/2");
        // A 9001 message whose custom content holds a url, handed to the message center's Java
        // callback under app id 10001 and the current account id, should start PopupActivity with
        // that url as its extra.
        MsgCenterNet.OnReceivePushMsg_Java(10001, Utils.accountId(), 0, 7,
                store.pushMessage(Utils.accountName(app), 9001, popup));
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand the intent out. getNextStartedActivity takes
        // it off the queue, so the assignment keeps it for the asserts below.
        assertTrue(Host.runUntil(app, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        assertEquals(PopupActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("http://api.example/popup/2", started[0].getStringExtra("url"));
    }

    @Test
    public void baiduMessageAndBindResult() throws Exception {
        signIn();
        String device = Utils.accountName(app);
        JsonObject info = new JsonObject();
        info.addProperty("username", device);
        info.addProperty("display_name", "Hall");
        // A Baidu MESSAGE broadcast carrying a 1016 message in message_string writes the display
        // name into default shared preferences, and the test waits for that write.
        Intent message = new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName());
        message.putExtra("message_string", store.pushMessage(device, 1016, info));
        app.sendBroadcast(message);
        assertTrue(Host.runUntil(app, () -> "Hall".equals(PreferenceManager.getDefaultSharedPreferences(app)
                .getString(Constants.SP_KEY_DISPLAY_NAME, null)), 10000));

        // A method_bind RECEIVE broadcast with error_msg 0 carries the bind result as JSON bytes.
        // Its channel_id and user_id should reach the server as push_channel_id and push_user_id,
        // along with the app's package.
        Intent bind = new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(app.getPackageName());
        bind.putExtra("method", "method_bind");
        bind.putExtra("error_msg", 0);
        bind.putExtra("content", new JSONObject().put("request_id", "r1").put("response_params",
                new JSONObject().put("appid", "a1").put("user_id", "u1").put("channel_id", "c1")).toString().getBytes());
        app.sendBroadcast(bind);
        // The channel id is awaited first; the user id and package are checked only once it has
        // arrived.
        assertTrue(Host.runUntil(app, () -> "c1".equals(store.users.get(device).push.get("push_channel_id")), 10000));
        assertEquals("u1", store.users.get(device).push.get("push_user_id"));
        assertEquals(app.getPackageName(), store.users.get(device).push.get("package"));
    }

    @Test
    public void syncPushUploadsTheSettingsAndKeepsTheMarker() throws Exception {
        signIn();
        String device = Utils.accountName(app);
        // Brightness 120 and a 30000 ms screen timeout are set before the sync, so the uploaded
        // record can be checked against them.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Account account = new Account(device, Constants.ACCOUNT_TYPE);

        // A 9017 message, handled through PushManager with true as its second argument, starts a
        // settings sync. Its end shows as marker "1" in the account's user data.
        PushManager.getInstance().handlePushMessage(store.pushMessage(device, 9017, new JsonObject()), true);
        assertTrue(Host.runUntil(app, () -> "1".equals(AccountManager.get(app)
                .getUserData(account, "com.zenlevan.android.sync.marker")), 10000));
        Store.SyncState state = store.syncState(device);
        assertEquals(1, state.marker);
        JSONObject settings = new JSONObject(state.records.values().iterator().next().rawdata);
        assertEquals(120, settings.getInt("screen_brightness"));
        assertEquals(30000, settings.getInt("screen_off_timeout"));
        // The uploaded settings record holds exactly six keys, so adding a setting to the upload
        // changes this count.
        assertEquals(6, settings.length());

        // A second 9017 push syncs again. Its request must send the marker kept from the first
        // round, 1, which is what markersSent holds at index 1.
        PushManager.getInstance().handlePushMessage(store.pushMessage(device, 9017, new JsonObject()), true);
        assertTrue(Host.runUntil(app, () -> state.markersSent.size() == 2, 10000));
        assertEquals(Long.valueOf(1), state.markersSent.get(1));
    }

    @Test
    public void welcomeShowsItsPageTheNetworkAndTheWifiState() {
        // setup() runs create, start and resume, so the views exist before the checks. The pager
        // has a single page, so page 0 is also its last.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, pager.getChildCount());
        Button wifi = (Button) activity.findViewById(R.id.wifi);
        assertEquals("Wifi设置", wifi.getText().toString());

        // the pager reaching the last page, through the indicator
        ((CirclePageIndicator) activity.findViewById(R.id.indicator)).onPageSelected(0);
        // On the last page the connected label shows the connected text and next_page is hidden.
        assertEquals("网络已经连接", ((TextView) activity.findViewById(R.id.connected)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.next_page).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once the shadow reports Wi-Fi as connected, a pause and resume makes the activity read
        // the state again. The wifi button then reads 开始 and cancel is hidden.
        controller.pause().resume();
        assertEquals("开始", wifi.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void welcomeResumesOnADeviceWithoutWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info for TYPE_WIFI models a device without Wi-Fi. The activity must still
        // resume and keep the Wifi设置 label.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("Wifi设置", ((Button) activity.findViewById(R.id.wifi)).getText().toString());
    }
}
