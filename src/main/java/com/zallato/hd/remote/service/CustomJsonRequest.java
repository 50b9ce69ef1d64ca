/*
 * Wraps Volley's Request so callers pass a form map and headers up front and get the reply as a
 * JSONObject on their listener; decoding and parse failures go to the error listener as a
 * ParseError.
 */
package com.zallato.hd.remote.service;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A request that sends its params as a form body with the given headers and reads a JSON object. */
public class CustomJsonRequest extends Request<JSONObject> {
    private final Map<String, String> mParams;
    private final Map<String, String> mHeaders;
    private final Response.Listener<JSONObject> mListener;

    public CustomJsonRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // answers to commands are not kept, nor are like requests held back while one is under way
        setShouldCache(false);
        mParams = params;
        mHeaders = headers;
        mListener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley builds the form body from this map; PushManager's acknowledgement passes null
        // here.
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null header map becomes an empty one, so no extra headers are sent.
        return mHeaders != null ? mHeaders : new HashMap<String, String>();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The bytes are decoded with the charset named in the reply's headers.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // An empty answer is an empty object.
            JSONObject object = json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
            return Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this with the parsed object; the listener must not be null.
        mListener.onResponse(response);
    }
}
