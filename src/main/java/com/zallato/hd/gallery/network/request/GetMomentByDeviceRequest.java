/*
 * Requests one page of moments for the device through getMomentByDevice, using the account token
 * and the page_size and page given at construction. The parameters are logged through toString
 * before the call. Success posts the response's data on the default EventBus, and failure runs the
 * base handling and then posts only the page number.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.entity.net.NetMoment;
import com.zallato.hd.gallery.entity.netresponse.NetMomentResponse;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 获取设备消息列表
 *
 */
public class GetMomentByDeviceRequest extends RetrofitSpiceRequest<NetMoment, IAppApi> {

    private static final String TAG = GetMomentByDeviceRequest.class.getSimpleName() + ":";

    private int page_size;
    private int page;

    public GetMomentByDeviceRequest(int page_size, int page) {
        super(NetMoment.class, IAppApi.class);
        this.page_size = page_size;
        this.page = page;
    }

    @Override
    public NetMoment loadDataFromNetwork() throws Exception {
        // toString is overridden below, so the log shows both paging values, e.g.
        // GetMomentByDeviceRequest{page_size=20, page=1}.
        Logger.debug("DATA", TAG+"loadDataFromNetwork:"+toString());
        getService().getMomentByDevice(GalleryApp.getInstance().getAccount().getToken(),
                page_size,
                page,
                new AppNetCallback<NetMomentResponse>() {

                    @Override
                    Class getRequestClass() {
                        return GetMomentByDeviceRequest.class;
                    }

                    @Override
                    public void success(NetMomentResponse ret, Response response) {
                        EventBus.getDefault().post(new AppEvent.SucGetMomentByDevice(ret.data));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        // Only page is reported on failure and page_size is left out, so a retry
                        // needs the size from elsewhere.
                        EventBus.getDefault().post(new AppEvent.FailGetMomentByDevice(page));
                    }
                });
        // The declared NetMoment result is unused; null goes back to spice.
        return null;
    }

    @Override
    public String toString() {
        return "GetMomentByDeviceRequest{" +
                "page_size=" + page_size +
                ", page=" + page +
                '}';
    }
}
