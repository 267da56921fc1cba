/*
 * Tests how devices are added, under Robolectric, by playing both parts. The user's part is
 * logging in, setting the phone's radios, tapping the setup screens and showing codes to the
 * camera. The board's part is a BLE peripheral built from Bluetooth shadows: it advertises crafted
 * scan records, accepts GATT connections and answers on the notify characteristic. IoTCloud sets
 * what the cloud sees (boards that joined a network, routers, whether it can be reached), and
 * wifiTab reads the main screen's device list back to check the outcome. mainCtl holds the main
 * screen from openMain (called directly or through openBleSetup) until wifiTab, so openMain must
 * come first. SEQ feeds both mac() and login(); advance moves the main looper's clock forward for
 * timed steps.
 */
package com.elvitix.hlksw16nb;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.device.adddevice.SmartLinkActivity;
import com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder.BindDeviceCallback;
import com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder.NetworkConfigActivity;
import com.aliyun.iot.ilop.demo.page.device.bind.BindAndUseActivity;
import com.aliyun.iot.ilop.demo.page.device.scan.AddDeviceScanPlugin;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.ilop.demo.page.zxing.CaptureActivity;
import com.aliyun.iot.sw16nb.ControlDeviceActivity;
import com.aliyun.iot.sw16nb.data.AccountLoginHelper;
import com.aliyun.iot.sw16nb.data.DiscoverBLEDevInfo;
import com.aliyun.iot.sw16nb.data.ResultWXTokenInfo;
import com.aliyun.standin.IoTCloud;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding devices: BLE Wi-Fi setup (new-type and "FY" boards), failures, combo setup, device codes (share codes: SettingsTest). */
public class AddDeviceTest extends AppTestBase {

