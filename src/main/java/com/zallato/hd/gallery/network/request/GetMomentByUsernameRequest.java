/*
 * Fetches one page of a user's moments through getMomentByUser, using the account token and the
 * username, page and pageSize given at construction. The class of the requesting page is kept and
 * attached to the success event alongside the response's data, so subscribers can pick out their
 * own replies. There is no failure override, so errors produce no event specific to this request.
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

public class GetMomentByUsernameRequest extends RetrofitSpiceRequest<NetMoment, IAppApi> {

    private static final String TAG = GetMomentByUsernameRequest.class.getSimpleName() + ":";

    private String username;
    private int page, pageSize;
    private Class mReqClass; //哪个页面发的请求

    /**
     * reqClass only tags the success event; it is not sent to the server and is left out of
     * toString.
     */
    public GetMomentByUsernameRequest(Class reqClass, String username, int page, int pageSize) {
        super(NetMoment.class, IAppApi.class);
        this.username = username;
        this.page = page;
        this.pageSize = pageSize;
        this.mReqClass = reqClass;
    }

    @Override
    public NetMoment loadDataFromNetwork() throws Exception {
        Logger.debug("DATA", TAG +toString());
        getService().getMomentByUser(GalleryApp.getInstance().getAccount().getToken(),
                username,
                page,
                pageSize,
                new AppNetCallback<NetMomentResponse>() {
                    @Override
                    Class getRequestClass() {
                        return GetMomentByUsernameRequest.class;
                    }

                    @Override
                    public void success(NetMomentResponse ret, Response response) {
                        EventBus.getDefault().post(new AppEvent.SucGetMomentByUsername(mReqClass, ret.data));
                    }

                });
        // null is returned; the NetMoment result type is never filled.
        return null;
    }

    @Override
    public String toString() {
        return "GetMomentByUsernameRequest{" +
                "username='" + username + '\'' +
                ", page=" + page +
                ", pageSize=" + pageSize +
                '}';
    }
}
