/*
 * A RoboSpice service that registers IAppApi once the base service is created and points it at
 * StoragePaths.BASE_URL, which is read each time the server URL is asked for.
 */
package com.zallato.hd.gallery.network;

import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;
import com.zallato.hd.gallery.log.StoragePaths;

/** The RoboSpice service that runs the app's Retrofit requests against the backend API. */
public class AppRetrofitSpiceService extends RetrofitGsonSpiceService {

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(IAppApi.class);
    }

    @Override
    protected String getServerUrl() {
        return StoragePaths.BASE_URL;
    }
}
