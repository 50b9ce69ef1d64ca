/*
 * Part of the backend replacement used by the tests and the start class: a small stand-in for the
 * real cloud backend that keeps what the app sends (in memory) and answers from what it keeps.
 * This file holds the account and remote-service paths (com.zallato.hd.remote.data.Constants):
 * tokens, device registration, the account, SSPush client and server and the app sign-in
 * acknowledgement, remote-action replies, bind confirmations, settings sync, push message
 * acknowledgements, the Baidu push binding, the device status, and createDevice. README.md lists
 * what each path takes and returns.
 */
package com.zallato.hd.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static com.zallato.hd.server.BackendServer.Auth.NONE;
import static com.zallato.hd.server.BackendServer.Auth.TOKEN;
import static com.zallato.hd.server.BackendServer.Auth.UID;

final class AccountApi {
    private final BackendServer b;
    private final Store s;

    AccountApi(BackendServer server) { b = server; s = server.store(); }

    void register() {
        b.route("POST", "/oauth2/access_token", NONE, this::accessToken);
        b.route("POST", "/zallato/device", NONE, this::registerDevice);
        b.route("POST", "/device", NONE, this::createDevice);
        b.route("GET", "/user", TOKEN, r -> Http.ok(account(r.user)));
        b.route("PUT", "/user", TOKEN, this::updateUser);
        b.route("POST", "/user", TOKEN, this::updateUser);
        b.route("GET", "/mc/client", TOKEN, this::pushClient);
        b.route("GET", "/mc/server", TOKEN, r -> {
            JsonObject o = new JsonObject();
            o.addProperty("ipaddr", "127.0.0.1");
            return Http.ok(o);
        });
        b.route("POST", "/mc/app/{app}/user/{id}", TOKEN, this::signInAck);
        b.route("PUT", "/device/{bindNo}/action", TOKEN, this::actionReply);
        b.route("POST", "/device/{bindNo}/action", TOKEN, this::actionReply);
        b.route("PUT", "/device/binding/confirmation/{id}", TOKEN, r -> confirm(r, "confirmed"));
        b.route("DELETE", "/device/binding/confirmation/{id}", TOKEN, r -> confirm(r, "refused"));
        b.route("POST", "/sync/{id}", TOKEN, this::sync);
        b.route("PUT", "/sync/{id}", TOKEN, this::sync);
        for (String verb : new String[]{"POST", "PUT", "GET"}) {
            b.route(verb, "/message/confirmation/{token}", TOKEN, this::messageAck);
        }
        b.route("POST", "/baidu/push", UID, this::baiduPush);
        b.route("GET", "/users/status", TOKEN, this::status);
        b.route("POST", "/users/status", TOKEN, this::status);
        b.route("PUT", "/users/status", TOKEN, this::status);
    }

    /** Form username, password, grant_type ("password" or absent): a token, else 401. */
    private Http.Resp accessToken(Http.Req r) {
        String grant = r.param("grant_type");
        if (grant != null && !grant.isEmpty() && !grant.equals("password")) {
            return Http.error(400, "unsupported grant_type");
        }
        Store.User u = s.users.get(r.param("username"));
        if (u == null || u.password == null || !u.password.equals(r.param("password"))) {
            return Http.error(401, "invalid username or password");
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", s.issueToken(u.username));
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 30L * 24 * 3600);
        o.addProperty("scope", "read write");
        return Http.ok(o);
    }

    /** Gives a device its account; the same sn gets the same account again. */
    private Http.Resp registerDevice(Http.Req r) {
        String sn = r.param("sn");
        Store.User d = null;
        if (sn != null && !sn.isEmpty()) {
            for (Store.User u : s.devices()) if (sn.equals(u.sn)) d = u;
        }
        if (d == null) {
            int n = s.devices().size() + 1;
            String name = "frame" + n;
            while (s.users.containsKey(name)) name = "frame" + (++n);
            d = s.addDevice(name, s.randomToken().substring(0, 12), null, sn, null);
        }
        if (r.param("imei") != null) d.imei = r.param("imei");
        if (r.param("mac") != null) d.mac = r.param("mac");
        JsonObject o = account(d);
        o.addProperty("password", d.password);
        return Http.ok(o);
    }

    /** createDevice: form sn, imei, mac; kept; empty answer. */
    private Http.Resp createDevice(Http.Req r) {
        Store.DeviceInfo info = new Store.DeviceInfo();
        info.sn = r.param("sn");
        info.imei = r.param("imei");
        info.mac = r.param("mac");
        info.time = Store.now();
        s.deviceInfos.add(info);
        for (Store.User u : s.devices()) {
            if (info.sn != null && info.sn.equals(u.sn)) { u.imei = info.imei; u.mac = info.mac; }
        }
        return Http.empty();
    }

    private JsonObject account(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("display_name", u.displayName());
        o.addProperty("avatar", u.avatar);
        o.addProperty("is_device", u.is_device);
        o.addProperty("bind_no", u.bind_no);
        o.addProperty("email", u.email);
        o.addProperty("mobile", u.mobile);
        return o;
    }

    /** Form display_name (the frame's album name): kept, answers the account. */
    private Http.Resp updateUser(Http.Req r) {
        String name = r.param("display_name");
        if (name == null) return Http.error(400, "display_name missing");
        r.user.display_name = name;
        return Http.ok(account(r.user));
    }

    private Http.Resp pushClient(Http.Req r) {
        if (r.user.client_id == 0) {
            r.user.client_id = 100000 + r.user.id;
            r.user.client_secret = s.randomToken().substring(0, 24);
        }
        JsonObject o = new JsonObject();
        o.addProperty("client_id", r.user.client_id);
        o.addProperty("client_secret", r.user.client_secret);
        return Http.ok(o);
    }

