/*
 * Builds a Spice request that sends the phone number and check code to
 * IAppApi.verifyPhoneForAccount through a raw AppNetCallback and returns null before the reply
 * arrives. Only success is overridden, and it posts SucVerifyPhoneForAccountEvent. A failure goes
 * to AppNetCallback's inherited failure handling.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

/**
 * Sends phone_number and check_code without the account token that the other requests here
 * pass.
 */
public class VerifyPhoneForAccountRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private static final String TAG = VerifyPhoneForAccountRequest.class.getSimpleName() + ":";

    private String check_code;
    private String phone_number;

    /**
     * Parameter order is phone then check code, the same order the call below sends them in.
     */
    public VerifyPhoneForAccountRequest(String phone,String checkCode) {
        super(Void.class, IAppApi.class);
        this.phone_number = phone;
        this.check_code = checkCode;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // With the raw AppNetCallback type, success receives a plain Object, so the response body
        // is only logged and never read.
        getService().verifyPhoneForAccount(phone_number,check_code,new AppNetCallback() {
            @Override
            Class getRequestClass() {
                return VerifyPhoneForAccountRequest.class;
            }

            @Override
            public void success(Object o, Response response) {
                Logger.d("DATA",TAG+"success:"+o);
                EventBus.getDefault().post(new AppEvent.SucVerifyPhoneForAccountEvent());
            }
        });
        return null;
    }

}
