/*
 * Dispatches each Cordova action by reflection to a public method of the same name on the plugin
 * subclass, taking (JSONArray, CallbackContext). For example, the action setBadge runs
 * ShortcutBadge.setBadge. An action with no such method is logged and returns false.
 */
package tw.net.renneno.hongu.general.plugins;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class HonguPluginBase extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            // getMethod finds only public methods, static ones included, and needs these exact
            // parameter types.
            Method method = this.getClass().getMethod(action, JSONArray.class, CallbackContext.class);

            // For a static method the target object is ignored.
            method.invoke(this, args, callbackContext);

            return true;
        } catch (NoSuchMethodException e) {
            LOG.e(CordovaActivity.TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            LOG.e(CordovaActivity.TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            LOG.e(CordovaActivity.TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            LOG.e(CordovaActivity.TAG, e.toString());
            e.printStackTrace();
            // An exception thrown inside the called method goes to the callback as its error.
            callbackContext.error(e.getCause().toString());
            return true;
        }

        // Returning false makes Cordova report the action as invalid.
        return false;
    }
}