    /**
     * UUIDs of the FF00 service and its FF01 notify and FF02 write characteristics, written in the
     * Bluetooth base UUID form.
     */
    static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /**
     * The product key under which boards are joined to the network and codes are built.
     */
    static final String PK = "YOUR_PRODUCT_KEY";
    /**
     * Starts between 0 and 199, so addresses and accounts differ between runs and between tests in
     * one run.
     */
    static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 200));

    /**
     * The main screen's controller; wifiTab and the scan test read the list and started intents
     * from it.
     */
    ActivityController<MainActivity> mainCtl;

    @Test
    public void promptsShowWhileRadiosAreOffThenScanListsBoards() {
        login();
        // All three radios are off. The password for this network is saved under the network's
        // name, so the Wi-Fi dialog can fill it in later.
        radios(false, false, false, "Office-5G");
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_ACCOUNT_NUMBER_Office-5G", "saved-pw");
        ActivityController<NetworkConfigActivity> ctl = openBleSetup();
        NetworkConfigActivity nca = ctl.get();
        // 0 is View.VISIBLE and 8 is View.GONE, in the order Bluetooth, location, Wi-Fi: all three
        // prompts show.
        assertEquals("[0, 0, 0]", visibility(nca));

        nca.findViewById(R.id.llOpenWIFI).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted(nca).getAction());
        ((WifiManager) nca.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        nca.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        nca.findViewById(R.id.llOPenBluetooth).performClick();
        nca.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        settle(100);
        // Bluetooth and Wi-Fi prompts are gone, and only the location prompt remains.
        assertEquals("[8, 0, 8]", visibility(nca));
        assertTrue(adapter().isEnabled());

        // Location is turned on in the system settings, while this screen is stopped.
        nca.findViewById(R.id.llOpenLocation).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(nca).getAction());
        // The screen is stopped while location changes and then restarted, so it must notice the
        // change when it comes back.
        ctl.pause().stop();
        shadowOf((LocationManager) nca.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        nca.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), null);
        ctl.restart().start().resume();
        settle(100);
        assertEquals("[8, 8, 8]", visibility(nca));

        String newMac = mac(), setUpMac = mac(), oldMac = mac();
        // The fresh board advertises twice but is listed once. The board that is already set up
        // and the board with a foreign name are left out; the "FY" board with an old-type record
        // is listed.
        advertise(board(newMac, "SW16A-1"), newTypeRecord(newMac, false));
        advertise(board(newMac, "SW16A-1"), newTypeRecord(newMac, false));
        advertise(board(setUpMac, "SW16A-2"), newTypeRecord(setUpMac, true));
        advertise(board(oldMac, "FY"), oldTypeRecord(oldMac));
        advertise(board(mac(), "Headset"), oldTypeRecord(mac()));
        settle(100);
        assertEquals(List.of(newMac, oldMac), rows(nca));

        // Row 1 is the "FY" board. Its dialog shows the current network and the saved password.
        rowClick(nca, 1);
        assertTrue(dialogTexts().contains("Office-5G"));
        assertEquals("saved-pw", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edPWD)).getText().toString());

        // the scan icon opens the scan page without asking for its result: a device code opens the bind screen
        nca.findViewById(R.id.imgScanQR).performClick();
        show(Robolectric.buildActivity(CaptureActivity.class, nextStarted(nca)).setup().get(), "https://x/?productKey=a1B2&deviceName=dev01&token=1A2B");
        // The bind screen is started from the main screen, not from the scan page, with the code's
        // product key and device name as extras.
        Intent bind = nextStarted(mainCtl.get());
        assertEquals(BindAndUseActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("a1B2", bind.getStringExtra("productKey"));
        assertEquals("dev01", bind.getStringExtra("deviceName"));
    }

    @Test
    public void newTypeBoardIsSetUpOverGattBoundAndNamed() {
        login();
        radios(true, true, true, "HomeNet");
        NetworkConfigActivity nca = openBleSetup().get();
        // The device name is the mac without colons, and the advertised name ends with it.
        String mac = mac(), dn = mac.replace(":", "");
        BluetoothDevice device = board(mac, "SW16A-" + dn);
        advertise(device, newTypeRecord(mac, false));
        settle(100);
        rowClick(nca, 0);
        next("secret88");

        BluetoothGatt gatt = gattOf(device);
        // The app's first write is the Wi-Fi settings as JSON, compared here byte for byte.
        assertTrue(await(() -> shadowOf(gatt).getLatestWrittenBytes() != null, 10000));
        assertEquals("{\"cmd\":\"WiFi_Config\",\"params\":{\"ssid\":\"HomeNet\",\"pwd\":\"secret88\"}}",
                new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        // The board is joined to the network before it answers OK, so the bind that follows finds
        // it online.
        IoTCloud.joinNetwork(PK, dn);
        notifyApp(gatt, "{\"cmd\":\"WiFi_Config\",\"reply\":\"OK\",\"DN\":\"" + dn + "\"}");

        assertTrue(await(() -> dialogTexts().contains("设备起名"), 10000));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.areaName)).setText("Pump room");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(await(nca::isFinishing, 10000));
        // The tab lists the chosen name with the online mark, then the device name.
        assertEquals(List.of("Pump room(在线)", dn), wifiTab());
    }

    @Test
    public void oldFyBoardLogsInOverBreezeAndIsProvisionedBySdk() {
        login();
        radios(true, true, true, "Barn");
        // The router's password is registered, and the board sits nearby for the SDK to set up.
        // The app does not talk GATT to this board.
        IoTCloud.addRouter("Barn", "hay-2024");
        NetworkConfigActivity nca = openBleSetup().get();
        String mac = mac(), dn = "FY" + mac.replace(":", "");
        IoTCloud.putBoardNearby(PK, dn, mac, "YOUR_PRODUCT_ID");
        advertise(board(mac, "FY"), oldTypeRecord(mac));
        settle(100);
        rowClick(nca, 0);
        next("hay-2024");

        // Five seconds let the SDK's polling run and finish setting up the board.
        advance(5);
        assertTrue(await(() -> dialogTexts().contains("设备起名"), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertTrue(await(nca::isFinishing, 10000));
        // Cancelling the naming dialog leaves the default name "SW16A".
        assertEquals(List.of("SW16A(在线)", dn), wifiTab());
    }

    @Test
    public void stepFailuresShowTheirDialogWithRetryAndCancelAndBindTriesThreeTimes() {
        login();
        radios(true, true, true, "HomeNet");
        NetworkConfigActivity nca = openBleSetup().get();
        String mac = mac();
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        // A device with a name but no connection interceptor never reports a connection, so 50 s
        // later discovery has failed.
        shadowOf(device).setName("SW16A-9");     // answers no connection
        advertise(device, newTypeRecord(mac, false));
        settle(100);
        rowClick(nca, 0);
        next("secret88");
        advance(50);
        List<String> failure = dialogTexts();
        assertEquals("发现设备失败", failure.get(0));
        // The dialog's last two texts are the cancel and retry buttons.
        assertEquals(List.of("取消", "重试"), failure.subList(failure.size() - 2, failure.size()));

        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(dialogTexts().contains("输入WiFi信息"));
        // Calling board() on the same mac adds the interceptor. The board now connects but never
        // answers the settings, so the router step fails.
        board(mac, "SW16A-9");                   // now connects, but never answers the Wi-Fi settings
        next("secret88");
        assertTrue(await(() -> !shadowOf(device).getBluetoothGatts().isEmpty()
                && shadowOf(gattOf(device)).getLatestWrittenBytes() != null, 10000));
        advance(50);
        assertEquals("连接路由器失败", dialogTexts().get(0));

        // Retried, the board answers and joins the network, but the cloud cannot be reached: the
        // bind is tried three times in all, 3 s apart, then fails.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // A retry opens a new GATT. The count taken before the retry lets the wait tell the new
        // connection from the old one.
        int gatts = shadowOf(device).getBluetoothGatts().size();
        next("secret88");
        assertTrue(await(() -> shadowOf(device).getBluetoothGatts().size() > gatts
                && shadowOf(gattOf(device)).getLatestWrittenBytes() != null, 10000));
        String dn = mac.replace(":", "");
        IoTCloud.joinNetwork(PK, dn);
        IoTCloud.setReachable(false);
        notifyApp(gattOf(device), "{\"cmd\":\"WiFi_Config\",\"reply\":\"OK\",\"DN\":\"" + dn + "\"}");
        // Each pass waits until the logged failure count reaches the pass number, then lets 3 s
        // pass so the next try falls due. That gives 1, 2, then 3 failures.
        for (int tries = 1; tries <= 3; tries++) {
            long n = tries;
            assertTrue(await(() -> bindFailures() == n, 10000));
            advance(3);
        }
        // The cloud is made reachable again only after the third failure, so no further try can
        // succeed.
        IoTCloud.setReachable(true);
        assertEquals(3, bindFailures());
        assertEquals("设备初始化失败", dialogTexts().get(0));

        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        // Cancelling the failure dialog starts a new BLE scan.
        assertNotNull(shadowOf(adapter()).getSingleLeScanCallback());

        // a time-window bind that the cloud answers with an error code shows the failure as well
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A device named "gone" never joined the network, so the cloud answers this time-window
        // bind with an error, and BindDeviceCallback must show a dialog.
        new IoTAPIClientFactory().getClient().send(new IoTRequestBuilder().setPath("/awss/time/window/user/bind")
                .setParams(Map.<String, Object>of("productKey", PK, "deviceName", "gone")).build(), new BindDeviceCallback(nca, PK, "gone"));
        assertTrue(await(() -> ShadowDialog.getLatestDialog().isShowing(), 5000));
    }

    @Test
    public void smartLinkFindsComboBoardProvisionsBindsAndOpensMain() {
        login();
        radios(true, true, true, "Loft");
        IoTCloud.addRouter("Loft", "attic-99");
        // The combo board's device name is "B36" plus the mac without colons.
        String mac = mac(), dn = "B36" + mac.replace(":", "");
        IoTCloud.putBoardNearby(PK, dn, mac, "YOUR_PRODUCT_ID");
        Activity main = openMain();
        main.findViewById(R.id.home_menu_combo_btn).performClick();
        Intent open = nextStarted(main);
        // leaving the screen during the setup ends it: no bind follows, so nothing opens main and finishes it
        ActivityController<SmartLinkActivity> left = Robolectric.buildActivity(SmartLinkActivity.class, open).setup();
        settle(100);
        ((EditText) left.get().findViewById(R.id.edPwd)).setText("attic-99");
        layout(left.get().findViewById(R.id.rv_device)).getChildAt(0).performClick();
        settle(100);
        left.pause().stop().destroy();
        advance(5);
        assertFalse(await(left.get()::isFinishing, 2000));

        SmartLinkActivity sla = Robolectric.buildActivity(SmartLinkActivity.class, open).setup().get();
        settle(100);
        assertEquals("Loft", ((android.widget.TextView) sla.findViewById(R.id.tvSSID)).getText().toString());
        RecyclerView list = sla.findViewById(R.id.rv_device);
        // The list's second text is the board's mac.
        assertEquals(List.of(mac), texts(layout(list)).subList(1, 2));

        ((EditText) sla.findViewById(R.id.edPwd)).setText("attic-99");
        list.getChildAt(0).performClick();
        advance(5);
        assertTrue(await(sla::isFinishing, 10000));
        Intent started = nextStarted(sla);
        // The started intent is resolved through the package manager rather than read from its
        // component, to find which screen it opens.
        assertEquals(MainActivity.class.getName(), sla.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // The device shows under its device name, since no name was given.
        assertEquals(List.of(dn + "(在线)", dn), wifiTab());
    }

    @Test
    public void deviceCodeBindsThroughScan() {
        login();
        String dn = "QR" + mac().replace(":", "");
        IoTCloud.joinNetwork(PK, dn);
        String code = "https://example.invalid/add?productKey=" + PK + "&deviceName=" + dn
                + "&token=" + IoTCloud.token(PK, dn).token;
        Activity main = openMain();
        CaptureActivity capture = scan(main, code);
        // The scan page was started for a result, so its result is handed back to the main screen
        // by hand.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Intent bindIntent = nextStarted(main);
        assertEquals(BindAndUseActivity.class.getName(), bindIntent.getComponent().getClassName());
        BindAndUseActivity bind = Robolectric.buildActivity(BindAndUseActivity.class, bindIntent).setup().get();
        assertTrue(await(bind::isFinishing, 10000));
        // After a bind from a code, the app opens the control screen.
        Intent control = nextStarted(bind);
        assertEquals(ControlDeviceActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(List.of(dn + "(在线)", dn), wifiTab());
    }

    @Test
    public void scanRecordsGiveMacAndSetUpStateAndDeviceCodesAreKnown() {
        String mac = "A4:C1:38:0B:1C:2D";
        // DiscoverBLEDevInfo takes the device and its scan record as lowercase hex.
        DiscoverBLEDevInfo fresh = new DiscoverBLEDevInfo(board(mac, "SW16A-X"), hex(newTypeRecord(mac, false)));
        DiscoverBLEDevInfo setUp = new DiscoverBLEDevInfo(board(mac, "SW16A-X"), hex(newTypeRecord(mac, true)));
        DiscoverBLEDevInfo old = new DiscoverBLEDevInfo(board(mac, "FY"), hex(oldTypeRecord(mac)));
        assertEquals(mac, fresh.getStrMac());
        assertFalse(fresh.isConfigNetWorked());
        assertTrue(setUp.isConfigNetWorked());
        assertEquals(mac, old.getStrMac());
        assertTrue(old.isOldDevice());

        // A code without a device name, and a bare string with no query, are both refused.
        AddDeviceScanPlugin plugin = new AddDeviceScanPlugin(null);
        assertFalse(plugin.executePlugin(null, "http://x/?productKey=a1"));
        assertFalse(plugin.executePlugin(null, "3F2A9C"));
    }

    // ---- the user's side ----

    /** Registers a fresh account on the account server and logs in through the app's login helper. */
    static void login() {
        // The phone is "1770" plus seven digits from SEQ * 7919 modulo 10^7. For example, SEQ 5
        // gives 39595, so the phone is "17700039595".
        String phone = "1770" + String.format("%07d", SEQ.incrementAndGet() * 7919 % 10000000);
        try {
            // The account is registered through the server URL given in the sw16.server system
            // property. An IOException becomes a test failure.
            new URL(System.getProperty("sw16.server") + "/server/apiv2/userRegister?userID=" + phone
                    + "&password=pw123456").openStream().close();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        final boolean[] done = new boolean[1];
        AccountLoginHelper.Companion.getInstance().clearLogin();     // a login left open by an earlier test
        // Only the cloud success callback ends the wait; every fault callback throws an
        // AssertionError with its message.
        AccountLoginHelper.Companion.getInstance().startLoginByAccountPwd(phone, "pw123456", new AccountLoginHelper.LoginHelperListener() {
            public void onLoginSuccessByHttp() { }
            public void onLoginFaultByHttp(String e) { throw new AssertionError(e); }
            public void onLoginSuccessByNetty() { }
            public void onLoginFaultByNetty(String e) { throw new AssertionError(e); }
            public void onLoginSuccessByALi() { done[0] = true; }
            public void onLoginFaultByALi(String e) { throw new AssertionError(e); }
            public void onLackByWXPhone(ResultWXTokenInfo info) { }
        });
        assertTrue(await(() -> done[0], 10000));
        // Clearing the login again leaves later tests to start with no login open.
        AccountLoginHelper.Companion.getInstance().clearLogin();
    }

    static void radios(boolean bluetooth, boolean gps, boolean wifi, String ssid) {
        Context c = RuntimeEnvironment.getApplication();
        // The adapter, the GPS provider and Wi-Fi are set separately, and the connection info
        // names the network the phone is on.
        shadowOf(adapter()).setEnabled(bluetooth);
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
    }

    Activity openMain() {
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        settle(200);
        return mainCtl.get();
    }

    ActivityController<NetworkConfigActivity> openBleSetup() {
        Activity main = openMain();
        main.findViewById(R.id.home_menu_ble_btn).performClick();
        return Robolectric.buildActivity(NetworkConfigActivity.class, nextStarted(main)).setup();
    }

    /** The Wi-Fi tab's rows once the main screen shows again. */
    List<String> wifiTab() {
        // Pausing and resuming the main screen runs its resume path again, so it shows the devices
        // added since.
        mainCtl.pause().resume();
        RecyclerView list = mainCtl.get().findViewById(R.id.homeDevRecyclerView);
        assertTrue(await(() -> list.getAdapter().getItemCount() > 0, 10000));
        return texts(layout(list));
    }

    static String visibility(Activity a) {
        // Lists visibilities as View constants in the order Bluetooth, location, Wi-Fi, for
        // example "[8, 0, 8]".
        return "[" + a.findViewById(R.id.llOPenBluetooth).getVisibility() + ", " + a.findViewById(R.id.llOpenLocation).getVisibility()
                + ", " + a.findViewById(R.id.llOpenWIFI).getVisibility() + "]";
    }

    static RecyclerView layout(RecyclerView list) {
        // Robolectric does not lay out views by itself. An exact 1000 by 2000 measure and layout
        // makes the RecyclerView create its row views, so getChildAt and texts can see them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    static List<String> rows(Activity nca) {
        // The scan list's rows, read as text.
        return texts(layout(nca.findViewById(R.id.recyclerScan)));
    }

    static void rowClick(Activity nca, int i) {
        // Row indexes count the laid-out children, in list order.
        layout(nca.findViewById(R.id.recyclerScan)).getChildAt(i).performClick();
        settle(100);
    }

    /** Types the Wi-Fi password in the setup dialog and taps next. */
    static void next(String password) {
        // Works on the most recent dialog, which must be the Wi-Fi dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edPWD)).setText(password);
        d.findViewById(R.id.btnNext).performClick();
    }

    /** Lets the phone's clock run on by seconds (step timers, SDK polling), running what falls due. */
    static void advance(int seconds) {
        // Runs every main-looper task due within that many seconds; the settle then lets follow-up
        // work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle(100);
    }

    /** Taps scan on the Wi-Fi tab and shows the camera a frame with the code. */
    static CaptureActivity scan(Activity main, String code) {
        main.findViewById(R.id.home_menu_scan_btn).performClick();
        // The intent is only peeked, so deviceCodeBindsThroughScan can still take it with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // Robolectric has to be told that the page was started for a result.
        shadowOf(capture).setCallingActivity(main.getComponentName());        // started for a result
        show(capture, code);
        return capture;
    }

    /** The scan page's camera sees the code; the page reads it and closes. */
    static void show(CaptureActivity capture, String code) {
        SurfaceHolder holder = ((SurfaceView) capture.findViewById(R.id.capture_preview)).getHolder();
        // surfaceCreated opens the camera; the camera is then read from the private field "camera"
        // to learn the preview size.
        capture.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // a perfect frame sometimes escapes the detector; the app asks for the next one, shown turned
        for (int turn = 0; turn < 4 && !capture.isFinishing(); turn++) {
            shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height, turn));
        }
        assertTrue(capture.isFinishing());
    }

    /** An NV21 preview frame showing a QR code, turned by quarter turns. */
    private static byte[] frame(String text, int w, int h, int turns) {
        try {
            // The code is drawn as a square in the top-left corner, as wide as the shorter side.
            int side = Math.min(w, h);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            // NV21 has a full-size brightness plane of w*h bytes, followed by w*h/2 colour bytes.
            // Only the brightness is filled; the colour bytes stay 0.
            byte[] f = new byte[w * h * 3 / 2];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int a = x, b = y;
                    // Each turn maps a point (a, b) to (b, side-1-a). With side 100 and one turn,
                    // pixel (10, 20) reads the module at (20, 89).
                    for (int t = 0; t < turns; t++) {
                        int c = a;
                        a = b;
                        b = side - 1 - c;
                    }
                    // Dark modules are black (0); everything else, including the area outside the
                    // square, is white (255).
                    f[y * w + x] = (byte) (x < side && y < side && m.get(a, b) ? 0 : 255);
                }
            }
            return f;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- the board's side (BLE peer through Robolectric's Bluetooth shadows) ----

    static String mac() {
        int n = SEQ.incrementAndGet();
        // The first varying byte is (n*37) & 0xFF, and the last two bytes are n's high and low
        // bytes. For example, n = 10 gives "A4:C1:38:72:00:0A".
        return String.format("A4:C1:38:%02X:%02X:%02X", (n * 37) & 0xFF, (n >> 8) & 0xFF, n & 0xFF);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A board that takes GATT connections and offers the FF00 service (notify FF01, write FF02). */
    static BluetoothDevice board(String mac, String name) {
        // getRemoteDevice gives the same device object for the same mac, which is why calling
        // board() again later changes an existing device's name and connection.
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The interceptor runs each time the app connects. It offers the service with its two
        // characteristics and reports a successful connection.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            // 2902 is the client characteristic configuration descriptor, which the app writes to
            // turn notifications on.
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
        return device;
    }

    /** The token binds that failed, as the app logs them. */
    static long bindFailures() {
        // Counts log lines under the tag "bind++" whose message starts with "onFailure".
        return ShadowLog.getLogsForTag("bind++").stream().filter(l -> l.msg.startsWith("onFailure")).count();
    }

    static BluetoothGatt gattOf(BluetoothDevice device) {
        assertTrue(await(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 10000));
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The most recent GATT, since each retry connects again.
        return gatts.get(gatts.size() - 1);
    }

    static void advertise(BluetoothDevice device, byte[] record) {
        // The record reaches the app's running LE scan at an RSSI of -60.
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(device, -60, record);
    }

    static void notifyApp(BluetoothGatt gatt, String text) {
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        // Sets the characteristic's value, then calls the app's callback directly, as a
        // notification from the board would.
        c.setValue(text.getBytes(StandardCharsets.UTF_8));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** Flags, then a 17-byte field whose byte 10 is the product form (bit 7: set up) and bytes 11-16 the mac. */
    static byte[] newTypeRecord(String mac, boolean setUp) {
        byte[] r = record(17);
        // Byte 18 of the record, field byte 10, is 0x81 when the board is set up and 0x01 when it
        // is not.
        r[8 + 10] = (byte) (setUp ? 0x81 : 0x01);
        String[] p = mac.split(":");
        // The mac goes in its written order into record bytes 19 to 24. A4:C1:38:0B:1C:2D becomes
        // A4 C1 38 0B 1C 2D.
        for (int i = 0; i < 6; i++) r[8 + 11 + i] = (byte) Integer.parseInt(p[i], 16);
        return r;
    }

    /** Flags, then a 10-byte field ending with the mac, lowest byte first. */
    static byte[] oldTypeRecord(String mac) {
        byte[] r = record(10);
        String[] p = mac.split(":");
        // The mac's bytes are reversed into record bytes 12 to 17. A4:C1:38:0B:1C:2D becomes 2D 1C
        // 0B 38 C1 A4.
        for (int i = 0; i < 6; i++) r[8 + 4 + i] = (byte) Integer.parseInt(p[5 - i], 16);
        return r;
    }

    static byte[] record(int fieldLength) {
        // Eight header bytes, then the field, then four zero bytes. A 17-byte field gives 29 bytes
        // and a 10-byte field gives 22.
        byte[] r = new byte[8 + fieldLength + 4];
        r[0] = 2; r[1] = 1; r[2] = 6; r[3] = 3; r[4] = 3; r[5] = 0; r[6] = (byte) 0xFF;
        // r[7] holds the field length, so the field's own bytes are counted from index 8.
        r[7] = (byte) fieldLength;
        return r;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Each byte becomes two lowercase hex digits, with negative bytes shown as their unsigned
        // value (byte -1 gives "ff").
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
