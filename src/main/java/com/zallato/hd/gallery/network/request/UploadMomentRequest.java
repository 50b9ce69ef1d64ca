/*
 * Builds a Spice request that uploads one local file through the upload SDK's UploadManager rather
 * than through Retrofit, using the upload token carried in the PreUploadInfo. put reports back
 * through a progress handler and a completion handler, and loadDataFromNetwork returns null
 * without waiting for either. Progress calls are throttled into UploadPhotoProgressEvent posts,
 * and completion posts either SucUploadFileEvent or FailNetUploadPhotoEvent, depending on the HTTP
 * status. Both handlers read mPreUploadInfo, so the constructor must set it before an upload
 * starts.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.zallato.hd.gallery.log.CommonUtils;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.entity.PreUploadInfo;
import com.zallato.hd.gallery.entity.UploadStatusInfo;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.network.IAppApi;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class UploadMomentRequest extends RetrofitSpiceRequest<NetPushMoment, IAppApi> {

    private static final String TAG = UploadMomentRequest.class.getSimpleName()+":";
    private PreUploadInfo mPreUploadInfo;
    // The upload host only, with no fixed addresses or resolvers of the SDK's own, and the form
    // upload for every file the app sends.
    private static final ServiceAddress UPLOAD_HOST = new ServiceAddress("http://upload.qiniu.com");
    /**
     * Each request instance builds its own UploadManager in this field initializer. The threshold
     * works out to 64 * 1024 * 1024 = 67,108,864 bytes.
     */
    private UploadManager uploadManager = new UploadManager(new Configuration.Builder()
            .zone(new Zone(UPLOAD_HOST, UPLOAD_HOST)).dns(null).putThreshhold(64 * 1024 * 1024).build());
    /**
     * mLastNotifyTime starts at 0, so the first progress call always passes the 100 ms test.
     */
    private long mLastNotifyTime;


    UpProgressHandler mUpProgressHandler = new UpProgressHandler() {
        @Override
        public void progress(String key, double v) {
            // A progress call is dropped unless more than 100 ms have passed since the last post.
            // For example, calls at t=1000, 1050 and 1101 post only at 1000 and 1101, because 1101
            // - 1000 = 101 > 100.
            if( System.currentTimeMillis() - mLastNotifyTime > 100 ) {//每100显示一次
                Logger.d("DATA", TAG + "UpProgressHandler:s:" + key + ":v:" + v);
                mLastNotifyTime = System.currentTimeMillis();
                // v is multiplied by 100 before it goes into UploadStatusInfo, so 0.42 becomes
                // 42.0.
                EventBus.getDefault().post(new AppEvent.UploadPhotoProgressEvent(new UploadStatusInfo(UploadStatusInfo.STATUS_UPLOADING, v * 100, mPreUploadInfo.mUploadInfo)));
            }
        }
    };

    UpCancellationSignal mUpCancellationSignal = new UpCancellationSignal() {
        @Override
        public boolean isCancelled() {
            Logger.d("DATA", TAG+"UpCancellationSignal:isCancelled");
            return false;
        }
    };

    /**
     * This initializer sits below the two handler fields, and Java runs field initializers in text
     * order, so it receives them. Moved above them, it would receive nulls.
     */
    private UploadOptions mUploadOptions = new UploadOptions(null, "image/*", true,
            mUpProgressHandler, mUpCancellationSignal);

    public UploadMomentRequest(PreUploadInfo preUploadInfo) {
        super(NetPushMoment.class, IAppApi.class);
        mPreUploadInfo = preUploadInfo;
    }


    @Override
    public NetPushMoment loadDataFromNetwork() throws Exception {
        Logger.d("DATA", TAG + "loadDataFromNetwork:" + toString());
        // The local file is named by the path inside mPreUploadInfo.mUploadInfo.
        final String filePath = mPreUploadInfo.mUploadInfo.mFilePath;
        final File file = new File(filePath);

        Logger.d("DATA", TAG + "pre put:" + filePath);

        // The key is derived from the path by CommonUtils.genFileMd5Key. The token is the one in
        // the PreUploadInfo that AppService got from an earlier token request.
        uploadManager.put(file, CommonUtils.genFileMd5Key(filePath), mPreUploadInfo.token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject jsonObject) {
                Logger.d("DATA", TAG + "key:" + key + ":info:" + info + ":response:" + jsonObject);
                switch (info.statusCode) {
                    // Only 200 and 201 count as success. Every other value sends a failure event
                    // with UploadStatusInfo status STATUS_FAIL and the PreUploadInfo.
                    case HttpURLConnection.HTTP_OK: case HttpURLConnection.HTTP_CREATED:
                        // The success event carries the key and the UploadInfo. AppService listens
                        // for this event to move on to the next file.
                        EventBus.getDefault().post(new AppEvent.SucUploadFileEvent(key, mPreUploadInfo.mUploadInfo));
                        break;
                    default:
                        UploadStatusInfo uploadStatusInfo = new UploadStatusInfo(UploadStatusInfo.STATUS_FAIL, mPreUploadInfo.mUploadInfo);
                        EventBus.getDefault().post(new AppEvent.FailNetUploadPhotoEvent(uploadStatusInfo, mPreUploadInfo));
                        break;
                }
            }


        }, mUploadOptions);

        return null;
    }

    @Override
    public String toString() {
        return "UploadMomentRequest{" +
                "mPreUploadInfo=" + mPreUploadInfo +
                '}';
    }


}
