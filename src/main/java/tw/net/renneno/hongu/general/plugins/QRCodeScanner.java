/*
 * Starts a ZXing-based scanner for the camera direction the page names, first getting the camera
 * permission when needed. startQRCodeScanner saves the callback, then either builds the scanner at
 * once or requests permission. onRequestPermissionResult then builds the scanner after a grant or
 * reports an error after a denial.
 */
package tw.net.renneno.hongu.general.plugins;

import android.Manifest;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.zxing.ZxingService;

public class QRCodeScanner extends HonguPluginBase {
    private CallbackContext callbackContext;
    private static String cameraDirection = "OFF";
    private final static int REQ_CODE = 0;
    private static final String CAMERA = Manifest.permission.CAMERA;

    private ZxingService zxingService;

    public QRCodeScanner() {
    }

    public void startQRCodeScanner(final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // cameraDirection is static, so it is shared by every instance. The value is kept so the
        // permission callback can use the same camera.
        cameraDirection = args.getString(0);
        this.callbackContext = callbackContext;
        if (cordova.hasPermission(CAMERA)) {
            this.initScanner(cameraDirection);
        } else {
            this.getCameraPermission(REQ_CODE);
        }
    }

    /**
     * Replaces any earlier scanner service and reports success to the saved callback.
     */
    private void initScanner(String cameraId) {
        zxingService = new ZxingService(cordova.getActivity(), cameraId);
        callbackContext.success();
    }

    private void getCameraPermission(int requestCode) {
        cordova.requestPermission(this, requestCode, CAMERA);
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
                this.initScanner(cameraDirection);
            } else {
                callbackContext.error("PERMISSION DENIED");
            }
        }
    }
}
