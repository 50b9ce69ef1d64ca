/*
 * RoboSpice request that sends a phone number, check code, email and password to bindPhoneAccount.
 * It does not use the account's user id. The Retrofit call gets a callback, so loadDataFromNetwork
 * returns null before any reply. Success posts SucBindPhoneAccountEvent; failure falls through to
 * AppNetCallback's NetStatusEvent.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

public class BindPhoneAccountRequest extends RetrofitSpiceRequest<Void, IAppApi> {
    private static final String TAG = BindPhoneAccountRequest.class.getSimpleName() + ":";

    private String phone_number;
    private String check_code;
    private String email;
    private String passwd;

    public BindPhoneAccountRequest(String phone_number, String check_code, String email, String passwd) {
        super(Void.class, IAppApi.class);
        this.phone_number = phone_number;
        this.check_code = check_code;
        this.email = email;
        this.passwd = passwd;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // A raw AppNetCallback is used, so the success payload arrives as an untyped Object that
        // is only logged.
        getService().bindPhoneAccount(phone_number, check_code, email, passwd, new AppNetCallback() {
            @Override
            public void success(Object o, Response response) {
                Logger.log("DATA", TAG + "success:" + o);
                EventBus.getDefault().post(new AppEvent.SucBindPhoneAccountEvent());
            }

            @Override
            Class getRequestClass() {
                return BindPhoneAccountRequest.class;
            }
        });
        return null;
    }
}
