/*
 * Part of the backend replacement used by the tests and the start class: a small stand-in for the
 * real cloud backend that keeps what the app sends (in memory) and answers from what it keeps.
 * This file is the store: every kept thing (accounts and tokens, moments with media, reviews and
 * likes, tags, contacts, circles, bindings, remote-action replies, push acknowledgements, settings
 * sync records, analytics, uploads and the files served under /files/), the methods that tests use
 * to add data and inspect it, and the loading of a seed JSON file (shape in README.md).
 * Everything is guarded by the store's own lock; the server takes it for each request.
 */
package com.zallato.hd.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    // ---- kept data types (public fields, so tests read them directly) ----

    public static class User {
        public int id;
        public String username, password, display_name, avatar, email, mobile, remark;
        public boolean is_device;
        /** Device accounts: hardware ids and the bind number used in /device/{bindNo}/action. */
        public String sn, imei, mac, bind_no;
        public int client_id;
        public String client_secret;
        public final Voip voip = new Voip();
        public final List<String> contacts = new ArrayList<>();
        /** What /baidu/push last kept: push_user_id, push_channel_id, package. */
        public final Map<String, String> push = new LinkedHashMap<>();
        /** What /users/status last kept (form fields). */
        public final Map<String, String> status = new LinkedHashMap<>();
        public String displayName() { return display_name != null ? display_name : username; }
    }

    public static class Voip { public String voippwd, subaccount, voip, subtoken; }

    public static class Moment {
        public int id;
        public String author, desc, slug;
        public long created, modified, duration;
        public int source_type = 1;
        public String source_name = "zallato";
        public final List<Media> media = new ArrayList<>();
        public final List<Review> reviews = new ArrayList<>();
        /** Usernames of the users who like the moment, in order. */
        public final List<String> likes = new ArrayList<>();
        /** Slugs of the circles the moment is shared into. */
        public final List<String> circles = new ArrayList<>();
        /** Usernames of the devices the moment is sent to. */
        public final Set<String> devices = new LinkedHashSet<>();
        public boolean deleted;
    }

    public static class Media {
        /** 1 photo, 2 video, 3 audio. */
        public int id, momentId, type, size, width, height;
        public float duration;
        /** Keys of served files: the file itself, its thumbnail (photo) or snapshot (video). */
        public String fileKey, thumbKey, snapshotKey;
        public long created;
        public final List<String> likes = new ArrayList<>();
    }

    public static class Review {
        public int id;
        public String user, body, reply_to;
        public long created;
        /** For an audio review: the uploaded key; src in the JSON is the key's file URL. */
        public String audioKey;
        public float audioDuration;
    }

    public static class Tag {
        public int id;
        public String name;
        public final Set<Integer> media = new LinkedHashSet<>();
    }

    public static class Circle {
        public int id;
        public String slug, name, owner;
        /** username -> role type (0 member, 1 manager, 2 owner). */
        public final Map<String, Integer> members = new LinkedHashMap<>();
    }

    public static class Binding {
        public int id;
        public String user, device;
        /** "pending", "confirmed" or "refused". */
        public String state = "pending";
        public long created;
    }

    public static class ApplyMessage {
        public int id;
        public String to, from, contact, circle, confirm_url;
        public long created;
    }

    public static class ActionReply {
        public String device, bindNo, type, token, resp;
        public long time;
        public JsonObject respJson() { return JsonParser.parseString(resp).getAsJsonObject(); }
    }

    public static class PushSent { public String token, device, json; public int type; }

    public static class Ack { public String token, user, method; public long time; }

    public static class SignInAck { public String appId, userId, user; public long time; }

    public static class SyncRecord {
        public long id, sync;
        public String rawdata, digest;
    }

    public static class SyncState {
        public long marker;
        public final Map<Long, SyncRecord> records = new LinkedHashMap<>();
        /** The marker each sync request sent, in order. */
        public final List<Long> markersSent = new ArrayList<>();
    }

    public static class Analytics { public String slug, user, body; public long time; }

    public static class Ad { public int id; public String channel_id, style, key; public int show_time; }

    public static class Music { public int id; public String name, key; }

    public static class Upload {
        public String key, user, hash, crc32, callbackUrl, callbackBody;
        public int size, callbackStatus;
        public long time;
    }

    public static class DeviceInfo { public String sn, imei, mac; public long time; }

    public static class UploadGrant { public String user, callbackUrl, callbackBody; public long deadline; }

    // ---- state ----

    public final Map<String, User> users = new LinkedHashMap<>();
    /** Live tokens: token -> username. */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public final Set<String> revokedTokens = new LinkedHashSet<>();
    public final Map<Integer, Moment> moments = new LinkedHashMap<>();
    /** username -> tag name -> tag. */
    public final Map<String, Map<String, Tag>> tags = new LinkedHashMap<>();
    public final Map<String, Circle> circles = new LinkedHashMap<>();
    public final List<Binding> bindings = new ArrayList<>();
    public final List<ApplyMessage> applyMessages = new ArrayList<>();
    public final List<ActionReply> actionReplies = new ArrayList<>();
    public final List<PushSent> pushes = new ArrayList<>();
    public final List<Ack> acks = new ArrayList<>();
    public final List<SignInAck> signInAcks = new ArrayList<>();
    /** username -> settings sync state. */
    public final Map<String, SyncState> sync = new LinkedHashMap<>();
    public final List<Analytics> analytics = new ArrayList<>();
    public final List<Ad> ads = new ArrayList<>();
    public final List<Music> music = new ArrayList<>();
    public final List<Upload> uploads = new ArrayList<>();
    public final List<DeviceInfo> deviceInfos = new ArrayList<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final Map<String, UploadGrant> uploadGrants = new LinkedHashMap<>();
    /** phone number -> the check code issued to it. */
    public final Map<String, String> checkCodes = new LinkedHashMap<>();
    public final Set<String> verifiedPhones = new LinkedHashSet<>();
    /** Every request seen: "GET /path -> 200". */
    public final List<String> requestLog = new ArrayList<>();

    /** Base of the URLs the server hands out (files, confirm_url, next/previous pages). */
    public String baseUrl = "http://api.example";
    /** Upload token parts (qiniu's access key and secret). */
    public final String accessKey = "zallato-access", secretKey = "zallato-secret", bucket = "zallato";

    private int nextId = 1;
    /** The highest modified time that any answer has shown (see touch). */
    private long lastServed;
    private final SecureRandom random = new SecureRandom();

    public static long now() { return System.currentTimeMillis() / 1000; }

    /** One counter for all ids, so the app's unique mid columns never collide. */
    public synchronized int nextId() { return nextId++; }

    public synchronized String randomToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    // ---- users, devices, tokens ----

    public synchronized User addUser(String username, String password, String displayName) {
        User u = new User();
        u.id = nextId();
        u.username = username;
        u.password = password;
        u.display_name = displayName;
        u.voip.voip = "8000" + u.id;
        u.voip.voippwd = randomToken().substring(0, 8);
        u.voip.subaccount = "sub" + randomToken().substring(0, 12);
        u.voip.subtoken = randomToken().substring(0, 16);
        users.put(username, u);
        return u;
    }

    /** A device account; bindNo may be null (then one is made from the id). */
    public synchronized User addDevice(String username, String password, String displayName, String sn, String bindNo) {
        User u = addUser(username, password, displayName);
        u.is_device = true;
        u.sn = sn;
        u.bind_no = bindNo != null ? bindNo : String.valueOf(80000000 + u.id);
        return u;
    }

    /** A user by username, bind number or numeric id; null when unknown. */
    public synchronized User user(String key) {
        if (key == null) return null;
        User u = users.get(key);
        if (u != null) return u;
        for (User x : users.values()) {
            if (key.equals(x.bind_no) || key.equals(String.valueOf(x.id))) return x;
        }
        return null;
    }

    public synchronized List<User> devices() {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) if (u.is_device) out.add(u);
        return out;
    }

    public synchronized String issueToken(String username) {
        String t = randomToken();
        tokens.put(t, username);
        return t;
    }

    public synchronized void revokeToken(String token) {
        if (tokens.remove(token) != null) revokedTokens.add(token);
    }

    /** Revokes every live token of the user. */
    public synchronized void revokeTokens(String username) {
        for (String t : new ArrayList<>(tokens.keySet())) if (tokens.get(t).equals(username)) revokeToken(t);
    }

    public synchronized boolean isTokenValid(String token) { return tokens.containsKey(token); }

    public synchronized boolean hasLiveToken(String username) { return tokens.containsValue(username); }

    // ---- files ----

    /** Keeps a file under a key made from its MD5 (plus ext, e.g. ".jpg"); returns the key. */
    public synchronized String putFile(byte[] data, String ext) {
        String key = Http.hex("MD5", data) + (ext == null ? "" : ext);
        files.put(key, data);
        return key;
    }

    public synchronized void putFile(String key, byte[] data) { files.put(key, data); }

    public synchronized byte[] file(String key) { return files.get(key); }

    public String fileUrl(String key) { return key == null ? null : baseUrl + "/files/" + key; }

    // ---- moments ----

    /** A new moment by author, sent to the given devices. */
    public synchronized Moment addMoment(String author, String desc, String... devices) {
        Moment m = new Moment();
        m.id = nextId();
        m.author = author;
        m.desc = desc;
        m.slug = "moment-" + m.id;
        m.created = now();
        touch(m);
        for (String d : devices) m.devices.add(d);
        moments.put(m.id, m);
        return m;
    }

    public synchronized Media addPhoto(Moment m, byte[] data, int width, int height) {
        Media md = addMedia(m, 1, putFile(data, ".jpg"));
        md.width = width;
        md.height = height;
        return md;
    }

    public synchronized Media addVideo(Moment m, byte[] data, byte[] snapshot, float duration) {
        Media md = addMedia(m, 2, putFile(data, ".mp4"));
        md.snapshotKey = snapshot == null ? null : putFile(snapshot, ".jpg");
        md.duration = duration;
        return md;
    }

    public synchronized Media addAudio(Moment m, byte[] data, float duration) {
        Media md = addMedia(m, 3, putFile(data, ".amr"));
        md.duration = duration;
        return md;
    }

    /** Adds media of the type (1 photo, 2 video, 3 audio) for a kept file key. */
    public synchronized Media addMedia(Moment m, int type, String fileKey) {
        Media md = new Media();
        md.id = nextId();
        md.momentId = m.id;
        md.type = type;
        md.fileKey = fileKey;
        byte[] data = fileKey == null ? null : files.get(fileKey);
        md.size = data == null ? 0 : data.length;
        md.created = m.created;
        m.media.add(md);
        touch(m);
        return md;
    }

    public synchronized Review addReview(Moment m, String user, String body, String audioKey) {
        Review r = new Review();
        r.id = nextId();
        r.user = user;
        r.body = body;
        r.audioKey = audioKey;
        r.created = now();
        m.reviews.add(r);
        touch(m);
        return r;
    }

    /**
     * Marks the moment changed. Its modified time is now, but always after every modified time
     * that an answer has already shown, so a client syncing from the newest time it holds
     * (tstp) sees the change even within the same second.
     */
    public synchronized void touch(Moment m) {
        m.modified = Math.max(now(), lastServed + 1);
    }

    /** Called for each moment put in an answer. */
    synchronized void served(Moment m) { lastServed = Math.max(lastServed, m.modified); }

    /** A kept moment (also a deleted one), or null. */
    public synchronized Moment moment(int id) { return moments.get(id); }

    public synchronized Media media(int id) {
        for (Moment m : moments.values()) for (Media md : m.media) if (md.id == id) return md;
        return null;
    }

    public synchronized void deleteMoment(int id) {
        Moment m = moments.get(id);
        if (m != null) { m.deleted = true; touch(m); }
    }

    // ---- tags, contacts, circles ----

    /** The user's tags by name (created empty on first use). */
    public synchronized Map<String, Tag> tags(String username) {
        return tags.computeIfAbsent(username, k -> new LinkedHashMap<>());
    }

    public synchronized void addContact(String owner, String contact) {
        List<String> c = users.get(owner).contacts;
        if (!c.contains(contact)) c.add(contact);
    }

    public synchronized Circle addCircle(String slug, String name, String owner, String... members) {
        Circle c = new Circle();
        c.id = nextId();
        c.slug = slug;
        c.name = name;
        c.owner = owner;
        if (owner != null) c.members.put(owner, 2);
        for (String m : members) c.members.putIfAbsent(m, 0);
        circles.put(slug, c);
        return c;
    }

    // ---- bindings, remote actions, pushes ----

    /** A pending bind request of user for device; push it with bindPushMessage. */
    public synchronized Binding requestBinding(String user, String device) {
        Binding b = new Binding();
        b.id = nextId();
        b.user = user;
        b.device = device;
        b.created = now();
        bindings.add(b);
        return b;
    }

    public String confirmUrl(Binding b) { return baseUrl + "/device/binding/confirmation/" + b.id; }

    public synchronized Binding binding(int id) {
        for (Binding b : bindings) if (b.id == id) return b;
        return null;
    }

    public synchronized boolean isBound(String user, String device) {
        for (Binding b : bindings) {
            if ("confirmed".equals(b.state) && ((b.user.equals(user) && b.device.equals(device))
                    || (b.user.equals(device) && b.device.equals(user)))) return true;
        }
        return false;
    }

    /** Adds a confirmed binding (seed data and tests). */
    public synchronized Binding bind(String user, String device) {
        Binding b = requestBinding(user, device);
        b.state = "confirmed";
        return b;
    }

    /** The 1007 push that asks the device to confirm a binding. */
    public synchronized String bindPushMessage(Binding b) {
        User u = users.get(b.user), d = users.get(b.device);
        JsonObject c = new JsonObject();
        c.addProperty("confirm_url", confirmUrl(b));
        c.addProperty("created", String.valueOf(b.created));
        JsonObject user = new JsonObject();
        user.addProperty("username", u.username);
        user.addProperty("display_name", u.display_name);
        user.addProperty("avatar", u.avatar);
        c.add("user", user);
        JsonObject device = new JsonObject();
        device.addProperty("sn", d.sn);
        device.addProperty("imei", d.imei);
        c.add("device", device);
        return pushMessage(b.device, 1007, c);
    }

    /**
     * The 1011 push that asks the device to run a remote action (e.g. "volume",
     * "music=5&ringtone=3&alarm=2"). The action token, under which the device's reply is kept,
     * is custom_content.token.
     */
    public synchronized String remoteActionMessage(String device, String action, String params, String pkg) {
        JsonObject c = new JsonObject();
        c.addProperty("action", action);
        c.addProperty("params", params);
        c.addProperty("token", "act-" + randomToken().substring(0, 16));
        c.addProperty("pkg", pkg);
        return pushMessage(device, 1011, c);
    }

    /** A push message {"type":N,"token":"...","custom_content":{...}}, kept as sent. */
    public synchronized String pushMessage(String device, int type, JsonObject customContent) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        String token = "msg-" + randomToken().substring(0, 16);
        o.addProperty("token", token);
        o.add("custom_content", customContent);
        PushSent p = new PushSent();
        p.token = token;
        p.device = device;
        p.type = type;
        p.json = o.toString();
        pushes.add(p);
        return p.json;
    }

    /** The reply kept for an action token, or null. */
    public synchronized ActionReply actionReply(String token) {
        ActionReply found = null;
        for (ActionReply r : actionReplies) if (r.token != null && r.token.equals(token)) found = r;
        return found;
    }

    public synchronized boolean isAcked(String messageToken) {
        for (Ack a : acks) if (a.token.equals(messageToken)) return true;
        return false;
    }

    public synchronized SyncState syncState(String username) {
        return sync.computeIfAbsent(username, k -> new SyncState());
    }

    // ---- business ads and music ----

    public synchronized Ad addAd(String channelId, String style, byte[] data, String ext, int showTime) {
        Ad a = new Ad();
        a.id = nextId();
        a.channel_id = channelId;
        a.style = style;
        a.key = putFile(data, ext);
        a.show_time = showTime;
        ads.add(a);
        return a;
    }

    public synchronized Music addMusic(String name, byte[] data, String ext) {
        Music m = new Music();
        m.id = nextId();
        m.name = name;
        m.key = putFile(data, ext);
        music.add(m);
        return m;
    }

    // ---- seed ----

    static class Seed {
        List<SeedUser> users, devices;
        List<Map<String, String>> bindings;
        Map<String, List<String>> contacts;
        List<SeedCircle> circles;
        List<SeedMoment> moments;
        List<SeedAd> ads;
        List<SeedMusic> music;
        Map<String, String> files;
    }
    static class SeedUser { String username, password, display_name, avatar, email, mobile, sn, imei, mac, bind_no; }
    static class SeedCircle { String slug, name, owner; List<String> members, managers; }
    static class SeedMoment {
        Integer id; String author, desc; List<String> devices, circles, likes;
        Long created, modified; Integer source_type; List<SeedMedia> media; List<SeedReview> reviews;
    }
    static class SeedMedia { int type = 1; String file, key, thumb, snapshot; int width, height; float duration; List<String> likes; }
    static class SeedReview { String user, body, audio; }
    static class SeedAd { String channel_id, style, file; int show_time; }
    static class SeedMusic { String name, file; }

    /** Loads a seed file (shape in README.md); "file" paths are relative to the seed's folder. */
    public synchronized void load(File seedFile) throws java.io.IOException {
        Seed s = Http.GSON.fromJson(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8), Seed.class);
        File dir = seedFile.getAbsoluteFile().getParentFile();
        if (s.files != null) for (Map.Entry<String, String> e : s.files.entrySet()) files.put(e.getKey(), read(dir, e.getValue()));
        if (s.users != null) for (SeedUser su : s.users) fill(addUser(su.username, su.password, su.display_name), su);
        if (s.devices != null) for (SeedUser su : s.devices) fill(addDevice(su.username, su.password, su.display_name, su.sn, su.bind_no), su);
        if (s.bindings != null) for (Map<String, String> b : s.bindings) bind(b.get("user"), b.get("device"));
        if (s.contacts != null) for (Map.Entry<String, List<String>> e : s.contacts.entrySet()) for (String c : e.getValue()) addContact(e.getKey(), c);
        if (s.circles != null) for (SeedCircle sc : s.circles) {
            Circle c = addCircle(sc.slug, sc.name, sc.owner, sc.members == null ? new String[0] : sc.members.toArray(new String[0]));
            if (sc.managers != null) for (String m : sc.managers) c.members.put(m, 1);
        }
        if (s.moments != null) for (SeedMoment sm : s.moments) {
            Moment m = addMoment(sm.author, sm.desc, sm.devices == null ? new String[0] : sm.devices.toArray(new String[0]));
            if (sm.id != null) {
                moments.remove(m.id);
                m.id = sm.id;
                m.slug = "moment-" + m.id;
                moments.put(m.id, m);
                nextId = Math.max(nextId, m.id + 1);
            }
            if (sm.circles != null) m.circles.addAll(sm.circles);
            if (sm.likes != null) m.likes.addAll(sm.likes);
            if (sm.source_type != null) m.source_type = sm.source_type;
            if (sm.created != null) m.created = sm.created;
            if (sm.media != null) for (SeedMedia se : sm.media) {
                String key = se.key != null ? se.key : putFile(read(dir, se.file), ext(se.file));
                Media md = addMedia(m, se.type, key);
                md.width = se.width;
                md.height = se.height;
                md.duration = se.duration;
                if (se.thumb != null) md.thumbKey = putFile(read(dir, se.thumb), ext(se.thumb));
                if (se.snapshot != null) md.snapshotKey = putFile(read(dir, se.snapshot), ext(se.snapshot));
                if (se.likes != null) md.likes.addAll(se.likes);
            }
            if (sm.reviews != null) for (SeedReview sr : sm.reviews) {
                addReview(m, sr.user, sr.body, sr.audio == null ? null : putFile(read(dir, sr.audio), ext(sr.audio)));
            }
            m.modified = sm.modified != null ? sm.modified : m.created;
        }
        if (s.ads != null) for (SeedAd a : s.ads) addAd(a.channel_id, a.style, read(dir, a.file), ext(a.file), a.show_time);
        if (s.music != null) for (SeedMusic mu : s.music) addMusic(mu.name, read(dir, mu.file), ext(mu.file));
    }

    private static void fill(User u, SeedUser s) {
        u.avatar = s.avatar;
        u.email = s.email;
        u.mobile = s.mobile;
        u.imei = s.imei;
        u.mac = s.mac;
    }

    private static byte[] read(File dir, String path) throws java.io.IOException {
        File f = new File(path);
        return Files.readAllBytes((f.isAbsolute() ? f : new File(dir, path)).toPath());
    }

    private static String ext(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') && dot >= 0 ? path.substring(dot) : "";
    }
}
