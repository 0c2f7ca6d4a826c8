/*
 * Answers the screenTrack action from the page without doing anything or sending any callback
 * result.
 */
package tw.net.renneno.hongu.general.plugins;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class GoogleAnalytics extends HonguPluginBase{
    public GoogleAnalytics(){

    }

    public void screenTrack(JSONArray args, CallbackContext callbackContext)throws JSONException {

    }
}
