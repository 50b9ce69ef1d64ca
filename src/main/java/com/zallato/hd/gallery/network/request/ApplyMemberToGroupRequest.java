/*
 * RoboSpice request that calls applyMemberToGroup with the signed-in account's user id, a username
 * and a group slug. Because a Retrofit callback is passed, the call runs asynchronously and
 * loadDataFromNetwork returns null at once. Success is reported only by posting
 * SucApplyMemberToGroupEvent, and failure by the NetStatusEvent from AppNetCallback.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

public class ApplyMemberToGroupRequest extends RetrofitSpiceRequest<Void, IAppApi> {
    private static final String TAG = ApplyMemberToGroupRequest.class.getSimpleName() + ":";

    private String username;
    private String groupSlug;

    public ApplyMemberToGroupRequest(String username, String groupSlug) {
        super(Void.class, IAppApi.class);
        this.username = username;
        this.groupSlug = groupSlug;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        // The user id is read from the current account when the request runs, not when it is
        // constructed.
        getService().applyMemberToGroup(GalleryApp.getInstance().getAccount().getUserId(), username, groupSlug, new AppNetCallback<String>() {
            @Override
            public void success(String s, Response response) {
                Logger.log("DATA", TAG + "success:" + s);
                EventBus.getDefault().post(new AppEvent.SucApplyMemberToGroupEvent());
            }

            @Override
            Class getRequestClass() {
                return ApplyMemberToGroupRequest.class;
            }
        });
        return null;
    }
}
