/*
 * Lets the web page run a Bluetooth LE proximity check between two roles: a "teacher" device
 * advertises a service UUID built from a course id and a session number, and a "student" device
 * scans for that same UUID. initBluetooth saves the call's arguments and callback and requests
 * location permission when neither location permission is held. openBluetooth then runs, either
 * directly or from onRequestPermissionResult, checks that location and Bluetooth are on, and
 * starts advertise or discover. When a scan finds the session, the page is told by loading a
 * JavaScript call in the web view 1500 ms after the scan stops. closeBluetooth stops whichever
 * role was started, and openVibrator plays an alert sound with vibration.
 */
package tw.net.renneno.hongu.general.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.ctms.QBurger.R;
import tw.net.renneno.hongu.general.HonguActivity;

public class Bluetooth extends HonguPluginBase {

    // 開關藍牙權限
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 300;
    /**
     * Request code for the Bluetooth settings screen; the location settings screen uses
     * REQUEST_CODE_LOCATION_SETTINGS.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Used only to delay the page notification by 1500 ms after a match; a Handler built with no
     * arguments posts to the looper of the thread that constructed the plugin.
     */
    private Handler mHandler = new Handler();

    /**
     * Set in openBluetooth from args[2] and args[1]. advertise, discover and checkUuidIsMine all
     * build or match the UUID from these two, so both roles must pass the same values to find each
     * other.
     */
    private int sessionId;
    private String courseId;

    // SCAN
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept so stopDiscover can hand the same object back to stopScan or stopLeScan; mScanCallback
     * serves API 21 and up, mLeScanCallback serves API 19 and 20.
     */
    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothLeScanner mBluetoothLeScanner;

    // 定位權限
    private LocationManager mLocationManager;

    // 特殊定義
    private final int TURN_ON_LOCATION = 100;
    /**
     * Numbers returned through callbackContext.success, not error, so the page can tell why
     * nothing started: 100 means location is off, 101 means Bluetooth is off, and 102 means the
     * device cannot take this role.
     */
    private final int TURN_ON_BLUETOOTH = 101;
    private final int NOT_SUPPORT_BLUETOOTH = 102;
    private AudioManager audioManager;
    /**
     * Released and rebuilt on every openVibrator call.
     */
    private SoundPool soundPool;
    /**
     * Kept so stopAdvertise can stop the same advertisement; it stays null until advertise has
     * run.
     */
    private AdvertiseCallback advertisingCallback;

    // 權限留存
    private static final String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * Saved by initBluetooth so that onRequestPermissionResult, which arrives later with no
     * arguments of its own, can resume openBluetooth with them; closeBluetooth and openVibrator
     * also overwrite callbackContext.
     */
    public CallbackContext callbackContext;
    public JSONArray args;

    // 由外層呼叫觸發後，用以設定藍牙須用的基本資料
    public void initBluetooth(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args[0] is the mode ("goLocation", "goBluetooth", "teacher" or "student"), args[1] is
        // the course id and args[2] is the session number; openBluetooth reads all three.
        Activity cordovaActivity = cordova.getActivity();

        //初始化藍牙資訊
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mLocationManager = (LocationManager) cordovaActivity.getSystemService(Context.LOCATION_SERVICE);

        // 儲存傳遞資訊, 設定callback
        this.callbackContext = callbackContext;
        this.args = args;

        // 判斷是否需要審查權限
        if (isAgreeLocationPermission(Bluetooth.this)) {
            openBluetooth(args, callbackContext);
        }
    }

    // 判斷地理位置與藍芽是否開啟, 同時透過char判斷建立advertise/discover
    public void openBluetooth(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // 開啟位置資訊
        if (args.getString(0).equals("goLocation")) {
            // Opening a settings screen does not end the method; the checks below still run at
            // once and reply on this same call.
            this.goLocation();
        }
        // 開啟藍牙功能
        else if (args.getString(0).equals("goBluetooth")) {
            this.goBluetooth();
        }


        // 檢查Android API需求版本, 判斷地理位置是否開啟
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            // Location services are checked only from API 23, and either the network provider or
            // the GPS provider being on is enough. Every early return replies with success and a
            // code, not with error.
            this.callbackContext.success(TURN_ON_LOCATION);
            return;
        }

