/*
 * Shows a full-screen WebView and loads the address carried in the launching intent's "url" extra,
 * logging that address first.
 */
package com.zallato.hd.remote.service.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the page of a popup push message (its url). */
public class PopupActivity extends Activity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        // With a WebViewClient set, pages the user follows from here load inside this view instead
        // of being handed to another app.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        String url = getIntent().getStringExtra("url");
        Log.d("RemoteService", "popup " + url);
        mWebView.loadUrl(url);
    }
}
