package tw.net.renneno.hongu.general.plugins;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

import tw.net.renneno.hongu.general.biometricprompt.BiometricPromptComponent;

/**
 * Shows the system's fingerprint prompt; success, failure and errors reach the callback.
 */
public class BiometricAuth extends HonguPluginBase {
    /**
     * Sent when a touch was not recognised; no BiometricPrompt error code uses -1.
     */
    public static final int ERROR_AUTHENTICATION_FAILED = -1;

    public void authenticate(JSONArray args, final CallbackContext callbackContext) {
        // The prompt is built on the UI thread, as Android dialogs require; the component passes
        // the result to callbackContext.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new BiometricPromptComponent().onCreate(cordova.getActivity(), callbackContext);
            }
        });
    }
}
