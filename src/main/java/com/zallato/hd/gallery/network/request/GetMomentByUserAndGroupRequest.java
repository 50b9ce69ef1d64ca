/*
 * Fetches a page of moments posted by one user within one group through getMomentByUserAndGroup,
 * after logging its parameters. The constructor takes username before group_slug, but the API call
 * passes group_slug before username. Success posts the response's data to the default EventBus.
 * There is no failure override, so only the base callback handling runs on error.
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

public class GetMomentByUserAndGroupRequest extends RetrofitSpiceRequest<NetMoment, IAppApi> {

    private static final String TAG = GetMomentByUserAndGroupRequest.class.getSimpleName() + ":";

    /**
     * Constructor order is username, group_slug, page_index, pageSize, which differs from the
     * declaration pairs here.
     */
    private String username, group_slug;
    private int pageSize, page_index;

    public GetMomentByUserAndGroupRequest(String username,
                                          String group_slug,
                                          int page_index,
                                          int pageSize) {
        super(NetMoment.class, IAppApi.class);
        this.username = username;
        this.group_slug = group_slug;
        this.page_index = page_index;
        this.pageSize = pageSize;
    }

    @Override
    public NetMoment loadDataFromNetwork() throws Exception {
        Logger.debug("DATA", TAG+toString());

        // Order is token, group_slug, username, page_index, pageSize; swapping the two strings
        // would still compile because both are String, so keep it matched to
        // getMomentByUserAndGroup's parameter order.
        getService().getMomentByUserAndGroup(
                GalleryApp.getInstance().getAccount().getToken(),
                group_slug,
                username,
                page_index,
                pageSize,
                new AppNetCallback<NetMomentResponse>() {
                    @Override
                    Class getRequestClass() {
                        return GetMomentByUserAndGroupRequest.class;
                    }

                    @Override
                    public void success(NetMomentResponse ret, Response response) {
                        EventBus.getDefault().post(new AppEvent.SucGetMomentByUserAndGroup(ret.data));
                    }
                });
        // Always null; results travel only through the event.
        return null;
    }

    @Override
    public String toString() {
        return "GetMomentByUserAndGroupRequest{" +
                "username='" + username + '\'' +
                ", group_slug='" + group_slug + '\'' +
                ", page_index=" + page_index +
                ", pageSize=" + pageSize+
                '}';
    }
}
