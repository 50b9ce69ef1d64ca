/*
 * Requests one page of background music through getBusinessMusic, passing the current account
 * token, page_size and page. The outcome goes to the default EventBus: success posts the
 * response's data, and failure posts the paging values so the caller can tell which page failed.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.entity.netresponse.BusinessMusicResponse;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 获取背景音乐列表
 *
 */
public class GetBusinessMusicRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private static final String TAG = "GetBusinessMusicRequest";

    /**
     * Paging values reach the API unchanged; for example page_size 20 with page 2 is sent as
     * exactly those numbers, with no clamping or offset arithmetic here.
     */
    private int page_size;
    private int page;

    public GetBusinessMusicRequest(int page_size, int page) {
        super(Void.class, IAppApi.class);
        this.page_size = page_size;
        this.page = page;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().getBusinessMusic(GalleryApp.getInstance().getAccount().getToken(), page_size, page,
                new AppNetCallback<BusinessMusicResponse>() {

                    @Override
                    Class getRequestClass() {
                        return GetBusinessMusicRequest.class;
                    }

                    @Override
                    public void success(BusinessMusicResponse ret, Response response) {
                        Logger.debug("DATA", "GetBusinessMusicRequest success:"+ret);
                        EventBus.getDefault().post(new AppEvent.SucGetBusinessMusicEvent(ret.data));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        // Runs the base failure handling before posting the same page_size and
                        // page back.
                        EventBus.getDefault().post(new AppEvent.FailGetBusinessMusicEvent(page_size, page));
                    }
                });
        // null is the spice result; the music list travels only through the success event.
        return null;
    }
}
