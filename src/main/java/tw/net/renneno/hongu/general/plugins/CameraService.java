/*
 * Sends the activity's display metrics to the page as DisplayMetrics.toString text, not as
 * separate JSON fields.
 */
package tw.net.renneno.hongu.general.plugins;

import android.util.DisplayMetrics;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class CameraService extends HonguPluginBase {
    public void getDisplayMetrics(JSONArray args, CallbackContext callbackContext) throws JSONException {
        DisplayMetrics displayMetrics = cordova.getActivity().getResources().getDisplayMetrics();

        callbackContext.success(displayMetrics.toString());

    }
}
