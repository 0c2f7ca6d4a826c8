package tw.net.renneno.hongu.general.plugins;

import android.util.DisplayMetrics;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.HonguActivity;

/**
 * Sends the display metrics to the page as DisplayMetrics.toString text, not as structured values.
 */
public class CameraService extends HonguPluginBase {
    public void getDisplayMetrics(JSONArray argsContext, CallbackContext callbackContext) throws JSONException {
        HonguActivity cordovaActivity = (HonguActivity) cordova.getActivity();

        DisplayMetrics displayMetrics = cordovaActivity.getResources().getDisplayMetrics();

        callbackContext.success(displayMetrics.toString());

    }
}
