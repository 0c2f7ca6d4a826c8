/*
 * The app's main activity, which runs Cordova's page and lays a hidden second web view over it.
 * Static methods reach that overlay through the instance set in onCreate, so they must not run
 * before it. A course link from the launching intent is held until the page reports it has
 * finished loading; links from later intents jump at once. Scan results and file-chooser picks
 * come back through onActivityResult, and a leave-hint broadcast lets the download center react.
 */
package tw.net.renneno.hongu.general;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.apache.cordova.CordovaActivity;

import tw.net.renneno.ctms.QBurger.R;
import tw.net.renneno.hongu.general.downloadcenter.DownloadCenterReceiver;
import tw.net.renneno.hongu.general.plugins.LearningManager;
import tw.net.renneno.hongu.general.url.UrlCourseJump;
import tw.net.renneno.hongu.general.zxing.ZxingService;

/**
 * The app's main activity: Cordova's web page, with a hidden URL web view laid over it.
 */
public class HonguActivity extends CordovaActivity {

  /**
   * Set in onCreate and never cleared, so every static helper here depends on onCreate having run.
   */
  private static HonguActivity instance;

  private WebView urlWebView;

  private DownloadCenterReceiver downloadCenterReceiver;

  /**
   * The course link of the starting intent, used once the page has finished loading.
   */
  private UrlCourseJump pendingCourseJump;

  /**
   * The files last picked in the page's file chooser.
   */
  public Uri[] fileUploadUri;

  public static HonguActivity getInstance() {
    return instance;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    // Used only once, on the first onPageFinished message, because the page must exist before the
    // jump call can run in it.
    pendingCourseJump = new UrlCourseJump(getIntent().getDataString());
    loadUrl(launchUrl);

    // Added after Cordova's view, so it is the content frame's second child and draws on top of
    // the page when shown.
    urlWebView = new WebView(this);
    urlWebView.getSettings().setJavaScriptEnabled(true);
    urlWebView.setWebViewClient(new WebViewClient());
    urlWebView.setVisibility(View.GONE);
    addContentView(urlWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    downloadCenterReceiver = new DownloadCenterReceiver();
    // Registered here and unregistered in onDestroy, so the two calls stay paired for the
    // activity's life.
    registerReceiver(downloadCenterReceiver, new IntentFilter("DownloadCenterJob.DownloadComplete"));
  }

  public WebView getAppView() {
    return (WebView) appView.getView();
  }

  @Override
  public Object onMessage(String id, Object data) {
    if ("onPageFinished".equals(id) && pendingCourseJump != null) {
      pendingCourseJump.useCourseJump(appView);
      // Cleared so that later page loads do not repeat the jump.
      pendingCourseJump = null;
    }
    return super.onMessage(id, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    new UrlCourseJump(intent.getDataString()).useCourseJump(appView);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // A scan result takes priority; any other returned intent is treated as the file chooser's
    // answer.
    String scanResult = ZxingService.getResult(requestCode, resultCode, intent);
    if (scanResult != null) {
      // The text is escaped before it goes inside the single-quoted JavaScript string, so a quote
      // in it, as in room 'A', cannot end the string early.
      getAppView().loadUrl("javascript:HonguPlugin.QRCodeScanner.fireScanResult('" + WebViewActivity.escapeJs(scanResult) + "')");
    } else if (intent != null) {
      ClipData clipData = intent.getClipData();
      if (clipData != null) {
        // A pick of several files arrives as ClipData and a single file as the intent's data, so
        // both forms end up in fileUploadUri.
        fileUploadUri = new Uri[clipData.getItemCount()];
        for (int i = 0; i < clipData.getItemCount(); i++) {
          fileUploadUri[i] = clipData.getItemAt(i).getUri();
        }
      } else if (intent.getData() != null) {
        fileUploadUri = new Uri[]{intent.getData()};
      }
    }
    // Still passed to Cordova so that plugins waiting on this request code get the result.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * The path of a file: Uri, or the MediaStore DATA column of a content: Uri (null when it has
   * none).
   */
  public static String getPath(Uri uri) {
    if ("file".equalsIgnoreCase(uri.getScheme())) {
      return uri.getPath();
    }
    // Queries through the activity's content resolver, so it needs the instance to exist.
    Cursor cursor = instance.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
    if (cursor == null) {
      return null;
    }
    try {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    } finally {
      cursor.close();
    }
  }

  public static void showUrlWebView() {
    instance.urlWebView.setVisibility(View.VISIBLE);
  }

  public static void hideUrlWebView() {
    instance.urlWebView.setVisibility(View.GONE);
  }

  public static void setUrlWebViewUrl(String url) {
    instance.urlWebView.loadUrl(url);
  }

  public static void setTopMargin() {
    instance.setUrlWebViewTopMargin(R.dimen.url_webview_top_margin);
  }

  public static void setTopMarginByTablet() {
    instance.setUrlWebViewTopMargin(R.dimen.url_webview_top_margin_tablet);
  }

  private void setUrlWebViewTopMargin(int dimenId) {
    // The cast works because the overlay was added with FrameLayout.LayoutParams, which extends
    // MarginLayoutParams; setting the params again makes the view lay itself out anew.
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) urlWebView.getLayoutParams();
    params.topMargin = getResources().getDimensionPixelSize(dimenId);
    urlWebView.setLayoutParams(params);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LearningManager.onLearningResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    LearningManager.setLearningStartTime();
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    Intent intent = new Intent();
    // HonguActivityEventReceiver listens for this action, pauses the downloads and saves the job
    // list.
    intent.setAction("HonguActivity.onUserLeaveHint");
    sendBroadcast(intent);
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(downloadCenterReceiver);
    super.onDestroy();
  }
}
