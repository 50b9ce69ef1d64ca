/*
 * RoboSpice request that posts a review text for a moment id on behalf of the signed-in user. The
 * Retrofit callback runs asynchronously, so loadDataFromNetwork returns null immediately. Success
 * posts SucCreateReviewForMomentEvent carrying the moment id and review.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateReviewForMomentRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private int moment_id;
    private String review;

    public CreateReviewForMomentRequest(int moment_id, String review) {
        super(Void.class, IAppApi.class);
        this.moment_id = moment_id;
        this.review = review;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        getService().createReviewForMoment(GalleryApp.getInstance().getAccount().getUserId(), moment_id, review, new AppNetCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                EventBus.getDefault().post(new AppEvent.SucCreateReviewForMomentEvent(moment_id, review));
            }

            @Override
            public void failure(RetrofitError error) {
                // Calling super first posts the generic NetStatusEvent before the request-specific
                // failure event, which echoes back the moment id and review.
                super.failure(error);
                EventBus.getDefault().post(new AppEvent.FailCreateReviewForMomentEvent(moment_id, review));
            }

            @Override
            Class getRequestClass() {
                return CreateReviewForMomentRequest.class;
            }
        });

        return null;
    }
}
