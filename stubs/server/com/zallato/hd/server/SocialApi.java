/*
 * Part of the backend replacement used by the tests and the start class: a small stand-in for the
 * real cloud backend that keeps what the app sends (in memory) and answers from what it keeps.
 * This file holds the people paths of IAppApi (API.md): contacts, circles ("groups") and their
 * members, applying, removing and managers, apply messages (circle applies and pending bind
 * requests), the phone check code issue/verify/bind, the voip account, and the business ads and
 * music (their files are served under /files/).
 */
package com.zallato.hd.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static com.zallato.hd.server.BackendServer.Auth.NONE;
import static com.zallato.hd.server.BackendServer.Auth.TOKEN;
import static com.zallato.hd.server.BackendServer.Auth.UID;

final class SocialApi {
    private final BackendServer b;
    private final Store s;
    private final Views v;

    SocialApi(BackendServer server) { b = server; s = server.store(); v = server.views(); }

    void register() {
        b.route("GET", "/user/{username}/contact", TOKEN, this::contacts);
        b.route("POST", "/contact/delete", UID, r -> {
            if (!r.user.contacts.remove(r.param("username"))) return Http.error(404, "not a contact: " + r.param("username"));
            return Http.empty();
        });
        b.route("GET", "/user/{username}/circle", TOKEN, this::circlesOf);
        b.route("GET", "/circle/{slug}/member", TOKEN, this::members);
        b.route("POST", "/circle/{slug}/member", UID, this::apply);
        b.route("POST", "/circle/{slug}/member/delete", UID, this::removeMember);
        b.route("POST", "/circle/{slug}/manager", TOKEN, this::manager);
        b.route("GET", "/user/message", UID, this::messages);
        b.route("POST", "/user/phone/checkcode", NONE, this::checkCode);
        b.route("POST", "/user/phone/verify", NONE, this::verify);
        b.route("POST", "/user/phone/bind", NONE, this::bindPhone);
        b.route("GET", "/user/voip", TOKEN, r -> Http.envelope(r.user.voip));
        b.route("GET", "/business/ad", TOKEN, this::ads);
        b.route("GET", "/business/music", TOKEN, this::music);
    }

    /** NetMyContact {username, display_name, contacts: [Author]}. */
    private Http.Resp contacts(Http.Req r) {
        Store.User u = s.users.get(r.arg(0));
        if (u == null) return Http.error(404, "unknown user " + r.arg(0));
        JsonObject o = new JsonObject();
        o.addProperty("username", u.username);
        o.addProperty("display_name", u.displayName());
        o.add("contacts", v.authors(u.contacts, u.username));
        return Http.envelope(o);
    }

    /** NetGroups {circles: [Group]}, no envelope. */
    private Http.Resp circlesOf(Http.Req r) {
        if (!s.users.containsKey(r.arg(0))) return Http.error(404, "unknown user " + r.arg(0));
        JsonArray a = new JsonArray();
        for (Store.Circle c : s.circles.values()) if (c.members.containsKey(r.arg(0))) a.add(v.group(c));
        JsonObject o = new JsonObject();
        o.add("circles", a);
        return Http.ok(o);
    }

