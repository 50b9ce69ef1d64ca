/*
 * RoboSpice request that calls delMoment with the signed-in user's id, a group slug, a username
 * and an int slug. The callback runs asynchronously, and loadDataFromNetwork returns null
 * immediately. Success logs the untyped payload and posts SucDelMomentEvent; failure posts the
 * inherited NetStatusEvent.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

public class DelMomentRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private static final String TAG = DelMomentRequest.class.getSimpleName() + ":";

    private String group_slug;
    private String username;
    /**
     * Held as an int and passed as the fourth service argument.
     */
    private int media_slug;

    public DelMomentRequest(String group_slug, String username, int media_slug) {
        super(Void.class, IAppApi.class);
        this.group_slug = group_slug;
        this.username = username;
        this.media_slug = media_slug;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        // A raw AppNetCallback is used, so the payload arrives as an Object that is only logged.
        getService().delMoment(GalleryApp.getInstance().getAccount().getUserId(), group_slug, username, media_slug, new AppNetCallback() {
            @Override
            public void success(Object o, Response response) {
                Logger.log("DATA", TAG + "success:" + o);
                EventBus.getDefault().post(new AppEvent.SucDelMomentEvent());
            }

            @Override
            Class getRequestClass() {
                return DelMomentRequest.class;
            }
        });

        return null;
    }
}
