/*
 * Starts a ZXing barcode scan and reads its result back. The constructor launches the scan at
 * once, so the activity's onActivityResult must hand its arguments to getResult.
 */
package tw.net.renneno.hongu.general.zxing;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ZxingService {

    public ZxingService(Activity activity, String cameraDirection) {

        IntentIntegrator integrator = new IntentIntegrator(activity);

        // "ON" selects camera 1; any other value selects camera 0.
        int cameraId = cameraDirection.equals("ON") ? 1 : 0;
        integrator.setCameraId(cameraId);
        integrator.initiateScan();
    }

    public static String getResult(int requestCode, int resultCode, Intent data) {

        IntentResult result = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, data);

        // A null result means the activity result did not come from this scan.
        if (result != null) {
            return result.getContents();
        }

        return null;
    }
}
