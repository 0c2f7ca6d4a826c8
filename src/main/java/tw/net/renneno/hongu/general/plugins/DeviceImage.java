/*
 * Captures a rectangle of the app's web view as a JPEG and returns it to the page as Base64 text.
 * takeScreenShot turns the page's coordinates into pixels, captureScreen crops the view's drawing
 * cache, and convertBMPtoBase64 encodes the crop. A rectangle that does not fit comes back as an
 * error.
 */
package tw.net.renneno.hongu.general.plugins;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.HonguActivity;

public class DeviceImage extends HonguPluginBase {
    // 實現裝置截圖
    private Bitmap captureScreen(int x, int y, int w, int h) {
        // The drawing cache is built, cropped and destroyed within one call. A crop outside the
        // cached bitmap, or one with zero or negative size, throws IllegalArgumentException, which
        // is swallowed so that null is returned.
        View screenView = HonguActivity.getInstance().getAppView();
        screenView.setDrawingCacheEnabled(true);
        screenView.buildDrawingCache();
        Bitmap screenBitmap = screenView.getDrawingCache();
        Bitmap resultBitmap = null;

        try {
            resultBitmap = Bitmap.createBitmap(screenBitmap, x, y, w, h);
        } catch (IllegalArgumentException e) {

        }

        screenView.destroyDrawingCache();
        return resultBitmap;
    }

    private String convertBMPtoBase64(Bitmap image, int quality) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Quality runs from 0 to 100 as JPEG compression expects; Base64.DEFAULT wraps its output
        // with line breaks.
        image.compress(Bitmap.CompressFormat.JPEG, quality, result);
        byte[] byteArray = result.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public void takeScreenShot(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Fewer than four arguments gives an error and no capture.
        if (args.length() < 4) {
            callbackContext.error("less parameter");
        }
        else {
            DisplayMetrics displayMetrics = HonguActivity.getInstance().getApplication().getResources().getDisplayMetrics();

            // Arguments are in density-independent units and are scaled to pixels. With density
            // 2.0, x = 10 becomes 20; the cast drops any fraction, so 3 at density 1.5 gives 4.
            int x = (int) (args.getInt(0) * displayMetrics.density);
            int y = (int) (args.getInt(1) * displayMetrics.density);
            int w = (int) (args.getInt(2) * displayMetrics.density);
            int h = (int) (args.getInt(3) * displayMetrics.density);
            // Argument 4 is the JPEG quality, 100 when the page leaves it out.
            int quality = args.optInt(4, 100);

            Bitmap image = captureScreen(x, y, w, h);

            if (image != null) {
                String base64Result = convertBMPtoBase64(image, quality);
                callbackContext.success(base64Result);
            } else {
                callbackContext.error("if the x, y, width, height values are outside of the dimensions of the source bitmap, or width is <= 0, or height is <= 0");
            }
        }
    }
}
