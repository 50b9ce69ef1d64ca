/*
 * Fetches the members of one group, identified by its slug, using the current account token. The
 * callback logs the reply and posts it whole as a GetMemberByGroupEvent on the default EventBus.
 * There is no failure override, so subscribers waiting for members receive no event on error.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.entity.net.NetMember;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

public class GetMembersByGroupRequest extends RetrofitSpiceRequest<NetMember, IAppApi> {

    private static final String TAG = GetMembersByGroupRequest.class.getSimpleName() + ":";
    /**
     * Sent to getMembersByGroup unchanged; the posted event is built from the reply alone, not
     * from this slug.
     */
    private String groupSlug;

    public GetMembersByGroupRequest(String groupSlug) {
        super(NetMember.class, IAppApi.class);
        this.groupSlug = groupSlug;
    }

    @Override
    public NetMember loadDataFromNetwork() throws Exception {
        getService().getMembersByGroup(GalleryApp.getInstance().getAccount().getToken(),
                groupSlug,
                new AppNetCallback<NetMember>() {
                    @Override
                    Class getRequestClass() {
                        return GetMembersByGroupRequest.class;
                    }

                    @Override
                    public void success(NetMember ret, Response response) {
                        Logger.debug("DATA", TAG+"success:"+ret);
                        EventBus.getDefault().post(new AppEvent.GetMemberByGroupEvent(ret));
                    }

                });
        // Always null; members are delivered only through the event.
        return null;
    }


}
