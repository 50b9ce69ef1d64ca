/*
 * Fetches a page of moments for a group slug through getMomentByGroup after logging its
 * parameters. The account token comes first, followed by group_slug, page_index and pageSize in
 * constructor order. Success posts the response's data to the default EventBus.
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

import retrofit.client.Response;

public class GetMomentByGroupRequest extends RetrofitSpiceRequest<NetMoment, IAppApi> {

    private static final String TAG = GetMomentByGroupRequest.class.getSimpleName() + ":";

    private String group_slug;
    /**
     * page_index and pageSize keep the caller's values; for example ("g", 0, 10) asks for
     * page_index 0 with 10 per page, and no conversion between index bases is done here.
     */
    private int page_index;
    private int pageSize;

    public GetMomentByGroupRequest(String group_slug, int page_index, int pageSize) {
        super(NetMoment.class, IAppApi.class);
        this.group_slug = group_slug;
        this.page_index = page_index;
        this.pageSize = pageSize;
    }

    @Override
    public NetMoment loadDataFromNetwork() throws Exception {
        // The log line uses the toString below, which quotes the slug, e.g.
        // GetMomentByGroupRequest{group_slug='g', page_index=0, pageSize=10}.
        Logger.debug("DATA", TAG+"loadDataFromNetwork:"+toString());
        getService().getMomentByGroup(GalleryApp.getInstance().getAccount().getToken(), group_slug,
                page_index, pageSize,
                new AppNetCallback<NetMomentResponse>() {
                    @Override
                    Class getRequestClass() {
                        return GetMomentByGroupRequest.class;
                    }

                    // There is no failure override, so errors emit only the base NetStatusEvent.
                    @Override
                    public void success(NetMomentResponse ret, Response response) {
                        EventBus.getDefault().post(new AppEvent.SucGetMomentByGroup(ret.data));
                    }

                });
        // null is returned; the moment page reaches subscribers only through the success event.
        return null;
    }

    @Override
    public String toString() {
        return "GetMomentByGroupRequest{" +
                "group_slug='" + group_slug + '\'' +
                ", page_index=" + page_index +
                ", pageSize=" + pageSize +
                '}';
    }
}