    private Http.Resp signInAck(Http.Req r) {
        Store.SignInAck a = new Store.SignInAck();
        a.appId = r.arg(0);
        a.userId = r.arg(1);
        a.user = r.user.username;
        a.time = Store.now();
        s.signInAcks.add(a);
        JsonObject o = new JsonObject();
        o.add("app_id", number(a.appId));
        o.add("user_id", number(a.userId));
        o.addProperty("acknowledged", true);
        return Http.ok(o);
    }

    private static JsonElement number(String text) {
        try { return new com.google.gson.JsonPrimitive(Long.parseLong(text)); }
        catch (NumberFormatException e) { return new com.google.gson.JsonPrimitive(text); }
    }

    /** Form type, token, resp (a JSON object as text): each reply kept. */
    private Http.Resp actionReply(Http.Req r) {
        Store.User d = s.user(r.arg(0));
        if (d == null) return Http.error(404, "unknown device " + r.arg(0));
        Store.ActionReply a = new Store.ActionReply();
        a.device = d.username;
        a.bindNo = r.arg(0);
        a.type = r.param("type");
        a.token = r.param("token");
        a.resp = r.param("resp");
        a.time = Store.now();
        s.actionReplies.add(a);
        JsonObject o = new JsonObject();
        o.addProperty("token", a.token);
        o.addProperty("received", true);
        return Http.ok(o);
    }

    private Http.Resp confirm(Http.Req r, String state) {
        Store.Binding bd;
        try { bd = s.binding(Integer.parseInt(r.arg(0))); } catch (NumberFormatException e) { bd = null; }
        if (bd == null) return Http.error(404, "no such bind request");
        if (!bd.device.equals(r.user.username)) return Http.error(400, "bind request is for another device");
        if (!bd.state.equals("pending")) return Http.error(400, "bind request already " + bd.state);
        bd.state = state;
        JsonObject o = new JsonObject();
        o.addProperty("id", bd.id);
        o.addProperty("user", bd.user);
        o.addProperty("device", bd.device);
        o.addProperty("state", bd.state);
        return Http.ok(o);
    }

    /**
     * Form marker and records (a JSON array of Record.toJSONObject(): id, rawdata, digest,
     * delete), or the same two keys as a JSON body. Answers {"marker": N, "records": [...]}: the
     * device's records changed after the client's marker, each with id, rawdata, digest, sync.
     */
    private Http.Resp sync(Http.Req r) {
        Store.User d = s.user(r.arg(0));
        if (d == null) return Http.error(404, "unknown account " + r.arg(0));
        long marker;
        JsonArray records;
        if (r.headers.getOrDefault("content-type", "").startsWith("application/json")) {
            JsonObject body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
            marker = body.has("marker") ? body.get("marker").getAsLong() : 0;
            records = body.has("records") ? body.getAsJsonArray("records") : new JsonArray();
        } else {
            marker = r.longParam("marker", 0);
            String text = r.param("records");
            records = text == null || text.isEmpty() ? new JsonArray() : JsonParser.parseString(text).getAsJsonArray();
        }
        Store.SyncState st = s.syncState(d.username);
        st.markersSent.add(marker);
        if (records.size() > 0) st.marker++;
        for (JsonElement e : records) {
            JsonObject in = e.getAsJsonObject();
            long id = in.has("id") ? in.get("id").getAsLong() : 0;
            if (in.has("delete") && in.get("delete").getAsInt() == 1) {
                st.records.remove(id);
                continue;
            }
            Store.SyncRecord rec = new Store.SyncRecord();
            rec.id = id;
            rec.rawdata = in.has("rawdata") ? in.get("rawdata").getAsString() : null;
            rec.digest = Http.hex("SHA-1", String.valueOf(rec.rawdata).getBytes(StandardCharsets.UTF_8));
            rec.sync = st.marker;
            st.records.put(id, rec);
        }
        JsonArray out = new JsonArray();
        for (Store.SyncRecord rec : st.records.values()) {
            if (rec.sync <= marker) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", rec.id);
            o.addProperty("rawdata", rec.rawdata);
            o.addProperty("digest", rec.digest);
            o.addProperty("sync", rec.sync);
            out.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("marker", st.marker);
        o.add("records", out);
        return Http.ok(o);
    }

    private Http.Resp messageAck(Http.Req r) {
        Store.Ack a = new Store.Ack();
        a.token = r.arg(0);
        a.user = r.user.username;
        a.method = r.method;
        a.time = Store.now();
        s.acks.add(a);
        JsonObject o = new JsonObject();
        o.addProperty("token", a.token);
        o.addProperty("confirmed", true);
        return Http.ok(o);
    }

    /** Form push_user_id, push_channel_id, package: kept on the account, echoed back. */
    private Http.Resp baiduPush(Http.Req r) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"push_user_id", "push_channel_id", "package"}) {
            if (r.param(k) != null) r.user.push.put(k, r.param(k));
            o.addProperty(k, r.user.push.get(k));
        }
        return Http.ok(o);
    }

    /** POST/PUT keeps the form fields as the account's status; every verb answers it. */
    private Http.Resp status(Http.Req r) {
        if (!r.method.equals("GET")) r.user.status.putAll(r.form);
        JsonObject o = new JsonObject();
        o.addProperty("username", r.user.username);
        JsonObject st = new JsonObject();
        for (Map.Entry<String, String> e : r.user.status.entrySet()) st.addProperty(e.getKey(), e.getValue());
        o.add("status", st);
        return Http.ok(o);
    }
}
