/*
 * Fetches the ad list for a channel and style through the app API. The outcome goes to the default
 * EventBus rather than through the spice request's return value. loadDataFromNetwork passes the
 * account token, channel_id and style to getBusinessAd along with a callback. On success the
 * callback posts the response's data, and on failure it posts the two inputs back.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.entity.netresponse.BusinessAdResponse;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 获取广告列表
 *
 */
public class GetBusinessAdRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private static final String TAG = "GetBusinessAdRequest";

    /**
     * Both values are sent as given and echoed in the failure event; no check for null or empty is
     * made here.
     */
    private String channel_id;
    private String style;

    public GetBusinessAdRequest(String channel_id, String style) {
        super(Void.class, IAppApi.class);
        this.channel_id = channel_id;
        this.style = style;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // The token is read from the account each time the request runs, not when it is built.
        getService().getBusinessAd(GalleryApp.getInstance().getAccount().getToken(), channel_id, style,
                new AppNetCallback<BusinessAdResponse>() {

                    @Override
                    Class getRequestClass() {
                        // Reports this request's class to the AppNetCallback base, the same
                        // pattern every request in this package follows.
                        return GetBusinessAdRequest.class;
                    }

                    @Override
                    public void success(BusinessAdResponse ret, Response response) {
                        Logger.debug("DATA", "GetBusinessAdRequest success:"+ret);
                        EventBus.getDefault().post(new AppEvent.SucGetBusinessAdEvent(ret.data));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The base failure handling runs first, and the event then carries
                        // channel_id and style so a subscriber can tell which ad query failed.
                        super.failure(error);
                        EventBus.getDefault().post(new AppEvent.FailGetBusinessAdEvent(channel_id, style));
                    }
                });
        // Returns null at once, since the network result is delivered to the callback and not
        // returned, so spice listeners of this request never see the ad data.
        return null;
    }
}