    /** NetMember {id, name, members: [Author with role]}, no envelope. */
    private Http.Resp members(Http.Req r) {
        Store.Circle c = s.circles.get(r.arg(0));
        if (c == null) return Http.error(404, "unknown circle " + r.arg(0));
        JsonArray a = new JsonArray();
        for (java.util.Map.Entry<String, Integer> e : c.members.entrySet()) {
            JsonObject m = v.author(e.getKey(), r.user.username);
            m.add("role", v.role(e.getValue()));
            a.add(m);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.add("members", a);
        return Http.ok(o);
    }

    /**
     * Form username: the user joins the circle, and every other member gets an apply message
     * (user = who asked, contact = who joined, circle).
     */
    private Http.Resp apply(Http.Req r) {
        Store.Circle c = s.circles.get(r.arg(0));
        String name = r.param("username");
        if (c == null) return Http.error(404, "unknown circle " + r.arg(0));
        if (name == null || !s.users.containsKey(name)) return Http.error(404, "unknown user " + name);
        if (c.members.containsKey(name)) return Http.error(400, name + " is already a member");
        for (String member : c.members.keySet()) {
            if (member.equals(r.user.username)) continue;
            Store.ApplyMessage m = new Store.ApplyMessage();
            m.id = s.nextId();
            m.to = member;
            m.from = r.user.username;
            m.contact = name;
            m.circle = c.slug;
            m.created = Store.now();
            s.applyMessages.add(m);
        }
        c.members.put(name, 0);
        return Http.empty();
    }

    private Http.Resp removeMember(Http.Req r) {
        Store.Circle c = s.circles.get(r.arg(0));
        if (c == null) return Http.error(404, "unknown circle " + r.arg(0));
        if (c.members.remove(r.param("username")) == null) return Http.error(404, "not a member: " + r.param("username"));
        return Http.empty();
    }

    /** Form username, role_type (1 manager, 0 member, 2 owner). */
    private Http.Resp manager(Http.Req r) {
        Store.Circle c = s.circles.get(r.arg(0));
        if (c == null) return Http.error(404, "unknown circle " + r.arg(0));
        String name = r.param("username");
        if (!c.members.containsKey(name)) return Http.error(404, "not a member: " + name);
        int type = r.intParam("role_type", -1);
        if (type < 0 || type > 2) return Http.error(400, "role_type must be 0, 1 or 2");
        c.members.put(name, type);
        return Http.empty();
    }

    /**
     * NetApplyMessageData {status_code, message, data: [NetApplyMessage]}: the apply messages
     * kept for the user, and for a device its pending bind requests (with confirm_url).
     */
    private Http.Resp messages(Http.Req r) {
        String me = r.user.username;
        JsonArray a = new JsonArray();
        for (Store.ApplyMessage m : s.applyMessages) {
            if (!m.to.equals(me)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("created", m.created);
            o.addProperty("confirm_url", m.confirm_url);
            o.add("user", v.author(m.from, me));
            o.add("device", null);
            o.add("contact", m.contact == null ? null : v.author(m.contact, me));
            o.add("circle", m.circle == null || !s.circles.containsKey(m.circle) ? null : v.group(s.circles.get(m.circle)));
            a.add(o);
        }
        for (Store.Binding bd : s.bindings) {
            if (!bd.state.equals("pending") || !(bd.device.equals(me) || bd.user.equals(me))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("created", bd.created);
            o.addProperty("confirm_url", s.confirmUrl(bd));
            o.add("user", v.author(bd.user, me));
            o.add("device", v.device(s.users.get(bd.device)));
            o.add("contact", null);
            o.add("circle", null);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status_code", 200);
        o.addProperty("message", "ok");
        o.add("data", a);
        return Http.ok(o);
    }

    private static Http.Resp phoneAnswer(String phone, String key, Object value) {
        JsonObject d = new JsonObject();
        d.addProperty("phone_number", phone);
        if (value instanceof Boolean) d.addProperty(key, (Boolean) value);
        else d.addProperty(key, String.valueOf(value));
        return Http.envelope(d);
    }

    /** Issues a 6-digit code for the phone (tests read it from Store.checkCodes). */
    private Http.Resp checkCode(Http.Req r) {
        String phone = r.param("phone_number");
        if (phone == null || !phone.matches("\\+?[0-9]{5,15}")) return Http.error(400, "bad phone_number");
        String code = String.format("%06d", Integer.parseInt(s.randomToken().substring(0, 5), 16) % 1000000);
        s.checkCodes.put(phone, code);
        return phoneAnswer(phone, "sent", true);
    }

    private boolean codeOk(Http.Req r) {
        String code = s.checkCodes.get(r.param("phone_number"));
        return code != null && code.equals(r.param("check_code"));
    }

    private Http.Resp verify(Http.Req r) {
        if (!codeOk(r)) return Http.error(400, "wrong check_code");
        s.verifiedPhones.add(r.param("phone_number"));
        return phoneAnswer(r.param("phone_number"), "verified", true);
    }

    /**
     * Form phone_number, check_code, email, passwd: binds the phone to the account with that
     * email (its password becomes passwd), or makes a new account named by the phone number.
     */
    private Http.Resp bindPhone(Http.Req r) {
        if (!codeOk(r)) return Http.error(400, "wrong check_code");
        String phone = r.param("phone_number"), email = r.param("email"), pw = r.param("passwd");
        if (pw == null || pw.isEmpty()) return Http.error(400, "passwd missing");
        Store.User u = null;
        for (Store.User x : s.users.values()) if (email != null && email.equals(x.email)) u = x;
        if (u == null) u = s.users.containsKey(phone) ? s.users.get(phone) : s.addUser(phone, pw, null);
        u.password = pw;
        u.mobile = phone;
        u.email = email;
        s.verifiedPhones.add(phone);
        s.checkCodes.remove(phone);
        return phoneAnswer(phone, "username", u.username);
    }

    /** BusinessAd[] {res (file URL), ok, show_time, path} for channel_id and style. */
    private Http.Resp ads(Http.Req r) {
        JsonArray a = new JsonArray();
        for (Store.Ad ad : s.ads) {
            if (r.param("channel_id") != null && !r.param("channel_id").equals(ad.channel_id)) continue;
            if (r.param("style") != null && !r.param("style").equals(ad.style)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("res", s.fileUrl(ad.key));
            o.addProperty("ok", true);
            o.addProperty("show_time", ad.show_time);
            o.add("path", null);
            a.add(o);
        }
        return Http.envelope(a);
    }

    /** BusinessMusic[]: one {res: [Music] of the page, ok, page_range: the page number}. */
    private Http.Resp music(Http.Req r) {
        int size = Math.max(1, r.intParam("page_size", 12)), page = Math.max(1, r.intParam("page", 1));
        JsonArray res = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(s.music.size(), page * size); i++) {
            Store.Music m = s.music.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("url_id", m.id);
            o.addProperty("url", s.fileUrl(m.key));
            o.addProperty("name", m.name);
            o.add("path", null);
            res.add(o);
        }
        JsonObject bm = new JsonObject();
        bm.add("res", res);
        bm.addProperty("ok", "ok");
        bm.addProperty("page_range", page);
        JsonArray a = new JsonArray();
        a.add(bm);
        return Http.envelope(a);
    }
}
