/*
 * Makes blocking HTTP calls to the server and turns their JSON answers into objects. Every public
 * call goes through execute(), which sends an optional bearer token and an optional form-encoded
 * body, then sorts the status into an auth failure, another failure or a JSON result.
 * authenticate() swallows every failure into null, while the other calls pass the exceptions on.
 * syncRecords() alone reads the answer further: it turns the changed records into Record objects
 * and passes the new sync marker back through a one-element array.
 */
package com.zallato.hd.remote.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.data.Record;
import com.zallato.hd.remote.service.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote service's blocking calls to the server: the device's registration, its token, its
 * account, the SSPush client and server, and the settings sync. Run them off the main thread.
 */
public class NetworkUtilities {
    private static final String TAG = "RemoteService.NetworkUtilities";
    /**
     * Used as both the connect and the read timeout, so each of those waits can last up to 30 s on
     * its own.
     */
    public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;

    /**
     * Asks the server for a token for the account's name and password.
     * @return the token, or null when the server refuses the name and password or can't be reached
     */
    public static String authenticate(Context context, String username, String password) {
        // The form fields go out in HashMap iteration order, which need not match the order of
        // these puts.
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("grant_type", "password");
        try {
            // No token is passed, so this request carries no Authorization header.
            JSONObject response = execute("POST", Constants.WEB_API_ACCESS_TOKEN, null, params);
            // A reply without "access_token" gives null, the same result as a failed request.
            return response.optString("access_token", null);
        } catch (Exception e) {
            Log.e(TAG, "authenticate failed: " + e);
            return null;
        }
    }

    /** Registers the device by its serial number and IMEI; the answer holds its account's username and password. */
    public static JSONObject registerDevice(String sn, String imei)
            throws IOException, AuthenticationException, JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sn", sn);
        // With a null or empty IMEI the form carries only "sn".
        if (!TextUtils.isEmpty(imei)) {
            params.put("imei", imei);
        }
        return execute("POST", Constants.WEB_API_ZALLATO_DEVICE, null, params);
    }

    /** The account that the token belongs to: its id, username, display name and bind number. */
    public static JSONObject getAccount(String authtoken)
            throws IOException, AuthenticationException, JSONException {
        return execute("GET", Constants.WEB_API_ACCOUNT_ID, authtoken, null);
    }

    /** The device's SSPush client: client_id and client_secret. */
    public static JSONObject getPushClient(String authtoken)
            throws IOException, AuthenticationException, JSONException {
        return execute("GET", Constants.WEB_API_CLIENT_ID, authtoken, null);
    }

    /** The SSPush server's address (ipaddr). */
    public static JSONObject getPushServer(String authtoken)
            throws IOException, AuthenticationException, JSONException {
        return execute("GET", Constants.WEB_API_SSPUSH_IPADDR, authtoken, null);
    }

    /** Sets the account's display name, which is the frame's album name. */
    public static JSONObject updateDisplayName(String authtoken, String displayName)
            throws IOException, AuthenticationException, JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("display_name", displayName);
        // The display name goes as a form body on a PUT to the same account endpoint that
        // getAccount reads.
        return execute("PUT", Constants.WEB_API_ACCOUNT_ID, authtoken, params);
    }

    /**
     * Sends the dirty records and the last sync marker to the server; answers the records that
     * changed there since the marker, and puts the server's new marker in newSyncState[0].
     */
    public static List<Record> syncRecords(String authtoken, long serverSyncState, List<Record> dirtyRecords,
            long[] newSyncState) throws JSONException, ParseException, IOException, AuthenticationException {
        // Every dirty record is sent as one JSON array in a single string field; an empty list
        // sends "[]".
        JSONArray records = new JSONArray();
        for (Record record : dirtyRecords) {
            records.put(record.toJSONObject());
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("marker", Long.toString(serverSyncState));
        params.put("records", records.toString());
        // The account id is put into the sync URL by String.format, so the URL holds whatever
        // Utils.accountId() returns at the time of the call.
        JSONObject response = execute("POST", String.format(Constants.WEB_API_SYNC, Utils.accountId()), authtoken, params);

        List<Record> serverRecords = new ArrayList<Record>();
        // getJSONArray throws JSONException when "records" is missing; an empty reply body becomes
        // an empty object and fails here too.
        JSONArray changed = response.getJSONArray("records");
        for (int i = 0; i < changed.length(); i++) {
            serverRecords.add(Record.valueOf(changed.getJSONObject(i)));
        }
        // The marker is written only after every record has been parsed, so any earlier failure
        // leaves newSyncState[0] unchanged. The caller must pass an array of at least one element.
        newSyncState[0] = response.getLong("marker");
        return serverRecords;
    }

    /**
     * Sends a request with the params as a form body; a 401 or 403 throws AuthenticationException,
     * any other error IOException. An empty answer is an empty object.
     */
    private static JSONObject execute(String method, String url, String authtoken, Map<String, String> params)
            throws IOException, AuthenticationException, JSONException {
        // openConnection doesn't connect yet; the method, timeouts and headers must all be set
        // before getOutputStream or getResponseCode sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(HTTP_REQUEST_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
            if (authtoken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + authtoken);
            }
            if (params != null) {
                // Builds name=value pairs joined by '&', each side URL-encoded as UTF-8. For
                // example {a=1, b="x y"} becomes "a=1&b=x+y", since URLEncoder turns a space into
                // '+'.
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                }
                // Output must be enabled before getOutputStream is called; the body is written and
                // closed before the status is asked for.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode completes the request and blocks until the status line arrives or
            // the read timeout ends.
            int status = connection.getResponseCode();
            Log.d(TAG, method + " " + url + " -> " + status);
            if (status == 401 || status == Constants.REQUEST_FORBIDDEN_CODE) {
                throw new AuthenticationException(method + " " + url + " refused: " + status);
            }
            // Any status outside 200–299 fails here: 204 passes, while 500 or an unfollowed 302
            // throws IOException.
            if (status / 100 != 2) {
                throw new IOException(method + " " + url + " failed: " + status);
            }
            // The body is read only for 2xx answers, so the error branches above never touch the
            // input stream.
            String text = read(connection.getInputStream());
            // A blank or whitespace-only body, as with a 204, becomes an empty JSONObject instead
            // of a parse error.
            return TextUtils.isEmpty(text.trim()) ? new JSONObject() : new JSONObject(text);
        } finally {
            // The finally block disconnects on every path, including the thrown ones.
            connection.disconnect();
        }
    }

    /**
     * Copies the whole stream in 4 KB chunks and decodes it only at the end, so a UTF-8 character
     * split across two chunks still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
