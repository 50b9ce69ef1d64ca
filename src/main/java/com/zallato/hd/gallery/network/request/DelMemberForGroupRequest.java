/*
 * RoboSpice request that calls delMemberForGroup with the signed-in user's id, a username and a
 * group slug. The Retrofit call runs asynchronously, so loadDataFromNetwork returns null at once.
 * Success posts SucDelMemberForGroupEvent, carrying no data, and failure posts the inherited
 * NetStatusEvent.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

public class DelMemberForGroupRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private String username;
    private String group_slug;

    public DelMemberForGroupRequest(String username, String group_slug) {
        super(Void.class, IAppApi.class);
        this.username = username;
        this.group_slug = group_slug;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        // The callback is typed String, but the success body is ignored.
        getService().delMemberForGroup(GalleryApp.getInstance().getAccount().getUserId(), username, group_slug, new AppNetCallback<String>() {
            @Override
            public void success(String s, Response response) {
                EventBus.getDefault().post(new AppEvent.SucDelMemberForGroupEvent());
            }

            @Override
            Class getRequestClass() {
                return DelMemberForGroupRequest.class;
            }
        });
        return null;
    }
}
