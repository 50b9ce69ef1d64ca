/*
 * RoboSpice request that sends the signed-in user's id, a tag name and a media id string to
 * createOrUpdateTag. The callback runs asynchronously, and loadDataFromNetwork returns null at
 * once. Success posts SucCreateOrUpdateTagEvent. Failure is overridden and posts
 * FailCreateOrUpdateTagEvent instead of a NetStatusEvent.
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

public class CreateOrUpdateTagRequest extends RetrofitSpiceRequest<Void, IAppApi> {
    /**
     * Unlike the other requests, this tag has no trailing colon, so the log text is appended
     * directly after the class name.
     */
    private static final String TAG = CreateOrUpdateTagRequest.class.getSimpleName();

    private String tagName;
    private String mediaIds;

    public CreateOrUpdateTagRequest(String tagName, String mediaId) {
        super(Void.class, IAppApi.class);
        this.tagName = tagName;
        // The single mediaId argument is stored as mediaIds and passed to the service unchanged.
        this.mediaIds = mediaId;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        getService().createOrUpdateTag(GalleryApp.getInstance().getAccount().getUserId(), tagName, mediaIds, new AppNetCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                Logger.log("DATA", TAG + " success");
                EventBus.getDefault().post(new AppEvent.SucCreateOrUpdateTagEvent());
            }

            // This override does not call super, so no NetStatusEvent is posted for this request;
            // the failure event carries the tag name and media ids back to subscribers.
            @Override
            public void failure(RetrofitError error) {
                Logger.log("DATA", TAG + error);
                Logger.log("DATA", TAG + " failed");
                EventBus.getDefault().post(new AppEvent.FailCreateOrUpdateTagEvent(tagName, mediaIds));
            }

            @Override
            Class getRequestClass() {
                return CreateOrUpdateTagRequest.class;
            }
        });

        return null;
    }
}
