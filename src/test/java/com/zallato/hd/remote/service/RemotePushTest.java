/*
 * Drives push messages into a signed-in RemoteService the way SSPushService delivers them, as
 * ACTION_RECEIVE_PUSH_MSG broadcasts carrying an SSPushMsg. It checks what PushManager's handlers
 * do: the activities they start, the settings and volumes they write, the broadcasts they send and
 * the replies they store on the BackendServer. setUp starts the server, prepares the shadow Wi-Fi
 * and telephony managers, starts RemoteService and waits for sign-in, so every test begins with a
 * known device name. Remote actions go through remote(), which takes the token out of the message
 * and waits until the server holds a reply under it.
 */
package com.zallato.hd.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallato.gallery.SSPushConst;
import com.zallato.gallery.SSPushMsg;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.PhotoMetadata;
import com.zallato.hd.remote.service.activity.DialogActivity;
import com.zallato.hd.remote.service.activity.PopupActivity;
import com.zallato.hd.server.BackendServer;
import com.zallato.hd.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.Predicate;

/** Push messages as SSPushService broadcasts them, through PushManager to the handlers. */
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    private GalleryApp app;
    private BackendServer server;
    private Store store;
    /**
     * The account name the server knows this device by. It is read once sign-in has finished in
     * setUp and is used to address every push message.
     */
    private String device;

    @Before
    public void setUp() throws Exception {
        app = (GalleryApp) RuntimeEnvironment.getApplication();
        server = BackendServer.start(80);
        store = server.store();
        Host.install(app);
        // the device: its last Wi-Fi scan found nothing; its telephony serves the default data subscription
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new java.util.ArrayList<>());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Registers the telephony manager for the default data subscription id, so lookups by that
        // id return this same shadowed instance.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        app.startService(new Intent(app, RemoteService.class));
        // device is read only after this wait sees a non-zero account id.
        assertTrue(Host.runUntil(app, () -> Utils.accountId() != 0, 10000));
        device = Utils.accountName(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Wraps the text in an SSPushMsg with app id 10001 and the current account id. setPackage
     * limits the broadcast to the app's own receivers.
     */
    private void push(String message) {
        Intent intent = new Intent(SSPushConst.ACTION_RECEIVE_PUSH_MSG).setPackage(app.getPackageName());
        intent.putExtra(SSPushConst.BUNDLE_KEY_PUSH_MSG, new SSPushMsg(10001, Utils.accountId(), 0, 1, message));
        app.sendBroadcast(intent);
    }

    /**
     * Scans every broadcast sent so far, not just new ones, for the first match. It returns null
     * if none appears within the 10000 limit, so callers assert on the result.
     */
    private Intent awaitBroadcast(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        Host.runUntil(app, () -> (found[0] = shadowOf(app).getBroadcastIntents().stream()
                .filter(wanted).findFirst().orElse(null)) != null, 10000);
        return found[0];
    }

    /**
     * Unlike awaitBroadcast, this takes the next started activity off the queue and fails at once
     * if it is of another class. An unrelated earlier start would be consumed here and fail the
     * test.
     */
    private Intent awaitActivity(Class<?> type) {
        Intent[] found = new Intent[1];
        Host.runUntil(app, () -> (found[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        assertNotNull(found[0]);
        assertEquals(type.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    /** Sends a 1011 remote action; answers the reply that the device gave the server. */
    private JsonObject remote(String action, String params) {
        // The token sits in custom_content. The server files the device's reply under it, which is
        // how the reply to this exact action is found.
        String message = store.remoteActionMessage(device, action, params, null);
        String token = JsonParser.parseString(message).getAsJsonObject()
                .getAsJsonObject("custom_content").get("token").getAsString();
        push(message);
        // The action name is the failure message, so a timeout names the action that got no reply.
        assertTrue(action, Host.runUntil(app, () -> store.actionReply(token) != null, 10000));
        return store.actionReply(token).respJson();
    }

    @Test
    public void bindRequestAsksOnceAndTheAnswerReachesTheServer() {
        // alice asks to bind this device. Her bind push must open DialogActivity, and its
        // description must name her display name, Alice.
        store.addUser("alice", "pw", "Alice");
        Store.Binding first = store.requestBinding("alice", device);
        String message = store.bindPushMessage(first);
        push(message);
        Intent dialog = awaitActivity(DialogActivity.class);
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        assertTrue(((android.widget.TextView) activity.findViewById(com.zallato.hd.gallery.R.id.description))
                .getText().toString().contains("Alice"));
        // Confirming marks the binding confirmed on the server and binds alice to the device.
        // After that, the bind message's token counts as acked.
        activity.findViewById(com.zallato.hd.gallery.R.id.remote_confirm).performClick();
        assertTrue(Host.runUntil(app, () -> "confirmed".equals(first.state), 10000));
        assertTrue(store.isBound("alice", device));
        String token = JsonParser.parseString(message).getAsJsonObject().get("token").getAsString();
        assertTrue(Host.runUntil(app, () -> store.isAcked(token), 10000));

        // Pushing the same, now acked message again and running 500 units of Host time starts no
        // dialog, so a repeated bind push is asked only once.
        push(message);
        Host.run(app, 500);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A fresh binding yields a new message, which opens the dialog again. Pressing ignore must
        // leave the binding refused.
        Store.Binding second = store.requestBinding("alice", device);
        push(store.bindPushMessage(second));
        activity = Robolectric.buildActivity(DialogActivity.class, awaitActivity(DialogActivity.class)).setup().get();
        activity.findViewById(com.zallato.hd.gallery.R.id.ignore).performClick();
        assertTrue(Host.runUntil(app, () -> "refused".equals(second.state), 10000));
    }

    @Test
    public void bindRequestsWithoutAConfirmUrlAreDroppedQuietly() {
        // A bare 1013 and a 1007 with an empty body start nothing and log no error under
        // RemoteService.PushManager.
        push("{\"type\":1013}");
        push(store.pushMessage(device, 1007, new JsonObject()));
        Host.run(app, 500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("RemoteService.PushManager").stream().noneMatch(l -> l.type == Log.ERROR));
    }

    @Test
    public void settingsActionsChangeTheDeviceAndAnswer() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Parameters arrive as a query string, and each stream's volume is set from its own key:
        // music 5, ringtone 3, alarm 2.
        JsonObject reply = remote("volume", "music=5&ringtone=3&alarm=2");
        assertEquals(200, reply.get("responseCode").getAsInt());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // touch_sound=true turns SOUND_EFFECTS_ENABLED on (1). The reply echoes touch_sound as the
        // string "true".
        reply = remote("sound", "music=4&ringtone=2&alarm=1&touch_sound=true&touch_vibration=false");
        assertEquals("true", reply.getAsJsonObject("sound").get("touch_sound").getAsString());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0));

        // timeout is given in seconds and stored in milliseconds, so 60 becomes 60000 in
        // SCREEN_OFF_TIMEOUT, while the reply keeps 60.
        reply = remote("display", "brightness=100&auto_brightness=false&timeout=60");
        assertEquals(60, reply.getAsJsonObject("display").get("timeout").getAsInt());
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        reply = remote("bluetooth", "on=true");
        assertTrue(reply.getAsJsonObject("bt").get("enabled").getAsBoolean());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // With wifi_enabled and the Home credentials, the reply must report connected and the
        // WifiManager must end up enabled.
        reply = remote("wifi", "wifi_enabled=true&ssid=Home&pwd=secret&encrpt_type=2");
        assertTrue(reply.get("connected").getAsBoolean());
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
    }

    @Test
    public void deviceActionsAnswer() throws Exception {
        JsonObject reply = remote("status", null);
        assertEquals(200, reply.get("responseCode").getAsInt());
        assertTrue(reply.has("battery") && reply.has("storage") && reply.has("wifi"));

        // display_name is URL-decoded, so Living%20room becomes "Living room". It is stored both
        // on the server and in the albumname system setting.
        reply = remote("albumname", "display_name=Living%20room");
        assertTrue(reply.getAsJsonObject("albumname").get("enabled").getAsBoolean());
        assertEquals("Living room", store.users.get(device).display_name);
        assertEquals("Living room", Settings.System.getString(app.getContentResolver(), "albumname"));

        // launch needs a launchable activity, so the package is installed and its Main activity
        // given a MAIN/LAUNCHER filter. That component is what the started intent must name.
        PackageInfo player = new PackageInfo();
        player.packageName = "com.example.player";
        shadowOf(app.getPackageManager()).installPackage(player);
        ComponentName main = new ComponentName("com.example.player", "com.example.player.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertEquals(200, remote("launch", "package=com.example.player").get("responseCode").getAsInt());
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

        // coverpaper and wallpaper take a Media id. Media 7 points to a photo, and its
        // local_origin path must come out as picpath in the setcover broadcast.
        PhotoMetadata photo = new PhotoMetadata();
        photo.local_origin = "/sdcard/DCIM/beach.jpg";
        photo.save();
        Media media = new Media();
        media.id = 7;
        media.photo = photo;
        media.save();
        assertTrue(remote("coverpaper", "mediaId=7").getAsJsonObject("coverpaper").get("enabled").getAsBoolean());
        assertEquals("/sdcard/DCIM/beach.jpg", awaitBroadcast(i -> "com.zallato.launcher.setcover".equals(i.getAction()))
                .getStringExtra("picpath"));
        assertTrue(remote("wallpaper", "mediaId=7").getAsJsonObject("wallpaper").get("enabled").getAsBoolean());
        assertNotNull(awaitBroadcast(i -> "com.zallato.launcher.setwallpaper".equals(i.getAction())));

        // Each pair maps a remote action to the suffix of the system broadcast it must send. These
        // go through push rather than remote, since only the broadcast is checked.
        for (String[] action : new String[][] {{"shutdown", "shutdown"}, {"restart", "reboot"}, {"reset", "master_clear"}}) {
            push(store.remoteActionMessage(device, action[0], null, null));
            assertNotNull(awaitBroadcast(i -> ("com.zallato.system.action." + action[1]).equals(i.getAction())));
        }
    }

    @Test
    public void unknownActionsAndMissingParamsAnswerErrors() {
        // An unknown action answers 404. volume answers 500 when its params are null and 400 when
        // only music is given.
        assertEquals(404, remote("dance", null).get("responseCode").getAsInt());
        assertEquals(500, remote("volume", null).get("responseCode").getAsInt());
        assertEquals(400, remote("volume", "music=5").get("responseCode").getAsInt());
    }

    @Test
    public void deviceInfoPopupAndDispatchedMessages() {
        JsonObject info = new JsonObject();
        info.addProperty("username", device);
        info.addProperty("display_name", "Kitchen");
        // A 1016 device-info message stores the display name in default preferences and in the
        // user data of this device's com.zenlevan.sync account.
        push(store.pushMessage(device, 1016, info));
        assertTrue(Host.runUntil(app, () -> "Kitchen".equals(PreferenceManager.getDefaultSharedPreferences(app)
                .getString("display_name", null)), 10000));
        assertEquals("Kitchen", android.accounts.AccountManager.get(app)
                .getUserData(new android.accounts.Account(device, "com.zenlevan.sync"), "display_name"));

        JsonObject popup = new JsonObject();
        popup.addProperty("url", "http://api.example/popup/1");
        push(store.pushMessage(device, 9001, popup));
        PopupActivity activity = Robolectric.buildActivity(PopupActivity.class, awaitActivity(PopupActivity.class))
                .setup().get();
        // The first child of the popup's content view is its WebView, and the shadow records the
        // url it last loaded.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://api.example/popup/1", shadowOf(page).getLastLoadedUrl());

        // A 1001 message is passed on unchanged as the message extra of a com.zenlevan.pad.message
        // broadcast.
        String moment = store.pushMessage(device, 1001, new JsonObject());
        push(moment);
        assertEquals(moment, awaitBroadcast(i -> "com.zenlevan.pad.message".equals(i.getAction())).getStringExtra("message"));
    }

    @Test
    public void albumActionsWithoutTheirParamAnswerInvalidParams() {
        // Each album action misses its mediaId or display_name (coverpaper gets id instead of
        // mediaId), and each answers 400.
        assertEquals(400, remote("albumname", null).get("responseCode").getAsInt());
        assertEquals(400, remote("coverpaper", "id=7").get("responseCode").getAsInt());
        assertEquals(400, remote("wallpaper", null).get("responseCode").getAsInt());
    }

    @Test
    public void dataUsageWithoutTheRemainingAmountIsKept() {
        // A data-usage update with data_used but no remaining amount still stores data_used, "12",
        // in system settings.
        app.sendBroadcast(new Intent("com.zallato.received_datausage_update").putExtra("data_used", "12"));
        Host.run(app, 200);
        assertEquals("12", Settings.System.getString(app.getContentResolver(), "data_used"));
    }
}
