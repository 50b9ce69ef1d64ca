/*
 * RoboSpice request that records a vote of a given type on a media item for the signed-in user.
 * The callback runs asynchronously, and loadDataFromNetwork returns null at once. Both success and
 * failure post events carrying moment id, media id and vote type.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateVoteForMediaRequest extends RetrofitSpiceRequest<Void, IAppApi> {

    private int moment_id;
    private int media_id;
    private int vote_type;

    public CreateVoteForMediaRequest(int moment_id, int media_id, int vote_type) {
        super(Void.class, IAppApi.class);
        this.moment_id = moment_id;
        this.media_id = media_id;
        this.vote_type = vote_type;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        // moment_id is not sent to the service; it is only carried into the posted events, for
        // example a vote on media 7 in moment 3 reports both 3 and 7.
        getService().createVoteForMedia(GalleryApp.getInstance().getAccount().getUserId(), media_id, vote_type, new AppNetCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                EventBus.getDefault().post(new AppEvent.SucCreateVoteForMedia(moment_id, media_id, vote_type));
            }

            @Override
            public void failure(RetrofitError error) {
                // super posts NetStatusEvent first; FailCreateVoteForMedia follows with the same
                // three values as the success event.
                super.failure(error);
                EventBus.getDefault().post(new AppEvent.FailCreateVoteForMedia(moment_id, media_id, vote_type));
            }

            @Override
            Class getRequestClass() {
                return CreateVoteForMediaRequest.class;
            }
        });

        return null;
    }
}
