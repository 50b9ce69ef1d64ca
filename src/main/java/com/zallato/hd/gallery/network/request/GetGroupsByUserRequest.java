/*
 * Loads the groups a user has joined through getGroupsByUser, sending the current account token
 * and the given username. On success the whole NetGroups reply is posted to the default EventBus.
 * There is no failure override, so errors get only the base callback handling and no
 * group-specific event.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.entity.net.NetGroups;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

/**
 * 获取用户加入的频道
 *
 */
public class GetGroupsByUserRequest extends RetrofitSpiceRequest<NetGroups, IAppApi> {

    private String username;

    public GetGroupsByUserRequest(String username) {
        super(NetGroups.class, IAppApi.class);
        this.username = username;
    }

    @Override
    public NetGroups loadDataFromNetwork() throws Exception {
        getService().getGroupsByUser(GalleryApp.getInstance().getAccount().getToken(), username,
                new AppNetCallback<NetGroups>() {

                    @Override
                    Class getRequestClass() {
                        return GetGroupsByUserRequest.class;
                    }

                    @Override
                    public void success(NetGroups ret, Response response) {
                        // Unlike most requests here, the full reply object is posted rather than a
                        // data field taken from it.
                        EventBus.getDefault().post(new AppEvent.SucGetGroupsByUserEvent(ret));
                    }

        });
        // null is returned and the reply reaches subscribers only as an event, so the spice result
        // type NetGroups is never used.
        return null;
    }
}
