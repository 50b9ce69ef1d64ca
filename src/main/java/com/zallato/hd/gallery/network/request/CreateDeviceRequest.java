/*
 * RoboSpice request that passes a serial number, IMEI and MAC to createDevice without any user id.
 * The Retrofit callback runs asynchronously, so loadDataFromNetwork returns null before the reply
 * arrives. Success posts SucCreateDeviceEvent, and failure posts the inherited NetStatusEvent.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

public class CreateDeviceRequest extends RetrofitSpiceRequest<Void, IAppApi> {
    private static final String TAG = CreateDeviceRequest.class.getSimpleName() + ":";

    String sn;
    String imei;
    String mac;

    public CreateDeviceRequest(String sn, String imei, String mac) {
        super(Void.class, IAppApi.class);
        this.sn = sn;
        this.imei = imei;
        this.mac = mac;
    }


    @Override
    public Void loadDataFromNetwork() throws Exception {
        // Typed as Void, so success receives no body and only logs and posts the event.
        getService().createDevice(sn, imei, mac, new AppNetCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                Logger.log("DATA", TAG + "success");
                EventBus.getDefault().post(new AppEvent.SucCreateDeviceEvent());
            }

            @Override
            Class getRequestClass() {
                return CreateDeviceRequest.class;
            }
        });

        return null;
    }
}
