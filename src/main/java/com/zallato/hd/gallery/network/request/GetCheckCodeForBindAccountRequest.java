/*
 * Asks the API to send a check code for binding an account to phone_number, without an account
 * token. On success the callback only logs the reply and posts no event, and failures get the base
 * callback handling alone, so callers receive no direct result.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;

import retrofit.client.Response;

public class GetCheckCodeForBindAccountRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private static final String TAG = GetCheckCodeForBindAccountRequest.class.getSimpleName() + ":";

    String phone_number;

    public GetCheckCodeForBindAccountRequest(String phone_number) {
        super(Void.class, IAppApi.class);
        this.phone_number = phone_number;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().getCheckCodeForBindAccount(
                phone_number,
                new AppNetCallback() {
                    @Override
                    Class getRequestClass() {
                        return GetCheckCodeForBindAccountRequest.class;
                    }

                    @Override
                    public void success(Object o, Response response) {
                        Logger.debug("DATA", TAG+"success:"+o);
                    }

                });
        // The spice result is always null.
        return null;
    }
}
