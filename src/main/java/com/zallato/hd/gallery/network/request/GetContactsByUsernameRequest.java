/*
 * Looks up a contact by username through getContactByUsername with the current account token, and
 * reports the result on the default EventBus. The class of the page that issued the request is
 * stored at construction and put into the success event together with the response's data, so
 * subscribers can ignore replies meant for other pages. Failure posts an event with no payload.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.entity.net.NetMyContact;
import com.zallato.hd.gallery.entity.netresponse.NetMyContactResponse;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetContactsByUsernameRequest extends RetrofitSpiceRequest<NetMyContact, IAppApi> {

    private static final String TAG = GetContactsByUsernameRequest.class.getSimpleName() + ":";
    private String mUsername;
    private Class mReqClass; //哪个页面发的请求

    /**
     * reqClass is not used for the network call; it only travels into the success event.
     */
    public GetContactsByUsernameRequest(Class reqClass, String username) {
        super(NetMyContact.class, IAppApi.class);
        this.mReqClass = reqClass;
        this.mUsername = username;
    }

    @Override
    public NetMyContact loadDataFromNetwork() throws Exception {
        getService().getContactByUsername(GalleryApp.getInstance().getAccount().getToken(), mUsername,
                new AppNetCallback<NetMyContactResponse>() {
                    @Override
                    Class getRequestClass() {
                        return GetContactsByUsernameRequest.class;
                    }

                    @Override
                    public void success(NetMyContactResponse ret, Response response) {
                        Logger.debug("DATA", TAG+"success:"+ret);
                        EventBus.getDefault().post(new AppEvent.SucGetContactByUsernameEvent(mReqClass, ret.data));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        // Runs the base failure handling, then posts an empty failure event that
                        // carries neither the username nor the requesting page.
                        EventBus.getDefault().post(new AppEvent.FailGetContactByUsernameEvent());
                    }

                });
        // The declared NetMyContact result is never filled; null is returned and the contact
        // arrives only through the event.
        return null;
    }


}
