/*
 * The backend replacement used by the tests and the start class: a small stand-in for the real
 * cloud backend (the gallery API of IAppApi, the remote service's paths, tokens and the qiniu form
 * upload), listening on 127.0.0.1 (port 80 for the app). It keeps what the app sends in a Store
 * (in memory) and answers from what it keeps; nothing is canned. stubs/hosts points the host names
 * that the code uses at 127.0.0.1. This file serves HTTP/1.1 on a plain ServerSocket, routes each
 * request to its handler and applies the credential rule (below and in README.md). It does not use
 * com.sun.net.httpserver.HttpServer because JDK 17's HttpServer rewrites response header names
 * (X-Reqid becomes X-reqid), and the qiniu SDK looks for "X-Reqid" case-sensitively: without it
 * the SDK reports "remote is not qiniu server!" and posts the upload again to its backup host.
 */
package com.zallato.hd.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /**
     * The credential a route asks for.
     * NONE: no Authorization header needed.
     * TOKEN: "Authorization: Bearer <token>" with a live token that /oauth2/access_token issued
     * (the "Bearer " prefix may be left out, since Retrofit sends the header value as given).
     * UID: as TOKEN, or the account id or username of a user who holds a live token. The gallery
     * passes GalleryApp.getAccount().getUserId() instead of getToken() as the Authorization value
     * for these methods (createReviewForMoment, createVoteForMoment/Media, delMedia, delMoment,
     * createOrUpdateTag, deleteOrUpdateTag, delContact, applyMemberToGroup, delMemberForGroup,
     * getApplyMessages, bindPushSSY), so the server accepts the id of a signed-in account there,
     * and only there. Revoking the account's tokens makes its id refused too.
     * Anything else gets 403 {"status_code":403,...}.
     */
    public enum Auth { NONE, TOKEN, UID }

    public interface Handler { Http.Resp handle(Http.Req req) throws Exception; }

    private static final class Route {
        final String method; final Pattern pattern; final Auth auth; final Handler handler;
        Route(String method, Pattern pattern, Auth auth, Handler handler) {
            this.method = method; this.pattern = pattern; this.auth = auth; this.handler = handler;
        }
    }

    private final Store store = new Store();
    private final Views views = new Views(store);
    private final List<Route> routes = new ArrayList<>();
    private ServerSocket socket;
    private ExecutorService executor;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());

    public static BackendServer start(int port) throws IOException { return start(port, null); }

    /** Starts on 127.0.0.1:port, first loading the seed file when it is not null. */
    public static BackendServer start(int port, File seedJson) throws IOException {
        BackendServer b = new BackendServer();
        if (port != 80) b.store.baseUrl = "http://api.example:" + port;
        if (seedJson != null) b.store.load(seedJson);
        b.socket = new ServerSocket();
        b.socket.setReuseAddress(true);
        b.socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        b.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        b.executor.execute(b::acceptLoop);
        return b;
    }

    BackendServer() {
        new AccountApi(this).register();
        new GalleryApi(this).register();
        new SocialApi(this).register();
        new QiniuApi(this).register();
    }

    public void stop() {
        try { socket.close(); } catch (IOException ignored) { }
        synchronized (open) {
            for (Socket c : open) try { c.close(); } catch (IOException ignored) { }
        }
        executor.shutdownNow();
        // a thread still inside accept() keeps the port bound until it returns
        try { executor.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public Store store() { return store; }

    public int port() { return socket.getLocalPort(); }

    Views views() { return views; }

    /** Adds a route; {x} in the pattern matches one path segment, passed as req.arg(i). */
    void route(String method, String pattern, Auth auth, Handler handler) {
        String regex = pattern.replaceAll("\\{[a-zA-Z_]+\\}", "([^/]+)");
        routes.add(new Route(method, Pattern.compile(regex), auth, handler));
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                open.add(c);
                executor.execute(() -> serve(c));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One connection: requests one after another while the client keeps it alive. */
    private void serve(Socket c) {
        try (Socket conn = c) {
            conn.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(conn.getInputStream());
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            while (true) {
                String line = readLine(in);
                if (line == null) return;
                if (line.isEmpty()) continue;
                String[] start = line.split(" ");
                Http.Req req = new Http.Req();
                req.method = start[0].toUpperCase();
                String target = start.length > 1 ? start[1] : "/";
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int colon = h.indexOf(':');
                    if (colon > 0) req.headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(req.headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                req.body = readBody(in, req.headers);
                Http.Resp resp = handle(req, target);
                boolean close = "close".equalsIgnoreCase(req.headers.get("connection"))
                        || (start.length > 2 && start[2].equals("HTTP/1.0")
                            && !"keep-alive".equalsIgnoreCase(req.headers.get("connection")));
                StringBuilder head = new StringBuilder("HTTP/1.1 ").append(resp.status).append(' ')
                        .append(reason(resp.status)).append("\r\n");
                for (Map.Entry<String, String> h : resp.headers.entrySet()) {
                    head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
                }
                if (resp.body.length > 0) head.append("Content-Type: ").append(resp.contentType).append("\r\n");
                head.append("Content-Length: ").append(resp.body.length).append("\r\n");
                head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                if (!req.method.equals("HEAD")) out.write(resp.body);
                out.flush();
                if (close) return;
            }
        } catch (IOException e) {
            // the client went away or idled out
        } finally {
            open.remove(c);
        }
    }

    private Http.Resp handle(Http.Req req, String target) {
        Http.Resp resp;
        try {
            if (target.startsWith("http://")) target = target.substring(target.indexOf('/', 7) < 0 ? target.length() : target.indexOf('/', 7));
            int q = target.indexOf('?');
            req.path = q < 0 ? target : target.substring(0, q);
            if (req.path.isEmpty()) req.path = "/";
            Http.parseForm(q < 0 ? null : target.substring(q + 1), req.query);
            String type = req.headers.getOrDefault("content-type", "");
            if (type.startsWith("multipart/form-data")) {
                Http.parseMultipart(req.body, type, req.parts);
                for (Http.Part p : req.parts.values()) if (p.filename == null) req.form.put(p.name, p.text());
            } else if (!type.startsWith("application/json")) {
                Http.parseForm(new String(req.body, StandardCharsets.UTF_8), req.form);
            }
            synchronized (store) {
                resp = dispatch(req, true);
                store.requestLog.add(req.method + " " + req.path + " -> " + resp.status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = Http.error(500, "server error: " + e);
        }
        return resp;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0 && ch != '\n') if (ch != '\r') line.write(ch);
        if (ch < 0 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (true) { String t = readLine(in); if (t == null || t.isEmpty()) break; }
                    return body.toByteArray();
                }
                body.write(in.readNBytes(n));
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }

    /**
     * Finds the route and runs it. With checkAuth false (the upload callback, which runs as the
     * user who got the upload token) req.user must already be set.
     */
    Http.Resp dispatch(Http.Req req, boolean checkAuth) throws Exception {
        boolean pathKnown = false;
        String method = req.method.equals("HEAD") ? "GET" : req.method;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(method)) continue;
            req.pathArgs.clear();
            for (int i = 1; i <= m.groupCount(); i++) req.pathArgs.add(Http.decode(m.group(i)));
            if (checkAuth && r.auth != Auth.NONE && !authenticate(req, r.auth)) {
                return Http.error(403, "forbidden: missing, unknown or revoked credential");
            }
            if (!checkAuth && r.auth != Auth.NONE && req.user == null) return Http.error(403, "forbidden");
            return r.handler.handle(req);
        }
        return pathKnown ? Http.error(405, "method not allowed") : Http.error(404, "no such path");
    }

    private boolean authenticate(Http.Req req, Auth auth) {
        String value = req.headers.get("authorization");
        if (value == null) return false;
        value = value.trim();
        if (value.regionMatches(true, 0, "Bearer ", 0, 7)) value = value.substring(7).trim();
        String username = store.tokens.get(value);
        if (username != null) {
            req.token = value;
        } else if (auth == Auth.UID) {
            Store.User u = store.user(value);
            if (u != null && store.hasLiveToken(u.username)) username = u.username;
        }
        if (username == null) return false;
        req.user = store.users.get(username);
        return req.user != null;
    }
}
