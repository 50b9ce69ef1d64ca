/*
 * RoboSpice request that records a vote of a given type on a moment for the signed-in user. The
 * Retrofit call runs asynchronously through its callback, and loadDataFromNetwork returns null
 * right away. Success posts SucCreateVoteForMoment with the moment id and vote type.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateVoteForMomentRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private int moment_id;
    private int vote_type;

    public CreateVoteForMomentRequest(int moment_id, int vote_type) {
        super(Void.class, IAppApi.class);
        this.moment_id = moment_id;
        this.vote_type = vote_type;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        getService().createVoteForMoment(GalleryApp.getInstance().getAccount().getUserId(), moment_id, vote_type, new AppNetCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                EventBus.getDefault().post(new AppEvent.SucCreateVoteForMoment(moment_id, vote_type));
            }

            @Override
            public void failure(RetrofitError error) {
                // super posts the generic NetStatusEvent before FailCreateVoteForMoment, so
                // subscribers of both see the failure.
                super.failure(error);
                EventBus.getDefault().post(new AppEvent.FailCreateVoteForMoment(moment_id, vote_type));
            }

            @Override
            Class getRequestClass() {
                return CreateVoteForMomentRequest.class;
            }
        });

        return null;
    }
}
