/*
 * Uploads files the user picked in the web page to a server over OkHttp, then asks the server to
 * confirm them. The page calls initFile, which stores its arguments and callback in fields and
 * checks storage permissions. It then either starts the upload or waits for
 * onRequestPermissionResult, which starts it with those stored values. startUploadFile runs on a
 * background thread: compareUploadUrl matches picked URIs to the page's file records,
 * uploadFileInOkHttp posts each file to a temporary store, and uploadFileToServer sends the
 * confirm request and makes the page clear its loading mask. The static isUpload flag and thread
 * field let stopUpload interrupt a running upload.
 */
package tw.net.renneno.hongu.general.plugins;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.HonguActivity;

public class FileUpload extends HonguPluginBase{
    /**
     * Both storage permissions are requested together whenever either of them is missing.
     */
    private static final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * args and callbackContext must be saved before the permission check. If permission has to be
     * asked for, onRequestPermissionResult starts the upload later from these fields.
     */
    public void initFile(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException{
        this.callbackContext = callbackContext;
        this.args = args;
        if(this.isAgreeStoragePermission(this)){
            this.startUploadFile(args,callbackContext);
        }
    }

    public void startUploadFile(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException {
        // args hold, in order: sid, isCourse, enrollmentId, a JSON array of file records, op,
        // reportId, the temporary-store URL and the report URL. A missing or wrongly typed entry
        // throws JSONException before any thread starts.
        final String sid = args.getString(0);
        final String isCourse = args.getString(1);
        final String enrollmentId = args.getString(2);
        final JSONArray fileData = args.getJSONArray(3);
        final String op = args.getString(4);
        final String reportId = args.getString(5);
        final String toTempFileStoreUrl = args.getString(6);
        final String uploadToReportUrl = args.getString(7);

        // Each OkHttp call blocks, so the work runs on its own thread; the thread is kept in the
        // static field so stopUpload can interrupt it.
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // compareUploadUrl must fill fileUploadList before it is passed on below.
                    compareUploadUrl(fileData);
                    // isUpload is true only while the uploads run, and that is the only time
                    // stopUpload interrupts the thread.
                    isUpload = true;
                    uploadFileInOkHttp(sid,isCourse,enrollmentId,op,reportId,fileUploadList,toTempFileStoreUrl,uploadToReportUrl);
                    isUpload = false;
                    // Success is sent once every file has been tried and the confirm request has
                    // been made.
                    FileUpload.this.callbackContext.success();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void uploadFileInOkHttp(final String sid, final String isCourse,final String enrollmentId, String op, String reportId, ArrayList<FileUploadObject> fileUploadList, String toTempFileStoreUrl, String uploadToReportUrl) throws JSONException {
        final HonguActivity activity =
                (HonguActivity) cordova.getActivity();
        // uploadCount starts at 1 and grows by one per successful upload, so it is the 1-based
        // position of the next file. With three files where the first succeeds and the second
        // throws, the error callback gets 2.
        int uploadCount = 1;
        // The client shares cookies with the WebView through WebViewCookieHandler, so each request
        // carries the cookies the WebView holds for that URL. The ten-minute timeouts leave room
        // for large files.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .cookieJar(new WebViewCookieHandler())
                .connectTimeout(10, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .build();
            for(FileUploadObject uploadItem : fileUploadList) {
                Request request;
                try {
                    // Any exception while building or sending this item, other than an I/O error
                    // during the call itself, is caught below. It is reported with the current
                    // count, and the loop moves on to the next file.
                    String filePath = HonguActivity.getPath(uploadItem.getUri());
                    File file = new File(filePath);
                    // The content type is guessed from the file name only, not from the file
                    // contents; a name that gives none is sent as binary.
                    String guessedType = URLConnection.guessContentTypeFromName(filePath);
                    MediaType mediaType = MediaType.parse(guessedType != null ? guessedType : "application/octet-stream");
                    // Each file goes in its own multipart POST. enrollmentId is sent as both
                    // packageId and enrollmentId, and newFileName is the changeName picked by
                    // compareUploadUrl, encoded with encodeUrl.
                    MultipartBody body = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("File_Report", filePath,
                            RequestBody.create(mediaType, file))
                            .addFormDataPart("isCourse",isCourse)
                            .addFormDataPart("packageId",enrollmentId)
                            .addFormDataPart("enrollmentId",enrollmentId)
                            .addFormDataPart("newFileName", encodeUrl(uploadItem.getNewFileName()))
                            .addFormDataPart("isApp","1")
                            .addFormDataPart("op",op)
                            .addFormDataPart("reportId",reportId)
                            .build();

                    request = new Request.Builder()
                            .url(toTempFileStoreUrl)
                            .post(body)
                            .build();
                    try {
                        // try-with-resources closes the response; a non-2xx answer just leaves the
                        // count unchanged.
                        try (Response response = client.newCall(request).execute()) {
                            if (response.isSuccessful()) {
                                ++uploadCount;
                            }
                        }
                    } catch (IOException e) {
                        // An I/O failure on one file is only logged: the loop continues and the
                        // count is not raised.
                        Log.d("[DEBUG]","File Upload are Stop");
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.callbackContext.error(uploadCount);
                }
            }
            // The confirm request is sent once after the loop, whatever happened to the single
            // files.
            uploadFileToServer(client,isCourse,enrollmentId,uploadToReportUrl);
            //reset Cache for file selected
            activity.fileUploadUri = null;
            // Clearing the list means the next run starts from a fresh compareUploadUrl.
            this.fileUploadList = null;
    }

    public void uploadFileToServer(OkHttpClient client, String isCourse, String enrollmentId, String uploadToReportUrl){
        // The query is appended with '?', so uploadToReportUrl must carry no query of its own, and
        // isCourse and enrollmentId go in unencoded. For example, a base ending in /r with
        // isCourse 1 and enrollmentId 42 gives /r?op=confirm_temp&isCourse=1&enrollmentId=42.
        uploadToReportUrl = uploadToReportUrl + "?op=confirm_temp&isCourse="+ isCourse +"&enrollmentId="+ enrollmentId;
        // No method is set, so OkHttp sends a GET.
        final Request uploadToReport = new Request.Builder()
                .url(uploadToReportUrl)
                .build();
        try {
            // The response is closed unread. The mask is cleared whenever the call returns without
            // an I/O error, whatever the HTTP status.
            client.newCall(uploadToReport).execute().close();
            clearAlreadyListLoadingMask();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridges OkHttp's cookie handling to the WebView's CookieManager, so cookies set by either
     * side are seen by the other.
     */
    public class WebViewCookieHandler implements CookieJar {
        android.webkit.CookieManager mCookieManager = android.webkit.CookieManager.getInstance();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            String urlString = url.toString();
            for (Cookie cookie : cookies) {
                // Each cookie is written back in Set-Cookie form under the full request URL.
                mCookieManager.setCookie(urlString, cookie.toString());
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            String urlString = url.toString();
            // CookieManager gives all cookies for the URL as one 'name=value; name=value' string,
            // or null when there are none.
            String cookiesString = mCookieManager.getCookie(urlString);

            if (cookiesString != null && !cookiesString.isEmpty()) {
                // Splitting on ';' gives one piece per cookie: 'a=1; b=2' becomes 'a=1' and '
                // b=2', and each piece is parsed against the request URL.
                String[] cookieHeaders = cookiesString.split(";");
                List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);
                for (String header : cookieHeaders) {
                    cookies.add(Cookie.parse(url, header));
                }
                return cookies;
            }
            return Collections.emptyList();
        }
    }
    /**
     * Looks up a MIME type from the extension at the end of the URL, and returns null when no type
     * is found for it.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Percent-encodes the name except for the listed characters, which stay as they are. For
     * example, 'my report.pdf' becomes 'my%20report.pdf', while '/' and '%' pass through.
     */
    public static String encodeUrl(String filename){
        return  Uri.encode(filename,"-![.:/,%?&=]");
    }

    /**
     * Tells the page's FileUpload controller to drop its loading mask and reload its list. The
     * script must load on the UI thread, so a short-lived thread only posts the runnable there.
     */
    public void clearAlreadyListLoadingMask(){
        new Thread(new Runnable() {
            public void run() {
                HonguActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HonguActivity.getInstance().getAppView().loadUrl("javascript:General.app.getController('General.controller.base.fileupload.FileUpload').clearAlreadyListLoadingMask().reloadAlreadyList();");
                    }
                });
            }
        }).start();
    }

    /**
     * Returns true when both storage permissions are held. Otherwise it requests them with code 0
     * and returns false, leaving onRequestPermissionResult to continue.
     */
    private boolean isAgreeStoragePermission(CordovaPlugin plugin) {
        boolean agreed =true;
        if(!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) || !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                cordova.requestPermissions(plugin, 0, permissions);
                agreed = false;
        }
        return agreed;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        boolean grantResultStatus = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                grantResultStatus = false;
            }
        }
        if (grantResults.length > 0) {
            if (grantResultStatus) {
                try {
                    // Restarts from the args and callback stored by initFile.
                    this.startUploadFile(args,callbackContext);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                callbackContext.error("PERMISSION DENIED");
            }
        }
    }

    /**
     * Builds fileUploadList by pairing each picked URI in FileListService.FILES_URI with the first
     * record in tempFiles whose originName equals the file's name. That record's changeName
     * becomes the upload name. For example, a URI for .../a.pdf and the record {originName: a.pdf,
     * changeName: x.pdf} give one item (uri, x.pdf); a URI with no match is left out.
     */
    public void compareUploadUrl(JSONArray tempFiles){
        fileUploadList = new ArrayList<FileUploadObject>();
        // With no list fetched, or after removeAll, no file is picked.
        for (int i =0 ; FileListService.FILES_URI != null && i < FileListService.FILES_URI.size();i++){
            // A failure on one URI is caught here, so the remaining URIs are still tried.
            try {
                File f = new File(HonguActivity.getPath(FileListService.FILES_URI.get(i)));
                for (int j = 0 ; j<tempFiles.length(); j++){
                    String newName = f.getName();
                    Object oldName = tempFiles.getJSONObject(j).get("originName");//報告原始名
                    if (Objects.equals(oldName, newName)) {
                        FileUploadObject item = new FileUploadObject();
                        item.init(FileListService.FILES_URI.get(i),tempFiles.getJSONObject(j).get("changeName").toString());
                        fileUploadList.add(item);
                        break;
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Interrupts the upload thread only while isUpload is set, and sends success in every case.
     */
    public void stopUpload(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(isUpload){
            if(thread != null){
                thread.interrupt();
            }
        }
        callbackContext.success();
    }

    /**
     * Pairs a picked file's URI with the name it is uploaded under.
     */
    public class FileUploadObject{
        private Uri uri;
        private String newFileName;

        public void init(Uri uri, String newFileName){
            this.uri = uri;
            this.newFileName = newFileName;
        }
        public Uri getUri(){
            return this.uri;
        }
        public String getNewFileName(){
            return this.newFileName;
        }
    }

    /**
     * These are static, so the flag and the thread are shared by all instances, and stopUpload
     * acts on the most recent upload thread.
     */
    public static boolean isUpload = false;
    public static Thread thread;
    /**
     * Saved by initFile so a permission callback can resume with them.
     */
    public CallbackContext callbackContext;
    public JSONArray args;
    /**
     * Set by compareUploadUrl and set to null after each upload run.
     */
    public ArrayList<FileUploadObject> fileUploadList;
}
