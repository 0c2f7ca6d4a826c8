package tw.net.renneno.hongu.general;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.core.content.FileProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tw.net.renneno.hongu.general.downloadcenter.DownloadManager;
import tw.net.renneno.hongu.general.downloadcenter.DownloadQueue;
import tw.net.renneno.hongu.general.downloadcenter.Utils.SpaceManager;

/**
 * Runs the app the way the phone does: HonguActivity started by Robolectric, and each plugin
 * taken from Cordova's PluginManager as res/xml/config.xml registers it.
 */
public final class Harness {
  private Harness() {
  }

  /**
   * Builds, creates, starts and resumes the activity, then runs what it posted, so the first page
   * load and plugin setup have happened on return.
   */
  public static ActivityController<HonguActivity> launch(Intent intent) {
    ActivityController<HonguActivity> controller = Robolectric.buildActivity(HonguActivity.class, intent).setup();
    idle();
    return controller;
  }

  /** Drops the singletons that an earlier test's app left, as a new process would. */
  public static void reset() throws ReflectiveOperationException {
    // Nulling these makes the next getter build a fresh instance bound to this test's application.
    setStatic(DownloadManager.class, "downloadManager");
    setStatic(DownloadQueue.class, "currentQueue");
    setStatic(SpaceManager.class, "manager");
    // FileProvider keeps the storage folders of the first test that used it.
    ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
  }

  /**
   * Reflection reaches private statics; setAccessible is needed or get/set throws
   * IllegalAccessException.
   */
  private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
    Field declared = type.getDeclaredField(name);
    declared.setAccessible(true);
    return declared;
  }

  private static void setStatic(Class<?> type, String name) throws ReflectiveOperationException {
    field(type, name).set(null, null);
  }

  public static HonguActivity start() {
    return launch(new Intent(Intent.ACTION_MAIN)).get();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The name is the service name from config.xml, not the Java class name.
   */
  public static CordovaPlugin plugin(HonguActivity activity, String name) {
    return ((SystemWebView) activity.getAppView()).getCordovaWebView().getPluginManager().getPlugin(name);
  }

  /** Calls an action as the page would, with the arguments it would send. */
  public static Result call(HonguActivity activity, String plugin, String action, Object... args) throws JSONException {
    Result result = new Result();
    // handled is execute's return value, whether the plugin took the action; the reply arrives
    // through result.
    result.handled = plugin(activity, plugin).execute(action, new JSONArray(args), result);
    return result;
  }

  public static String lastUrl(WebView webView) {
    return shadowOf(webView).getLastLoadedUrl();
  }

  /** Waits, letting the main looper run, until the condition holds or 10 seconds pass. */
  public static boolean waitFor(java.util.function.BooleanSupplier condition) {
    // The deadline uses nanoTime, so wall-clock changes during a run don't shorten or stretch the
    // 10 s.
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    while (!condition.getAsBoolean()) {
      if (System.nanoTime() > end) {
        return false;
      }
      // The looper's clock moves on as the real one does, so timed posts and the tasks' clocks run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return false;
      }
    }
    // One more idle runs anything posted when the condition came true.
    idle();
    return true;
  }

  /** A callback that records what the plugin sent. */
  public static class Result extends CallbackContext {
    public boolean handled;
    /**
     * Volatile because plugins may answer from a worker thread while the test thread polls.
     */
    private volatile PluginResult result;

    public Result() {
      // No WebView is given; sendPluginResult is overridden, so nothing is sent to a page.
      super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
      // As in Cordova, the first result ends the call and later ones are dropped.
      if (result == null) {
        result = pluginResult;
      }
    }

    /** The result once it came, or null after 10 seconds. */
    public PluginResult await() {
      // On timeout this stays null, so ok, text, json and array then throw NullPointerException.
      waitFor(() -> result != null);
      return result;
    }

    public boolean ok() {
      // getStatus returns an int, hence the comparison with the ordinal.
      return await().getStatus() == PluginResult.Status.OK.ordinal();
    }

    public String text() {
      return await().getStrMessage();
    }

    public JSONObject json() throws JSONException {
      return new JSONObject(await().getMessage());
    }

    public JSONArray array() throws JSONException {
      return new JSONArray(await().getMessage());
    }
  }
}
