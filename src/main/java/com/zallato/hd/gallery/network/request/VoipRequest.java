/*
 * Builds a Spice request that calls IAppApi.voip with the current account token and returns null
 * at once. The reply arrives on the callback, which logs the whole response and posts only its
 * data field. There is no failure override, so errors go to AppNetCallback's inherited handling.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.entity.Voip;
import com.zallato.hd.gallery.entity.netresponse.VoipResponse;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

/**
 * Fetches voip data for the account token and wraps voipResponse.data in SucVoipUserEvent. The
 * returned Voip is always null.
 */
public class VoipRequest extends RetrofitSpiceRequest<Voip, IAppApi> {

	private static final String TAG = VoipRequest.class.getSimpleName() + ":";

	public VoipRequest() {
		super(Voip.class, IAppApi.class);
	}

	@Override
	public Voip loadDataFromNetwork() throws Exception {
		// The token is read from the account when the request runs.
		getService().voip(GalleryApp.getInstance().getAccount().getToken(), new AppNetCallback<VoipResponse>() {

			@Override
			public void success(VoipResponse voipResponse, Response response) {
				Logger.d("DATA",TAG + "success:" + voipResponse);
				EventBus.getDefault().post(new AppEvent.SucVoipUserEvent(voipResponse.data));
			}
            
            @Override
            Class getRequestClass() {
                return VoipRequest.class;
            }

        });
		return null;
	}
	
	/**
	 * 获取请求Key
	 */
	public static String getKey() {
		// The simple class name is the same for every instance, so all VoipRequests share this one
		// key.
		return VoipRequest.class.getSimpleName();
	}
}
