/*
 * Opens a document URL or local path from script in a suitable viewer. setUrl normalises the path,
 * decrypts a local file's folder when an encrypted copy exists, and routes by extension to a
 * bundled PDF viewer page, an external office app, or an in-app web view. The URL, watermark
 * settings and callback are kept in fields, because the office route can finish later: after a
 * background download through processFinish, or after a storage permission prompt through
 * onRequestPermissionResult. Errors go back to the callback as small integer codes.
 */
package tw.net.renneno.hongu.general.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.AsyncResponse;
import tw.net.renneno.hongu.general.Common;
import tw.net.renneno.hongu.general.DownloadTask;
import tw.net.renneno.hongu.general.HonguActivity;
import tw.net.renneno.hongu.general.WebViewActivity;

public class EmbedWebView extends HonguPluginBase implements AsyncResponse {
    /**
     * Storage permissions requested together before a remote office file is downloaded; both must
     * be granted.
     */
    private static final String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Callback of the latest setUrl call. The later async steps answer through it, so a new call
     * replaces the callback that a pending download would reply to.
     */
    public CallbackContext callbackContext;
    private File sdCardRoot;
    private final String filePath;
    private final File fileDir;
    public Boolean isUseWatermark;
    public String str;
    public String watermarkSrc;
    public String openFileUrl;
    /**
     * Integer codes sent as the error payload: no app for the file type, empty download result,
     * network failure, unknown MIME type, and denied permission.
     */
    private static final int MSG_NO_PLAYER = 1;
    private static final int MSG_DOWNLOAD_ERROR = 2;
    private static final int MSG_NETWORK_ERROR = 3;
    private static final int MSG_MIME_TYPE_ERROR = 4;
    private static final int MSG_PERMISSION_ERROR = 5;

    public EmbedWebView(){
        // Root of the external storage.
        this.sdCardRoot = Environment.getExternalStorageDirectory();
        filePath = "/download/tw.net.renneno.hongu.general/";
        fileDir = new File(this.sdCardRoot + filePath);
    }

