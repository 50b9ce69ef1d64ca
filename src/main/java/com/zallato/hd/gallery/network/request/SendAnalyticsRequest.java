/*
 * Builds a Spice request that passes the analytics body to IAppApi.sendAnalytics with a callback,
 * so the Retrofit call runs asynchronously and loadDataFromNetwork returns before any reply. A
 * successful reply is ignored, and a failed one goes to AppNetCallback's inherited failure
 * handling.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sends the analytics body for slug with the account token. The outcome is never reported to
 * the Spice result listener.
 */
public class SendAnalyticsRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private String slug;
    private String analytics;
    private static final String TAG = SendAnalyticsRequest.class.getSimpleName();

    /**
     * super registers Void as the result type and IAppApi as the Retrofit interface that
     * getService() builds.
     */
    public SendAnalyticsRequest(String slug, String analyticsBody) {
        super(Void.class, IAppApi.class);
        this.slug = slug;
        this.analytics = analyticsBody;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        Logger.d(TAG,"loadDataFromNetwork:" + toString());
        // The token is read from the current account when the request runs, not when it is built.
        getService().sendAnalytics(GalleryApp.getInstance().getAccount().getToken(), slug, analytics,new AppNetCallback<Void>() {
            @Override
            Class getRequestClass() {
                return SendAnalyticsRequest.class;
            }

            @Override
            public void success(Void aVoid, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }


        });
        return null;
    }

    @Override
    public String toString() {
        // The whole analytics body goes into the string, and this string is what
        // loadDataFromNetwork logs.
        return "SendAnalyticsRequest{" +
                "slug='" + slug + '\'' +
                ", analytics=" + analytics +
                '}';
    }
}
