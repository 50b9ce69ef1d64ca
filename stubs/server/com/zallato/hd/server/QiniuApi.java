/*
 * Part of the backend replacement used by the tests and the start class: a small stand-in for the
 * real cloud backend that keeps what the app sends (in memory) and answers from what it keeps.
 * This file plays qiniu: the upload tokens (/qiniu/token, qiniu's "access:sign:<url-safe base64
 * policy>" format), the form upload (a multipart POST to "/" on the upload host, as qiniu Android
 * SDK 7.0.9 sends it) with the policy's callback applied to the server's own API as the cloud
 * would, and the files it keeps, served under /files/{key}.
 */
package com.zallato.hd.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static com.zallato.hd.server.BackendServer.Auth.NONE;
import static com.zallato.hd.server.BackendServer.Auth.TOKEN;

final class QiniuApi {
    private final BackendServer b;
    private final Store s;

    QiniuApi(BackendServer server) { b = server; s = server.store(); }

    void register() {
        b.route("GET", "/qiniu/token", TOKEN, r -> Http.envelope(token(r.user, null, null)));
        b.route("POST", "/qiniu/token", TOKEN, r -> Http.envelope(token(r.user, r.param("callback_url"), r.param("callback_body"))));
        b.route("POST", "/", NONE, this::upload);
        b.route("GET", "/files/{key}", NONE, r -> {
            byte[] data = s.file(r.arg(0));
            return data == null ? Http.error(404, "no such file") : Http.bytes(data, Http.contentTypeOf(r.arg(0)));
        });
    }

    /** Policy {scope, deadline (an hour on), callbackUrl, callbackBody}, signed with the secret. */
    private String token(Store.User user, String callbackUrl, String callbackBody) throws Exception {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", s.bucket);
        policy.addProperty("deadline", Store.now() + 3600);
        if (callbackUrl != null && !callbackUrl.isEmpty()) {
            policy.addProperty("callbackUrl", callbackUrl);
            policy.addProperty("callbackBody", callbackBody);
        }
        String encoded = b64(policy.toString().getBytes(StandardCharsets.UTF_8));
        String token = s.accessKey + ":" + sign(encoded) + ":" + encoded;
        Store.UploadGrant g = new Store.UploadGrant();
        g.user = user.username;
        g.callbackUrl = callbackUrl;
        g.callbackBody = callbackBody;
        g.deadline = Store.now() + 3600;
        s.uploadGrants.put(token, g);
        return token;
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(s.secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String b64(byte[] data) { return Base64.getUrlEncoder().encodeToString(data); }

    private static Http.Resp qiniu(int status, JsonObject body, String reqId) {
        Http.Resp r = Http.json(status, body);
        r.headers.put("X-Reqid", reqId);
        return r;
    }

    private static JsonObject err(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /**
     * Multipart fields token, key, crc32, file. Keeps the file under key (answers
     * {"key","hash"}); with a callback in the policy, POSTs the callback body (qiniu's $(key),
     * $(etag), $(fname), $(fsize), $(mimeType), $(bucket) filled in) to the callback URL's path
     * as the user who got the token, and answers what the callback answered (its JSON, or
     * {"key","hash"} when it answered an empty body); a failed callback gives 579.
     */
    private Http.Resp upload(Http.Req r) throws Exception {
        String reqId = s.randomToken().substring(0, 16);
        Http.Part file = r.parts.get("file");
        String token = r.param("token");
        if (file == null) return qiniu(400, err("file missing"), reqId);
        if (token == null) return qiniu(401, err("token missing"), reqId);
        String[] t = token.split(":");
        Store.UploadGrant g = s.uploadGrants.get(token);
        // A token must also have been issued by this server's /qiniu/token, or it gets 401; real
        // qiniu checks only the signature.
        if (t.length != 3 || !t[0].equals(s.accessKey) || !t[1].equals(sign(t[2])) || g == null) {
            return qiniu(401, err("bad token"), reqId);
        }
        JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (policy.get("deadline").getAsLong() < Store.now()) return qiniu(401, err("token out of date"), reqId);
        if (r.param("crc32") != null && !r.param("crc32").isEmpty()) {
            CRC32 crc = new CRC32();
            crc.update(file.data);
            if (Long.parseLong(r.param("crc32")) != crc.getValue()) return qiniu(406, err("crc32 not match"), reqId);
        }
        String key = r.param("key") != null ? r.param("key") : Http.hex("SHA-1", file.data);
        // The hash is the hex SHA-1 of the data. Real qiniu answers its own etag instead, a
        // url-safe base64 string, and uses that as the key when no key is sent.
        String hash = Http.hex("SHA-1", file.data);
        s.putFile(key, file.data);
        Store.Upload up = new Store.Upload();
        up.key = key;
        up.user = g.user;
        up.hash = hash;
        up.size = file.data.length;
        up.crc32 = r.param("crc32");
        up.time = Store.now();
        s.uploads.add(up);
        JsonObject answer = new JsonObject();
        answer.addProperty("key", key);
        answer.addProperty("hash", hash);
        if (!policy.has("callbackUrl")) return qiniu(200, answer, reqId);

        up.callbackUrl = policy.get("callbackUrl").getAsString();
        up.callbackBody = policy.has("callbackBody") && !policy.get("callbackBody").isJsonNull()
                ? policy.get("callbackBody").getAsString() : "";
        // Only these six variables are filled in. Any other qiniu variable, such as $(x:...),
        // stays in the body as written.
        String body = up.callbackBody.replace("$(key)", key).replace("$(etag)", hash)
                .replace("$(fname)", file.filename == null ? "" : file.filename)
                .replace("$(fsize)", String.valueOf(up.size))
                .replace("$(mimeType)", file.contentType == null ? "" : file.contentType)
                .replace("$(bucket)", s.bucket);
        URI uri = URI.create(up.callbackUrl);
        Http.Req cb = new Http.Req();
        cb.method = "POST";
        // The callback URL's scheme and host are ignored: only its path and query are dispatched
        // to this server's own routes. Real qiniu sends an HTTP POST to the URL's host.
        cb.path = uri.getRawPath();
        Http.parseForm(uri.getRawQuery(), cb.query);
        Http.parseForm(body, cb.form);
        cb.body = body.getBytes(StandardCharsets.UTF_8);
        cb.headers.put("content-type", "application/x-www-form-urlencoded");
        cb.user = s.users.get(g.user);
        Http.Resp res = b.dispatch(cb, false);
        up.callbackStatus = res.status;
        s.requestLog.add("CALLBACK POST " + cb.path + " -> " + res.status);
        if (res.status / 100 != 2) {
            JsonObject e = err("callback failed: " + res.status + " " + res.text());
            return qiniu(579, e, reqId);
        }
        if (res.body.length > 0) {
            try {
                return qiniu(200, JsonParser.parseString(res.text()).getAsJsonObject(), reqId);
            } catch (RuntimeException notAnObject) {
                // fall through to the plain answer
            }
        }
        return qiniu(200, answer, reqId);
    }
}