        // 確認藍牙裝置是否開啟
        if (!(mBluetoothAdapter.isEnabled())) {
            this.callbackContext.success(TURN_ON_BLUETOOTH);
            return;
        }

        // Read only after both checks pass. Example of the UUID later built from them: course
        // "123" and session 45 give 00000123-8385-7878-6984-000000000045, with the course
        // left-padded with zeros to eight digits and the session to twelve.
        this.courseId = args.getString(1);
        this.sessionId = args.getInt(2);

        // Build.VERSION_CODES.LOLLIPOP = 21
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            // Taken here for both roles; discover on this API path relies on the field being set.
            this.mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            // advertise
            if (args.getString(0).equals("teacher")) {
                Log.e("advertise", "advertise advertise");

                //判斷該裝置是否支援advertise
                if(!BluetoothAdapter.getDefaultAdapter().isMultipleAdvertisementSupported()) {
                    Log.e("ERROR", "NOT SUPPORTED Bluetooth advertise");
                    // 該裝置不支援advertise
                    this.callbackContext.success(NOT_SUPPORT_BLUETOOTH);
                    return;
                }
                advertise();
            }
            // discover
            else if (args.getString(0).equals("student")) {
                Log.e("discover", "discover discover");

                //判斷該裝置是否支援
                if(mBluetoothLeScanner==null) {
                    // 該裝置不支援discover
                    Log.e("ERROR", "NOT SUPPORTED Bluetooth discover");
                    this.callbackContext.success(NOT_SUPPORT_BLUETOOTH);
                    return;
                }
                discover();
            }

        }
        // Build.VERSION_CODES.KITKAT = 19
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            // advertise
            if (args.getString(0).equals("teacher")) {
                // API 19 and 20 have no LE advertiser, so the teacher role is refused there; the
                // student role scans with the older startLeScan.
                Log.e("ERROR", "NOT SUPPORTED Bluetooth advertise");
                this.callbackContext.success(NOT_SUPPORT_BLUETOOTH);
            }
            // discover
            else if (args.getString(0).equals("student")) {
                discover();
            }

        }

        // Every path that did not return early ends here with a plain success and no code.
        this.callbackContext.success();

    }

    // 關閉藍牙功能
    public void closeBluetooth(JSONArray args, CallbackContext callbackContext) throws JSONException {

        // advertise
        if (args.getString(0).equals("teacher")) {
            // args[0] picks which of the two to stop; any other value stops nothing but still
            // replies success.
            stopAdvertise();
        }
        // discover
        else if (args.getString(0).equals("student")) {
            stopDiscover();
        }

        this.callbackContext = callbackContext;

        this.callbackContext.success();
    }

    /**
     * The reply is sent at once, before the sound has loaded; the sound and the vibration start
     * from the load-complete listener.
     */
    public void openVibrator(JSONArray args, CallbackContext callbackContext) throws  JSONException {
        Activity cordovaActivity = cordova.getActivity();

        // 判斷安卓當前版本，不同版本所使用的播放聲音方式也不同
        if (soundPool != null) soundPool.release();
        // API 21 and up build the pool through SoundPool.Builder, while older versions use the
        // legacy constructor; both play on the music stream with at most one stream at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
            soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        }
        final int alertId = soundPool.load(cordovaActivity, R.raw.alert, 1);
        final Vibrator myVibrator = (Vibrator) cordovaActivity.getSystemService(Service.VIBRATOR_SERVICE);
        audioManager = (AudioManager) cordovaActivity.getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is read once, when loading starts, and is captured by the listener.
        final int ringerMode = audioManager.getRingerMode();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {//震動模式的时候直接用震動
                    // Pattern: no delay, vibrate 500 ms, pause 30 ms, vibrate 500 ms; -1 means the
                    // pattern does not repeat. In vibrate mode the sound is skipped.
                    myVibrator.vibrate(new long[]{0, 500, 30, 500}, -1);
                } else {
                    // Any other ringer mode plays the sound once at full volume and normal rate
                    // with no loop, and vibrates as well.
                    soundPool.play(alertId, 1.0f, 1.0f, 0, 0, 1.0f);
                    myVibrator.vibrate(new long[]{0, 500, 30, 500}, -1);//震动间隔，声音优先

                }
            }
        });

        this.callbackContext = callbackContext;

        this.callbackContext.success();
    }

    /**
     * Opens the system location settings screen; nothing is sent back to the page from here.
     */
    public void goLocation(){
        Activity cordovaActivity = cordova.getActivity();

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        cordovaActivity.startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    public void goBluetooth(){
        Activity cordovaActivity = cordova.getActivity();

        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        cordovaActivity.startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    /**
     * On API 21 and up the system filters for the exact session UUID, so any result that carries
     * service UUIDs is taken as the match. On API 19 and 20 every advertisement arrives here and
     * is parsed and matched in code. On a match the scan is stopped, and 1500 ms later the page's
     * fireBroadcastEvent receives the matched UUID list as text.
     */
    private void discover() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // A scan still running from an earlier open is stopped first.
            stopDiscover();

            List<ScanFilter> scanFilter = new ArrayList<>();
            // Built exactly as in advertise, so the filter admits only that course and session.
            String serviceData = String.format("%0"+(8-this.courseId.length())+"d", 0) + this.courseId + "-8385-7878-6984-" + String.format("%012d", this.sessionId);
            scanFilter.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(serviceData))).build());

            // Low-latency mode scans most often of the scan modes, at the cost of battery.
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && result != null && result.getScanRecord().getServiceUuids() != null) {
                        // List.toString puts the UUIDs in square brackets, for example
                        // [00000123-8385-7878-6984-000000000045], and that text is what reaches
                        // the page.
                        String uuid = result.getScanRecord().getServiceUuids().toString();

                        // The scan is stopped at the first result, before the page is told.
                        stopDiscover();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The web view's loadUrl is run on the activity's UI thread; the
                                // result text is placed inside single quotes in the script.
                                HonguActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HonguActivity.getInstance().getAppView().loadUrl("javascript:HonguLib.BluetoothBroadcastEvent.fireBroadcastEvent('" + uuid + "');");
                                    }
                                });
                                Log.e("1500BLE", "uuid:" + uuid);
                            }
                        }, 1500);

                        Log.e("BLE", "uuid:" + uuid);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batch and failure callbacks only log; a failed scan sends the page no event.
                    Log.e("BLE", "results:" + results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.e("BLE", "Discovery onScanFailed: " + errorCode);
                    super.onScanFailed(errorCode);
                }
            };

            mBluetoothLeScanner.startScan(scanFilter, scanSettings, mScanCallback);
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            // This older callback gets no filter, so each advertisement's raw scan record is
            // parsed and checked here.
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String uuid = parseServiceUuids(scanRecord).toString();

                    // An empty list is skipped. uuidDetect then checks the three fixed middle
                    // groups and checkUuidIsMine checks the course and session, both working on
                    // the bracketed list text.
                    if (!parseServiceUuids(scanRecord).isEmpty()) {
                        if (uuidDetect(uuid) && checkUuidIsMine(uuid)) {
                            stopDiscover();

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HonguActivity.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            HonguActivity.getInstance().getAppView().loadUrl("javascript:HonguLib.BluetoothBroadcastEvent.fireBroadcastEvent('" + uuid + "');");
                                        }
                                    });
                                    Log.e("1500BLE", "uuid:" + uuid);
                                }
                            }, 1500);
                        }
                    }
                }
            };

            // startLeScan is given only the callback, so it reports every LE device in range.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Walks the raw advertising record as a series of AD structures and collects their 16-bit and
     * 128-bit service UUIDs. Each structure is a length byte that counts the type byte plus the
     * data, then the type byte, then the data. A null record gives an empty list.
     */
    public static List<UUID> parseServiceUuids(byte[] advData) {
        List<UUID> serviceUuids = new ArrayList<UUID>();
        if (advData == null) {
            return serviceUuids;
        }
        int offset = 0;
        // Stops when fewer than three bytes remain, or at a zero length byte, which marks the
        // padding after the last structure.
        while (offset < (advData.length - 2)) {
            int len = advData[offset++];
            if (len == 0) break;
            int type = advData[offset++];
            switch (type) {
                // Types 0x02 and 0x03 (incomplete and complete lists) carry 16-bit UUIDs of two
                // bytes each, low byte first. Example: bytes 0D 18 give 0x180D, which is expanded
                // with the Bluetooth base UUID to 0000180d-0000-1000-8000-00805f9b34fb.
                case 0x02:// 16-bit 服務 UUID
                case 0x03:
                    // len still counts the type byte, so len > 1 means at least one data byte
                    // remains; each pass takes two.
                    while (len > 1) {
                        int uuid16 = advData[offset++] & 0xFF;
                        uuid16 += ((advData[offset++] & 0xFF) << 8);
                        len -= 2;
                        serviceUuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                // Types 0x06 and 0x07 carry 128-bit UUIDs, each sent least significant byte first.
                case 0x06:// 128-bit 服務 UUID
                case 0x07:
                    while (len >= 16) {
                        try {
                            // Both longs are read little-endian. The second one (bytes 8 to 15)
                            // becomes the high half of the UUID and the first one becomes the low
                            // half, which puts the bytes back in normal order.
                            ByteBuffer buffer = ByteBuffer.wrap(advData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            serviceUuids.add(new UUID(leastSignificantBit,
                                    mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            Log.e("ww", e.toString());
                            continue;
                        } finally {
                            // The finally block runs on every pass, even after the catch's
                            // continue. The offset therefore moves 16 bytes in all (one from
                            // offset++ above) and len drops by 16, which ends the loop for a
                            // single UUID.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // Any other type is skipped by its data length, which is len minus the type
                    // byte.
                    offset += (len - 1);
                    break;
            }
        }
        return serviceUuids;
    }

    /**
     * Starts the teacher's advertisement of the session UUID on API 21 and up; below that it does
     * nothing.
     */
    private void advertise() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // An advertisement still running from an earlier open is stopped first.
            stopAdvertise();
            final BluetoothLeAdvertiser bluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

            String serviceData = String.format("%0"+(8-this.courseId.length())+"d", 0) + this.courseId +"-8385-7878-6984-" + String.format("%012d", this.sessionId);
            // Low-latency mode with high transmit power and no connections: students only need to
            // see the UUID.
            AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(false).build();

            System.out.println("arg:"+serviceData);
            ParcelUuid pUuid = new ParcelUuid(UUID.fromString(serviceData));

            // The device name is left out, so the packet holds only the 128-bit service UUID.
            AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(false).addServiceUuid(pUuid).build();

            // These callbacks only log; a failed start is not reported to the page.
            advertisingCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    Log.e("BLE", "advertisingCallback advertisingCallback: " + settingsInEffect);
                }

                @Override
                public void onStartFailure(int errorCode) {
                    Log.e("BLE", "Advertising onStartFailure: " + errorCode);
                    super.onStartFailure(errorCode);
                }
            };

            bluetoothLeAdvertiser.startAdvertising(settings, data, advertisingCallback);
        }
    }

    private void stopAdvertise(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && advertisingCallback != null){
            // Must be given the same callback object that started advertising, or the
            // advertisement is not stopped; with none started there is nothing to stop.
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser().stopAdvertising(advertisingCallback);
        }
    }

    /**
     * Each API path stops the scan that discover() started on that path, using the same callback
     * object; with no scan started there is nothing to stop.
     */
    private void stopDiscover() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (mBluetoothLeScanner != null && mScanCallback != null) mBluetoothLeScanner.stopScan(mScanCallback);
            Log.d("BLE","Stop bluetooth scan");
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * The positive button opens the location settings screen; the negative button only shows a
     * long toast.
     */
    private void showLocationDialog() {
        Activity cordovaActivity = cordova.getActivity();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cordovaActivity);
        alertDialogBuilder.setMessage("請開啟定位服務").setTitle("溫馨小提示");
        alertDialogBuilder.setPositiveButton("好Der", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //跳转到手机原生设置页面
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                cordovaActivity.startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
            }
        });
        alertDialogBuilder.setNegativeButton("不要", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(cordovaActivity, "請開啟定位服務", Toast.LENGTH_LONG).show();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Same dialog as showLocationDialog, but for the Bluetooth settings screen.
     */
    private void showBluetoothDialog() {
        Activity cordovaActivity = cordova.getActivity();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cordovaActivity);
        alertDialogBuilder.setMessage("請開啟藍芽服務").setTitle("溫馨小提示");
        alertDialogBuilder.setPositiveButton("好Der", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //跳转到手机原生设置页面
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                cordovaActivity.startActivityForResult(intent, REQUEST_ENABLE_BT);
            }
        });
        alertDialogBuilder.setNegativeButton("不要", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(cordovaActivity, "請開啟藍芽服務", Toast.LENGTH_LONG).show();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * True when the second to fourth dash-separated groups are the fixed middle that advertise
     * builds; checkUuidIsMine checks the first and last groups.
     */
    private boolean uuidDetect(String uuid) {
        String[] splitUuid = uuid.split("-");

        if (splitUuid[1].equals("8385") && splitUuid[2].equals("7878") && splitUuid[3].equals("6984")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkUuidIsMine(String uuid) {
        String[] splitUuid = uuid.split("-");

        // The leading [ of the list text is removed from the first group and the trailing ] from
        // the last. Example: [00000123-8385-7878-6984-000000000045] with course "123" and session
        // 45 gives 00000123 and 45, which is a match.
        if (splitUuid[0].replaceAll("\\[", "").equals(String.format("%0"+(8-this.courseId.length())+"d", 0) + this.courseId) && Integer.parseInt(splitUuid[4].replaceAll("\\]", "")) == sessionId) {
            return true;
        } else {
            return false;
        }
    }

    // 判斷是否已有GPS定位權限
    private boolean isAgreeLocationPermission(CordovaPlugin plugin) {
        // Either fine or coarse location is enough; only when both are missing are both requested,
        // with request code 0.
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            cordova.requestPermissions(plugin, 0, permissions);
            return false;
        }
        return true;
    }

    /**
     * An empty grantResults does nothing. Any denial sends PERMISSION_DENIED to the page's
     * fireBroadcastEvent on the UI thread. Only when every result is granted does openBluetooth
     * run, with the arguments and callback that initBluetooth saved.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        boolean isAllGranted = true;

        // 判斷是否所有的權限都已經審核過了
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                isAllGranted = false;
                break;
            }
        }

        if (grantResults.length > 0) {
            // 如果都有權限就初始化
            if (!isAllGranted) {
                HonguActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HonguActivity.getInstance().getAppView().loadUrl("javascript:HonguLib.BluetoothBroadcastEvent.fireBroadcastEvent('PERMISSION_DENIED');");
                    }
                });
            } else {
                openBluetooth(this.args, this.callbackContext);
            }

        }
    }

}
