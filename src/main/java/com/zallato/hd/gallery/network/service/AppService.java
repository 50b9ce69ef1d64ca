/*
 * Runs a bound service that owns the SpiceManager and drives a multi-file moment upload one file
 * at a time through EventBus. reqUploadMoment copies the file list and picks a callback URL by
 * moment type. Each step then takes one file from mUploadList and sends a token request through
 * the Handler. SucGetQNUploadTokenEvent starts that file's upload, and SucUploadFileEvent takes
 * the next file, or posts SucUploadMomentEvent once the list is empty. Every network step goes
 * through AppManager.action, and a new reqUploadMoment call replaces mUploadList,
 * mUploadMomentInfo and mCallBackUrl.
 */
package com.zallato.hd.gallery.network.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.octo.android.robospice.SpiceManager;
import com.zallato.hd.gallery.log.StoragePaths;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.entity.PreUploadInfo;
import com.zallato.hd.gallery.entity.UploadInfo;
import com.zallato.hd.gallery.entity.UploadMomentInfo;
import com.zallato.hd.gallery.entity.UploadStatusInfo;
import com.zallato.hd.gallery.network.AppRetrofitSpiceService;
import com.zallato.hd.gallery.network.event.AppEvent;
import com.zallato.hd.gallery.network.request.GetQNUploadTokenRequest;
import com.zallato.hd.gallery.network.request.UploadMomentRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AppService extends Service {

  private SpiceManager spiceManager = new SpiceManager(AppRetrofitSpiceService.class);
  private static final String TAG = AppService.class.getSimpleName();
  /**
   * The FRONT codes mark a file taken while others remain, and the LAST codes mark the final one.
   * Only the token step handles FRONT and LAST differently.
   */
  private static final int MSG_GET_TOKEN_FRONT = 1;
  private static final int MSG_GET_TOKEN_LAST = 2;
  private static final int MSG_UPLOAD_FRONT = 3;
  private static final int MSG_UPLOAD_LAST = 4;
  private static final int MSG_UPLOAD_MOMENT_OK = 5;
  private UploadMomentInfo mUploadMomentInfo;

  private String mCallBackUrl;

  /**
   * One of these URLs is chosen in reqUploadMoment and sent only with the final file's token
   * request.
   */
  private static final String CALLBACK_URL_PHOTO = StoragePaths.BASE_URL + "/user/moment/pic";
  private static final String CALLBACK_URL_VIDEO = StoragePaths.BASE_URL + "/user/moment/video";
  private static final String CALLBACK_URL_AUDIO_COMMENT = StoragePaths.BASE_URL +"/moment/review";

  private Context mContext;

  // Binder given to clients
  private final IBinder mBinder = new LocalBinder();
  private List<UploadInfo> mUploadList = new ArrayList<UploadInfo>();

  /**
   * The no-argument constructor ties this Handler to the Looper of the thread that constructs the
   * service, so every step below runs on that thread.
   */
  private Handler mUploadHandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case MSG_GET_TOKEN_FRONT:
          AppManager.getInstance(mContext).action(
              new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, new GetQNUploadTokenRequest((UploadInfo) msg.obj)));
          break;
        case MSG_GET_TOKEN_LAST:
          // Only the last file's token request carries mCallBackUrl and mLastBodyStr, so
          // reqUploadMoment must have set mUploadMomentInfo before this message arrives.
          AppManager.getInstance(mContext).action(
              new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, new GetQNUploadTokenRequest(mCallBackUrl,mUploadMomentInfo.mLastBodyStr,(UploadInfo) msg.obj)));
          break;
        case MSG_UPLOAD_FRONT:
        case MSG_UPLOAD_LAST:
          PreUploadInfo preUploadInfo = (PreUploadInfo) msg.obj;
          AppManager.getInstance(mContext).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, new UploadMomentRequest(preUploadInfo)));
          break;
        case MSG_UPLOAD_MOMENT_OK:
          // The event carries null, so subscribers receive no moment object from this path.
          EventBus.getDefault().post(new AppEvent.SucUploadMomentEvent(null));
          break;
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // The SpiceManager starts and the EventBus registration happens on bind rather than in
    // onCreate. The isRegistered check keeps a second bind from registering twice, which EventBus
    // would reject with an exception.
    getSpiceManager().start(this);
    if(!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    // The Handler passes mContext to AppManager.getInstance, so it must be set before any message
    // is handled.
    mContext = this;
    return mBinder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  public void reqUploadMoment(UploadMomentInfo uploadMomentInfo) {
    mUploadMomentInfo = uploadMomentInfo;
    // The list is copied so that removals leave uploadMomentInfo.mUploadInfoList intact. A retry
    // resubmits the same UploadMomentInfo and rebuilds the list from it.
    mUploadList = new ArrayList<UploadInfo>(uploadMomentInfo.mUploadInfoList);
    switch (uploadMomentInfo.mUploadMomentType)
    {
      case UploadMomentInfo.UPLOAD_MOMENT_TYPE_PHOTO:
        mCallBackUrl = CALLBACK_URL_PHOTO;
        requestGetFileToken();
        break;
      case UploadMomentInfo.UPLOAD_MOMENT_TYPE_VIDEO:
        mCallBackUrl = CALLBACK_URL_VIDEO;
        requestGetFileToken();
        break;
      case UploadMomentInfo.UPLOAD_COMMENT_TYPE_AUDIO:
        mCallBackUrl = CALLBACK_URL_AUDIO_COMMENT;
        requestGetFileToken();
        break;
      // Other types start nothing, yet the prepare event below is still sent.
      default:
        break;
    }

    //上传进度0%
    UploadStatusInfo uploadStatusInfo = new UploadStatusInfo(UploadStatusInfo.STATUS_PREPARE,null);
    EventBus.getDefault().post(new AppEvent.UploadPhotoPrepareEvent(uploadStatusInfo));

  }


  /**
   * Files leave from the end of the list. With [A, B, C], C goes first, then B, and A is taken
   * last with MSG_GET_TOKEN_LAST. An empty list sends nothing.
   */
  private void requestGetFileToken() {
    int size = mUploadList.size();
    if (size == 1) {
      mUploadHandler.sendMessage(mUploadHandler.obtainMessage(MSG_GET_TOKEN_LAST, mUploadList.remove(0)));
    } else if (size > 1) {
      //入栈，先出后入
      mUploadHandler.sendMessage(mUploadHandler.obtainMessage(MSG_GET_TOKEN_FRONT,mUploadList.remove(size-1)));
    }
  }

  /**
   * UploadMomentRequest posts this event on status 200 or 201. An empty list means the file just
   * uploaded was the last one taken, so the moment is reported complete; otherwise the next token
   * request starts. MEDIA_TYPE_AUDIO_COMMENT is not among the cases, so its success starts no
   * further step here.
   */
  public void onEvent(AppEvent.SucUploadFileEvent uploadPicEvent) {
    Logger.d("DATA", TAG+"onEvent:SucUploadFileEvent:"+ uploadPicEvent.getFileKey());
    switch (uploadPicEvent.getUploadInfo().mUploadMediaType)
    {
      case UploadInfo.MEDIA_TYPE_PHOTO:
      case UploadInfo.MEDIA_TYPE_VIDEO:
      case UploadInfo.MEDIA_TYPE_AUDIO:
      case UploadInfo.MEDIA_TYPE_VIDEO_THUMBNAIL:
        if( mUploadList.size() == 0 ){
          mUploadHandler.sendEmptyMessage(MSG_UPLOAD_MOMENT_OK);
          return;
        }
        requestGetFileToken();
        break;
    }
  }

  public void onEvent(AppEvent.UploadPhotoRetryEvent uploadPhotoRetryEvent) {
    Logger.d("DATA", TAG+"onEvent:UploadPhotoRetryEvent:"+mUploadMomentInfo);
    if( mUploadMomentInfo != null ){
      // The whole moment is resubmitted, and mUploadList is rebuilt from the full mUploadInfoList,
      // so every file in it is sent again.
      AppManager.getInstance(mContext).action(new AppManager.Cmd(AppManager.CMD_UPLOAD_FILE_REQUEST, mUploadMomentInfo));
    }
  }

  public void onEvent(AppEvent.SucGetQNUploadTokenEvent event) {
    Logger.d("DATA",TAG + "onEvent:SucGetQNUploadTokenEvent:"+event);
    switch (event.getPreUploadInfo().mUploadInfo.mUploadMediaType)
    {
      case UploadInfo.MEDIA_TYPE_PHOTO:
      case UploadInfo.MEDIA_TYPE_VIDEO:
      case UploadInfo.MEDIA_TYPE_AUDIO:
      case UploadInfo.MEDIA_TYPE_VIDEO_THUMBNAIL:
        // The Handler treats MSG_UPLOAD_LAST and MSG_UPLOAD_FRONT the same way, so this size test
        // does not change what runs.
        if (mUploadList.size() == 1) {
          mUploadHandler.sendMessage(mUploadHandler.obtainMessage(MSG_UPLOAD_LAST, event.getPreUploadInfo()));
        } else {
          mUploadHandler.sendMessage(mUploadHandler.obtainMessage(MSG_UPLOAD_FRONT, event.getPreUploadInfo()));
        }
        break;
      case UploadInfo.MEDIA_TYPE_AUDIO_COMMENT:
        // An audio comment is always sent as the last upload.
        mUploadHandler.sendMessage(mUploadHandler.obtainMessage(MSG_UPLOAD_LAST, event.getPreUploadInfo()));
        break;
    }

  }



  public SpiceManager getSpiceManager() {
    if (spiceManager == null) {
      spiceManager = new SpiceManager(AppRetrofitSpiceService.class);
    }
    return spiceManager;
  }

  /**
   * The binder returns the service instance itself to in-process clients, and AppManager casts the
   * IBinder to this type.
   */
  public class LocalBinder extends Binder {
    public AppService getService() {
      return AppService.this;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // shouldStop stops the SpiceManager that onBind started, and unregister undoes the
    // registration made there.
    getSpiceManager().shouldStop();
    EventBus.getDefault().unregister(this);
  }
}