    /**
     * Arguments are either [url, page] or [url, useWatermark, page, watermarkSrc]. The page is
     * read only for PDF URLs, and the watermark source only in the four-item form.
     */
    public void setUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
        int length = args.length();
        String url = args.getString(0);
        // Spaces are replaced with underscores before any lookup, so both the .enc check and the
        // viewer use the replaced path.
        url = url.replace(" ","_");
        this.openFileUrl = url;
        this.callbackContext = callbackContext;
        // For a local path that has an encrypted sibling named path plus .enc, the folder prefix
        // is handed to decryptAllFile before the file is opened. For /data/a/Zipped/b/c.pdf, the
        // index of /Zipped/ plus 8, that segment's length, gives /data/a/Zipped/; without that
        // segment, the prefix ends at the last slash.
        if(!url.toLowerCase().startsWith("http")) {
            File encryptFile = new File(url + ".enc");
            if (encryptFile.exists()) {
                int zippedIndex = url.indexOf("/Zipped/");
                if (zippedIndex != -1) {
                    zippedIndex += 8;
                    Common.getInstance().decryptAllFile(cordova.getActivity(), url.substring(0, zippedIndex));
                } else {
                    zippedIndex = url.lastIndexOf("/") + 1;
                    Common.getInstance().decryptAllFile(cordova.getActivity(), url.substring(0, zippedIndex));
                }
            }
        }
        // Example: the four arguments ["/x/r.pdf", true, "3", src] give the page "#3" and open
        // /x/r.pdf#3. For a non-PDF URL the page stays #1 but is never appended.
        String page = "#1";
        if(length==4) {
            this.isUseWatermark = args.getBoolean(1);
            if(url.toLowerCase().contains(".pdf")) page = "#"+args.getString(2);
            this.watermarkSrc = args.getString(3);
        }else {
            if(url.toLowerCase().contains(".pdf")) page = "#"+args.getString(1);
            this.isUseWatermark = false;
        }
        // Matching is by substring, so a name such as a.pdf.txt still takes the PDF route. .doc
        // must end the URL or come just before a question mark, while the other office extensions
        // may appear anywhere in it.
        if (url.toLowerCase().contains(".pdf")) {
            setPdfUrl(url+page);
        } else if (url.toLowerCase().contains(".doc?") ||
                url.toLowerCase().endsWith(".doc") ||
                url.toLowerCase().contains(".docx") ||
                url.toLowerCase().contains(".ppt") ||
                url.toLowerCase().contains(".pptx") ||
                url.toLowerCase().contains(".pps") ||
                url.toLowerCase().contains(".ppsx") ||
                url.toLowerCase().contains(".xls") ||
                url.toLowerCase().contains(".xlsx")) {
            setOfficeUrl(url);
        } else {
            setOtherUrl(url);
        }
    }

    /**
     * Runs the download on the shared AsyncTask pool; because this object is the task's delegate,
     * the result arrives in processFinish.
     */
    private void executeDownloadTask(String openFileUrl) {
        DownloadTask asyncTask = new DownloadTask();
        asyncTask.delegate = this;
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,openFileUrl);
    }

    private void setOtherUrl(String url) {
        Activity activity = cordova.getActivity();
        String path = url;
        if (url.startsWith("/")) {
            path = "file://"+url;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        Uri uri = Uri.parse(path);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("isUseWatermark", this.isUseWatermark);
        if(this.isUseWatermark) intent.putExtra("watermarkSrc", this.watermarkSrc);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        activity.startActivity(intent);
        this.callbackContext.success();
    }

    /**
     * Loads the bundled pdf.js viewer page with the document passed in its file query parameter,
     * keeping the #page fragment from setUrl.
     */
    private void setPdfUrl(String url) {
        HonguActivity activity = (HonguActivity) cordova.getActivity();
        //path example: ?=pdf.pdf or ?=file://pdf.pdf
        String path = (url.startsWith("/")) ? "file:///android_asset/www-general/lib/PdfJS/viewer.html?file=file://"+url : "file:///android_asset/www-general/lib/PdfJS/viewer.html?file="+url;
        Intent intent = new Intent(activity, WebViewActivity.class);
        Uri uri = Uri.parse(path);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("isUseWatermark", this.isUseWatermark);
        // With a watermark, the intent and callback go to Watermark, and this method neither
        // starts the activity nor answers the callback itself.
        if(this.isUseWatermark) {
            new Watermark().getWatermark(watermarkSrc, activity, intent, callbackContext);
        }else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            activity.startActivity(intent);
            this.callbackContext.success();
        }
    }

    /**
     * A remote office file is downloaded first. If storage permission is missing, a prompt is
     * raised and the download resumes in onRequestPermissionResult, so the callback gets no answer
     * until then.
     */
    private void setOfficeUrl(String url) {
        if (url.startsWith("http")) {
            /**
             * Check Android version up 6.0 need request two permissions
             */
            if(isAgreeStoragePermission(this))executeDownloadTask(url);
        }else{
            processFinish(url);//local file path
        }
    }

    /**
     * Receives either the downloaded file path or the local path passed on by setOfficeUrl; an
     * empty path means the download produced no file.
     */
    @Override
    public void processFinish(String openPath) {
        if(!openPath.equalsIgnoreCase("")) {
            // A PDF path only reports success; nothing is opened here.
            if (openPath.toLowerCase().endsWith(".pdf")) {
                this.callbackContext.success();
            } else {
                String mimeType = Common.getInstance().getOfficeMIMEType(openPath);
                if(!mimeType.equals("")) {
                    try {
                        Activity thisActivity = cordova.getActivity();
                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        Uri data;
                        //Permission fix android 7.0 support
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            data = FileProvider.getUriForFile(thisActivity, "tw.net.renneno.ctms.QBurger.provider", new File(openPath));//Need setting AndroidManifest for android 7.0
                            newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            data = Uri.fromFile(new File(openPath));
                        }

                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        newIntent.setDataAndType(data, mimeType);
                        thisActivity.startActivity(newIntent);
                        this.callbackContext.success();
                    } catch (ActivityNotFoundException e) {
                        this.callbackContext.error(MSG_NO_PLAYER);
                    }
                }else{
                    this.callbackContext.error(MSG_MIME_TYPE_ERROR);
                }
            }
        }else{
            this.callbackContext.error(MSG_DOWNLOAD_ERROR);
        }

    }

    /**
     * When either permission is missing, both are requested with request code 0 and false is
     * returned. The caller then stops, and the answer arrives later in onRequestPermissionResult.
     */
    private boolean isAgreeStoragePermission(CordovaPlugin plugin) {
        //runtime storage permissions for Android 6.0 and up
        if(cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)&&
                cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))return true;
        else{
            cordova.requestPermissions(plugin, 0, permissions);
            return false;
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        boolean permitAll = true;
        for (int i :grantResults) {
            if(i==PackageManager.PERMISSION_DENIED){
                permitAll = false;
                break;
            }
        }
        // An empty result array, as when the prompt is interrupted, sends no reply at all. A
        // single denial rejects the whole request.
        if(grantResults.length>0){
            if (permitAll) {
                executeDownloadTask(this.openFileUrl);
            } else
                this.callbackContext.error(MSG_PERMISSION_ERROR);
        }
    }

}
