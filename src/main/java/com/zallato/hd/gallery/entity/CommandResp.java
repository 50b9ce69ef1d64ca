package com.zallato.hd.gallery.entity;

import com.zallato.hd.gallery.log.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandResp {
    private static final String TAG = CommandResp.class.getSimpleName() + ":";

    public String token;
    public String resp;//json格式字符串

    /**
     * resp is parsed again on every call. The result is null when the string is not valid JSON.
     */
    private JSONObject getRespJsonObj() {
        JSONObject data = null;
        try {
            data = new JSONObject(resp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A missing key, or a resp that is not JSON, yields null.
     */
    public String getStringValue(String key) {
        JSONObject object = getRespJsonObj();
        String value = null;
        try {
            value = object.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * A missing or non-boolean key, or a resp that is not JSON, yields false.
     */
    public boolean getBoolValue(String key) {
        JSONObject object = getRespJsonObj();
        boolean value = false;
        try {
            value = object.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * A missing or non-integer key, or a resp that is not JSON, yields -1, which cannot be told
     * apart from a stored -1.
     */
    public int getIntValue(String key) {
        JSONObject object = getRespJsonObj();
        int value = -1;
        try {
            value = object.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Writes one "key:value" line per key, e.g. {"a":1} gives "a:1\n". The order follows
     * JSONObject iteration, and lines already built are kept if a later key fails.
     */
    public String parseResp() {
        StringBuffer buffer = new StringBuffer();
        try {
            JSONObject data = new JSONObject(resp);
            Iterator<String> iterator = data.keys();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                Logger.log("DATA", TAG + "k:" + key + ":v:" + data.getString(key));
                buffer.append(key).append(":");
                buffer.append(data.getString(key)).append("\n");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    @Override
    public String toString() {
        return "CommandResp{" +
                "token='" + token + '\'' +
                ", resp='" + resp + '\'' +
                '}';
    }
}
