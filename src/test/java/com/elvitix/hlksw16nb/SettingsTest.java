/*
 * Robolectric tests that drive the device's "more" settings screen, its Wi-Fi firmware update and
 * sharing through the app's own classes. Each test first builds its preconditions: signIn
 * registers and logs in a fresh phone account, and openNbMore or openWifiMore bind a board and
 * walk MainActivity, ControlDeviceActivity and SetEvenMoreActivity, keeping them in an Opened
 * holder. The tests then click views and type into the latest dialog, poll with await for server,
 * cloud or board answers, and cross-check results against the account server's list, the cloud
 * API, shared preferences or RelayBoard. The login is global: whichever signIn ran last decides
 * which user the screens act as, and returnToControl may only run after "more" has set its result.
 */
package com.elvitix.hlksw16nb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.sw16nb.ControlDeviceActivity;
import com.aliyun.iot.sw16nb.SetEvenMoreActivity;
import com.aliyun.iot.sw16nb.ShareDeviceActivity;
import com.aliyun.iot.sw16nb.ShareManagerInfoActivity;
import com.aliyun.iot.sw16nb.data.CreateCmdHelper;
import com.aliyun.iot.sw16nb.data.DataAnalysisHelper;
import com.aliyun.iot.sw16nb.data.WIFISendDataHelper;
import com.aliyun.iot.sw16nb.data.DeviceStateInfo;
import com.aliyun.iot.sw16nb.data.NBDeviceInfo;
import com.aliyun.iot.sw16nb.data.AccountLoginHelper;
import com.aliyun.iot.sw16nb.http.HttpUtl;
import com.aliyun.iot.sw16nb.https.HttpHelperByUser;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;


import smartyigeer.util.BaseVolume;
import standin.RelayBoard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's "more" settings (SetEvenMoreActivity) for an NB and a Wi-Fi device, the
 * firmware update of a Wi-Fi device and sharing, each reached as the user reaches it: signed in,
 * the device bound, its row tapped in the device list, the control screen's "more".
 */
public class SettingsTest extends AppTestBase {

    /**
     * Unseeded, so phone numbers and device ids differ on every run and tests do not collide on
     * accounts or bindings already on the servers.
     */
    private static final Random RANDOM = new Random();

    // ---- 1. SetEvenMoreActivity, NB device (account server, relay) ----

    @Test
    public void nbShowsIdVersionSignalAndRenamesOnTheServer() {
        Opened o = openNbMore();
        // The id is "086" plus 13 digits; the screen is expected to show it without its first
        // character, e.g. "0861234…" shows as "861234…".
        assertEquals(o.id.substring(1), text(o.more, R.id.tvDeviceID));
        assertEquals("V 1.6.10 ", text(o.more, R.id.tvVersionInfo));
        assertTrue(await(() -> text(o.more, R.id.tvNBSignal).equals("-65dBm"), 10000));   // CSQ 24 = 0x18: 2 * 24 - 113

        // Renaming goes through the latest dialog; the title of the control screen behind it must
        // follow as well.
        click(o.more.findViewById(R.id.rlChangeName));
        typeAndConfirm(R.id.areaName, "Barn lights");
        assertTrue(await(() -> text(o.more, R.id.tvName).equals("Barn lights"), 10000));
        assertEquals("Barn lights", text(o.control, R.id.tvTitleName));
        // A one-slot array so the anonymous callback can hand its answer back; it stays null until
        // either callback fires, so an error also ends the wait, though the cast below then fails.
        Object[] list = {null};
        HttpUtl.getInstance().getBindDeviceList(null, new HttpHelperByUser.HttpHelperCallBack() {
            public void onSuccess(int code, Object info) { list[0] = info; }
            public void onError(int code, String msg) { list[0] = msg; }
        });
        assertTrue(await(() -> list[0] != null, 10000));
        // The server's own list confirms that the new name was stored, not just shown.
        assertEquals("Barn lights", ((List<NBDeviceInfo>) list[0]).get(0).getStrName());
    }

