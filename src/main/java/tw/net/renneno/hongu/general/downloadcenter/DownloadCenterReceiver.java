/*
 * Handles the download-complete broadcast by passing the intent to DownloadManager, then calls the
 * page's HonguPlugin.DownloadCenter.fireComplete with the job id on the main activity's UI thread.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tw.net.renneno.hongu.general.HonguActivity;

public class DownloadCenterReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, Intent intent) {
    String action = intent.getAction();
    if ("DownloadCenterJob.DownloadComplete".equals(action)) {
      final String jobId = intent.getStringExtra("jobId");
      DownloadManager.getManager(context).didDownloadComplete(intent);
      // loadUrl on the app view must run on the UI thread, while onReceive may be called
      // elsewhere.
      HonguActivity.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // A missing jobId becomes the text "null", and escapeJs keeps the id inside the
          // single-quoted JS literal.
          HonguActivity.getInstance().getAppView().loadUrl("javascript:HonguPlugin.DownloadCenter.fireComplete('" + escapeJs(String.valueOf(jobId)) + "')");
        }
      });
    }
  }

  private static String escapeJs(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '%'
          || c < 0x20 || c == '\u2028' || c == '\u2029')
        sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
      else
        sb.append(c);
    }
    return sb.toString();
  }

}
