/*
 * Sets the app icon's badge count through ShortcutBadger.
 */
package tw.net.renneno.hongu.general.plugins;

import android.os.Build;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class ShortcutBadge extends HonguPluginBase{
    public ShortcutBadge(){

    }
    public void setBadge(JSONArray args,CallbackContext callbackContext) throws JSONException {
        if(!Build.MANUFACTURER.equalsIgnoreCase("lge")){
            // args[0] must be a numeric string. A non-number throws NumberFormatException, which
            // the base class sends to the callback as an error. Devices whose maker is lge skip
            // the badge but still get success.
            ShortcutBadger.applyCount(cordova.getActivity().getApplicationContext(), Integer.parseInt(args.getString(0)));
        }
        callbackContext.success();
    }
}
