/*
 * Keeps one process-wide manager that binds once to AppService and forwards Cmd objects to it.
 * Spice requests go to the service's SpiceManager, and upload commands go to reqUploadMoment.
 * Commands that arrive before onServiceConnected are queued and replayed in arrival order once the
 * binding completes, under the same monitor that action() uses. The manager also keeps a stack of
 * Activities, which clearActStack finishes newest first.
 */
package com.zallato.hd.gallery.network.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.octo.android.robospice.request.SpiceRequest;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.log.CommonUtils;
import com.zallato.hd.gallery.entity.UploadMomentInfo;
import com.zallato.hd.gallery.network.event.AppEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class AppManager {

    /**
     * Holds commands received while mAppService is null. action() fills it, and onServiceConnected
     * drains it.
     */
    private List<Cmd> actionPendingList = new ArrayList<Cmd>();

    public static final String CMD_RETROFIT_SPICE_REQUEST = "cmd_retrofit_spice_request";
    public static final String CMD_UPLOAD_FILE_REQUEST = "cmd_upload_moment_request";
    private static final String TAG = AppManager.class.getSimpleName();

    private static AppManager manager;

    /**
     * Spice后台sevice绑定对象
     */
    private AppService mAppService;
    /**
     * mBoundAPI is still false when the constructor runs, so the bind branch is always taken
     * there. It becomes true only in onServiceConnected.
     */
    private boolean mBoundAPI = false;

    private Context mCtx;
    private Stack<Activity> mActStack = new Stack<Activity>();

    private AppManager(Context ctx) {
        if (!mBoundAPI) {
            Logger.d("DATA",TAG + "pre bound AppService");
            // Binding and the later getString calls use the application context, so they are not
            // tied to the lifetime of the Activity that passed ctx.
            mCtx = ctx.getApplicationContext();
            Intent intent = new Intent(ctx, AppService.class);
            // BIND_AUTO_CREATE creates AppService if it is not running. Binding completes later,
            // so mAppService stays null until onServiceConnected.
            ctx.getApplicationContext().bindService(intent, mAppServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Logger.d("DATA",TAG + "already bound AppService:" + mAppService);
        }
    }

    private ServiceConnection mAppServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("DATA",TAG + "AppService connected ...action pending size:" + actionPendingList.size());
            // Held against action(), which other threads (the sync's) call meanwhile.
            synchronized (AppManager.this) {
            try {
                // The cast works because AppService.onBind returns its LocalBinder.
                AppService.LocalBinder binder = (AppService.LocalBinder) service;
                mAppService = binder.getService();
                mBoundAPI = true;

                // mAppService is already set when the replay runs, so each queued command executes
                // instead of being queued again. Java monitors are reentrant, so the nested
                // synchronized action() call does not block.
                for (Cmd action : actionPendingList) {
                    action(action);
                }
                // The list is cleared after the loop because removing items inside the for-each
                // would throw ConcurrentModificationException.
                actionPendingList.clear();

            } catch (Exception e) {
                Logger.e("DATA",TAG + e);
            }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("DATA","AppService disconnected ...");
            // With mAppService null again, later action() calls are queued and run only if the
            // service connects again.
            mAppService = null;
            mBoundAPI = false;
        }
    };

    private AppService getAppService() {
        return mAppService;
    }

    /**
     * Creation is lazy and takes no lock. The first caller's context is used for the bind, and any
     * later ctx argument is ignored.
     */
    public static AppManager getInstance(Context ctx) {
        if (manager == null) {
            manager = new AppManager(ctx);
        }
        return manager;
    }

    /**
     * Both branches follow the same rule: queue the command while unbound, run it when the network
     * is up, and otherwise post the network error without queuing. A cmd string that matches
     * neither constant is dropped without a log.
     */
    public synchronized void action(Cmd action) {
        if (action.getCmd().equals(CMD_RETROFIT_SPICE_REQUEST)) {
            if (getAppService() == null) {
                Logger.d("DATA",TAG + ":action:add pending cmd:" + action);
                actionPendingList.add(action);
            } else {
                Logger.d("DATA",TAG + ":action:action cmd:" + action);
                if (CommonUtils.isNetworkConnected(mCtx)) {
                    // A null listener means no Spice listener receives the result. The requests
                    // report through EventBus instead.
                    getAppService().getSpiceManager().execute((SpiceRequest) action.obj, null);
                } else {
                    EventBus.getDefault().post(new AppEvent.MessageEvent(mCtx.getString(R.string.error_network)));
                }
            }
        } else if (action.getCmd().equals(CMD_UPLOAD_FILE_REQUEST)) {
            if (getAppService() == null) {
                Logger.d("DATA",TAG + ":action:add pending cmd:" + action);
                actionPendingList.add(action);
            } else {
                Logger.d("DATA",TAG + ":action:action cmd:" + action);
                if (CommonUtils.isNetworkConnected(mCtx)) {
                    getAppService().reqUploadMoment((UploadMomentInfo) action.obj);
                } else {
                    EventBus.getDefault().post(new AppEvent.MessageEvent(mCtx.getString(R.string.error_network)));
                }
            }
        }
    }

    public void addToStack(Activity act) {
        mActStack.add(act);
    }

    /**
     * Activities are popped from the top, so the one added last finishes first. The stack is empty
     * afterwards.
     */
    public void clearActStack() {
        while (mActStack.size() > 0) {
            mActStack.pop().finish();
        }
    }

    /**
     * obj must be a SpiceRequest for CMD_RETROFIT_SPICE_REQUEST and an UploadMomentInfo for
     * CMD_UPLOAD_FILE_REQUEST, or the cast in action() throws.
     */
    public static class Cmd {
        private String cmd;
        Object obj;

        public Cmd(String cmd, Object obj) {
            super();
            this.cmd = cmd;
            this.obj = obj;
        }

        public String getCmd() {
            return cmd;
        }

        @Override
        public String toString() {
            return "Cmd{" +
                    "cmd='" + cmd + '\'' +
                    ", obj=" + obj +
                    '}';
        }
    }

}
