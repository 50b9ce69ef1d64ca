/*
 * Reads the account's token and name through the remote service's Utils, and the display name from
 * default shared preferences. refreshToken wraps the current token in a Bearer Token, saves it,
 * and then tells the one registered listener.
 */
package com.zallato.hd.gallery.log;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zallato.hd.gallery.entity.Token;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.service.Utils;

/**
 * The app's token and account: what the remote service obtained when the device signed in.
 */
public class ImageCache {
    private final Context context;
    private TokenManager.TokenListener tokenListener;

    public ImageCache(Context context) {
        this.context = context;
    }

    public String getToken() {
        return Utils.token(context);
    }

    public String getUserId() {
        // Returns exactly the token; no separate user id is read.
        return getToken();
    }

    public String getUsername() {
        return Utils.accountName(context);
    }

    public String getDisplayName() {
        // Falls back to the account name when no display name is stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Constants.SP_KEY_DISPLAY_NAME, getUsername());
    }

    public void setTokenListener(TokenManager.TokenListener listener) {
        tokenListener = listener;
    }

    /** Takes the token that the remote service obtained; the listener hears when there is one. */
    public void refreshToken() {
        String accessToken = getToken();
        // With no token, nothing is saved and the listener is not called.
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }
        Token token = new Token();
        token.access_token = accessToken;
        token.token_type = "Bearer";
        token.save();
        // The listener is told only after the token has been saved, and only when one is set.
        if (tokenListener != null) {
            tokenListener.onTokenGain();
        }
    }
}
