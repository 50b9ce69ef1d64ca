/*
 * Part of the backend replacement used by the tests and the start class: a small stand-in for the
 * real cloud backend that keeps what the app sends (in memory) and answers from what it keeps.
 * This file turns kept things into the JSON that the app's Gson entities read: the keys are the
 * entities' field names (NetPushMoment, Media, PhotoMetadata, VideoMetadata, AudioMetaData,
 * Review, Author, Role, Group, Tag, Source, Voip, BusinessAd, Music, NetApplyMessage).
 */
package com.zallato.hd.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class Views {
    private final Store s;

    Views(Store store) { s = store; }

    /** Author (also the members of a circle, with role). */
    JsonObject author(String username, String viewer) {
        Store.User u = s.users.get(username);
        JsonObject o = new JsonObject();
        o.addProperty("username", username);
        o.addProperty("display_name", u == null ? username : u.displayName());
        o.addProperty("avatar", u == null ? null : u.avatar);
        o.addProperty("is_device", u != null && u.is_device);
        o.addProperty("is_binding", viewer != null && s.isBound(viewer, username));
        o.addProperty("remark", u == null ? null : u.remark);
        o.addProperty("email", u == null ? null : u.email);
        o.addProperty("mobile", u == null ? null : u.mobile);
        return o;
    }

    JsonArray authors(List<String> usernames, String viewer) {
        JsonArray a = new JsonArray();
        for (String n : usernames) a.add(author(n, viewer));
        return a;
    }

    JsonObject role(int type) {
        JsonObject r = new JsonObject();
        r.addProperty("name", type == 2 ? "owner" : type == 1 ? "manager" : "member");
        r.addProperty("type", type);
        r.addProperty("flag", 0);
        return r;
    }

    JsonObject group(Store.Circle c) {
        JsonObject o = new JsonObject();
        o.addProperty("slug", c.slug);
        o.addProperty("name", c.name);
        o.addProperty("count", c.members.size());
        return o;
    }

    JsonObject device(Store.User d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("username", d.username);
        o.addProperty("display_name", d.displayName());
        o.addProperty("sn", d.sn);
        o.addProperty("imei", d.imei);
        o.addProperty("mac", d.mac);
        o.addProperty("bind_no", d.bind_no);
        return o;
    }

    JsonObject moment(Store.Moment m, String viewer) {
        s.served(m);
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("created", m.created);
        o.addProperty("modified", m.modified);
        o.add("author", author(m.author, viewer));
        JsonObject src = new JsonObject();
        src.addProperty("type", m.source_type);
        src.addProperty("name", m.source_name);
        src.add("icon_url", JsonNull.INSTANCE);
        o.add("source", src);
        o.addProperty("duration", m.duration);
        o.addProperty("desc", m.desc);
        o.addProperty("slug", m.slug);
        JsonArray media = new JsonArray();
        if (!m.deleted) for (Store.Media md : m.media) media.add(media(md, viewer));
        o.add("media", media);
        JsonArray albums = new JsonArray();
        for (String slug : m.circles) {
            Store.Circle c = s.circles.get(slug);
            if (c != null) albums.add(group(c));
        }
        o.add("albums", albums);
        JsonArray reviews = new JsonArray();
        for (Store.Review r : m.reviews) reviews.add(review(r, viewer));
        o.add("reviews", reviews);
        o.add("like", authors(m.likes, viewer));
        return o;
    }

    JsonObject media(Store.Media md, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", md.id);
        o.addProperty("type", md.type);
        o.addProperty("status", 1);
        o.addProperty("size", md.size);
        o.addProperty("moment", md.momentId);
        o.addProperty("created", md.created);
        String url = s.fileUrl(md.fileKey);
        JsonElement photo = JsonNull.INSTANCE, video = JsonNull.INSTANCE, audio = JsonNull.INSTANCE;
        if (md.type == 1) {
            JsonObject p = new JsonObject();
            String thumb = md.thumbKey != null ? s.fileUrl(md.thumbKey) : url;
            p.addProperty("id", md.id);
            p.addProperty("width", md.width);
            p.addProperty("height", md.height);
            p.addProperty("timestamp", String.valueOf(md.created));
            p.addProperty("src", url);
            p.addProperty("thumb", thumb);
            p.addProperty("small_thumb", thumb);
            p.addProperty("qiniu_origin", url);
            p.addProperty("qiniu_thumb", thumb);
            p.addProperty("qiniu_small_thumb", thumb);
            photo = p;
        } else if (md.type == 2) {
            JsonObject v = new JsonObject();
            String snap = s.fileUrl(md.snapshotKey);
            v.addProperty("id", md.id);
            v.addProperty("src", url);
            v.addProperty("snapshotUrl", snap);
            v.addProperty("snapshotWidth", md.width);
            v.addProperty("snapshotHeight", md.height);
            v.addProperty("duration", md.duration);
            JsonArray snaps = new JsonArray();
            if (snap != null) {
                JsonObject sn = new JsonObject();
                sn.addProperty("src", snap);
                sn.addProperty("width", md.width);
                sn.addProperty("height", md.height);
                snaps.add(sn);
            }
            v.add("snapshot", snaps);
            video = v;
        } else {
            audio = audio(md.id, url, md.duration);
        }
        o.add("photo", photo);
        o.add("video", video);
        o.add("audio", audio);
        JsonArray tags = new JsonArray();
        if (viewer != null && s.tags.containsKey(viewer)) {
            for (Store.Tag t : s.tags.get(viewer).values()) {
                if (!t.media.contains(md.id)) continue;
                JsonObject to = new JsonObject();
                to.addProperty("id", t.id);
                to.addProperty("name", t.name);
                tags.add(to);
            }
        }
        o.add("tags", tags);
        o.add("like", authors(md.likes, viewer));
        return o;
    }

    JsonObject audio(int id, String src, float duration) {
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("src", src);
        a.addProperty("duration", duration);
        return a;
    }

    JsonObject review(Store.Review r, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("body", r.body);
        o.addProperty("reply_to", r.reply_to);
        o.add("user", author(r.user, viewer));
        o.addProperty("created", r.created);
        o.add("audio", r.audioKey == null ? JsonNull.INSTANCE
                : audio(r.id, s.files.containsKey(r.audioKey) ? s.fileUrl(r.audioKey) : r.audioKey, r.audioDuration));
        return o;
    }

    /** NetMoment: {count, next, previous, results}; next is null on the last page. */
    JsonObject page(List<Store.Moment> all, int page, int pageSize, String path, Map<String, String> query, String viewer) {
        if (pageSize <= 0) pageSize = 30;
        if (page <= 0) page = 1;
        int from = Math.min(all.size(), (page - 1) * pageSize), to = Math.min(all.size(), from + pageSize);
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        o.addProperty("next", to < all.size() ? pageUrl(path, query, page + 1, pageSize) : null);
        o.addProperty("previous", page > 1 ? pageUrl(path, query, page - 1, pageSize) : null);
        JsonArray results = new JsonArray();
        for (Store.Moment m : all.subList(from, to)) results.add(moment(m, viewer));
        o.add("results", results);
        return o;
    }

    private String pageUrl(String path, Map<String, String> query, int page, int pageSize) {
        StringBuilder sb = new StringBuilder(s.baseUrl).append(path).append('?');
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (e.getKey().equals("page") || e.getKey().equals("page_size")) continue;
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return sb.append("page=").append(page).append("&page_size=").append(pageSize).toString();
    }
}
