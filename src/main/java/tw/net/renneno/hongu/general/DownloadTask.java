package tw.net.renneno.hongu.general;

import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.net.renneno.hongu.general.downloadcenter.Utils.NetworkUtils;

/**
 * Downloads one file into the temp folder under external storage, the one that
 * DownloadManager.deleteTempFile empties, and hands the saved path to the delegate, or "" on any
 * failure.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {
  public AsyncResponse delegate = null;

  @Override
  protected String doInBackground(String... urls) {
    String urlStr = urls[0];
    File folder = new File(Environment.getExternalStorageDirectory() + "/download/tw.net.renneno.hongu.general/");
    // The name comes from the URL, so a second download with the same name overwrites the first.
    File file = new File(folder, NetworkUtils.getFileNameFromUrl(urlStr));
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(urlStr).openConnection();
      // Sends the WebView's cookies for this URL, as the page's session needs them.
      conn.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(urlStr));
      // Any status outside 200–299 fails before the folder or file is touched, so nothing is left
      // behind.
      if (conn.getResponseCode() / 100 != 2) {
        return "";
      }
      // Made only now, after the server has answered with a 2xx status.
      folder.mkdirs();
      InputStream is = conn.getInputStream();
      OutputStream os = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
          os.write(buffer, 0, n);
        }
      } finally {
        os.close();
        is.close();
      }
      return file.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
      // Removes a partly written file, so a failed download leaves nothing in the temp folder.
      file.delete();
      return "";
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(String result) {
    // Runs on the UI thread with the result of doInBackground.
    delegate.processFinish(result);
  }
}
