package tw.net.renneno.hongu.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import org.json.JSONException;

import tw.net.renneno.hongu.general.downloadcenter.DownloadManager;
import tw.net.renneno.hongu.general.downloadcenter.DownloadQueue;

/**
 * When the user leaves the app, pauses every downloading job and saves the job list to
 * totalList.txt, which DownloadQueue reads back at the next start.
 */
public class HonguActivityEventReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if ("HonguActivity.onUserLeaveHint".equals(intent.getAction())) {
      // Pausing first means the saved list records the jobs as paused.
      DownloadManager.getManager(context).pauseAllJob();
      try {
        DownloadQueue.getQueue().saveTotalJobToFile();
      } catch (IOException | JSONException e) {
        // A failed save is only logged; the jobs stay paused.
        e.printStackTrace();
      }
    }
  }
}
