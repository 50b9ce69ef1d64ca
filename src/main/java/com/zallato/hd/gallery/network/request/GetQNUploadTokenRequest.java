/*
 * Obtains an upload token from the app API and pairs it with the UploadInfo it was requested for.
 * When callbackUrl or bodyStr is null or empty, the token is requested with the account token
 * alone, and only when both are present are they sent as well. Both paths post the same events on
 * the default EventBus. Success wraps the upload info and the response's data in a PreUploadInfo,
 * and failure posts all three inputs, enough to build the same request again.
 */
package com.zallato.hd.gallery.network.request;

import android.text.TextUtils;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.entity.PreUploadInfo;
import com.zallato.hd.gallery.entity.UploadInfo;
import com.zallato.hd.gallery.entity.netresponse.NetQNTokenResponse;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetQNUploadTokenRequest extends RetrofitSpiceRequest<String, IAppApi> {

    private static final String TAG = GetQNUploadTokenRequest.class.getSimpleName() + ":";

    private UploadInfo mUploadInfo;
    /**
     * Both stay null when the one-argument constructor is used, so such a request always takes the
     * token-only path.
     */
    private String callbackUrl, bodyStr;

    public GetQNUploadTokenRequest(UploadInfo info) {
        super(String.class, IAppApi.class);
        this.mUploadInfo = info;
    }

    /**
     * If either callbackUrl or bodyStr is empty, both go unsent, because loadDataFromNetwork sends
     * them only as a pair.
     */
    public GetQNUploadTokenRequest(String callbackUrl, String bodyStr, UploadInfo info) {
        super(String.class, IAppApi.class);
        this.callbackUrl = callbackUrl;
        this.bodyStr = bodyStr;
        this.mUploadInfo = info;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Logger.debug("DATA", TAG + "loadDataFromNetwork:" + toString());

        // TextUtils.isEmpty is true for null or zero length; e.g. callbackUrl "x" with bodyStr ""
        // takes this branch and neither value is sent, though both still appear in the failure
        // event.
        if( TextUtils.isEmpty(callbackUrl) || TextUtils.isEmpty(bodyStr)) {
            getService().getQNUploadToken(GalleryApp.getInstance().getAccount().getToken(),
                    new AppNetCallback<NetQNTokenResponse>() {
                        @Override
                        Class getRequestClass() {
                            return GetQNUploadTokenRequest.class;
                        }

                        @Override
                        public void success(NetQNTokenResponse ret, Response response) {
                            Logger.debug("DATA", TAG + "success:" + ret);
                            // The upload info is carried through unchanged, so the subscriber gets
                            // the token together with the item it belongs to.
                            EventBus.getDefault().post(new AppEvent.SucGetQNUploadTokenEvent(new PreUploadInfo(mUploadInfo, ret.data)));
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            super.failure(error);
                            // The failure event holds callbackUrl, bodyStr and the upload info,
                            // enough to construct an identical request.
                            EventBus.getDefault().post(new AppEvent.FailGetQNUploadTokenEvent(callbackUrl, bodyStr, mUploadInfo));
                        }

                    });
        }else {
            // Both extra values are non-empty here, so the overload that also takes callbackUrl
            // and bodyStr is used.
            getService().getQNUploadToken(
                    GalleryApp.getInstance().getAccount().getToken(),
                    callbackUrl,
                    bodyStr,
                    new AppNetCallback<NetQNTokenResponse>() {
                        @Override
                        Class getRequestClass() {
                            return GetQNUploadTokenRequest.class;
                        }

                        @Override
                        public void success(NetQNTokenResponse ret, Response response) {
                            Logger.debug("DATA", TAG + "success:" + ret);
                            // Same success event as the token-only branch; subscribers cannot tell
                            // which path ran.
                            EventBus.getDefault().post(new AppEvent.SucGetQNUploadTokenEvent(new PreUploadInfo(mUploadInfo, ret.data)));
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            super.failure(error);
                            EventBus.getDefault().post(new AppEvent.FailGetQNUploadTokenEvent(callbackUrl, bodyStr, mUploadInfo));
                        }

                    });
        }
        // The declared String result is never set; the token is delivered only through the events.
        return null;
    }

    @Override
    public String toString() {
        return "GetQNUploadTokenRequest{" +
                "callbackUrl='" + callbackUrl + '\'' +
                ", bodyStr='" + bodyStr + '\'' +
                ", mUploadInfo=" + mUploadInfo +
                '}';
    }
}
