/*
 * Shows one document, named by the launching intent's data URL, in a WebView and picks how to load
 * it from the URL's form. Local .bmp files are re-encoded as a PNG data URI inside an img page,
 * local .txt files are escaped into HTML, .html URLs are wrapped in a full-screen iframe, and
 * anything else is loaded directly. onCreate configures the WebView and its clients, and onStart
 * reads the intent and loads the document. With watermarking on, each finished page gets a CSS
 * background and an orientation chosen by page script. onPause reports learning time and closes
 * the activity, and the escape helpers keep inserted values inside the HTML, JS string or CSS url
 * they are placed in.
 */
package tw.net.renneno.hongu.general;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;

import tw.net.renneno.ctms.QBurger.R;
import tw.net.renneno.hongu.general.plugins.LearningManager;

public class WebViewActivity extends Activity {

  private WebView webView;

  private RelativeLayout layout;

  /**
   * Set in onStart only for URLs that load directly while watermarking is on, and read by loadPdf;
   * when unset, String.valueOf there turns it into the text "null".
   */
  private String watermarkSrc;

  /**
   * Read from the intent in onStart and checked in onPageFinished, so watermark styling follows
   * the current intent's extra.
   */
  private Boolean isUseWatermark = false;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.webview);

    layout = findViewById(R.id.webviewRelativeLayout);
    webView = findViewById(R.id.webView);
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Only the app's own pages, such as the PDF viewer, may read files and other origins from file: URLs.
    boolean isAppPage = String.valueOf(getIntent().getDataString()).startsWith("file:///android_asset/");
    webSettings.setAllowFileAccessFromFileURLs(isAppPage);
    webSettings.setAllowUniversalAccessFromFileURLs(isAppPage);
    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDatabaseEnabled(true);
    // getDir creates the private directory if it is absent, so the path handed to the WebView
    // exists.
    String databasePath = this.getDir("database", Context.MODE_PRIVATE).getPath();
    webSettings.setDatabasePath(databasePath);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);

    webView.setWebChromeClient(new WebChromeClient());
    // setAcceptThirdPartyCookies exists only from API 21, hence the version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
      }
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // hand intent:// links to a matching app that takes browsable links, or load the fallback
        // url; the link names no component
        if (url.startsWith("intent://")) {
          try {
            Context context = view.getContext();
            // A malformed intent URI throws URISyntaxException, which is caught below; control
            // then reaches return false and the WebView handles the URL itself.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            if (intent != null) {
              // The BROWSABLE category limits resolution to activities that declare they accept
              // links from a browser.
              intent.addCategory(Intent.CATEGORY_BROWSABLE);
              intent.setComponent(null);
              intent.setSelector(null);

              view.stopLoading();

              PackageManager packageManager = context.getPackageManager();
              // resolveActivity returns null when no installed activity matches;
              // MATCH_DEFAULT_ONLY also requires the DEFAULT category.
              ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
              if (info != null) {
                context.startActivity(intent);
                finish();
              }
              else {
                // The fallback comes from the browser_fallback_url extra carried inside the intent
                // URI.
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                view.loadUrl(fallbackUrl);
              }

              return true;
            }
          }
          catch (URISyntaxException e) {

          }
        }
        return false;
      }

      // Runs after every finished page load, so with watermarking on the style and orientation are
      // reapplied on each navigation.
      public void onPageFinished(WebView view, String url){
        if (isUseWatermark) {
          loadPdf();
        }
      }
    });

  }

  public void onStart() {
    super.onStart();
    Intent intent = getIntent();
    String url = intent.getDataString();
    isUseWatermark = intent.getBooleanExtra("isUseWatermark",false);

    if (url.toLowerCase().startsWith("http://www.youtube.com")) {
      if (url.indexOf("?") < 0)
        url += "?showinfo=0&loop=1";
      else
        url += "&showinfo=0&loop=1";
    } else {
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setUseWideViewPort(true);
      webView.getSettings().setLoadWithOverviewMode(true);
    }

    if (url.toLowerCase().endsWith(".bmp") && url.startsWith("file://") ) {
      Bitmap bitmap = BitmapFactory.decodeFile(url.replaceAll("file://",""));
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      if (bitmap != null)
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
      byte[] byteArray = byteArrayOutputStream .toByteArray();

      String html = "<html><body><img src='{IMAGE_URL}' /></body></html>";
      html = html.replace("{IMAGE_URL}", "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT));

      webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html","utf-8", "");
    }
    else {
      // readFile escapes each line and adds breaks; an IOException leaves a blank page instead of
      // failing.
      if (url.toLowerCase().endsWith(".txt") && url.startsWith("file://")) {
        String data = "";
        String path = url.replace("file://", "");
        try {
          data = readFile(path);
        }
        catch (IOException e) {
          data = "";
        }
        webView.loadDataWithBaseURL(null, data, "text/html", null, null);
      }
      else {
        if (url.toLowerCase().endsWith(".html")) {
          String html = "";

          // The outer page posts the watermarkSrc text to the iframe's window once it loads. The
          // target origin is "*" for file URLs and the document URL otherwise, and the URL is
          // HTML-escaped because it sits in a single-quoted src attribute.
          if (isUseWatermark) {
            html = "<html><body><div style=\"position:fixed;left:0;width:100%;top:0;height:100%;-webkit-overflow-scrolling:touch;overflow:auto;\"><iframe src='{HTML_URL}' webkitallowfullscreen=\"true\" frameborder=\"0\" border=\"0\" cellspacing=\"0\" marginheight=\"0\" marginwidth=\"0\" width=\"100%\" style=\"display:block;height:100%;border:0px none;\" ></iframe></div><script>window.onload=function(){document.getElementsByTagName('iframe')[0].contentWindow.postMessage('{WATERMARK-IMG}','{IFRAME_URL}');}</script></body></html>";
            html = html.replace("{HTML_URL}", escapeHtml(url));
            html = html.replace("{WATERMARK-IMG}", escapeJs(intent.getStringExtra("watermarkSrc")));
            html = url.startsWith("file://") ? html.replace("{IFRAME_URL}", "*") : html.replace("{IFRAME_URL}", escapeJs(url));
          }
          else {
            html = "<html><body><div style=\"position:fixed;left:0;width:100%;top:0;height:100%;-webkit-overflow-scrolling:touch;overflow:auto;\"><iframe src='{HTML_URL}' webkitallowfullscreen=\"true\" frameborder=\"0\" border=\"0\" cellspacing=\"0\" marginheight=\"0\" marginwidth=\"0\" width=\"100%\" style=\"display:block;height:100%;border:0px none;\" ></iframe></div></body></html>";
            html = html.replace("{HTML_URL}", escapeHtml(url));
          }
          webView.loadDataWithBaseURL(null, html,"text/html", null, null);
        }
        else {
          if (url.startsWith("file:/"))
            url = url.replace(" ", "_");

          //pdf watermark
          if (isUseWatermark)
            watermarkSrc = intent.getStringExtra("watermarkSrc");

          webView.loadUrl(url);
        }
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    Intent intent = getIntent();
    String url = intent.getDataString();
    // Any URL containing ".pdf" asks the page's getPageNum for the current page. The callback runs
    // later, after this method has gone on to finish(), and posts time only for a non-empty
    // result.
    if (url.contains(".pdf")) {

      webView.evaluateJavascript("javascript:getPageNum()", new ValueCallback<String>(){
        @Override
        public void onReceiveValue(String str) {
          if (str != null && !str.isEmpty()) {
            LearningManager.setLearningPdfNum(str);
            LearningManager.setLearningEndTime();
            LearningManager.postLearningTime();
          }
        }
      });

    } else {
      LearningManager.setLearningEndTime();
      LearningManager.postLearningTime();
    }

    webView.onPause();
    // The activity closes whenever it is paused, so it never resumes with a stale page.
    finish();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    webView.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The WebView is hidden, paused and detached from its parent before destroy(), which the
    // WebView requires to be released cleanly.
    webView.setVisibility(View.GONE);
    webView.onPause();
    layout.removeView(webView);
    webView.removeAllViews();
    webView.destroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the WebView history first; with no history left, default handling closes
    // the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void finish() {
    ((ViewGroup)this.getWindow().getDecorView()).removeAllViews();
    super.finish();
  }

  @Override
  protected void onUserLeaveHint() {
    // Announces that the user is leaving under the action "HonguActivity.onUserLeaveHint" and then
    // closes this screen.
    Intent intent = new Intent();
    intent.setAction("HonguActivity.onUserLeaveHint");
    sendBroadcast(intent);
    finish();
  }

  /**
   * Each line is HTML-escaped and followed by "<BR />", so "a<b" then "c" gives "a&lt;b<BR />c<BR
   * />".
   */
  private String readFile(String path) throws IOException {
    BufferedReader reader = new BufferedReader(new FileReader(path));
    try {
      StringBuilder sb = new StringBuilder();
      String line = reader.readLine();
      while (line != null) {
        sb.append(escapeHtml(line));
        sb.append("<BR />");
        line = reader.readLine();
      }
      return sb.toString().replace("\n", "<BR />");
    } finally {
      reader.close();
    }
  }

  private void loadPdf(){
    // set background
    String styleScript = "javascript:(function() { var head = document.getElementsByTagName('head')[0];head.innerHTML += '<style>.textLayer{background-image:url(\"" + escapeJs(escapeCss(String.valueOf(watermarkSrc))) + "\");background-size:100% 100%;background-position: center center;opacity:1}</style>';})()";
    webView.loadUrl(styleScript);
    // evaluateJavascript returns JSON, so a boolean true from isNeedRotation arrives as "true" and
    // selects landscape; anything else, including "null" or the quoted string "\"true\"", selects
    // portrait.
    webView.evaluateJavascript("javascript:isNeedRotation()", new ValueCallback<String>(){
      @Override
      public void onReceiveValue(String str) {
        if (str.equals("true"))
          rotationLandscape();
        else
          rotationPortrait();
      }
    });
  }

  private void rotationLandscape(){
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }

  private void rotationPortrait(){
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  static String escapeJs(String s) {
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

  /**
   * ASCII letters, digits and the listed punctuation pass unchanged. Anything else becomes a
   * backslash, hex digits and a space that ends the escape, so '(' becomes "\28 " and '"' becomes
   * "\22 ".
   */
  private static String escapeCss(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ((c < 0x80 && Character.isLetterOrDigit(c)) || "+/=:;,.-_?#@!~*$".indexOf(c) >= 0)
        sb.append(c);
      else
        sb.append('\\').append(Integer.toHexString(c)).append(' ');
    }
    return sb.toString();
  }

  /**
   * Replaces the five characters that can end an HTML text run or a quoted attribute value.
   */
  private static String escapeHtml(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
