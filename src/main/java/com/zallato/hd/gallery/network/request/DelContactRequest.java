/*
 * RoboSpice request that calls delContact with the signed-in user's id and a username, then
 * reports the result through EventBus. The call runs asynchronously, and loadDataFromNetwork
 * returns null at once. Success and failure both post events carrying the type and username.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DelContactRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private static final String TAG = DelContactRequest.class.getSimpleName();

    private String username;
    /**
     * type is never sent to the service; it is only echoed in the success and failure events.
     */
    private int type;

    /**
     * Values callers can pass as type; this class itself never compares type against them.
     */
    public static final int DELETE_CONTACT = 1;
    public static final int DELETE_DEVICE = 2;


    public DelContactRequest(int type, String username) {
        super(Void.class, IAppApi.class);
        this.username = username;
        this.type = type;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // Logs this request through toString before issuing the call.
        Logger.log(TAG, "loadDataFromNetwork:" + toString());
        getService().delContact(GalleryApp.getInstance().getAccount().getUserId(), username, new AppNetCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                EventBus.getDefault().post(new AppEvent.SucDelContactEvent(type, username));
            }

            // This override does not call super, so no NetStatusEvent is posted, only
            // FailDelContactEvent.
            @Override
            public void failure(RetrofitError error) {
                EventBus.getDefault().post(new AppEvent.FailDelContactEvent(type, username));
            }

            @Override
            Class getRequestClass() {
                return DelContactRequest.class;
            }
        });
        return null;
    }

    /**
     * Used by the log line in loadDataFromNetwork.
     */
    @Override
    public String toString() {
        return "DelContactRequest{" +
                ", username='" + username + '\'' +
                ", type=" + type +
                '}';
    }
}
