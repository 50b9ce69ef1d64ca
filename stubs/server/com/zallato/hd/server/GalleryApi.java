/*
 * Part of the backend replacement used by the tests and the start class: a small stand-in for the
 * real cloud backend that keeps what the app sends (in memory) and answers from what it keeps.
 * This file holds the gallery's moment paths of IAppApi (API.md): moment pages by device, user,
 * circle, user and circle, the device sync by modified time, single moments (801 when gone),
 * votes on moments and media (likes by the signed-in user), reviews (text, or audio from the
 * upload callback), media and moment deletion, tags, the photo/video moment upload callbacks and
 * analytics.
 */
package com.zallato.hd.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static com.zallato.hd.server.BackendServer.Auth.TOKEN;
import static com.zallato.hd.server.BackendServer.Auth.UID;

final class GalleryApi {
    private final BackendServer b;
    private final Store s;
    private final Views v;

    GalleryApi(BackendServer server) { b = server; s = server.store(); v = server.views(); }

    void register() {
        b.route("GET", "/device/moment", TOKEN, r -> page(r, m -> m.devices.contains(r.user.username), false));
        b.route("GET", "/device/moment/sync", TOKEN, this::sync);
        b.route("GET", "/moment/{mid}", TOKEN, this::moment);
        b.route("GET", "/user/{username}/moment", TOKEN, r -> {
            if (!s.users.containsKey(r.arg(0))) return Http.error(404, "unknown user " + r.arg(0));
            return page(r, m -> m.author.equals(r.arg(0)), false);
        });
        b.route("GET", "/circle/{slug}/moment", TOKEN, r -> {
            if (!s.circles.containsKey(r.arg(0))) return Http.error(404, "unknown circle " + r.arg(0));
            return page(r, m -> m.circles.contains(r.arg(0)), false);
        });
        b.route("GET", "/circle/{slug}/user/{username}/moment", TOKEN, r -> {
            if (!s.circles.containsKey(r.arg(0))) return Http.error(404, "unknown circle " + r.arg(0));
            if (!s.users.containsKey(r.arg(1))) return Http.error(404, "unknown user " + r.arg(1));
            return page(r, m -> m.circles.contains(r.arg(0)) && m.author.equals(r.arg(1)), false);
        });
        b.route("POST", "/moment/review", UID, this::review);
        b.route("POST", "/moment/vote", UID, this::voteMoment);
        b.route("POST", "/media/vote", UID, this::voteMedia);
        b.route("POST", "/media/delete", UID, this::deleteMedia);
        b.route("POST", "/circle/{slug}/moment/delete", UID, this::deleteMoment);
        b.route("POST", "/tag", UID, this::createOrUpdateTag);
        b.route("POST", "/tag/delete", UID, this::deleteOrUpdateTag);
        b.route("POST", "/tag/rename", TOKEN, this::renameTag);
        b.route("POST", "/user/moment/pic", TOKEN, r -> uploadedMoment(r, 1));
        b.route("POST", "/user/moment/video", TOKEN, r -> uploadedMoment(r, 2));
        b.route("POST", "/analytics/{slug}", TOKEN, r -> {
            Store.Analytics a = new Store.Analytics();
            a.slug = r.arg(0);
            a.user = r.user.username;
            a.body = r.param("analytics");
            a.time = Store.now();
            s.analytics.add(a);
            return Http.empty();
        });
    }

    /** Newest first (by created, then id) unless byModified (oldest change first). */
    private Http.Resp page(Http.Req r, Predicate<Store.Moment> filter, boolean byModified) {
        List<Store.Moment> all = new ArrayList<>();
        // The sync also hands on deleted moments, with no media, which is how the app learns of them.
        for (Store.Moment m : s.moments.values()) if ((!m.deleted || byModified) && filter.test(m)) all.add(m);
        Comparator<Store.Moment> order = byModified
                ? Comparator.<Store.Moment>comparingLong(m -> m.modified).thenComparingInt(m -> m.id)
                : Comparator.<Store.Moment>comparingLong(m -> m.created).thenComparingInt(m -> m.id).reversed();
        if (byModified && "desc".equals(r.param("order"))) order = order.reversed();
        all.sort(order);
        return Http.envelope(v.page(all, r.intParam("page", 1), r.intParam("page_size", 30), r.path, r.query, r.user.username));
    }

