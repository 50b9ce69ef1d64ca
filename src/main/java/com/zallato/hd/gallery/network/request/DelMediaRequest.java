/*
 * RoboSpice request that calls delMedia with the signed-in user's id and a media id string. The
 * Retrofit callback runs asynchronously, so loadDataFromNetwork returns null before any reply.
 * Success posts SucDelMediaEvent. Failure is overridden and posts FailDelMediaEvent, which carries
 * no data.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DelMediaRequest extends RetrofitSpiceRequest<Void, IAppApi> {
    private static final String TAG = DelMediaRequest.class.getSimpleName();

    public DelMediaRequest(String mediaIds) {
        super(Void.class, IAppApi.class);
        this.mMediaIds = mediaIds;
    }

    /**
     * The media id string is passed to the service unchanged; this class does no splitting or
     * checking.
     */
    private String mMediaIds;

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // Logs the user id followed directly by toString, with no separator between them.
        Logger.log(TAG, "loadDataFromNetwork:" + GalleryApp.getInstance().getAccount().getUserId() + toString());
        getService().delMedia(GalleryApp.getInstance().getAccount().getUserId(), mMediaIds, new AppNetCallback<Void>() {
            @Override
            Class getRequestClass() {
                return DelMediaRequest.class;
            }

            @Override
            public void success(Void aVoid, Response response) {
                Logger.log(TAG, " success:" + response);
                EventBus.getDefault().post(new AppEvent.SucDelMediaEvent());
            }

            // This override does not call super, so neither the detailed response logging nor a
            // NetStatusEvent happens.
            @Override
            public void failure(RetrofitError error) {
                Logger.log(TAG, " fail:" + error);
                EventBus.getDefault().post(new AppEvent.FailDelMediaEvent());
            }
        });

        return null;
    }

    /**
     * Used only by the log line in loadDataFromNetwork.
     */
    @Override
    public String toString() {
        return "DelMediaRequest{" +
                "mMediaIds='" + mMediaIds + '\'' +
                '}';
    }
}
