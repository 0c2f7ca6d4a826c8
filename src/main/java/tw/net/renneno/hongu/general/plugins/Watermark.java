/*
 * Fetches a watermark file address from a server on a background thread, then launches a given
 * activity with that address attached. getWatermark starts a thread that calls watermarkHttp. That
 * method POSTs to the URL with the WebView's cookies and reads data.file from the JSON reply. The
 * intent gets the result as "watermarkSrc", the activity is started and the Cordova callback is
 * told success. On any failure watermarkHttp returns an empty string, yet the activity still
 * starts and success is still reported.
 */
package tw.net.renneno.hongu.general.plugins;

import android.content.Intent;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

import tw.net.renneno.hongu.general.HonguActivity;

public class Watermark extends HonguPluginBase {

    public void getWatermark(final String urlStr, final HonguActivity honguActivity, final Intent intent, final CallbackContext callbackContext) {
        // The request blocks, so it runs off the caller's thread and the callback is answered from
        // this worker thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String watermarkUrl = watermarkHttp(urlStr);
                intent.putExtra("watermarkSrc", watermarkUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                honguActivity.startActivity(intent);

                callbackContext.success();
            }
        });
        thread.start();
    }

    public String watermarkHttp(String urlStr) {
        String watermarkUrl = "";

        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = null;

            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            }
            else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies the WebView holds for this URL are sent along, so the server sees the web
            // session's login.
            String cookie = cookieManager.getCookie(urlStr);
            conn.setRequestProperty("Cookie", cookie);
            conn.connect();

            InputStreamReader is = new InputStreamReader(conn.getInputStream());
            BufferedReader br = new BufferedReader(is);
            String read = "", result = "";

            // Lines are joined with no separator, which leaves the JSON text parseable.
            while ((read = br.readLine()) != null) {
                result += read;
            }
            br.close();
            conn.disconnect();
            JSONObject returnObj = new JSONObject(result);
            // Expects a reply shaped like {"data":{"file":"..."}}; a missing key throws, and the
            // catch below leaves the result as "".
            JSONObject dataObj = returnObj.getJSONObject("data");

            watermarkUrl = dataObj.getString("file");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return watermarkUrl;
    }
}
