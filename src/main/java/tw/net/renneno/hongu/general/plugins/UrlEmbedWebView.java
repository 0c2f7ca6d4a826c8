/*
 * Lets the page show, hide, point and position a second, URL-based web view held by HonguActivity.
 * Each action posts its work to the UI thread and returns at once without calling the callback.
 * The methods are static, and the reflection in HonguPluginBase still finds them.
 */
package tw.net.renneno.hongu.general.plugins;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.HonguActivity;

public class UrlEmbedWebView extends HonguPluginBase {
    public static void show(JSONArray args, CallbackContext callbackContext) throws JSONException {
        HonguActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HonguActivity.showUrlWebView();
            }
        });
    }

    public static void hide(JSONArray args, CallbackContext callbackContext) throws JSONException {
        HonguActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HonguActivity.hideUrlWebView();
            }
        });
    }

    public static void setUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
        final String url = args.getString(0);
        HonguActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HonguActivity.setUrlWebViewUrl(url);
            }
        });
    }

    public static void setTopMargin(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only the exact string 'true' picks the tablet margin; 'TRUE', '1' or anything else gets
        // the default margin.
        final String isTablet = args.getString(0);
        HonguActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("true".equals(isTablet)) {
                    HonguActivity.setTopMarginByTablet();
                } else {
                    HonguActivity.setTopMargin();
                }
            }
        });
    }
}
