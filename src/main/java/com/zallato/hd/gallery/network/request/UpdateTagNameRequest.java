/*
 * Builds a Spice request that sends tagName and newName to IAppApi.updateTagName with a callback
 * and returns null before the reply arrives. Success posts an empty success event. Failure posts
 * both names, so a listener can tell which rename failed. The failure override does not call
 * super.failure, so any handling in AppNetCallback's own failure method is skipped for this
 * request.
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

/**
 * Renames tagName to newName using the account token. The result is reported only through
 * AppEvent objects, and the method returns null.
 */
public class UpdateTagNameRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private String newName;
    private String tagName;

    private static final String TAG = UpdateTagNameRequest.class.getSimpleName();

    /**
     * The arguments come in as (tagName, newName), while the fields are declared the other way
     * round. The call below sends tagName first.
     */
    public UpdateTagNameRequest(String tagName, String newName) {
        super(Void.class, IAppApi.class);
        this.newName = newName;
        this.tagName = tagName;
    }


    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().updateTagName(GalleryApp.getInstance().getAccount().getToken(),tagName,newName, new AppNetCallback<Void>() {
            @Override
            Class getRequestClass() {
                return UpdateTagNameRequest.class;
            }

            @Override
            public void success(Void aVoid, Response response) {
                Logger.d("DATA", TAG+" success");
                EventBus.getDefault().post(new AppEvent.SucUpdateTagNameEvent());
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.d("DATA", TAG+" failed");
                // The names are posted as they were at construction, old name first.
                EventBus.getDefault().post(new AppEvent.FailUpdateTagNameEvent(tagName,newName));
            }
        });
        return null;
    }
}
