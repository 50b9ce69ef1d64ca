/*
 * Provides static helpers for the gallery app: MD5 hashing of files and strings, network state
 * checks, turning Retrofit errors into NetStatus objects, checks on local media paths, EXIF time
 * parsing, device signals (sound, LED, screen wake), and small preference and layout-scaling
 * utilities. The class holds no instance state. The only shared values are the app singleton, its
 * preferences and the TAG prefix used in log lines. genFileMd5Key and getFileName build on the two
 * MD5 routines, and netStatusFromError reads an error body and then hands it to jsonToNetStatus.
 * Several methods catch and log failures and return a fallback value (empty string, null, zero or
 * a default status) instead of throwing.
 */
package com.zallato.hd.gallery.log;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.util.ArrayUtils;
import com.zallato.hd.gallery.util.BlankStrings;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.net.NetStatus;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.RetrofitError;

public final class CommonUtils {
    /**
     * Log prefix made of the simple class name plus a colon, for example "CommonUtils:", which is
     * prepended to messages from this class.
     */
    private static final String TAG = CommonUtils.class.getSimpleName() + ":";

    /**
     * @param context 上下文
     * @param pid     进程id
     * @return 进程名
     */
    public static String getProcessName(Context context, int pid) {
        // The running-process list is scanned linearly. The method returns null when the system
        // gives no list or no entry has a matching pid.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    public static void logDisplayMetrics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Logger.debug("DATA", "DisplayMetrics{" + "density=" + metrics.density + "densityDpi=" + metrics.densityDpi + "}");
    }


    /**
     * Streams the file through MD5 in 8 KB chunks and returns 32 lowercase hex digits. If the file
     * cannot be opened or read, the exception is caught and the initial empty string is returned.
     */
    public static String fileMd5(String filePath) {

        MessageDigest messagedigest = null;
        try {
            messagedigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.debug("DATA", "Exception while encrypting to md5");
            e.printStackTrace();
        }
        InputStream in = null;
        String md5 = "";
        try {
            in = new FileInputStream(filePath);
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = in.read(buffer)) > 0) {
                //该对象通过使用 update（）方法处理数据
                messagedigest.update(buffer, 0, len);
            }
            // The signum 1 makes the digest read as a positive number. Because BigInteger drops
            // leading zeros, a digest starting with byte 0x0f prints as "f..." with only 31
            // digits, and the loop below pads it back to 32.
            BigInteger bi = new BigInteger(1, messagedigest.digest());
            md5 = bi.toString(16);
            //不足32位的，在前面补0
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            try {
                // If the file failed to open, in is still null here. The resulting exception is
                // swallowed by the catch below.
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return md5;


    }

