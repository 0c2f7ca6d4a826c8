/*
 * Serves the page's video player: it turns a video path into a playable URL, decrypting local
 * encrypted files first, and controls screen orientation while a video shows. setUrl and
 * setLandscape answer the page directly. setDynamicChangeView starts or stops a timer that every
 * three seconds follows the system auto-rotate setting. onConfigurationChanged tells the page
 * whether the screen is now landscape. mIsAutoRotate holds the last auto-rotate reading and timer
 * holds the running poller; both are shared between these calls.
 */
package tw.net.renneno.hongu.general.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.AsyncResponse;
import tw.net.renneno.hongu.general.Common;
import tw.net.renneno.hongu.general.HonguActivity;

public class VideoJSView extends HonguPluginBase implements AsyncResponse {
    private static final int MSG_NO_PLAYER = 1;
    private static final int MSG_DOWNLOAD_ERROR = 2;
    private static final int MSG_NETWORK_ERROR = 3;
    private static final int MSG_MIME_TYPE_ERROR = 4;
    private File sdCardRoot = Environment.getExternalStorageDirectory();
    private final String filePath = "/download/tw.net.renneno.hongu.general/";
    private final File fileDir = new File(sdCardRoot + filePath);
    private boolean doDynamicChangeView = false;
    public CallbackContext callbackContext;
    private Timer timer;
    /**
     * Refreshed by every isAutoRotate call, including each timer tick.
     */
    private boolean mIsAutoRotate = false;

    public VideoJSView() {

    }

    public void setUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Spaces become underscores before any check, so 'my clip.mp4' becomes 'my_clip.mp4', and
        // both the .enc lookup and the returned URL use the changed name. The later test
        // lowercases the url, so both http and https addresses skip decryption.
        final String url = args.getString(0).replace(" ", "_");
        this.callbackContext = callbackContext;
//        视频缓存 ______start_______

        if (!url.toLowerCase().startsWith("http") && new File(url + ".enc").exists()) {
//        本地视频若存在 .enc 加密文件，就解密所在文件夹

            if (url.indexOf("/Zipped/") != -1) {
                // For a path with /Zipped/, the folder up to and including that segment is
                // decrypted. idx + 8 covers the eight characters of '/Zipped/', so
                // '/sd/a/Zipped/v/b.mp4' gives '/sd/a/Zipped/'.
                int idx = url.indexOf("/Zipped/");
                Common.getInstance().decryptAllFile(cordova.getActivity(),url.substring(0, idx + 8));
            } else { //路径里没有Zipped文件夹，解密视频所在文件夹
                // Otherwise the folder holding the video is decrypted, up to and including the
                // last slash: '/sd/a/b.mp4' gives '/sd/a/'.
                int idx = url.lastIndexOf("/");
                Common.getInstance().decryptAllFile(cordova.getActivity(),url.substring(0, idx + 1));
            }

                    }
//        视频缓存 ______end_______
        setOtherUrl(url);
    }

    private void setOtherUrl(String url) {
        if (url.startsWith("/")) {
            url = "file://" + url;
        }
        callbackContext.success(url);
    }

    /**
     * True asks for landscape and false for portrait, both in sensor form so the screen may turn
     * 180 degrees; the auto-rotate branches give the same results. With no argument the
     * orientation is left as it is, but success is still sent.
     */
    public void setLandscape(JSONArray args, CallbackContext callbackContext) throws JSONException {
        final Activity activity = cordova.getActivity();
        this.callbackContext = callbackContext;
        if (args.length() > 0) {
            boolean isLandscape = args.getBoolean(0);
            if (isLandscape && mIsAutoRotate) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (isLandscape) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (!isLandscape && mIsAutoRotate) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        this.callbackContext.success();
    }

    /**
     * True starts the poller and frees rotation when system auto-rotate is on, or locks portrait
     * when it is off. False stops the poller and locks portrait. A missing argument throws before
     * anything changes.
     */
    public void setDynamicChangeView(JSONArray args, CallbackContext callbackContext) throws JSONException{
        final Activity activity = cordova.getActivity();
        this.callbackContext = callbackContext;
        this.doDynamicChangeView = args.getBoolean(0);
        if (!this.doDynamicChangeView) {
            if (this.timer != null) {
                this.timer.cancel();
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.detectRotationMode();
            if (this.isAutoRotate(activity)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        callbackContext.success();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation on the UI thread and passes it to the page's VideoPanel as true or
        // false.
        this.getConfigAndDetectIsDoDynamicChangeView();
    }

    private void getConfigAndDetectIsDoDynamicChangeView(){
        final Activity activity = cordova.getActivity();
        HonguActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isLandscape = activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                HonguActivity.getInstance().getAppView().loadUrl("javascript:General.component.videojs.VideoPanel.setLandscape_Static(" + isLandscape + ");");
            }
        });
    }

    /**
     * Reads the system auto-rotate setting, where 1 means on and a missing value counts as 0, and
     * caches it in mIsAutoRotate.
     */
    public boolean isAutoRotate(final Context context) {
        mIsAutoRotate = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;

        return mIsAutoRotate;
    }

    /**
     * Every call replaces the poller: the old timer is cancelled before a new one is made.
     */
    public void detectRotationMode(){
        final Activity activity = cordova.getActivity();
        this.mIsAutoRotate = this.isAutoRotate(activity);
        if (this.timer != null) {
            this.timer.cancel();
        }
        // A daemon timer, so it does not keep the process alive. The first check runs after one
        // second, then every three seconds.
        this.timer = new Timer(true);
        this.timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the timer's thread. With auto-rotate on, the full
                                    // sensor is allowed. With it off, the screen is held to the
                                    // sensor form of its current orientation, so it can flip 180
                                    // degrees but not switch between portrait and landscape. Each
                                    // setting is applied only when it differs from the one already
                                    // requested.
                                    Configuration config = activity.getResources().getConfiguration();
                                    if (isAutoRotate(activity)) {
                                        if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                        }
                                    } else {
                                        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                        }
                                    }
                                }
                            },
                1000,
                3000
        );
    }

    /**
     * Results delivered through AsyncResponse are ignored.
     */
    @Override
    public void processFinish(String output) {
    }
}
