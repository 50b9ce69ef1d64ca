/*
 * Runs each remaining request type by wrapping it in an AppManager spice command and waiting for
 * the event it posts on the default EventBus. A Recorder registered in setUp collects every posted
 * event. run sends a request, waits up to 10 s for the first event of the expected class, then
 * clears the list so later lookups cannot match earlier events. Tests then check fields of that
 * event or the Store's state. setUp seeds a device, two phone users and a circle family, and saves
 * frame1's account name and issued token.
 */
package com.zallato.hd.gallery.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.octo.android.robospice.request.SpiceRequest;
import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.network.event.AppEvent;
import com.zallato.hd.gallery.network.request.ApplyMemberToGroupRequest;
import com.zallato.hd.gallery.network.request.BindPhoneAccountRequest;
import com.zallato.hd.gallery.network.request.BindPushSSYRequest;
import com.zallato.hd.gallery.network.request.CreateDeviceRequest;
import com.zallato.hd.gallery.network.request.CreateVoteForMomentRequest;
import com.zallato.hd.gallery.network.request.DelContactRequest;
import com.zallato.hd.gallery.network.request.DelMediaRequest;
import com.zallato.hd.gallery.network.request.DelMemberForGroupRequest;
import com.zallato.hd.gallery.network.request.DelMomentRequest;
import com.zallato.hd.gallery.network.request.FetchUnhandledMessagesRequest;
import com.zallato.hd.gallery.network.request.GetCheckCodeForBindAccountRequest;
import com.zallato.hd.gallery.network.request.GetContactsByUsernameRequest;
import com.zallato.hd.gallery.network.request.GetGroupsByUserRequest;
import com.zallato.hd.gallery.network.request.GetMembersByGroupRequest;
import com.zallato.hd.gallery.network.request.GetMomentByDeviceRequest;
import com.zallato.hd.gallery.network.request.GetMomentByGroupRequest;
import com.zallato.hd.gallery.network.request.GetMomentByUserAndGroupRequest;
import com.zallato.hd.gallery.network.request.GetMomentByUsernameRequest;
import com.zallato.hd.gallery.network.request.OperateManagerForGroupRequest;
import com.zallato.hd.gallery.network.request.SendAnalyticsRequest;
import com.zallato.hd.gallery.network.request.VerifyPhoneForAccountRequest;
import com.zallato.hd.gallery.network.request.VoipRequest;
import com.zallato.hd.gallery.network.service.AppManager;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.server.BackendServer;
import com.zallato.hd.server.Store;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The requests the app offers its callers, each run through AppManager against the server. */
@RunWith(RobolectricTestRunner.class)
public class RemainingRequestsTest {
    private Application app;
    private BackendServer server;
    private Store backend;
    /**
     * Final and created once per test instance; it is registered with the default bus in setUp.
     */
    private final Recorder events = new Recorder();

    /**
     * Because onEvent takes Object, every posted event class reaches it, appended in arrival
     * order.
     */
    public static class Recorder {
        final List<Object> seen = new ArrayList<Object>();

