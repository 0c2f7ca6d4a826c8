package tw.net.renneno.hongu.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import tw.net.renneno.ctms.QBurger.R;
import tw.net.renneno.hongu.general.Harness.Result;

@RunWith(RobolectricTestRunner.class)
public class ViewingTest {
  private static final String VIEWER = "file:///android_asset/www-general/lib/PdfJS/viewer.html?file=";
  private ActivityController<HonguActivity> controller;
  private HonguActivity activity;
  private FileServer server;

  @Before
  public void setUp() throws Exception {
    Harness.reset();
    controller = Harness.launch(new Intent(Intent.ACTION_MAIN));
    activity = controller.get();
    server = new FileServer();
  }

  @After
  public void tearDown() {
    server.close();
  }

  private File file(String name, byte[] data) throws Exception {
    File file = new File(Environment.getExternalStorageDirectory(), name);
    Files.write(file.toPath(), data);
    return file;
  }

  private Intent started() {
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Opens WebViewActivity from the intent, as the phone would, and gives its WebView. */
  private WebView view(Intent intent) {
    return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.webView);
  }

  private WebView view(String url) {
    return view(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  private static String html(WebView webView) {
    return shadowOf(webView).getLastLoadDataWithBaseURL().data;
  }

  private void grantStorage(boolean granted) {
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    if (granted) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
    } else {
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
    }
  }

  @Test
  public void pdfOpensTheViewerAtThePageWithItsWatermark() throws Exception {
    assertTrue(Harness.call(activity, "EmbedWebView", "setUrl", "/sdcard/a b.pdf", "3").ok());
    assertEquals(VIEWER + "file:///sdcard/a_b.pdf#3", started().getDataString());

    server.files.put("/wm", "{\"data\":{\"file\":\"http://files/wm.png\"}}".getBytes());
    android.webkit.CookieManager.getInstance().setCookie(server.url("/wm"), "session=s2");
    Result result = Harness.call(activity, "EmbedWebView", "setUrl", "http://host/c.pdf", true, "2", server.url("/wm"));
    assertTrue(result.ok());
    FileServer.Request request = server.requests.get(0);
    assertEquals("POST", request.method);
    assertEquals("session=s2", request.header("Cookie"));
    Intent intent = started();
    assertEquals(VIEWER + "http://host/c.pdf#2", intent.getDataString());
    assertEquals("http://files/wm.png", intent.getStringExtra("watermarkSrc"));

    WebView webView = view(intent);
    assertEquals(VIEWER + "http://host/c.pdf#2", Harness.lastUrl(webView));
    assertTrue(webView.getSettings().getAllowUniversalAccessFromFileURLs());
    shadowOf(webView).getWebViewClient().onPageFinished(webView, intent.getDataString());
    assertTrue(Harness.lastUrl(webView).contains("background-image:url(\"http://files/wm.png\")"));
  }

  @Test
  public void officeFilesOpenInAViewerAppThroughTheFileProvider() throws Exception {
    grantStorage(true);
    server.files.put("/docs/report.docx", "word".getBytes());
    assertTrue(Harness.call(activity, "EmbedWebView", "setUrl", server.url("/docs/report.docx"), "1").ok());
    Intent remote = started();
    assertEquals(Intent.ACTION_VIEW, remote.getAction());
    assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", remote.getType());
    assertEquals("tw.net.renneno.ctms.QBurger.provider", remote.getData().getAuthority());
    File saved = new File(Environment.getExternalStorageDirectory(), "download/tw.net.renneno.hongu.general/report.docx");
    assertEquals("word", new String(Files.readAllBytes(saved.toPath())));
    assertTrue((remote.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertTrue(Harness.call(activity, "EmbedWebView", "setUrl", server.url("/docs/report.docx?from=a/b"), "1").ok());
    assertEquals(remote.getType(), started().getType());

    File local = file("sheet.xlsx", "x".getBytes());
    assertTrue(Harness.call(activity, "EmbedWebView", "setUrl", local.getPath(), "1").ok());
    assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", started().getType());
  }

  @Test
  public void plainDocOpensInAViewerApp() throws Exception {
    File doc = file("memo.doc", "w".getBytes());
    assertTrue(Harness.call(activity, "EmbedWebView", "setUrl", doc.getPath(), "1").ok());
    assertEquals("application/msword", started().getType());
  }

  @Test
  public void officeFileWithANonAsciiNameGetsItsType() throws Exception {
    File slides = file("第三週簡報.pptx", "p".getBytes());
    assertTrue(Harness.call(activity, "EmbedWebView", "setUrl", slides.getPath(), "1").ok());
    assertEquals("application/vnd.openxmlformats-officedocument.presentationml.presentation", started().getType());
  }

  @Test
  public void officeFailuresComeBackAsMessageCodes() throws Exception {
    grantStorage(true);
    Result missing = Harness.call(activity, "EmbedWebView", "setUrl", server.url("/gone.pptx"), "1");
    assertEquals(PluginResult.Status.ERROR.ordinal(), missing.await().getStatus());
    assertEquals("2", missing.await().getMessage());

    grantStorage(false);
    Result refused = Harness.call(activity, "EmbedWebView", "setUrl", server.url("/a.xls"), "1");
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    assertEquals("5", refused.await().getMessage());
  }

  @Test
  public void otherContentIsShownInTheViewerScreen() throws Exception {
    assertTrue(Harness.call(activity, "EmbedWebView", "setUrl", "http://host/page.html", true, "1", "http://files/wm.png").ok());
    String page = html(view(started()));
    assertTrue(page.contains("<iframe src='http://host/page.html'"));
    assertTrue(page.contains("postMessage('http://files/wm.png','http://host/page.html')"));

    File text = file("notes.txt", "<b>one</b>\ntwo".getBytes());
    assertTrue(Harness.call(activity, "EmbedWebView", "setUrl", text.getPath(), "1").ok());
    assertEquals("&lt;b&gt;one&lt;/b&gt;<BR />two<BR />", html(view(started())));

    File bmp = new File(Environment.getExternalStorageDirectory(), "pic.bmp");
    ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "bmp", bmp);
    assertTrue(Harness.call(activity, "EmbedWebView", "setUrl", bmp.getPath(), "1").ok());
    assertTrue(html(view(started())).startsWith("<html><body><img src='data:image/png;base64,"));

    assertEquals("http://www.youtube.com/embed/v1?showinfo=0&loop=1", Harness.lastUrl(view("http://www.youtube.com/embed/v1")));
    assertEquals("http://www.youtube.com/embed/v1?t=5&showinfo=0&loop=1", Harness.lastUrl(view("http://www.youtube.com/embed/v1?t=5")));
    assertEquals("https://host/video.mp3", Harness.lastUrl(view("https://host/video.mp3")));
    WebView local = view("file:///sdcard/my clip.mp3");
    assertEquals("file:///sdcard/my_clip.mp3", Harness.lastUrl(local));
    assertFalse(local.getSettings().getAllowFileAccessFromFileURLs() || local.getSettings().getAllowUniversalAccessFromFileURLs());
  }

  @Test
  public void viewerEscapesWhatItWritesIntoThePage() throws Exception {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://host/a'b<c>.html"));
    intent.putExtra("isUseWatermark", true).putExtra("watermarkSrc", "x');alert(1);//");
    String page = html(view(intent));
    assertTrue(page.contains("<iframe src='http://host/a&#39;b&lt;c&gt;.html'"));
    assertTrue(page.contains("postMessage('x\\u0027);alert(1);//','http://host/a\\u0027b\\u003cc\\u003e.html')"));
  }

  @Test
  public void intentLinksGoToAMatchingAppOrTheFallback() throws Exception {
    String link = "intent://open/#Intent;scheme=demo;package=com.example.app;"
        + "S.browser_fallback_url=https%3A%2F%2Fhost%2Ffallback;end";
    ActivityController<WebViewActivity> viewer = Robolectric.buildActivity(WebViewActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/page"))).setup();
    WebView webView = viewer.get().findViewById(R.id.webView);
    WebViewClient client = shadowOf(webView).getWebViewClient();

    assertTrue(client.shouldOverrideUrlLoading(webView, link));
    assertEquals("https://host/fallback", Harness.lastUrl(webView));

    Intent app = Intent.parseUri(link, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.example.app";
    info.activityInfo.name = "Main";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(app, info);
    assertTrue(client.shouldOverrideUrlLoading(webView, link));
    Intent started = shadowOf(viewer.get()).getNextStartedActivity();
    assertEquals("com.example.app", started.getPackage());
    assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertTrue(viewer.get().isFinishing());
    assertTrue(!client.shouldOverrideUrlLoading(webView, "https://host/other"));
  }

  @Test
  public void learningTimeIsRecordedFromThePageAndPosted() throws Exception {
    controller.pause();
    shadowOf(activity.getAppView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"10:00\"");
    assertEquals("javascript:General.api.LearningManager.getLearningStartTime();", Harness.lastUrl(activity.getAppView()));
    assertEquals("\"10:00\"", Harness.call(activity, "LearningManager", "getLearningStartTime").text());

    ActivityController<WebViewActivity> viewer = Robolectric.buildActivity(WebViewActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/page"))).setup();
    viewer.pause();
    assertEquals("javascript:General.api.LearningManager.gameUploadNodeRecord();", Harness.lastUrl(activity.getAppView()));
    shadowOf(activity.getAppView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"10:30\"");
    assertEquals("\"10:30\"", Harness.call(activity, "LearningManager", "getLearningEndTime").text());

    assertEquals("11:00", Harness.call(activity, "LearningManager", "setLearningStartTime", "11:00").text());
    assertEquals("11:00", Harness.call(activity, "LearningManager", "getLearningStartTime").text());
    assertEquals("11:45", Harness.call(activity, "LearningManager", "setLearningEndTime", "11:45").text());
    assertEquals("11:45", Harness.call(activity, "LearningManager", "getLearningEndTime").text());
  }

  @Test
  public void pdfViewerRecordsThePageWhenItCloses() throws Exception {
    controller.pause();
    controller.resume();
    ActivityController<WebViewActivity> viewer = Robolectric.buildActivity(WebViewActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(VIEWER + "file:///sdcard/a.pdf#1"))).setup();
    WebView webView = viewer.get().findViewById(R.id.webView);
    viewer.pause();
    assertEquals("javascript:getPageNum()", shadowOf(webView).getLastEvaluatedJavascript());
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("7");
    assertEquals("7", Harness.call(activity, "LearningManager", "getLearningPdfNum").text());
    assertEquals("javascript:General.api.LearningManager.gameUploadNodeRecord();", Harness.lastUrl(activity.getAppView()));
  }

  @Test
  public void videoUrlsAndOrientation() throws Exception {
    assertEquals("file:///sdcard/my_video.mp4", Harness.call(activity, "VideoJSView", "setUrl", "/sdcard/my video.mp4").text());
    assertEquals("https://host/v.mp4", Harness.call(activity, "VideoJSView", "setUrl", "https://host/v.mp4").text());

    assertTrue(Harness.call(activity, "VideoJSView", "setLandscape", true).ok());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertTrue(Harness.call(activity, "VideoJSView", "setLandscape", false).ok());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

    Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    assertTrue(Harness.call(activity, "VideoJSView", "setDynamicChangeView", true).ok());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
    assertTrue(Harness.call(activity, "VideoJSView", "setDynamicChangeView", false).ok());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    Harness.idle();
    assertEquals("javascript:General.component.videojs.VideoPanel.setLandscape_Static(true);", Harness.lastUrl(activity.getAppView()));
  }

  @Test
  public void rotationPollerStopsWhenTheFeatureIsTurnedOff() throws Exception {
    Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    assertTrue(Harness.call(activity, "VideoJSView", "setDynamicChangeView", true).ok());
    assertTrue(Harness.call(activity, "VideoJSView", "setDynamicChangeView", true).ok());
    assertTrue(Harness.call(activity, "VideoJSView", "setDynamicChangeView", false).ok());

    // The poller's first run comes 1 s after it starts.
    Thread.sleep(1500);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
  }
}
