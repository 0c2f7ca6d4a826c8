package tw.net.renneno.hongu.general;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, which stands in for the phone:
 * mvn -B -q test -Dtest=Start [-Dcourse.link=hongu://course/uuid/folder/cwid/name]
 * prints the URL that Cordova loads and the plugins that res/xml/config.xml registers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    String link = System.getProperty("course.link");
    // An empty property counts as no link, so a plain launch happens.
    if (link != null && !link.isEmpty()) {
      intent.setData(Uri.parse(link));
    }
    HonguActivity activity = Robolectric.buildActivity(HonguActivity.class, intent).setup().get();
    // Runs work the activity posted during setup, so the first load is recorded.
    shadowOf(Looper.getMainLooper()).idle();
    SystemWebView webView = (SystemWebView) activity.getAppView();
    String launchUrl = shadowOf(webView).getLastLoadedUrl();
    System.out.println("Loaded: " + launchUrl);
    // The page finishes loading, as the WebView reports it on the phone.
    shadowOf(webView).getWebViewClient().onPageStarted(webView, launchUrl, null);
    shadowOf(webView).getWebViewClient().onPageFinished(webView, launchUrl);
    // A changed URL means the finish handler loaded something itself, such as a course jump.
    if (!launchUrl.equals(shadowOf(webView).getLastLoadedUrl())) {
      System.out.println("Page call: " + shadowOf(webView).getLastLoadedUrl());
    }
    for (PluginEntry entry : webView.getCordovaWebView().getPluginManager().getPluginEntries()) {
      System.out.println("Plugin: " + entry.service + " -> " + entry.pluginClass);
    }
  }
}
