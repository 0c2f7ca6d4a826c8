/*
 * Works on folders inside the public Pictures directory for the page. getDirectory hands back a
 * folder's absolute path, and clearDirectory deletes the files in it and asks the media scanner to
 * refresh. Both resolve the given name against Pictures and, through isInsideDirectory, refuse any
 * name whose canonical path lands outside it.
 */
package tw.net.renneno.hongu.general.plugins;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class DirectoryService extends HonguPluginBase {

    public void clearDirectory(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String folder = args.getString(0);

        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File path = new File(baseDir, folder);
        Intent intent = new Intent();
        Uri uri = Uri.fromFile(path);

        try {
            // The check sits inside the try because getCanonicalPath can throw IOException, which
            // then comes back to the page as an error.
            if (!isInsideDirectory(baseDir, path)) {
                callbackContext.error("folder is outside of the pictures directory");
                return;
            }

            // Only an existing path is cleared and answered; when it does not exist, neither
            // success nor error is sent.
            if(path.exists()) {
                // Only direct children are deleted, and the delete results are not checked, so a
                // child folder that still holds files stays. If path is a plain file, listFiles
                // returns null and the resulting exception is reported through the catch.
                for (File f : path.listFiles()) {
                    f.delete();
                }

                // API 19 and up ask the media scanner to scan the folder's URI; older versions
                // broadcast ACTION_MEDIA_MOUNTED with it instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                } else {
                    intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                }

                intent.setData(uri);
                cordova.getActivity().sendBroadcast(intent);

                callbackContext.success();
            }
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    /**
     * Hands back the absolute path of the named folder under the public Pictures directory,
     * without making it; a name that points outside is refused, as in clearDirectory.
     */
    public void getDirectory(JSONArray args, CallbackContext callbackContext) throws JSONException {
        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File path = new File(baseDir, args.getString(0));
        try {
            if (!isInsideDirectory(baseDir, path)) {
                callbackContext.error("folder is outside of the pictures directory");
                return;
            }
            callbackContext.success(path.getAbsolutePath());
        } catch (IOException e) {
            callbackContext.error(e.toString());
        }
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first; for example, folder
     * ../DCIM resolves beside Pictures and is refused. The separator is appended so that a sibling
     * such as Pictures2 does not pass as inside Pictures, while Pictures itself does pass.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }
}
