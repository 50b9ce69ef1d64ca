/*
 * RoboSpice request that sends the signed-in user's id, a tag name and a media id string to
 * deleteOrUpdateTag. The callback runs asynchronously, and loadDataFromNetwork returns null at
 * once. Success posts SucDeleteOrUpdateTagEvent. Failure is overridden and posts
 * FailDeleteOrUpdateTagEvent with the tag name and media ids.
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

public class DeleteOrUpdateTagRequest extends RetrofitSpiceRequest<Void, IAppApi> {
    /**
     * No trailing colon, so log text follows the class name directly.
     */
    private static final String TAG = DeleteOrUpdateTagRequest.class.getSimpleName();

    private String tagName;
    private String mediaIds;

    public DeleteOrUpdateTagRequest(String tagName, String mediaIds) {
        super(Void.class, IAppApi.class);
        this.tagName = tagName;
        this.mediaIds = mediaIds;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        getService().deleteOrUpdateTag(GalleryApp.getInstance().getAccount().getUserId(), tagName, mediaIds, new AppNetCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                Logger.log("DATA", TAG + " success");
                EventBus.getDefault().post(new AppEvent.SucDeleteOrUpdateTagEvent());
            }

            // super is not called, so the response details aren't logged and no NetStatusEvent is
            // posted for this request.
            @Override
            public void failure(RetrofitError error) {
                Logger.log("DATA", TAG + error);
                Logger.log("DATA", TAG + " failed");
                EventBus.getDefault().post(new AppEvent.FailDeleteOrUpdateTagEvent(tagName, mediaIds));
            }

            @Override
            Class getRequestClass() {
                return DeleteOrUpdateTagRequest.class;
            }
        });

        return null;
    }
}
