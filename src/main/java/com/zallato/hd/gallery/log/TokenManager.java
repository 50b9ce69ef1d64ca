/*
 * Only holds the callback interface whose onTokenGain ImageCache calls after it saves a token.
 */
package com.zallato.hd.gallery.log;

/** Who hears that the app gained a token. */
public final class TokenManager {
    private TokenManager() {
    }

    public interface TokenListener {
        void onTokenGain();
    }
}
