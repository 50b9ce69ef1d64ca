/*
 * Holds an access-token response and writes its four fields into the app's shared preferences.
 * save commits each value in its own synchronous edit, so a failure partway through leaves the
 * earlier values written.
 */
package com.zallato.hd.gallery.entity;

import com.zallato.hd.gallery.GalleryApp;

/**
 * Token 身份
 */
public class Token {
    public String access_token;
    public String token_type;
    public long expires_in;
    public String scope;

    public void save() {
        GalleryApp.getInstance().getPreferences().edit().putString("pref_key_access_token", access_token).commit();
        GalleryApp.getInstance().getPreferences().edit().putString("pref_key_token_type", token_type).commit();
        GalleryApp.getInstance().getPreferences().edit().putLong("pref_key_expires_in", expires_in).commit();
        GalleryApp.getInstance().getPreferences().edit().putString("pref_key_token_scope", scope).commit();
    }
}