    /** 2A with the old password in the frame; the dialog checks the old one as typed ("0506", not "56"). */
    @Test
    public void nbPasswordChangesOnlyWithTheOldOne() {
        Opened o = openNbMore();
        click(o.more.findViewById(R.id.rlChangePWD));
        // A wrong old password is rejected; the toast is checked right after the click, with no
        // wait.
        typePasswords("4321", "0506");
        assertEquals(s(R.string.yuanmima_cuowu), ShadowToast.getTextOfLatestToast());
        typePasswords("1234", "0506");
        assertTrue(await(() -> s(R.string.caozuo_chenggong).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // On success the new password, as typed, is kept per device under "STR_CTR_PWD_HEX_" plus
        // the id.
        assertEquals("0506", DemoApplication.getInstance().getValueBySharedPreferences("STR_CTR_PWD_HEX_" + o.id));

        // Cleared so the next await cannot be met by the previous success toast.
        ShadowToast.reset();
        click(o.more.findViewById(R.id.rlChangePWD));
        // The second change must use the password just set as the old one, proving it became
        // current.
        typePasswords("0506", "0708");
        assertTrue(await(() -> s(R.string.caozuo_chenggong).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("0708", DemoApplication.getInstance().getValueBySharedPreferences("STR_CTR_PWD_HEX_" + o.id));

        ShadowToast.reset();    // the board's 2B to a change made elsewhere is not this screen's success
        // The board's reply to a command built outside the screen is fed straight into the
        // analysis; get(0) takes its first reply frame.
        DataAnalysisHelper.Companion.getInstance().analysisDataByIotID(o.id,
                RelayBoard.of(o.id).handle(CreateCmdHelper.Companion.getCmdSetCtrPwd("0910", o.id)).get(0));
        settle(200);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    /** Keep state on (3F), then a restart (3D): the switch that was on stays on, and both screens close. */
    @Test
    public void nbKeepStateSurvivesRestart() {
        Opened o = openNbMore();
        RelayBoard board = RelayBoard.of(o.id);
        // Switch 3 is turned on at the board directly, not through either screen.
        board.handle(CreateCmdHelper.Companion.getCmdCtrBtnSwitchOnly(true, 3, o.id));
        ImageView keep = o.more.findViewById(R.id.imgSwitchKeep);
        // The keep-state switch starts in its closed image; the await below waits for the board's
        // answer to flip it.
        assertEquals(R.drawable.img_switch_close, shadowOf(keep.getDrawable()).getCreatedFromResId());
        click(keep);
        assertTrue(await(() -> shadowOf(keep.getDrawable()).getCreatedFromResId() == R.drawable.img_switch_open, 10000));

        click(o.more.findViewById(R.id.tvRestartDevice));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        // Confirming the restart closes "more"; the board must still have switch 3 on afterwards.
        assertTrue(await(() -> o.more.isFinishing(), 10000));
        assertTrue(board.isOn(3));
        // Result 888 is handed back to the control screen, which must then close too.
        returnToControl(o, 888);
        assertTrue(o.control.isFinishing());
    }

    @Test
    public void nbDeleteAfterRandomNumberUnbindsAndClosesControl() {
        Opened o = openNbMore();
        click(o.more.findViewById(R.id.tvDelete));
        // Kept so the shown number can be read and the dialog checked after a wrong entry.
        Dialog check = ShadowDialog.getLatestDialog();
        typeAndConfirm(R.id.etRandomNumber, "0000");                  // shown numbers are 1000..9999
        assertEquals(s(R.string.jiaoyan_cuowu), ShadowToast.getTextOfLatestToast());
        // A wrong number leaves the same dialog open, so the second attempt types into it again.
        assertTrue(check.isShowing());
        typeAndConfirm(R.id.etRandomNumber, text(check, R.id.tvRandomNumber));
        assertTrue(await(() -> o.more.isFinishing(), 10000));
        // Deletion returns 999 to the control screen, which must then close.
        returnToControl(o, 999);
        assertTrue(o.control.isFinishing());
        String[] left = {null};
        HttpUtl.getInstance().getBindDeviceList(null, new HttpHelperByUser.HttpHelperCallBack() {
            // Only the count is kept; an error stores the message, which then fails the comparison
            // with "0".
            public void onSuccess(int code, Object info) { left[0] = "" + ((List<?>) info).size(); }
            public void onError(int code, String msg) { left[0] = msg; }
        });
        assertTrue(await(() -> left[0] != null, 10000));
        assertEquals("0", left[0]);
    }

    // ---- 1. SetEvenMoreActivity, Wi-Fi device (cloud) ----

    @Test
    public void wifiRenamesAndUnbindsInTheCloud() throws Exception {
        Opened o = openWifiMore();
        // For a Wi-Fi device the ID row shows the cloud's deviceName.
        assertEquals(devices().getJSONObject(0).getString("deviceName"), text(o.more, R.id.tvDeviceID));
        click(o.more.findViewById(R.id.rlChangeName));
        typeAndConfirm(R.id.areaName, "Porch");
        assertTrue(await(() -> text(o.more, R.id.tvName).equals("Porch"), 10000));
        assertEquals("Porch", text(o.control, R.id.tvTitleName));
        // The cloud's nickName for the binding must carry the new name.
        assertEquals("Porch", devices().getJSONObject(0).getString("nickName"));

        click(o.more.findViewById(R.id.tvDelete));
        Dialog check = ShadowDialog.getLatestDialog();
        typeAndConfirm(R.id.etRandomNumber, text(check, R.id.tvRandomNumber));
        assertTrue(await(() -> o.more.isFinishing(), 10000));
        returnToControl(o, 999);
        assertTrue(o.control.isFinishing());
        // After the unbind the signed-in account has no Wi-Fi bindings left in the cloud.
        assertEquals(0, devices().length());
    }

    // ---- 2. firmware update of a Wi-Fi device ----

    @Test
    public void wifiFirmwareUpdateRunsToSuccess() throws Exception {
        Opened o = openWifiMore();
        // The red dot is expected on opening, as the server offers 1.6.11 while the board reports
        // 1.6.10.
        assertEquals(View.VISIBLE, o.more.findViewById(R.id.imgRedCircleRobot).getVisibility());
        assertEquals(s(R.string.ke_shenji) + "  V 1.6.10 ", text(o.more, R.id.tvVersionInfo));
        click(o.more.findViewById(R.id.rlSendOTA));
        Dialog download = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.banben_v2) + "1.6.11", text(download, R.id.tvVersions));
        click(download.findViewById(R.id.confirm_btn));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog's title must reach 100%; this waits up to 20 seconds.
        assertTrue(await(() -> text(progress, R.id.tvTitle).equals(s(R.string.OTA_shenji) + "(100%)"), 20000));
        // A query with type "1E" is sent to the board so the app reads its version again; the wait
        // ends once the third version part is 11.
        WIFISendDataHelper.Companion.getInstance().StartSendData(o.id, CreateCmdHelper.Companion.getCmdQueryDataByTypeNumber("1E", -1, o.id), false);
        assertTrue(await(() -> DataAnalysisHelper.Companion.getInstance().getDevStateByMac(o.id).getIVersionSecond() == 11, 10000));
        // Advancing the main looper by 2 seconds lets the delayed result dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(s(R.string.shengji_chenggong_tuihui), message());
        assertEquals("1.6.11", RelayBoard.of(o.id).getVersion());
        // Confirming the result returns 888 to the control screen, which then closes.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        returnToControl(o, 888);
        assertTrue(o.control.isFinishing());
    }

    /** The board is away when the URL is sent; at the 3-minute check it answers with the old version. */
    @Test
    public void wifiFirmwareUpdateFailsAfterTimeout() throws Exception {
        Opened o = openWifiMore();
        RelayBoard board = RelayBoard.of(o.id);
        click(o.more.findViewById(R.id.rlSendOTA));
        // Taken offline before the confirm, so the board never gets the firmware URL; it is back
        // online 1 second later.
        board.setOnline(false);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        settle(1000);
        board.setOnline(true);
        // Idling the main looper 3 minutes reaches the timed check, where the board still answers
        // with the old version.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(await(() -> message().equals(s(R.string.gujian_shengji_chaoshi)), 20000));
        assertEquals("1.6.10", board.getVersion());
    }

    /** The update is offered when the server's firmware (file name [7,13)) differs from the device's version. */
    @Test
    public void firmwareIsOfferedOnlyForAnotherVersion() {
        DeviceStateInfo device = new DeviceStateInfo("rule" + digits(6));
        // Code, normal and second parts form version 1.6.10, which is compared with the file
        // name's text.
        device.setIVersionCode(1);
        device.setIVersionNormal(6);
        device.setIVersionSecond(10);
        device.setIVersionType(22);
        // "RELAYS_1.6.11.bin" cut at [7,13) gives "1.6.11", which differs from "1.6.10", so the
        // update is offered.
        assertTrue(BaseVolume.INSTANCE.canOTAUpdate(device, "RELAYS_1.6.11.bin"));
        assertFalse(BaseVolume.INSTANCE.canOTAUpdate(device, "RELAYS_1.6.10.bin"));
        assertFalse(BaseVolume.INSTANCE.canOTAUpdate(device, null));
        // A name too short for the [7,13) cut, like a null name, must give false rather than an
        // offer.
        assertFalse(BaseVolume.INSTANCE.canOTAUpdate(device, "RELAYS_1"));
    }

    // ---- 3. sharing ----

    /**
     * The owner's QR code carries the share key: a second user who scans it with the app gets the
     * device, without the owner's settings; the owner lists owner and sharer and revokes the sharer.
     */
    @Test
    public void shareQrCodeIsShownSavedScannedListedAndRevoked() throws Exception {
        // The owner's phone is kept so the owner can sign in again later.
        String owner = signIn();
        Opened o = openWifi(ListsTest.bindWifi("RELAY_" + digits(8)));
        click(o.more.findViewById(R.id.tvShareManagement));
        ActivityController<ShareManagerInfoActivity> managing = follow(o.more, ShareManagerInfoActivity.class);
        Activity manager = managing.get();
        // The manager screen shows this toast on opening, before any sharer has scanned the code.
        assertEquals(s(R.string.meiyou_banding), ShadowToast.getTextOfLatestToast());
        click(manager.findViewById(R.id.imgQrCodeSharing));
        Activity share = follow(manager, ShareDeviceActivity.class).get();
        assertEquals("iotId:" + o.id, text(share, R.id.tvDeviceType));
        // The share key is read back from the QR image itself, the same text a scanner would get.
        String qrKey = decode(((BitmapDrawable) ((ImageView) share.findViewById(R.id.imgShare)).getDrawable()).getBitmap());

        File dir = new File(ShareDeviceActivity.getAppSDDirPath());
        assertTrue(dir.delete() && dir.createNewFile());          // a file where the folder goes: no save
        click(share.findViewById(R.id.btnSavePhoto));
        assertFalse(s(R.string.baochun_chenggon).equals(ShadowToast.getTextOfLatestToast()));
        // Removing the blocking file lets the second save create the folder.
        assertTrue(dir.delete());
        click(share.findViewById(R.id.btnSavePhoto));
        File[] saved = new File(ShareDeviceActivity.getAppSDDirPath()).listFiles();
        assertTrue(saved.length > 0);
        // Each saved file must begin with the JPEG start-of-image bytes FF D8.
        for (File jpeg : saved) {
            byte[] head = new byte[2];
            try (FileInputStream in = new FileInputStream(jpeg)) {
                assertEquals(2, in.read(head));
            }
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        }
        assertEquals(s(R.string.baochun_chenggon), ShadowToast.getTextOfLatestToast());

        // This login replaces the owner's, so the scan below binds the device to the sharer.
        String sharer = signIn();
        AddDeviceTest.scan(Robolectric.buildActivity(MainActivity.class).setup().get(), qrKey);
        assertTrue(await(() -> s(R.string.banding_chenggong).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The sharer opens the same device by its iotId from the sharer's own device list.
        Opened asSharer = openWifi(o.id);
        assertEquals(View.GONE, asSharer.more.findViewById(R.id.tvShareManagement).getVisibility());
        assertEquals(View.GONE, asSharer.more.findViewById(R.id.rlChangePWD).getVisibility());

        // The owner signs in again without registering, which makes the owner current.
        signIn(owner);
        managing.pause().resume();      // back from the QR code, the list shows the new sharer
        ListView rows = manager.findViewById(R.id.device_list);
        // Row 0 is expected to be the owner and row 1 the sharer.
        assertTrue(await(() -> rows.getAdapter().getCount() == 2, 10000));
        View sharerRow = rows.getAdapter().getView(1, null, rows);
        assertEquals(s(R.string.guanli_yuan), text(rows.getAdapter().getView(0, null, rows), R.id.tvUserType));
        assertEquals(s(R.string.fenxiang_zhe), text(sharerRow, R.id.tvUserType));
        // The sharer's row shows the yong_hu string, the sharer's phone and "00000".
        assertEquals(s(R.string.yong_hu) + sharer + "00000", text(sharerRow, R.id.tvDeviceName));

        click(sharerRow.findViewById(R.id.tvCancel));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        // Revoking removes the sharer's row, leaving only the owner.
        assertTrue(await(() -> rows.getAdapter().getCount() == 1, 10000));
        assertEquals(s(R.string.chexiao_chenggong), ShadowToast.getTextOfLatestToast());
        Map<String, Object> p = new HashMap<>();
        p.put("iotId", o.id);
        // The cloud's bindings for the device confirm that only one user is left.
        assertEquals(1, ((JSONObject) cloud("/uc/listBindingByDev", p).getData()).getJSONArray("data").length());
    }

    // ---- preconditions, through the app's own classes ----

    private static String digits(int n) {
        // The first digit is 1 to 9 and the others 0 to 9, so the result never starts with 0; n =
        // 3 gives 100..999, and n = 0 gives "".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(i == 0 ? 1 + RANDOM.nextInt(9) : RANDOM.nextInt(10));
        }
        return s.toString();
    }

    /** A fresh phone account registered and signed in (account server, NB relay and cloud). */
    private static String signIn() {
        // "13" plus 9 digits gives an 11-digit phone; its password is always "pw" plus the phone.
        String phone = "13" + digits(9);
        String[] result = {null};
        HttpUtl.getInstance().registerUserInfo(null, phone, "pw" + phone, callback(result));
        assertTrue(await(() -> result[0] != null, 10000));
        // Registration must succeed; an error arrives as "code:msg" and fails this check.
        assertEquals("ok", result[0]);
        return signIn(phone);
    }

    /**
     * The listener's callbacks are left empty because success is detected by polling the login
     * status, not by the callbacks.
     */
    private static String signIn(String phone) {
        AccountLoginHelper login = AccountLoginHelper.Companion.getInstance();
        login.startLoginByAccountPwd(phone, "pw" + phone, new AccountLoginHelper.LoginHelperListener() {
            public void onLoginSuccessByHttp() {}
            public void onLoginFaultByHttp(String e) {}
            public void onLoginSuccessByNetty() {}
            public void onLoginFaultByNetty(String e) {}
            public void onLoginSuccessByALi() {}
            public void onLoginFaultByALi(String e) {}
            public void onLackByWXPhone(com.aliyun.iot.sw16nb.data.ResultWXTokenInfo info) {}
        });
        // Waits up to 15 seconds for login status 0x11; clearLogin runs only after that, before
        // the phone is returned.
        assertTrue(await(() -> login.getINowLoginStatus() == 0x11, 15000));
        login.clearLogin();
        return phone;
    }

    /**
     * Writes "ok" on success or "code:msg" on error into the shared slot, so callers poll for
     * non-null and then compare with "ok".
     */
    private static HttpHelperByUser.HttpHelperCallBack callback(String[] result) {
        return new HttpHelperByUser.HttpHelperCallBack() {
            @Override
            public void onSuccess(int code, Object o) {
                result[0] = "ok";
            }

            @Override
            public void onError(int code, String msg) {
                result[0] = code + ":" + msg;
            }
        };
    }

    /** The screens on the way to "more", and the device's id (IMEI or iotId). */
    static final class Opened {
        /**
         * Filled in by openNbMore or openWifi, then by openMore.
         */
        MainActivity main;
        ControlDeviceActivity control;
        SetEvenMoreActivity more;
        /**
         * IMEI-style id for an NB board, or the cloud iotId for a Wi-Fi board.
         */
        String id;
        /**
         * Kept because returnToControl has to hand back the intent that started "more".
         */
        Intent moreIntent;
    }

    /** Signs in, binds an NB board, taps its row in the NB list, gives the password and opens "more". */
    private static Opened openNbMore() {
        Opened o = new Opened();
        // "086" plus 13 digits, 16 characters in all.
        o.id = "086" + digits(13);
        signIn();
        String[] bound = {null};
        // Binds the id to the account just signed in; the returned phone is not kept.
        HttpUtl.getInstance().setSubDevice(null, o.id, callback(bound));
        assertTrue(await(() -> bound[0] != null, 10000));
        o.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The NB tab is found by its visible text, then clicked through its nearest clickable
        // parent.
        click(find(o.main.getWindow().getDecorView(), o.main.getString(R.string.NB_shebei)));
        tapFirstRow(o.main, R.id.devRecyclerView);
        // The control password is asked for in a dialog after the row is tapped.
        typeAndConfirm(R.id.ed_pwd, RelayBoard.FACTORY_PASSWORD);
        return openMore(o);
    }

    /** Signs in and binds a fresh Wi-Fi board, then opens its "more". */
    private static Opened openWifiMore() throws Exception {
        signIn();
        return openWifi(ListsTest.bindWifi("RELAY_" + digits(8)));
    }

    /** Taps the signed-in user's Wi-Fi device in the Wi-Fi list and opens "more". */
    private static Opened openWifi(String iotId) {
        Opened o = new Opened();
        o.id = iotId;
        // The password was given on this phone before (the control screen keeps it).
        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + o.id, "0C22");
        o.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Wi-Fi devices appear in the home list, unlike NB boards, which are under their own tab.
        tapFirstRow(o.main, R.id.homeDevRecyclerView);
        return openMore(o);
    }

    /** The signed-in user's Wi-Fi devices as the cloud lists them. */
    private static JSONArray devices() throws Exception {
        Map<String, Object> p = new HashMap<>();
        // Only the first page of 100 bindings is read, so larger accounts would be cut off.
        p.put("pageNo", 1);
        p.put("pageSize", 100);
        return ((JSONObject) cloud("/uc/listBindingByAccount", p).getData()).getJSONArray("data");
    }

    /** One call of the cloud API through the SDK's client, as the app makes it. */
    private static IoTResponse cloud(String path, Map<String, Object> params) {
        IoTResponse[] answer = {null};
        // The same path, API version "1.0.2" and iotAuth are used for every call.
        new IoTAPIClientFactory().getClient().send(new IoTRequestBuilder().setPath(path).setApiVersion("1.0.2")
                .setAuthType("iotAuth").setParams(params).build(), new IoTCallback() {
            @Override
            public void onFailure(IoTRequest request, Exception e) {
                // Any transport failure becomes an AssertionError raised inside the callback.
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(IoTRequest request, IoTResponse response) {
                answer[0] = response;
            }
        });
        // A response that never arrives fails after 10 seconds.
        assertTrue(await(() -> answer[0] != null, 10000));
        return answer[0];
    }

    private static void tapFirstRow(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Waits for the adapter to fill from the server before touching rows.
        assertTrue(await(() -> list.getAdapter().getItemCount() > 0, 10000));
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would give null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        click(list.getChildAt(0).findViewById(R.id.rlParent));
    }

    /** Follows the list to the control screen, waits for the device's state and taps "more". */
    private static Opened openMore(Opened o) {
        // The list tap's started intent is replayed to build the control screen.
        o.control = Robolectric.buildActivity(ControlDeviceActivity.class, awaitStarted(o.main)).setup().get();
        TextView time = o.control.findViewById(R.id.tvTimeInfo);
        // Text in the time field marks that the device's state has arrived; "more" is tapped only
        // after that.
        assertTrue(await(() -> time.getText().length() > 0, 15000));
        click(o.control.findViewById(R.id.imgMore));
        o.moreIntent = nextStarted(o.control);
        Parcel parcel = Parcel.obtain();    // the system hands "more" a copy of the extras
        o.moreIntent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        o.more = Robolectric.buildActivity(SetEvenMoreActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // The parcel is returned to the pool once the copy of the intent exists.
        parcel.recycle();
        return o;
    }

    /** Hands "more"'s result back to the control screen, as the system does when it finishes. */
    private static void returnToControl(Opened o, int code) {
        // The result code is checked before it is delivered, so a wrong code fails here rather
        // than in the control screen.
        assertEquals(code, shadowOf(o.more).getResultCode());
        shadowOf(o.control).receiveResult(o.moreIntent, code, shadowOf(o.more).getResultIntent());
    }

    /**
     * Builds the next screen from the intent the given activity started, after checking it targets
     * the expected class; settle(500) lets its first loads run.
     */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = awaitStarted(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        settle(500);
        return controller;
    }

    /** The text a QR code image carries. */
    private static String decode(Bitmap bitmap) throws Exception {
        // The bitmap's ARGB pixels are turned into luminance and binarized before QR decoding; if
        // no code is found, the reader throws.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    // ---- ui helpers ----

    private static Intent awaitStarted(Activity activity) {
        // The assignment inside the lambda keeps the first non-null intent that nextStarted gives
        // while polling.
        Intent[] started = {null};
        assertTrue(await(() -> (started[0] = nextStarted(activity)) != null, 15000));
        return started[0];
    }

    /**
     * Fills the old and new fields of the latest dialog and confirms it, so it must run right
     * after the dialog opens.
     */
    private static void typePasswords(String old, String now) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.areaNameOld)).setText(old);
        ((EditText) dialog.findViewById(R.id.areaNameNew)).setText(now);
        click(dialog.findViewById(R.id.confirm_btn));
    }

    /**
     * Three overloads for activities, dialogs and views, each casting the found view to TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog (AreaWindowRestartDevice), or "". */
    private static String message() {
        // Gives "" when the latest dialog has no tvMsg view, so polling can compare without a null
        // check.
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg);
        return msg == null ? "" : msg.getText().toString();
    }

    /**
     * Resolves strings through the application, so the text matches whatever locale the app runs
     * in.
     */
    private static String s(int id) {
        return DemoApplication.getInstance().getString(id);
    }

    /**
     * Always targets the latest dialog, so it must be called after the click that opens it.
     */
    private static void typeAndConfirm(int editId, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(editId)).setText(text);
        click(dialog.findViewById(R.id.confirm_btn));
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so an unwired view fails here;
        // settle(100) lets posted work run.
        assertTrue(view.performClick());
        settle(100);
    }

    /** The view showing text, or the nearest clickable parent of it. */
    private static View find(View root, String text) {
        View found = findText(root, text);
        View v = found;
        // Climbs the parents until one is clickable; if none is, the text view itself is returned,
        // and null if the text was not found.
        while (v != null && !v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v != null && v.isClickable() ? v : found;
    }

    private static View findText(View view, String text) {
        // Depth-first in child order, so the first matching view wins when the text appears more
        // than once.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = findText(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
