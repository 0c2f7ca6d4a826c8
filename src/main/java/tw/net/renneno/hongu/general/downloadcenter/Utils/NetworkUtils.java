/*
 * Static helpers for a connectivity check and for deriving a file name from a URL string.
 */
package tw.net.renneno.hongu.general.downloadcenter.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/**
 * Network utilities
 */
public class NetworkUtils {
    /**
     * Check whether the network is available
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;

        NetworkInfo[] info = cm.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                // Any network that is connected or still connecting counts as available; a missing
                // ConnectivityManager or an empty list counts as unavailable.
                if (info[i].getState() == NetworkInfo.State.CONNECTED
                        || info[i].getState() == NetworkInfo.State.CONNECTING) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the file name from the url
     */
    public static String getFileNameFromUrl(String url) {
        String filename;
        int endIndex = url.indexOf('?');
        // For a URL ending in /dir/app.apk?v=2, the slash search starts at the ?, so the name is
        // app.apk; a ? at index 0 or 1 is treated as absent.
        if (endIndex > 1) {
            filename = url.substring(url.lastIndexOf('/', endIndex) + 1, endIndex);
        } else {
            filename = url.substring(url.lastIndexOf('/') + 1);//如果url中没有包含?，则直接获取url最后一个斜线后的文字---获得filename
        }
        // A URL ending in a slash leaves an empty name, which is replaced by a random UUID with an
        // .apk suffix.
        if (filename == null || "".equals(filename.trim())) {
            filename = UUID.randomUUID() + ".apk";
        }
        return filename;
    }

}
