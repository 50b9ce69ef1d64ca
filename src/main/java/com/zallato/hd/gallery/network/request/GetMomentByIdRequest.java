/*
 * Fetches a single moment by its numeric id and measures how long the round trip takes.
 * loadDataFromNetwork records the start time and calls getMomentById with the current token and
 * moment_id. The callback then posts either a success event with the id, the data and the elapsed
 * milliseconds, or a failure event with the id and the RetrofitError.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.entity.netresponse.NetPushMomentResponse;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetMomentByIdRequest extends RetrofitSpiceRequest<NetPushMoment, IAppApi> {

    private static final String TAG = "GetMomentByIdRequest";

    private int moment_id;

    public GetMomentByIdRequest(int moment_id) {
        super(NetPushMoment.class, IAppApi.class);
        this.moment_id = moment_id;
    }

    @Override
    public NetPushMoment loadDataFromNetwork() throws Exception {
        Logger.debug(TAG, "loadDataFromNetwork:"+toString());
        // Captured before the call and read inside success; it is final so the anonymous callback
        // can use it.
        final long startTime = System.currentTimeMillis();

        getService().getMomentById(GalleryApp.getInstance().getAccount().getToken(),
                moment_id,
                new AppNetCallback<NetPushMomentResponse>() {

                    @Override
                    Class getRequestClass() {
                        return GetMomentByIdRequest.class;
                    }

                    @Override
                    public void success(NetPushMomentResponse ret, Response response) {
                        Logger.debug(TAG, "success");
                        // Milliseconds from just before the call to the success callback, e.g. a
                        // start of 1000 and a success at 1350 give 350; failures report no timing.
                        long time = System.currentTimeMillis() - startTime;
                        EventBus.getDefault().post(new AppEvent.SucGetMomentByIdEvent(moment_id, ret.data, time));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        // Unlike the other requests here, the failure event includes the
                        // RetrofitError itself, along with moment_id so subscribers can match it
                        // to their request.
                        EventBus.getDefault().post(new AppEvent.FailGetMomentByIdEvent(moment_id, error));
                    }
                });
        // null goes back to spice; the moment arrives only through the event.
        return null;
    }

    @Override
    public String toString() {
        return "GetMomentByIdRequest{" +
                "moment_id=" + moment_id +
                '}';
    }
}