    /**
     * 判断当前网络是否连接
     */
    public static boolean isNetworkConnected(Context ctx) {
        // A null context, a missing service or an empty network list all fall through to false.
        if (ctx != null) {
            ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null && info.length > 0) {
                    for (int i = 0; i < info.length; i++) {
                        // Every network known to the system is checked, not only the active one,
                        // so any single CONNECTED entry is enough to return true.
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static String getNetworkType(Context context) {
        // Stays "other" when there is no connected active network, when the transport is neither
        // Wi-Fi nor mobile, or when the mobile subtype is not listed in the switch. For example,
        // an LTE mobile link yields "4G" and an Ethernet link yields "other".
        String netType = "other";
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return netType;
        }
        int nType = networkInfo.getType();

        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "WIFI";
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = tm.getNetworkType();
            switch (networkType) {

                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    netType = "2G";
                    break;
                /**
                 * 有相关文档的归于3G的是：
                 * {@link #NETWORK_TYPE_EVDO_0}
                 * {@link #NETWORK_TYPE_EVDO_A}
                 * {@link #NETWORK_TYPE_HSDPA}
                 * {@link #NETWORK_TYPE_HSPA}
                 * {@link #NETWORK_TYPE_HSUPA}
                 * {@link #NETWORK_TYPE_UMTS}
                 * {@link #NETWORK_TYPE_EHRPD}
                 * {@link #NETWORK_TYPE_EVDO_B}
                 * {@link #NETWORK_TYPE_HSPAP}
                 * */
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    netType = "3G";
                    break;
                /**
                 * 目前 LTE 在国内构建4G。
                 * */
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = "4G";
                    break;
            }
        }
        return netType;
    }

    private static NetStatus jsonToNetStatus(String body, String msgWithoutBody) {
        Logger.verbose("DATA", TAG + "jsonStatus2NetStatus:----body:" + body);
        // The fallback status uses code -1 and the caller's message. It is kept when the body is
        // empty or Gson fails to parse it.
        NetStatus netStatus = new NetStatus(-1, msgWithoutBody);
        if (!TextUtils.isEmpty(body)) {
            try {
                netStatus = new Gson().fromJson(body, NetStatus.class);
            } catch (Exception e) {
                Logger.verbose("DATA", body + "----" + e.toString());
            }
        }
        return netStatus;
    }

    /**
     * Reads the HTTP error body line by line, joining the lines without newlines, then parses the
     * result as a NetStatus JSON. With no response body, the empty text makes jsonToNetStatus
     * return the -1 status carrying error.toString().
     */
    public static NetStatus netStatusFromError(RetrofitError error) {
        // TODO: 判断json ，错误码等
        BufferedReader reader = null;
        try {
            // network errors carry no response body
            if (error.getResponse() != null && error.getResponse().getBody() != null) {
                reader = new BufferedReader(new InputStreamReader(error.getResponse().getBody().in()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("DATA", TAG + "inStream2NetStatus:parseIn:" + e);
        }
        StringBuffer outPut = new StringBuffer();
        String line;
        if (reader != null) {
            try {
                while ((line = reader.readLine()) != null) {
                    outPut.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.debug("DATA", TAG + "inStream2NetStatus:" + e);
            } finally {
                try {
                    // The reader is closed in finally so the response body stream is released even
                    // when a read fails partway through.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonToNetStatus(outPut.toString(), error.toString());
    }

    public static String genFileMd5Key(String filePath) {
        String fileMd5Key = fileMd5(filePath);
        Logger.debug("DATA", TAG + "filePath:" + filePath + ":genFileMd5Key:" + fileMd5Key);
        return fileMd5Key;
    }

    /**
     * Hashes the UTF-8 bytes of the key and renders each byte as two lowercase hex digits. Byte
     * 0x0a becomes "0a", so the result is always 32 characters. It returns null only if MD5 or
     * UTF-8 is unavailable.
     */
    public static String md5Hex(String cacheKey) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        try {
            byte[] md5Bytes = digest.digest(cacheKey.getBytes("UTF-8"));
            StringBuilder md5sb = new StringBuilder(2 * md5Bytes.length);
            for (byte b : md5Bytes) {
                // Integer.toHexString omits leading zeros, so values below 0x10 would give a
                // single digit without this padding.
                if ((b & 0xFF) < 0x10) {
                    md5sb.append("0");
                }
                md5sb.append(Integer.toHexString(b & 0xFF));
            }
            return md5sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A vote of 3 is resolved from mediaLike: it becomes 1 when the current account's username
     * appears there, otherwise 2. The method returns true only when the resulting vote is 1. Any
     * other vote value is left unchanged and returns false.
     */
    public static boolean checkAndUpdateVote(final MediaInfo mediaInfo) {
        if (mediaInfo.vote == 3) {
            Author[] like = mediaInfo.mediaLike;
            if (!ArrayUtils.isEmpty(like)) {
                boolean liked = false;
                for (Author author : like) {
                    // Compares against the logged-in account on every iteration, so the app must
                    // have an account loaded before this is called.
                    if (author.username.equals(GalleryApp.getInstance().getAccount().getUsername())) {
                        liked = true;
                        break;
                    }
                }
                if (liked) {
                    mediaInfo.vote = 1;
                } else {
                    mediaInfo.vote = 2;
                    return false;
                }
            } else {
                mediaInfo.vote = 2;
                return false;
            }
        } else if (mediaInfo.vote != 1) {
            return false;
        }
        return true;
    }

    /**
     * Only checks that a local path is recorded for the photo or the video. It does not touch the
     * file system; see localMediaExists for that.
     */
    public static boolean hasLocalMedia(final Media media) {
        boolean have = false;
        if (media != null) {
            if (media.photo != null) {
                have |= !BlankStrings.isBlank(media.photo.local_origin);
            }
            if (media.video != null) {
                have |= !BlankStrings.isBlank(media.video.localPath);
            }
        }
        return have;
    }

    /**
     * True when at least one non-blank local path, photo or video, points to a file that exists on
     * disk.
     */
    public static boolean localMediaExists(final Media media) {
        boolean exists = false;
        if (media != null) {
            if (media.photo != null && !BlankStrings.isBlank(media.photo.local_origin)) {
                exists |= new File(media.photo.local_origin).exists();
            }
            if (media.video != null && !BlankStrings.isBlank(media.video.localPath)) {
                exists |= new File(media.video.localPath).exists();
            }
        }
        return exists;
    }


    /**
     * Uses the single-argument encoder, which relies on the platform default charset. If encoding
     * throws, the input is returned as given.
     */
    public static String urlEncode(final String param) {
        String result = param;
        try {
            result = URLEncoder.encode(param);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirrors urlEncode: on any exception, including a null argument, the original value is
     * returned.
     */
    public static String urlDecode(final String param) {
        String result = param;
        try {
            result = URLDecoder.decode(param);
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isAccountPresent() {
        // Presence is judged solely by whether the data store singleton has been created.
        return MediaDataStore.getInstance() != null;
    }


    /**
     * 显示隐藏状态栏
     *
     * @param full //true 隐藏
     */
    public static void setFullscreen(Context ctx, boolean full) {
        // Stores 1 to hide the status bar and 0 to show it, in the system-wide setting
        // "fullscreen". Writing system settings requires the app to hold permission to modify
        // them.
        int fullscreen = full ? 1 : 0;
        Settings.System.putInt(ctx.getContentResolver(),
                "fullscreen", fullscreen);
    }

    public static void sendStartAlbumBroadcast(Context context) {
        // Implicit broadcast with no extras; any receiver registered for this action gets it.
        Intent intent = new Intent("com.zallato.system.action.startalbum");
        context.sendBroadcast(intent);
    }

    /**
     * Reads the EXIF DateTime tag, formatted as "yyyy:MM:dd HH:mm:ss", and interprets it as UTC.
     * The result is epoch milliseconds, or 0 when the tag is missing or the file or text cannot be
     * read.
     */
    public static long getExifDateTime(String filePath) {
        long exifDatetimeMS = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);

            String exifDatetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (exifDatetime != null) {
                // Locale.US keeps digit parsing independent of the device language.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                exifDatetimeMS = (sdf.parse(exifDatetime)).getTime();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return exifDatetimeMS;
    }

    /**
     * Returns the text after the last slash, for example "a/b.jpg" gives "b.jpg" and "a/" gives an
     * empty string. A path with no slash is replaced by its MD5 hex so the name still has a fixed,
     * filename-friendly form.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        } else {
            int separatorIndex = path.lastIndexOf("/");
            return (separatorIndex < 0) ? md5Hex(path) : (path.substring(separatorIndex + 1, path.length()));
        }
    }

    /*只响铃*/
    public static void notifyRing(Context ctx) {
        Log.d(TAG, "**---------->ring");
        NotificationManager notificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // An otherwise empty notification whose only default is sound, so posting it plays the
        // default notification sound.
        Notification notification = new Notification();
        notification.defaults = Notification.DEFAULT_SOUND;
        // Posted under the same tag as the LED notification but with a different id, so the two do
        // not replace each other. Reposting with this tag and id replaces the previous ring.
        notificationManager.notify("SquirrelSystem", 911, notification);
    }

    /*
    * 只亮灯
  * 灭灯时间0：闪动效果
   * */
    public static void notifyLightOn(Context ctx) {
        Log.d(TAG, "**----------->lightOn");
        Notification notification = new Notification();
        // Only the lights flag is set, with no sound or vibration defaults.
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = 0x00ff00; //绿灯
        notification.ledOffMS = 0;
        notification.ledOnMS = 1;
        NotificationManager notificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify("SquirrelSystem", 912, notification);
    }

    /*
       * 只亮屏
      * */
    public static void wakeScreenOn(Context context) {
        Log.d(TAG, "**------------>screenOn");
        PowerManager pm =
                (PowerManager) context.getSystemService
                        (Context.POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquisition. The lock is then
        // released immediately, so the screen stays on only for the normal timeout rather than
        // being held.
        PowerManager.WakeLock wl =
                pm.newWakeLock
                        (PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");

        try {
            // The isHeld checks avoid acquiring twice or releasing a lock that is not held. Any
            // exception from acquire or release is only printed.
            if (!wl.isHeld()) {
                wl.acquire();
            }
            if (wl.isHeld()) {
                wl.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isDisabled() {
        return false;
    }

    public static void sendClickEvent(Context context, String click) {
        // Sends a "wj_click" analytics event with one attribute, "click", set to the given label,
        // then logs the same label.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("click", click);
        MobclickAgent.onEvent(context, "wj_click", map);

        Logger.debug(TAG, "umengEvent click " + click);
    }

    /**
     * Returns true only on the first call after install or a data wipe. That first call flips the
     * stored flag to false, so every later call returns false.
     */
    public static boolean isFirstBoot() {
        SharedPreferences sp = GalleryApp.getInstance().getPreferences();
        boolean isFirst = sp.getBoolean("pref_key_first_boot", true);
        if (isFirst) {
            // commit writes synchronously, so the flag is persisted before the method returns.
            sp.edit().putBoolean("pref_key_first_boot", false).commit();
        }
        return isFirst;
    }

    public static float scaleWidth(float val) {
        // Scales a value designed for a 1920-pixel-wide layout to the real screen width. For
        // example, on a 1280-wide screen, 96 becomes 1280 * 96 / 1920 = 64.
        return GalleryApp.getInstance().getScreenWidth() * val / 1920;
    }

    public static int scaleHeight(int val) {
        // Integer arithmetic truncates the result. On a 720-high screen, 100 gives 72000 / 1080 =
        // 66, not 66.7. A large height times val could overflow int.
        return GalleryApp.getInstance().getScreenHeight() * val / 1080;
    }
}
