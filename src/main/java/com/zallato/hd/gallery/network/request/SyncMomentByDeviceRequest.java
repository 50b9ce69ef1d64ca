/*
 * Builds a Spice request that passes the stored paging values and a sort word to
 * IAppApi.syncMomentByDevice with a callback, so loadDataFromNetwork returns before the reply
 * arrives. On success, the response's data field is posted together with the notice flag. On
 * failure, every constructor argument is posted back in FailSyncMomentByDevice, so a subscriber
 * can build the same request again.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.entity.net.NetMoment;
import com.zallato.hd.gallery.entity.netresponse.NetMomentResponse;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fetches one page of moments for the account token, keyed by tstp, page and page_size. Results
 * leave as AppEvent objects, and the returned NetMoment is always null.
 */
public class SyncMomentByDeviceRequest extends RetrofitSpiceRequest<NetMoment, IAppApi> {

    private long tstp;
    private int page_size;
    private int page;
    /**
     * asc picks the sort word sent to the server: true sends ASC and false sends DESC.
     */
    private boolean asc;
    /**
     * notice is never sent to the server. It only travels inside the two result events.
     */
    private boolean notice;
    private final static String ASC = "asc";
    private final static String DESC = "desc";

    private static final String TAG = SyncMomentByDeviceRequest.class.getSimpleName() + ":";

    public SyncMomentByDeviceRequest(long lastTstp,int page_size,int page,boolean asc,boolean notice) {
        super(NetMoment.class, IAppApi.class);
        this.tstp = lastTstp;
        this.page_size = page_size;
        this.page = page;
        this.asc = asc;
        this.notice = notice;
    }


    @Override
    public NetMoment loadDataFromNetwork() throws Exception {
        Logger.d(TAG, "loadDataFromNetwork:" + toString());

        getService().syncMomentByDevice(GalleryApp.getInstance().getAccount().getToken(),tstp,
                page_size,page,asc ? ASC : DESC, new AppNetCallback<NetMomentResponse>() {
                    @Override
                    public void success(NetMomentResponse netMoment, Response response) {
                        // Only the data field of the response reaches subscribers, paired with the
                        // notice flag given at construction.
                        EventBus.getDefault().post(new AppEvent.SucSyncMomentByDevice(netMoment.data, notice));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        // super.failure runs before the event is posted. The event carries tstp,
                        // page_size, page, asc and notice exactly as they were given.
                        EventBus.getDefault().post(new AppEvent.FailSyncMomentByDevice(tstp, page_size, page, asc, notice));
                    }

                    @Override
                    Class getRequestClass() {
                        return SyncMomentByDeviceRequest.class;
                    }
                });
        return null;
    }

    @Override
    public String toString() {
        // notice is left out, so two requests that differ only in notice log the same text.
        return "SyncMomentByDeviceRequest{" +
                "tstp=" + tstp +
                ",page_size=" + page_size+
                ",page=" + page+
                ",asc=" + asc +
                '}';
    }
}
