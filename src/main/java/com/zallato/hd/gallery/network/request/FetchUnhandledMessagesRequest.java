/*
 * RoboSpice request that fetches apply messages for the signed-in user. The Retrofit call runs
 * asynchronously, so loadDataFromNetwork returns null at once. The fetched list reaches callers
 * only through SucGetApplyMessagesEvent, and failure posts the inherited NetStatusEvent.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.entity.NetApplyMessage;
import com.zallato.hd.gallery.entity.NetApplyMessageData;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

public class FetchUnhandledMessagesRequest extends RetrofitSpiceRequest<NetApplyMessage, IAppApi> {
    private static final String TAG = FetchUnhandledMessagesRequest.class.getSimpleName() + ":";

    public FetchUnhandledMessagesRequest() {
        // Declares NetApplyMessage as the RoboSpice result type, though the method below always
        // returns null.
        super(NetApplyMessage.class, IAppApi.class);
    }

    @Override
    public NetApplyMessage loadDataFromNetwork() throws Exception {

        getService().getApplyMessages(GalleryApp.getInstance().getAccount().getUserId(), new AppNetCallback<NetApplyMessageData>() {
            @Override
            public void success(NetApplyMessageData netApplyMessageData, Response response) {
                Logger.log("DATA", TAG + "success:" + netApplyMessageData);
                // Only the data field of the response wrapper is forwarded, not the wrapper
                // itself.
                EventBus.getDefault().post(new AppEvent.SucGetApplyMessagesEvent(netApplyMessageData.data));
            }

            @Override
            Class getRequestClass() {
                return FetchUnhandledMessagesRequest.class;
            }
        });

        // The RoboSpice result is always null; listeners must subscribe to the EventBus events for
        // the data.
        return null;
    }

}