    /** The device's moments whose modified time is after tstp, by modified (order asc or desc). */
    private Http.Resp sync(Http.Req r) {
        long tstp = r.longParam("tstp", 0);
        return page(r, m -> m.devices.contains(r.user.username) && m.modified > tstp, true);
    }

    private Store.Moment live(String mid) {
        try {
            Store.Moment m = s.moments.get(Integer.parseInt(mid));
            return m == null || m.deleted ? null : m;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Http.Resp gone(String mid) { return Http.error(404, 801, "moment " + mid + " is gone"); }

    private Http.Resp moment(Http.Req r) {
        Store.Moment m = live(r.arg(0));
        return m == null ? gone(r.arg(0)) : Http.envelope(v.moment(m, r.user.username));
    }

    /** Form mid and review (text), or mid and audio (an uploaded key); reply_to optional. */
    private Http.Resp review(Http.Req r) {
        Store.Moment m = live(r.param("mid"));
        if (m == null) return gone(r.param("mid"));
        String body = r.param("review"), audio = r.param("audio");
        if ((body == null || body.isEmpty()) && (audio == null || audio.isEmpty())) {
            return Http.error(400, "review or audio missing");
        }
        Store.Review rv = s.addReview(m, r.user.username, body, audio == null || audio.isEmpty() ? null : audio);
        rv.reply_to = r.param("reply_to");
        return Http.empty();
    }

    /** vote_type 1 likes, 2 takes the like back. */
    private static Http.Resp vote(List<String> likes, String user, int type) {
        if (type == 1) { if (!likes.contains(user)) likes.add(user); }
        else if (type == 2) likes.remove(user);
        else return Http.error(400, "vote_type must be 1 or 2");
        return null;
    }

    private Http.Resp voteMoment(Http.Req r) {
        Store.Moment m = live(r.param("mid"));
        if (m == null) return gone(r.param("mid"));
        Http.Resp bad = vote(m.likes, r.user.username, r.intParam("vote_type", 0));
        if (bad != null) return bad;
        s.touch(m);
        return Http.empty();
    }

    private Http.Resp voteMedia(Http.Req r) {
        Store.Media md = s.media(r.intParam("media_id", -1));
        if (md == null || s.moment(md.momentId).deleted) return Http.error(404, "unknown media " + r.param("media_id"));
        Http.Resp bad = vote(md.likes, r.user.username, r.intParam("vote_type", 0));
        if (bad != null) return bad;
        s.touch(s.moment(md.momentId));
        return Http.empty();
    }

    private static List<Integer> ids(String list) {
        List<Integer> out = new ArrayList<>();
        if (list == null) return out;
        for (String p : list.split(",")) {
            if (!p.trim().isEmpty()) out.add(Integer.parseInt(p.trim()));
        }
        return out;
    }

    /** Form media_ids "5,8,13": each is removed from its moment; unknown ids give 404. */
    private Http.Resp deleteMedia(Http.Req r) {
        List<Integer> ids = ids(r.param("media_ids"));
        if (ids.isEmpty()) return Http.error(400, "media_ids missing");
        for (int id : ids) if (s.media(id) == null) return Http.error(404, "unknown media " + id);
        for (int id : ids) {
            Store.Media md = s.media(id);
            Store.Moment m = s.moment(md.momentId);
            m.media.remove(md);
            s.touch(m);
            for (Map<String, Store.Tag> t : s.tags.values()) for (Store.Tag tag : t.values()) tag.media.remove(id);
        }
        return Http.empty();
    }

    /** Form username (the author) and mid: the moment is deleted (then /moment/{mid} gives 801). */
    private Http.Resp deleteMoment(Http.Req r) {
        if (!s.circles.containsKey(r.arg(0))) return Http.error(404, "unknown circle " + r.arg(0));
        Store.Moment m = live(r.param("mid"));
        if (m == null) return gone(r.param("mid"));
        s.deleteMoment(m.id);
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("mid", m.id);
        o.addProperty("deleted", true);
        return Http.envelope(o);
    }

    /** Form name and media_ids: the tag is made if new, and the media are added to it. */
    private Http.Resp createOrUpdateTag(Http.Req r) {
        String name = r.param("name");
        if (name == null || name.isEmpty()) return Http.error(400, "name missing");
        List<Integer> ids = ids(r.param("media_ids"));
        for (int id : ids) if (s.media(id) == null) return Http.error(404, "unknown media " + id);
        Store.Tag t = s.tags(r.user.username).get(name);
        if (t == null) {
            t = new Store.Tag();
            t.id = s.nextId();
            t.name = name;
            s.tags(r.user.username).put(name, t);
        }
        t.media.addAll(ids);
        touchMedia(ids);
        return Http.empty();
    }

    /** Form name and media_ids: those media leave the tag; "" deletes the tag. */
    private Http.Resp deleteOrUpdateTag(Http.Req r) {
        Store.Tag t = s.tags(r.user.username).get(r.param("name"));
        if (t == null) return Http.error(404, "unknown tag " + r.param("name"));
        List<Integer> ids = ids(r.param("media_ids"));
        if (ids.isEmpty()) {
            s.tags(r.user.username).remove(t.name);
            touchMedia(new ArrayList<>(t.media));
        } else {
            t.media.removeAll(ids);
            touchMedia(ids);
        }
        return Http.empty();
    }

    private Http.Resp renameTag(Http.Req r) {
        Map<String, Store.Tag> tags = s.tags(r.user.username);
        Store.Tag t = tags.get(r.param("name"));
        String newName = r.param("new_name");
        if (t == null) return Http.error(404, "unknown tag " + r.param("name"));
        if (newName == null || newName.isEmpty()) return Http.error(400, "new_name missing");
        if (tags.containsKey(newName)) return Http.error(400, "tag " + newName + " exists");
        tags.remove(t.name);
        t.name = newName;
        tags.put(newName, t);
        touchMedia(new ArrayList<>(t.media));
        return Http.empty();
    }

    private void touchMedia(List<Integer> ids) {
        for (int id : ids) {
            Store.Media md = s.media(id);
            if (md != null) s.touch(s.moment(md.momentId));
        }
    }

    /**
     * The photo/video moment upload callbacks (AppService's CALLBACK_URL_PHOTO/VIDEO). Form keys
     * (comma-separated uploaded keys; key for one), desc, circles (comma-separated slugs),
     * devices (comma-separated device usernames; default: the uploader if it is a device, else
     * the devices bound to the uploader). Answers the new moment.
     */
    private Http.Resp uploadedMoment(Http.Req r, int type) {
        String keys = r.param("keys") != null ? r.param("keys") : r.param("key");
        if (keys == null || keys.isEmpty()) return Http.error(400, "keys missing");
        Store.Moment m = s.addMoment(r.user.username, r.param("desc"));
        if (r.param("devices") != null) {
            for (String d : r.param("devices").split(",")) if (!d.isEmpty()) m.devices.add(d);
        } else if (r.user.is_device) {
            m.devices.add(r.user.username);
        } else {
            for (Store.User d : s.devices()) if (s.isBound(r.user.username, d.username)) m.devices.add(d.username);
        }
        if (r.param("circles") != null) {
            for (String c : r.param("circles").split(",")) if (!c.isEmpty()) m.circles.add(c);
        }
        for (String k : keys.split(",")) if (!k.isEmpty()) s.addMedia(m, type, k);
        return Http.envelope(v.moment(m, r.user.username));
    }
}
