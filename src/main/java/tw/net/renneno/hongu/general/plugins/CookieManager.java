/*
 * Lets the page write, blank and wipe cookies in the WebView's shared cookie store; each call
 * replies success once the store has been told.
 */
package tw.net.renneno.hongu.general.plugins;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class CookieManager extends HonguPluginBase {
    public void setCookie(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String url = args.getString(0);
        String name = args.getString(1);
        String value = args.getString(2);

        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();//获取cookie管理器
        // Written as name=value for the given URL; no attributes such as path or expiry are added.
        cookieManager.setCookie(url, name+"="+value );//设置cookie

        callbackContext.success();
    }

    public void removeCookie(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String url = args.getString(0);
        String name = args.getString(1);

        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();//获取cookie管理器
        // Removal sets the cookie to an empty value for that URL instead of deleting the entry.
        cookieManager.setCookie(url, name+"=" );//设置cookie

        callbackContext.success();
    }

    public void clearAllCookie(JSONArray args, CallbackContext callbackContext) {
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();//获取cookie管理器
        cookieManager.removeAllCookie();
        callbackContext.success();
    }
}
