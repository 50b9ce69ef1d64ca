/*
 * Changes a user's management role in a group through operateManagerForGroup, sending the account
 * token, username, group_slug and role_type in that order. The parameters are logged first.
 * Success posts only role_type on the default EventBus and ignores the reply string. There is no
 * failure override, so errors reach only the base callback handling.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

public class OperateManagerForGroupRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private static final String TAG = OperateManagerForGroupRequest.class.getSimpleName() + ":";
    private String group_slug, username;
    private int role_type;

    /**
     * Constructor order is group_slug, username, role_type, while the API call takes username
     * before group_slug.
     */
    public OperateManagerForGroupRequest(String group_slug, String username, int role_type) {
        super(Void.class, IAppApi.class);
        this.group_slug = group_slug;
        this.username = username;
        this.role_type = role_type;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        Logger.debug("DATA", TAG+"group_slug:"+group_slug + ":username:" + username +
                ":role_type:" + role_type);
        getService().operateManagerForGroup(GalleryApp.getInstance().getAccount().getToken(), username, group_slug, role_type,
                new AppNetCallback<String>() {
                    @Override
                    Class getRequestClass() {
                        return OperateManagerForGroupRequest.class;
                    }

                    @Override
                    public void success(String o, Response response) {
                        // Only role_type is posted, so the event does not identify the group or
                        // user, and the response string o is not used.
                        EventBus.getDefault().post(new AppEvent.SucOperateManagerForGroupEvent(role_type));
                    }
                });
        // null is always returned to spice.
        return null;
    }
}
