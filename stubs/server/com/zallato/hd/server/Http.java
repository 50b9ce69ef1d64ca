/*
 * Part of the backend replacement used by the tests and the start class: a small stand-in for the
 * real cloud backend that keeps what the app sends (in memory) and answers from what it keeps.
 * This file holds the plain HTTP plumbing: the request and answer values that the handlers work
 * with, form, query and multipart parsing, and the JSON helpers (Gson).
 */
package com.zallato.hd.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Http {
    private Http() {}

    /** Gson that keeps nulls, so the app's entities see every key. */
    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One request as the handlers see it. */
    public static final class Req {
        public String method;
        public String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> form = new LinkedHashMap<>();
        public final Map<String, Part> parts = new LinkedHashMap<>();
        public final List<String> pathArgs = new ArrayList<>();
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];
        /** The signed-in user the credential names, or null. */
        public Store.User user;
        /** The issued token the request carried, or null (also null for a user-id credential). */
        public String token;

        /** A form field, else a query parameter, else null. */
        public String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        public int intParam(String name, int def) {
            String v = param(name);
            if (v == null || v.isEmpty()) return def;
            try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
        }

        public long longParam(String name, long def) {
            String v = param(name);
            if (v == null || v.isEmpty()) return def;
            try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { return def; }
        }

        public String arg(int i) { return pathArgs.get(i); }
    }

    /** One multipart field. */
    public static final class Part {
        public String name;
        public String filename;
        public String contentType;
        public byte[] data;
        public String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    /** One answer. An empty body is sent as no body. */
    public static final class Resp {
        public int status;
        public byte[] body = new byte[0];
        public String contentType = "application/json; charset=utf-8";
        public final Map<String, String> headers = new LinkedHashMap<>();

        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    public static Resp json(int status, Object value) {
        Resp r = new Resp();
        r.status = status;
        r.body = (value instanceof JsonElement ? value.toString() : GSON.toJson(value))
                .getBytes(StandardCharsets.UTF_8);
        return r;
    }

    public static Resp ok(Object value) { return json(200, value); }

    /** The XResponse envelope: {"status_code":200,"message":"ok","data":...}. */
    public static Resp envelope(Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", 200);
        o.addProperty("message", "ok");
        o.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return json(200, o);
    }

    /** 200 with no body (the Void and String answers). */
    public static Resp empty() {
        Resp r = new Resp();
        r.status = 200;
        return r;
    }

    /** An HTTP error whose body is {"status_code": code, "message": message}. */
    public static Resp error(int httpStatus, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", code);
        o.addProperty("message", message);
        return json(httpStatus, o);
    }

    public static Resp error(int status, String message) { return error(status, status, message); }

    public static Resp bytes(byte[] data, String contentType) {
        Resp r = new Resp();
        r.status = 200;
        r.body = data;
        r.contentType = contentType;
        return r;
    }

    /** Parses a=b&c=d (URL-encoded) into the map. */
    public static Map<String, String> parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return into;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
        return into;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** Splits a multipart/form-data body on its boundary. */
    public static void parseMultipart(byte[] body, String contentType, Map<String, Part> into) {
        int bi = contentType.indexOf("boundary=");
        if (bi < 0) return;
        String boundary = contentType.substring(bi + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            Part p = new Part();
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    p.name = attr(line, "name");
                    p.filename = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(13).trim();
                }
            }
            int dataEnd = next - 2; // CRLF before the next delimiter
            p.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            if (p.name != null) into.put(p.name, p);
            pos = next;
        }
    }

    private static String attr(String line, String name) {
        String key = " " + name + "=\"";
        int i = line.indexOf(key);
        if (i < 0) i = line.indexOf(";" + name + "=\"") ;
        if (i < 0) return null;
        int s = line.indexOf('"', i) + 1;
        return line.substring(s, line.indexOf('"', s));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String contentTypeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".amr")) return "audio/amr";
        if (n.endsWith(".aac") || n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }
}
