/*
 * Base Retrofit callback for the request classes below; each anonymous subclass supplies its own
 * success handling and getRequestClass, and failure is handled here unless it is overridden. On
 * failure it logs the error, the HTTP response and the response body when each is present, then
 * builds a NetStatus. It posts that status on the default EventBus as a NetStatusEvent tagged with
 * the request class, so subscribers can tell which call failed.
 */
package com.zallato.hd.gallery.network.request;

import com.zallato.hd.gallery.log.CommonUtils;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.entity.net.NetStatus;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class AppNetCallback<T> implements Callback<T> {
    private static final String TAG = AppNetCallback.class.getSimpleName() + ":";

    @Override
    public void failure(RetrofitError error) {

        // Fallback status: code -1 with the error's string form, posted as is if the body can't be
        // converted.
        NetStatus status = new NetStatus(-1, error + "");

        Logger.log(TAG, "failure:" + error + ":reqClass:" + getRequestClass());

        Logger.log(TAG, "failure:kind:" + error.getKind());
        Logger.log(TAG, "failure:resp:" + error.getResponse());
        if (error.getResponse() != null) {
            Logger.log(TAG, "failure:resp:url:" + error.getResponse().getUrl());
            Logger.log(TAG, "failure:resp:status:" + error.getResponse().getStatus());
            Logger.log(TAG, "failure:resp:reason:" + error.getResponse().getReason());
            Logger.log(TAG, "failure:resp:body:" + error.getResponse().getBody());
            Logger.log(TAG, "failure:resp:headers:" + error.getResponse().getHeaders());
            if (error.getResponse().getBody() != null) {
                Logger.log(TAG, "failure:body:string:" + error.getResponse().getBody().toString());
                Logger.log(TAG, "failure:body:mimeType:" + error.getResponse().getBody().mimeType());
                Logger.log(TAG, "failure:body:length:" + error.getResponse().getBody().length());
            }
        }
        // Any exception while reading the response or converting it is caught and logged, so a
        // status is still posted below.
        try {
            if (error.getResponse().getBody() != null) {
                status = CommonUtils.netStatusFromError(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("DATA", TAG + "Exception:" + e);
        }
        EventBus.getDefault().post(new AppEvent.NetStatusEvent(status, getRequestClass()));
    }

    /**
     * Package-private and abstract, so only classes in this package can provide a concrete
     * subclass.
     */
    abstract Class getRequestClass();
}
