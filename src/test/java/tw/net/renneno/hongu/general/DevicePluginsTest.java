package tw.net.renneno.hongu.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import tw.net.renneno.ctms.QBurger.R;
import tw.net.renneno.hongu.general.Harness.Result;
import tw.net.renneno.hongu.general.plugins.BiometricAuth;
import tw.net.renneno.hongu.general.plugins.Bluetooth;
import tw.net.renneno.hongu.general.url.UrlCourseJump;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
  private static final String SESSION_UUID = "00000123-8385-7878-6984-000000000045";
  private HonguActivity activity;
  private BluetoothAdapter adapter;

  @Before
  public void setUp() {
    activity = Harness.start();
    adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
    shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  private void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  /** The user answers the permission dialog that the plugin opened. */
  private void answerPermissions(int answer) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, answer);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  private String lastUrl() {
    return Harness.lastUrl(activity.getAppView());
  }

  private Result call(String plugin, String action, Object... args) throws Exception {
    return Harness.call(activity, plugin, action, args);
  }

  @Test
  public void bluetoothAsksForLocationAndReportsWhatIsOff() throws Exception {
    call("Bluetooth", "initBluetooth", "teacher", "123", 45);
    answerPermissions(PackageManager.PERMISSION_DENIED);
    Harness.idle();
    assertEquals("javascript:HonguLib.BluetoothBroadcastEvent.fireBroadcastEvent('PERMISSION_DENIED');", lastUrl());

    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    assertEquals("100", call("Bluetooth", "initBluetooth", "teacher", "123", 45).await().getMessage());
    shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(adapter).setEnabled(false);
    assertEquals("101", call("Bluetooth", "initBluetooth", "teacher", "123", 45).await().getMessage());
    // nothing was started, so closing has nothing to stop
    assertTrue(call("Bluetooth", "closeBluetooth", "student").ok());
    assertTrue(call("Bluetooth", "closeBluetooth", "teacher").ok());
    shadowOf(adapter).setEnabled(true);
    shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
    assertEquals("102", call("Bluetooth", "initBluetooth", "teacher", "123", 45).await().getMessage());
  }

  @Test
  public void teacherAdvertisesTheSessionAndStudentFindsIt() throws Exception {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    assertTrue(call("Bluetooth", "initBluetooth", "teacher", "123", 45).ok());
    assertEquals(Arrays.asList(ParcelUuid.fromString(SESSION_UUID)),
        shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());
    assertTrue(call("Bluetooth", "closeBluetooth", "teacher").ok());

    assertTrue(call("Bluetooth", "initBluetooth", "student", "123", 45).ok());
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    assertEquals(ParcelUuid.fromString(SESSION_UUID), scanner.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
    byte[] record = new byte[18];
    record[0] = 17;
    record[1] = 0x07;
    UUID uuid = UUID.fromString(SESSION_UUID);
    java.nio.ByteBuffer.wrap(record, 2, 16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
    scanner.getScanCallbacks().iterator().next().onScanResult(1,
        new ScanResult(adapter.getRemoteDevice("00:11:22:33:AA:BB"), ScanRecord.parseFromBytes(record), -50, 0));
    assertTrue(scanner.getScanCallbacks().isEmpty());
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals("javascript:HonguLib.BluetoothBroadcastEvent.fireBroadcastEvent('[" + SESSION_UUID + "]');", lastUrl());

    assertTrue(call("Bluetooth", "initBluetooth", "student", "123", 45).ok());
    assertTrue(call("Bluetooth", "closeBluetooth", "student").ok());
    assertTrue(scanner.getScanCallbacks().isEmpty());
  }

  @Test
  public void openVibratorPlaysTheAlertAndVibrates() throws Exception {
    CordovaPlugin bluetooth = Harness.plugin(activity, "Bluetooth");
    Field soundPoolField = Bluetooth.class.getDeclaredField("soundPool");
    soundPoolField.setAccessible(true);
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

    assertTrue(call("Bluetooth", "openVibrator").ok());
    SoundPool soundPool = (SoundPool) soundPoolField.get(bluetooth);
    assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.alert));
    shadowOf(soundPool).notifyResourceLoaded(R.raw.alert, true);
    assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.alert));
    assertArrayEquals(new long[] {0, 500, 30, 500}, shadowOf(vibrator).getPattern());

    activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    assertTrue(call("Bluetooth", "openVibrator").ok());
    soundPool = (SoundPool) soundPoolField.get(bluetooth);
    shadowOf(soundPool).notifyResourceLoaded(R.raw.alert, true);
    assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.alert));
    assertTrue(shadowOf(vibrator).isVibrating());
  }

  @Test
  public void qrCodeScannerStartsTheCameraAndHandsTheTextToThePage() throws Exception {
    Result refused = call("QRCodeScanner", "startQRCodeScanner", "ON");
    answerPermissions(PackageManager.PERMISSION_DENIED);
    assertEquals("PERMISSION DENIED", refused.text());

    grant(Manifest.permission.CAMERA);
    assertTrue(call("QRCodeScanner", "startQRCodeScanner", "ON").ok());
    ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1, scan.intent.getIntExtra("SCAN_CAMERA_ID", -1));

    shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "room 'A'"));
    assertEquals("javascript:HonguPlugin.QRCodeScanner.fireScanResult('room \\u0027A\\u0027')", lastUrl());
  }

  @Test
  public void fingerprintPromptReportsSuccessFailureAndErrors() throws Exception {
    Result success = call("BiometricAuth", "authenticate");
    Harness.idle();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(success.ok());

    Result failed = call("BiometricAuth", "authenticate");
    Harness.idle();
    ShadowBiometricPrompt.failCurrentSessionOnce();
    assertEquals(String.valueOf(BiometricAuth.ERROR_AUTHENTICATION_FAILED), failed.await().getMessage());

    Result error = call("BiometricAuth", "authenticate");
    Harness.idle();
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "lockout");
    assertEquals("7", error.await().getMessage());

    Result cancelled = call("BiometricAuth", "authenticate");
    Harness.idle();
    Object cancel = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
    ((DialogInterface.OnClickListener) ReflectionHelpers.getField(cancel, "listener")).onClick(null, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(String.valueOf(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED), cancelled.await().getMessage());
  }

  @Test
  public void cookiesAreSetEmptiedAndCleared() throws Exception {
    android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
    assertTrue(call("CookieManager", "setCookie", "https://host/", "lang", "zh").ok());
    assertEquals("lang=zh", cookies.getCookie("https://host/"));
    assertTrue(call("CookieManager", "removeCookie", "https://host/", "lang").ok());
    assertEquals("lang=", cookies.getCookie("https://host/"));
    call("CookieManager", "setCookie", "https://other/", "a", "1");
    assertTrue(call("CookieManager", "clearAllCookie").ok());
    assertNull(cookies.getCookie("https://other/"));
  }

  /** Robolectric's WebView keeps no frame; this one is laid out over the screen as on the phone. */
  @Implements(WebView.class)
  public static class LaidOutWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
      return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
      @Direct
      boolean setFrame(int left, int top, int right, int bottom);
    }
  }

  @Test
  @Config(shadows = LaidOutWebView.class)
  public void screenShotGivesJpegOfARectangle() throws Exception {
    activity.getAppView().layout(0, 0, 320, 470);
    String jpeg = call("DeviceImage", "takeScreenShot", 0, 0, 10, 10, 80).text();
    byte[] bytes = Base64.decode(jpeg, Base64.DEFAULT);
    assertEquals((byte) 0xFF, bytes[0]);
    assertEquals((byte) 0xD8, bytes[1]);
    // the quality may be left out
    assertEquals((byte) 0xFF, Base64.decode(call("DeviceImage", "takeScreenShot", 0, 0, 10, 10).text(), Base64.DEFAULT)[0]);

    Result outside = call("DeviceImage", "takeScreenShot", 0, 0, 100000, 10, 80);
    assertEquals(org.apache.cordova.PluginResult.Status.ERROR.ordinal(), outside.await().getStatus());
    assertEquals("less parameter", call("DeviceImage", "takeScreenShot", 0, 0, 10).text());
  }

  @Test
  public void directoryServiceClearsAndNamesPicturesFolders() throws Exception {
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    File folder = new File(pictures, "Shots");
    folder.mkdirs();
    new File(folder, "a.jpg").createNewFile();

    assertTrue(call("DirectoryService", "clearDirectory", "Shots").ok());
    assertEquals(0, folder.list().length);
    Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())).findFirst().get();
    assertEquals(folder.getPath(), scan.getData().getPath());
    assertFalse(call("DirectoryService", "clearDirectory", "../x").ok());

    assertEquals(new File(pictures, "New").getAbsolutePath(), call("DirectoryService", "getDirectory", "New").text());
    assertFalse(new File(pictures, "New").exists());
    assertFalse(call("DirectoryService", "getDirectory", "../x").ok());
  }

  @Test
  public void smallPagePluginsAnswer() throws Exception {
    assertEquals(activity.getResources().getDisplayMetrics().toString(), call("CameraService", "getDisplayMetrics").text());
    assertTrue(call("ShortcutBadge", "setBadge", "3").ok());
    assertTrue(call("GoogleAnalytics", "screenTrack", "home").handled);
  }

  @Test
  public void urlWebViewShowsLoadsMovesAndHides() throws Exception {
    WebView overlay = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    call("UrlEmbedWebView", "show");
    call("UrlEmbedWebView", "setUrl", "https://host/news");
    call("UrlEmbedWebView", "setTopMargin", "true");
    Harness.idle();
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals("https://host/news", Harness.lastUrl(overlay));
    int tablet = activity.getResources().getDimensionPixelSize(R.dimen.url_webview_top_margin_tablet);
    assertEquals(tablet, ((ViewGroup.MarginLayoutParams) overlay.getLayoutParams()).topMargin);

    call("UrlEmbedWebView", "setTopMargin", "false");
    call("UrlEmbedWebView", "hide");
    Harness.idle();
    int phone = activity.getResources().getDimensionPixelSize(R.dimen.url_webview_top_margin);
    assertEquals(phone, ((ViewGroup.MarginLayoutParams) overlay.getLayoutParams()).topMargin);
    assertEquals(View.GONE, overlay.getVisibility());
  }

  @Test
  public void courseLinksGiveTheirPageCallsDecodedAndQuoted() {
    org.apache.cordova.CordovaWebView appView = ((SystemWebView) activity.getAppView()).getCordovaWebView();
    new UrlCourseJump("app://course/c%221/f/w/50%25").useCourseJump(appView);
    assertEquals("javascript:HonguLib.UrlCourseJump.jumpCoursePage(\"c\\\"1\",\"f\",\"w\",\"50%25\");", lastUrl());
    new UrlCourseJump("app://program/p/f2").useCourseJump(appView);
    assertEquals("javascript:HonguLib.UrlCourseJump.jumpProgramPage(\"p\",\"f2\");", lastUrl());
    new UrlCourseJump("app://folder/d%20c").useCourseJump(appView);
    assertEquals("javascript:HonguLib.UrlCourseJump.jumpDocCenterPage(\"d c\");", lastUrl());
    new UrlCourseJump("app://home").useCourseJump(appView);
    assertEquals("javascript:HonguLib.UrlCourseJump.jumpDocCenterPage(\"d c\");", lastUrl());
  }

  @Test
  public void serviceUuidsAreParsedFromSixteenAndOneHundredTwentyEightBitRecords() {
    byte[] record = new byte[24];
    record[0] = 3;
    record[1] = 0x03;
    record[2] = 0x0D;
    record[3] = 0x18;
    record[4] = 17;
    record[5] = 0x06;
    UUID uuid = UUID.fromString(SESSION_UUID);
    java.nio.ByteBuffer.wrap(record, 6, 16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());

    assertEquals(Arrays.asList(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), uuid), Bluetooth.parseServiceUuids(record));
    assertTrue(Bluetooth.parseServiceUuids(null).isEmpty());
  }

  @Test
  public void unknownActionsAnswerFalse() throws Exception {
    assertFalse(Harness.plugin(activity, "CookieManager").execute("noSuchAction", new JSONArray(), new Result()));
  }
}
