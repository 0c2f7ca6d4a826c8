/*
 * Checks through the Harness that HonguActivity starts as it would on the phone. It loads the
 * local index page, registers a plugin for each source file in the plugins folder, adds a hidden
 * overlay WebView and registers a download receiver. A course link given at launch becomes a
 * JavaScript jump only once the page reports it has finished loading. Links sent later jump at
 * once. The manifest must route a course link to this activity.
 */
package tw.net.renneno.hongu.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.net.renneno.hongu.general.downloadcenter.DownloadCenterReceiver;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startLoadsThePageAndRegistersEveryPlugin() throws Exception {
    HonguActivity activity = Harness.start();

    assertEquals("https://localhost/index.html", Harness.lastUrl(activity.getAppView()));
    // The path is relative to the working directory, so the test must run from the project root;
    // otherwise list() returns null and the loop throws.
    for (String file : new File("src/main/java/tw/net/renneno/hongu/general/plugins").list()) {
      // "CameraService.java" becomes "CameraService", which must also be the plugin's service
      // name.
      String name = file.replace(".java", "");
      if (!name.equals("HonguPluginBase")) {
        assertNotNull(name, Harness.plugin(activity, name));
      }
    }
    assertTrue(Harness.call(activity, "CameraService", "getDisplayMetrics").ok());

    // The overlay is the content view's second child.
    View overlay = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    assertTrue(overlay instanceof WebView);
    assertEquals(View.GONE, overlay.getVisibility());
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
        .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof DownloadCenterReceiver
            && wrapper.intentFilter.hasAction("DownloadCenterJob.DownloadComplete")));
  }

  @Test
  public void courseLinkJumpsOnceThePageHasLoadedAndNewIntentsAtOnce() {
    // "%20" decodes to a space, so the jump receives "n 4".
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("hongu://course/u1/f2/c3/n%204"));
    ActivityController<HonguActivity> controller = Harness.launch(intent);
    WebView webView = controller.get().getAppView();
    assertEquals("https://localhost/index.html", Harness.lastUrl(webView));

    WebViewClient client = shadowOf(webView).getWebViewClient();
    // Until onPageFinished runs, the last URL stays on the index page, as the check above shows.
    client.onPageStarted(webView, "https://localhost/index.html", null);
    client.onPageFinished(webView, "https://localhost/index.html");
    assertEquals("javascript:HonguLib.UrlCourseJump.jumpCoursePage(\"u1\",\"f2\",\"c3\",\"n 4\");", Harness.lastUrl(webView));

    // Once the page is loaded, a new intent jumps with no page event.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hongu://program/p1/f9")));
    assertEquals("javascript:HonguLib.UrlCourseJump.jumpProgramPage(\"p1\",\"f9\");", Harness.lastUrl(webView));

    // a link with too few segments makes no jump
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hongu://course/u2/f3")));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hongu://program/p2")));
    // Neither short link changed the last URL, so it still holds the p1/f9 jump.
    assertEquals("javascript:HonguLib.UrlCourseJump.jumpProgramPage(\"p1\",\"f9\");", Harness.lastUrl(webView));
  }

  @Test
  public void courseLinkResolvesToTheApp() {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hongu://course/u1/f2/c3/n4"));
    // MATCH_DEFAULT_ONLY means the manifest filter must carry the DEFAULT category.
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
    assertEquals(HonguActivity.class.getName(), info.activityInfo.name);
  }
}