        public void onEvent(Object event) {
            seen.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(80);
        backend = server.store();
        backend.addDevice("frame1", "secret", "Frame", "sn1", "1001");
        backend.addUser("phone1", "pw", "Phone 1");
        backend.addUser("phone2", "pw", "Phone 2");
        // Later member counts start from this circle: adding phone2 gives 3 members and removing
        // it gives 2 again.
        backend.addCircle("family", "Family", "phone1", "frame1");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Constants.SP_KEY_ACCOUNT_NAME, "frame1")
                .putString(Constants.SP_KEY_TOKEN, backend.issueToken("frame1")).commit();
        Host.install(app);
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fire and forget: it does not wait, so callers check the effect on the Store with their own
     * Host.runUntil.
     */
    private void send(SpiceRequest<?> request) {
        AppManager.getInstance(app).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, request));
    }

    /**
     * If the event never comes, the assertion fails with the event's simple class name as its
     * message. Clearing afterwards drops every recorded event, including unrelated ones that
     * arrived in the meantime.
     */
    private <T> T run(SpiceRequest<?> request, Class<T> event) {
        send(request);
        assertTrue(event.getSimpleName(), Host.runUntil(app, () -> find(event) != null, 10000));
        T found = find(event);
        events.seen.clear();
        return found;
    }

    /**
     * Iterates over a copy because events may be appended while scanning; returns the first match
     * in arrival order, or null.
     */
    private <T> T find(Class<T> type) {
        for (Object event : new ArrayList<Object>(events.seen)) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        return null;
    }

    @Test
    public void momentQueriesAnswerFromTheServer() {
        // Both moments target frame1, but only the first is in family: the device query counts 2,
        // phone1's query returns the circle moment, family holds 1, and phone2 within family has
        // 0.
        Store.Moment inCircle = backend.addMoment("phone1", "in the circle", "frame1");
        inCircle.circles.add("family");
        backend.addMoment("phone2", "for the frame", "frame1");

        assertEquals(2, run(new GetMomentByDeviceRequest(30, 1), AppEvent.SucGetMomentByDevice.class).getMoment().count);
        assertEquals("in the circle", run(new GetMomentByUsernameRequest(getClass(), "phone1", 1, 30),
                AppEvent.SucGetMomentByUsername.class).getMoment().results[0].desc);
        assertEquals(1, run(new GetMomentByGroupRequest("family", 1, 30), AppEvent.SucGetMomentByGroup.class)
                .getMoment().results.length);
        assertEquals(0, run(new GetMomentByUserAndGroupRequest("phone2", "family", 1, 30),
                AppEvent.SucGetMomentByUserAndGroup.class).getMoment().results.length);
    }

    @Test
    public void deletesAndMomentVotesReachTheServer() {
        // frame1 owns a moment with one media file, phone1's moment is the one voted on, and
        // phone2 is added as a contact so there is one to delete.
        Store.Moment moment = backend.addMoment("frame1", "mine", "frame1");
        moment.circles.add("family");
        Store.Media media = backend.addMedia(moment, 1, backend.putFile(new byte[]{1}, "jpg"));
        Store.Moment other = backend.addMoment("phone1", "other", "frame1");
        backend.addContact("frame1", "phone2");

        assertEquals(1, run(new CreateVoteForMomentRequest(other.id, 1), AppEvent.SucCreateVoteForMoment.class).voteType);
        // After the vote, likes must contain exactly frame1.
        assertEquals("[frame1]", other.likes.toString());
        run(new DelMediaRequest(String.valueOf(media.id)), AppEvent.SucDelMediaEvent.class);
        // Either the media is gone from the moment's list or the Store no longer finds it by id.
        assertTrue(moment.media.isEmpty() || backend.media(media.id) == null);
        run(new DelMomentRequest("family", "frame1", moment.id), AppEvent.SucDelMomentEvent.class);
        // Passes whether the moment is removed entirely or only flagged as deleted.
        assertTrue(backend.moment(moment.id) == null || backend.moment(moment.id).deleted);
        assertEquals("phone2", run(new DelContactRequest(1, "phone2"), AppEvent.SucDelContactEvent.class).username);
        assertFalse(backend.users.get("frame1").contacts.contains("phone2"));
    }

    @Test
    public void circlesMembersAndMessages() {
        // frame1's first circle must be family, the one seeded in setUp.
        assertEquals("family", run(new GetGroupsByUserRequest("frame1"), AppEvent.SucGetGroupsByUserEvent.class)
                .getGroups().circles[0].slug);
        run(new ApplyMemberToGroupRequest("phone2", "family"), AppEvent.SucApplyMemberToGroupEvent.class);
        assertEquals(3, run(new GetMembersByGroupRequest("family"), AppEvent.GetMemberByGroupEvent.class)
                .getNetMember().members.length);
        // Role value 1 is stored against phone2 in the circle's members map, as the next assertion
        // reads back.
        run(new OperateManagerForGroupRequest("family", "phone2", 1), AppEvent.SucOperateManagerForGroupEvent.class);
        assertEquals(Integer.valueOf(1), backend.circles.get("family").members.get("phone2"));
        run(new DelMemberForGroupRequest("phone2", "family"), AppEvent.SucDelMemberForGroupEvent.class);
        assertEquals(2, run(new GetMembersByGroupRequest("family"), AppEvent.GetMemberByGroupEvent.class)
                .getNetMember().members.length);

        backend.issueToken("phone1");
        // A new circle work is added, and applyMessages is reset to hold a single message
        // addressed to frame1 about phone2 joining it; the fetch must return that contact's
        // username.
        backend.addCircle("work", "Work", "frame1", "phone1");
        backend.applyMessages.clear();
        Store.ApplyMessage message = new Store.ApplyMessage();
        message.to = "frame1";
        message.from = "phone1";
        message.contact = "phone2";
        message.circle = "work";
        backend.applyMessages.add(message);
        assertEquals("phone2", run(new FetchUnhandledMessagesRequest(), AppEvent.SucGetApplyMessagesEvent.class)
                .getMessages()[0].contact.username);

        // An unknown circle yields a NetStatusEvent with 404 instead of a success event, and an
        // unknown username yields the fail event.
        assertEquals(404, run(new GetMembersByGroupRequest("nowhere"), AppEvent.NetStatusEvent.class)
                .getNetStatus().status_code);
        run(new GetContactsByUsernameRequest(getClass(), "nobody"), AppEvent.FailGetContactByUsernameEvent.class);
    }

    @Test
    public void phoneAccountDevicePushVoipAndAnalytics() {
        // The check code appears only in the Store's checkCodes map, so the test waits for it
        // there; a wrong code is refused with 400.
        send(new GetCheckCodeForBindAccountRequest("13800000000"));
        assertTrue(Host.runUntil(app, () -> backend.checkCodes.containsKey("13800000000"), 10000));
        assertEquals(400, run(new VerifyPhoneForAccountRequest("13800000000", "wrong"), AppEvent.NetStatusEvent.class)
                .getNetStatus().status_code);
        String code = backend.checkCodes.get("13800000000");
        run(new VerifyPhoneForAccountRequest("13800000000", code), AppEvent.SucVerifyPhoneForAccountEvent.class);
        assertTrue(backend.verifiedPhones.contains("13800000000"));
        // A second code is requested for binding; binding creates a user keyed by the phone number
        // with the new password.
        send(new GetCheckCodeForBindAccountRequest("13800000000"));
        assertTrue(Host.runUntil(app, () -> backend.checkCodes.containsKey("13800000000"), 10000));
        run(new BindPhoneAccountRequest("13800000000", backend.checkCodes.get("13800000000"), "a@b.c", "pw2"),
                AppEvent.SucBindPhoneAccountEvent.class);
        assertEquals("pw2", backend.users.get("13800000000").password);

        run(new CreateDeviceRequest("sn9", "imei9", "mac9"), AppEvent.SucCreateDeviceEvent.class);
        // Index 0 is read, so the Store's deviceInfos list must start empty in this test.
        assertEquals("sn9", backend.deviceInfos.get(0).sn);

        // Both requests are sent without waiting, then one wait covers frame1's push_channel_id
        // and the first analytics entry.
        send(new BindPushSSYRequest("user7", "channel7"));
        send(new SendAnalyticsRequest("family", "{\"views\":3}"));
        assertTrue(Host.runUntil(app, () -> "channel7".equals(backend.users.get("frame1").push.get("push_channel_id"))
                && !backend.analytics.isEmpty(), 10000));
        assertEquals("{\"views\":3}", backend.analytics.get(0).body);

        // The VoIP value is set directly on frame1's Store record, and the request must return it
        // unchanged.
        backend.users.get("frame1").voip.voip = "8001";
        assertEquals("8001", run(new VoipRequest(), AppEvent.SucVoipUserEvent.class).getVoip().voip);
    }
}
