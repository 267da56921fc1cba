/*
 * Exercises MainActivity and its three tabs against the account server, the relay boards and the
 * cloud API, driving the screens through their views. Each test calls login, which registers a new
 * phone account over HTTP and signs it in through AccountLoginHelper, then opens MainActivity with
 * startMain. Devices are bound beforehand with bindNb (account server) or bindWifi (cloud), and
 * RelayBoard switches a board's online state. Answers arrive while worker threads run, so checks
 * poll with await while ui and rows step the main looper's clock. Screens opened are recorded and
 * torn down after each test, and the helper's login is cleared.
 */
package com.elvitix.hlksw16nb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.alink.business.devicecenter.api.discovery.GetTokenResult;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.gicisky.service.BaseServiceData;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.ilop.demo.page.device.adddevice.SmartLinkActivity;
import com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder.NetworkConfigActivity;
import com.aliyun.iot.ilop.demo.page.zxing.CaptureActivity;
import com.aliyun.iot.sw16nb.ControlDeviceActivity;
import com.aliyun.iot.sw16nb.data.AccountLoginHelper;
import com.aliyun.iot.sw16nb.data.ResultWXTokenInfo;
import com.aliyun.standin.CloudApi;
import com.aliyun.standin.IoTCloud;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import standin.RelayBoard;
import standin.StandinServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main screen and its device lists: the tabs, the NB device tab (account server + relay), the
 * Wi-Fi device tab (cloud) and the account tab. Each test logs a fresh user in as the login
 * screen does, then opens MainActivity as the app does after login.
 */
public class ListsTest extends AppTestBase {

    /**
     * Password shared by every registered account; accounts differ only by phone number.
     */
    private static final String PWD = "pw1234";
    /**
     * One counter for phones, IMEIs and board names, starting at a random value below 900000 so
     * separate runs start from different numbers.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(new Random().nextInt(900000));
    /**
     * Controllers of the screens a test opened, torn down by closeScreens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // Tears each screen down; one already finished throws, which is ignored so the rest still
        // close.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        // Clears the login only while the helper is still registered on EventBus, the same check
        // login() makes before signing in.
        AccountLoginHelper helper = AccountLoginHelper.Companion.getInstance();
        if (EventBus.getDefault().isRegistered(helper)) helper.clearLogin();
    }

    // ---------- 1. MainActivity ----------

    @Test
    public void mainTabsRememberNbTabBackTwiceAndNetworkFlag() {
        login();
        MainActivity main = openMain();
        ViewGroup bar = main.findViewById(R.id.llFragmentTabBar);
        // Three tabs in order Wi-Fi, NB and account; texts reads their visible labels.
        assertEquals(3, bar.getChildCount());
        assertEquals("[WIFI设备, NB设备, 我的]", texts(bar).toString());
        // The Wi-Fi tab is selected on a first open.
        assertTrue(bar.getChildAt(0).isSelected());
        assertNotNull(main.findViewById(R.id.homeDevRecyclerView));

        bar.getChildAt(1).performClick();
        // Lets the tab switch render before the NB list is checked.
        ui(300);
        assertTrue(bar.getChildAt(1).isSelected());
        assertTrue(shown(main.findViewById(R.id.devRecyclerView)));

        // the NB tab is remembered: the next main screen opens on it
        MainActivity again = openMain();
        ViewGroup bar2 = again.findViewById(R.id.llFragmentTabBar);
        assertTrue(bar2.getChildAt(1).isSelected());
        assertFalse(bar2.getChildAt(0).isSelected());

        // back twice within 1.5 s exits; the first press (1.5 s after opening) only warns
        ui(1600);
        again.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());

        // the network-state flag follows the connectivity broadcast
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Kept to restore the connection afterwards.
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        // No active network, then the broadcast, must turn MainActivity's flag false.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        ui(100);
        assertFalse(main.getNetworkState());
        shadowOf(cm).setActiveNetworkInfo(net);
        main.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        ui(100);
        assertTrue(main.getNetworkState());
    }

    // ---------- 2. NB device tab ----------

    @Test
    public void nbTabListsBoundDevicesInServerOrderWithOnlineState() {
        login();
        String first = "0" + imei();
        String second = "0" + imei();
        bindNb(first);
        bindNb(second);
        // The second board goes offline so its row shows the offline state.
        RelayBoard.of(second).setOnline(false);
        MainActivity main = openNbTab();
        // Each device gives two texts (name with state, then IMEI without the leading 0), so two
        // devices give four.
        assertTrue(await(() -> rows(main, R.id.devRecyclerView).size() == 4, 8000));
        // Rows follow the binding order on the server; the IMEI bound with a leading 0 is shown
        // without it.
        assertEquals("[HLK-SW16NB(在线), " + first.substring(1) + ", HLK-SW16NB(离线), " + second.substring(1) + "]",
                rows(main, R.id.devRecyclerView).toString());
        // With devices listed, the empty-list add panel is hidden.
        assertFalse(shown(main.findViewById(R.id.my_device_panel_add)));
    }

    @Test
    public void nbTabAddsDeviceByTypedImeiAndByQrCode() {
        login();
        MainActivity main = openNbTab();
        // With no device bound, the add panel shows.
        assertTrue(await(() -> shown(main.findViewById(R.id.my_device_panel_add)), 8000));
        // The typed IMEI is the bare 15-character form from imei().
        String typed = imei();
        main.findViewById(R.id.ilop_main_add_btn).performClick();
        main.findViewById(R.id.ilop_main_menu_add_device_btn).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.areaIMEI)).setText(typed);
        add.findViewById(R.id.confirm_btn).performClick();
        // The row appears once the account server has answered the add.
        assertTrue(await(() -> rows(main, R.id.devRecyclerView).contains(typed), 8000));

        String scanned = imei();
        main.findViewById(R.id.ilop_main_add_btn).performClick();
        main.findViewById(R.id.ilop_main_menu_scan_btn).performClick();
        Intent scan = nextStarted(main);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        opened.add(capture);
        // AddDeviceTest.show hands the IMEI to the capture screen as a scanned code.
        AddDeviceTest.show(capture.get(), scanned);
        assertTrue(await(() -> dialogTexts().contains("NB设备添加成功"), 8000));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(await(() -> rows(main, R.id.devRecyclerView).contains(scanned), 8000));
        // The server holds the scanned IMEI with a leading 0, while the row shows it without.
        assertTrue(get(deviceListPath()).contains("0" + scanned));
    }

    @Test
    public void nbOpenAsksPasswordOverRelayAgainWhenWrongAndFollowsOnlineState() {
        login();
        String imei = "0" + imei();
        bindNb(imei);
        MainActivity main = openNbTab();
        assertTrue(await(() -> row(main, R.id.devRecyclerView, imei.substring(1)) != null, 8000));
        row(main, R.id.devRecyclerView, imei.substring(1)).performClick();
        // Opening an NB device first asks for a four-digit control password.
        assertTrue(dialogTexts().contains("请输入四位控制密码"));
        typePassword("9999");
        // A wrong password brings back the dialog with the retry text and shows a toast.
        assertTrue(await(() -> dialogTexts().contains("密码错误，请重新输入"), 8000));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // The factory password passes the relay check and starts the control screen.
        typePassword(RelayBoard.FACTORY_PASSWORD);
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null, 8000));
        Intent control = nextStarted(main);
        assertEquals(ControlDeviceActivity.class.getName(), control.getComponent().getClassName());
        // The control screen gets the leading-0 IMEI as iotId and from 3; the Wi-Fi tab passes 2.
        assertEquals(imei, control.getStringExtra("iotId"));
        assertEquals(3, control.getIntExtra("from", 0));

        // the relay reports the board going offline; the row follows and no longer opens
        RelayBoard.of(imei).setOnline(false);
        // The row follows the relay's report and shows the offline state.
        assertTrue(await(() -> rows(main, R.id.devRecyclerView).contains("HLK-SW16NB(离线)"), 8000));
        row(main, R.id.devRecyclerView, imei.substring(1)).performClick();
        assertEquals("设备不在线", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nbRenameAndDeleteAfterNumberCheckKeepOtherDevicesPassword() {
        login();
        String gone = "0" + imei();
        String kept = "0" + imei();
        bindNb(gone);
        bindNb(kept);
        MainActivity main = openNbTab();
        assertTrue(await(() -> rows(main, R.id.devRecyclerView).size() == 4, 8000));
        // Opens kept once with the factory password so its password is saved; the end of the test
        // shows it is not asked for again.
        row(main, R.id.devRecyclerView, kept.substring(1)).performClick();
        typePassword(RelayBoard.FACTORY_PASSWORD);
        assertTrue(await(() -> nextStarted(main) != null, 8000));

        // Menu item 0 renames the device.
        menu(row(main, R.id.devRecyclerView, gone.substring(1)), 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.areaName)).setText("客厅");
        rename.findViewById(R.id.confirm_btn).performClick();
        assertTrue(await(() -> rows(main, R.id.devRecyclerView).contains("客厅(在线)"), 8000));
        assertTrue(get(deviceListPath()).contains("客厅"));

        // Menu item 1 deletes after a number check.
        menu(row(main, R.id.devRecyclerView, gone.substring(1)), 1);
        Dialog check = ShadowDialog.getLatestDialog();
        String number = ((TextView) check.findViewById(R.id.tvRandomNumber)).getText().toString();
        ((EditText) check.findViewById(R.id.etRandomNumber)).setText("0" + number);
        check.findViewById(R.id.confirm_btn).performClick();
        assertEquals("校验错误", ShadowToast.getTextOfLatestToast());
        ((EditText) check.findViewById(R.id.etRandomNumber)).setText(number);
        check.findViewById(R.id.confirm_btn).performClick();
        assertTrue(await(() -> !rows(main, R.id.devRecyclerView).contains(gone.substring(1)), 8000));
        // The server list no longer holds the deleted IMEI.
        assertFalse(get(deviceListPath()).contains(gone));

        // the other device's saved password stays: it opens without asking again
        row(main, R.id.devRecyclerView, kept.substring(1)).performClick();
        assertFalse(dialogTexts().contains("请输入四位控制密码"));
        assertTrue(await(() -> nextStarted(main) != null, 8000));
    }

    @Test
    public void nbDragReorderIsSavedOnServer() {
        login();
        String a = "0" + imei(), b = "0" + imei(), c = "0" + imei();
        bindNb(a);
        bindNb(b);
        bindNb(c);
        MainActivity main = openNbTab();
        // Three devices with two texts each give six.
        assertTrue(await(() -> rows(main, R.id.devRecyclerView).size() == 6, 8000));
        // Drags the first row down to the third row's place, so the server order becomes b, c, a.
        drag(main.findViewById(R.id.devRecyclerView), 0, 2);
        assertTrue(await(() -> get(deviceListPath()).matches(".*" + b + ".*" + c + ".*" + a + ".*"), 8000));
        // Once a is last, its IMEI text is the sixth entry, index 5.
        assertTrue(await(() -> rows(main, R.id.devRecyclerView).indexOf(a.substring(1)) == 5, 8000));
    }

    @Test
    public void nbHeaderLongPressRegistersImeiOnServer() {
        login();
        MainActivity main = openNbTab();
        String id = imei();
        // A long press on the NB header opens a dialog for registering an IMEI.
        main.findViewById(R.id.rl_va_head).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.areaName)).setText(id);
        dialog.findViewById(R.id.confirm_btn).performClick();
        // The toast must read exactly "1:0" followed by the typed IMEI.
        assertTrue(await(() -> ("1:0" + id).equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    // ---------- 3. Wi-Fi device tab ----------

    @Test
    public void wifiTabListsCloudDevicesOpensThroughCloudAndLostPermissionLeadsBackToMain() throws Exception {
        login();
        String on = "RELAY-" + SEQ.incrementAndGet(), off = "RELAY-" + SEQ.incrementAndGet();
        String onId = bindWifi(on);
        // The second board goes offline right after binding.
        RelayBoard.of(bindWifi(off)).setOnline(false);
        MainActivity main = openMain();
        // Row texts carry the board name with an online or offline suffix.
        assertTrue(await(() -> rows(main, R.id.homeDevRecyclerView).containsAll(java.util.Arrays.asList(on + "(在线)", off + "(离线)")), 8000));
        row(main, R.id.homeDevRecyclerView, off).performClick();
        assertEquals("设备不在线", ShadowToast.getTextOfLatestToast());
        row(main, R.id.homeDevRecyclerView, on).performClick();
        Intent open = nextStarted(main);
        assertEquals(ControlDeviceActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(onId, open.getStringExtra("iotId"));
        // from is 2 for a Wi-Fi device, 3 for an NB one.
        assertEquals(2, open.getIntExtra("from", 0));
        ActivityController<ControlDeviceActivity> control = Robolectric.buildActivity(ControlDeviceActivity.class, open).setup();
        opened.add(control);

        // the account loses the device (unbound from another phone): the cloud tells the app, the
        // row goes and the open control screen offers the way back to the main screen
        assertEquals(200, cloud("/uc/unbindAccountAndDev", "iotId", onId).getCode());
        assertTrue(await(() -> dialogTexts().contains("设备控制权限已丢失，请重新添加设备"), 8000));
        assertFalse(rows(main, R.id.homeDevRecyclerView).contains(on));
        // Confirming the dialog starts MainActivity with CLEAR_TOP, so the screens above it close.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Intent back = nextStarted(main);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void wifiTabRenamesDeletesReordersAndOffersAddMenu() throws Exception {
        login();
        String a = "RELAY-" + SEQ.incrementAndGet(), b = "RELAY-" + SEQ.incrementAndGet(), c = "RELAY-" + SEQ.incrementAndGet();
        bindWifi(a);
        String bId = bindWifi(b);
        bindWifi(c);
        MainActivity main = openMain();
        // Three boards with two texts each give six.
        assertTrue(await(() -> rows(main, R.id.homeDevRecyclerView).size() == 6, 8000));

        menu(row(main, R.id.homeDevRecyclerView, a), 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.areaName)).setText("卧室");
        rename.findViewById(R.id.confirm_btn).performClick();
        assertTrue(await(() -> rows(main, R.id.homeDevRecyclerView).contains("卧室(在线)"), 8000));

        menu(row(main, R.id.homeDevRecyclerView, b), 1);
        Dialog check = ShadowDialog.getLatestDialog();
        ((EditText) check.findViewById(R.id.etRandomNumber)).setText(((TextView) check.findViewById(R.id.tvRandomNumber)).getText());
        check.findViewById(R.id.confirm_btn).performClick();
        assertTrue(await(() -> !rows(main, R.id.homeDevRecyclerView).contains(b), 8000));
        // The cloud's binding list, page 1, no longer holds b's iotId.
        assertFalse(cloud("/uc/listBindingByAccount", "pageNo", 1).getData().toString().contains(bId));

        // the dragged order is kept for the next main screen
        List<String> before = rows(main, R.id.homeDevRecyclerView);
        drag(main.findViewById(R.id.homeDevRecyclerView), 0, 1);
        MainActivity next = openMain();
        assertTrue(await(() -> rows(next, R.id.homeDevRecyclerView).size() == 4, 8000));
        // Dragging row 0 onto row 1 swaps the two remaining boards: the second board's two texts,
        // entries 2 and 3 before, come first on a new main screen.
        assertEquals(before.subList(2, 4), rows(next, R.id.homeDevRecyclerView).subList(0, 2));

        next.findViewById(R.id.home_add_btn).performClick();
        assertTrue(shown(next.findViewById(R.id.rlHomeMenu)));
        next.findViewById(R.id.home_menu_combo_btn).performClick();
        // The combo entry opens SmartLinkActivity, the BLE entry NetworkConfigActivity.
        assertEquals(SmartLinkActivity.class.getName(), nextStarted(next).getComponent().getClassName());
        next.findViewById(R.id.home_add_btn).performClick();
        next.findViewById(R.id.home_menu_ble_btn).performClick();
        assertEquals(NetworkConfigActivity.class.getName(), nextStarted(next).getComponent().getClassName());
        next.findViewById(R.id.home_add_btn).performClick();
        next.findViewById(R.id.home_menu_scan_btn).performClick();
        Intent scan = nextStarted(next);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner opened from the Wi-Fi tab gets FROM 2.
        assertEquals(2, scan.getIntExtra("FROM", 0));
    }

    // ---------- 4. Account tab ----------

    @Test
    public void accountTabShowsAccountAndVersion() {
        String phone = login();
        MainActivity main = openMain();
        ((ViewGroup) main.findViewById(R.id.llFragmentTabBar)).getChildAt(2).performClick();
        ui(300);
        // The account tab shows the phone used to log in and the version text.
        assertEquals(phone, ((TextView) main.findViewById(R.id.my_username_textview)).getText().toString());
        assertEquals("1.0.0", ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());
        // the privacy row, logout and account deletion: AccountTest (termsOpen..., logout..., accountDeletion...)
    }

    // ---------- helpers ----------

    /** Registers a fresh phone account on the account server and logs it in as the login screen does. */
    static String login() {
        // "139" plus the counter in at least eight digits; e.g. 123456 gives 13900123456.
        String phone = String.format("139%08d", SEQ.incrementAndGet());
        // The account server's JSON must report status true.
        String answer = get("/server/apiv2/userRegister?userID=" + phone + "&password=" + PWD);
        assertTrue(answer, answer.contains("\"status\":true"));
        // Holds the first outcome the listener reports; null means still waiting.
        final String[] result = {null};
        AccountLoginHelper helper = AccountLoginHelper.Companion.getInstance();
        // Clears a login still registered on EventBus before starting a new one.
        if (EventBus.getDefault().isRegistered(helper)) helper.clearLogin();
        // onLoginSuccessByHttp and onLoginSuccessByNetty leave result null; only
        // onLoginSuccessByALi sets "ok", and each fault records the stage that failed.
        helper.startLoginByAccountPwd(phone, PWD, new AccountLoginHelper.LoginHelperListener() {
            public void onLoginSuccessByHttp() { }
            public void onLoginFaultByHttp(String e) { result[0] = "http " + e; }
            public void onLoginSuccessByNetty() { }
            public void onLoginFaultByNetty(String e) { result[0] = "netty " + e; }
            public void onLoginSuccessByALi() { result[0] = "ok"; }
            public void onLoginFaultByALi(String e) { result[0] = "ali " + e; }
            public void onLackByWXPhone(ResultWXTokenInfo info) { result[0] = "wx"; }
        });
        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_strPhone", phone);
        assertTrue(await(() -> result[0] != null, 10000));
        assertEquals("ok", result[0]);
        // The helper is cleared once sign-in succeeded; bindNb and deviceListPath then read
        // BaseServiceData.strUserLoginToken.
        helper.clearLogin();
        return phone;
    }

    private MainActivity openMain() {
        ActivityController<MainActivity> c = startMain();
        // Recorded so closeScreens tears it down.
        opened.add(c);
        return c.get();
    }

    /** The main screen as the app opens it after login. */
    static ActivityController<MainActivity> startMain() {
        // location already granted, so the main screen asks nothing and starts only what is tapped
        shadowOf(DemoApplication.getInstance()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup runs create through resume; ui(100) then lets posted work run.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ui(100);
        return c;
    }

    private MainActivity openNbTab() {
        return tab(openMain(), 1);
    }

    /** Taps a tab of the main screen's tab bar: 0 Wi-Fi, 1 NB, 2 account. */
    static MainActivity tab(MainActivity main, int i) {
        ((ViewGroup) main.findViewById(R.id.llFragmentTabBar)).getChildAt(i).performClick();
        // Gives the tab switch 100 ms to render.
        ui(100);
        return main;
    }

    private static String imei() {
        // A 15-character IMEI, "86" plus the counter in 13 digits; e.g. 4217 gives
        // 860000000004217. NB tests bind it with a leading 0.
        return String.format("86%013d", SEQ.incrementAndGet());
    }

    /** Precondition: the device is bound to the logged-in user on the account server. */
    static void bindNb(String imei) {
        // Subscribes the device under the logged-in user's token; the IMEI goes unencoded into the
        // query.
        String answer = get("/server/apiv2/subscription?userToken=" + BaseServiceData.strUserLoginToken + "&deviceID=" + imei);
        assertTrue(answer, answer.contains("\"status\":true"));
    }

    private static String get(String path) {
        // Reads the whole body from the shared server's URL; IO errors become unchecked so lambdas
        // passed to await can call it.
        try (InputStream in = new URL(StandinServer.shared().getServerUrl() + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Precondition: a Wi-Fi board joins the network and the logged-in user binds it with its token. */
    static String bindWifi(String deviceName) throws Exception {
        // The board joins under product key a1Relay, giving its iotId; its token then binds it to
        // the account through the cloud path, which must answer 200.
        String iotId = IoTCloud.joinNetwork("a1Relay", deviceName);
        GetTokenResult token = IoTCloud.token("a1Relay", deviceName);
        assertEquals(200, cloud("/awss/token/user/bind", "productKey", "a1Relay", "deviceName", deviceName, "token", token.token).getCode());
        return iotId;
    }

    private static com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse cloud(String path, Object... params) throws Exception {
        Map<String, Object> map = new HashMap<>();
        // Name and value pairs become the request map; names must be Strings and params must come
        // in pairs.
        for (int i = 0; i < params.length; i += 2) map.put((String) params[i], params[i + 1]);
        // Passes the built request to CloudApi.handle and returns its response directly.
        return CloudApi.handle(new IoTRequestBuilder().setPath(path).setApiVersion("1.0.2").setAuthType("iotAuth").setParams(map).build());
    }

    private static String deviceListPath() {
        return "/server/apiv2/getBindDeviceList?userToken=" + BaseServiceData.strUserLoginToken;
    }

    /** Types a control password into the check dialog and confirms it. */
    private static void typePassword(String pwd) {
        // Takes the latest dialog to be the password check.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.ed_pwd)).setText(pwd);
        d.findViewById(R.id.confirm_btn).performClick();
    }

    /** Long-presses a row and picks an item of the menu it opens. */
    private static void menu(View row, int item) {
        row.performLongClick();
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lvMenu);
        // getView builds the menu row the click needs; position and id are both the item index.
        lv.performItemClick(lv.getAdapter().getView(item, null, lv), item, item);
    }

    /** The clickable row of a shown list whose texts contain text, or null. */
    static View row(Activity activity, int listId, String text) {
        // Calling rows first steps the looper so the list is laid out before its children are
        // read.
        rows(activity, listId);
        RecyclerView rv = activity.findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Returns the row's rlParent view, which takes the clicks, rather than the child
            // itself.
            if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i).findViewById(R.id.rlParent);
        }
        return null;
    }

    /** Drags a row down by its sort handle, as a finger would: press and hold, move, lift. */
    private static void drag(RecyclerView rv, int from, int to) {
        ui(100);
        View handle = rv.getChildAt(from).findViewById(R.id.iv_sort);
        // x is the handle's centre in list coordinates: its own left plus half its width plus its
        // parent's left, which fits a handle one level inside the row.
        float x = handle.getLeft() + handle.getWidth() / 2f + ((View) handle.getParent()).getLeft();
        float y = rv.getChildAt(from).getTop() + rv.getChildAt(from).getHeight() / 2f;
        // endY ends 10 px past the target row's top offset; e.g. rows 100 px tall, from 0 to 2: y
        // is 50 and endY is 50 + 200 + 10 = 260.
        float endY = y + rv.getChildAt(to).getTop() - rv.getChildAt(from).getTop() + 10;
        long down = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds still past the long-press timeout so dragging has begun before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 200));
        // Ten equal steps, each followed by 50 ms of looper time so the list can follow.
        for (int i = 1; i <= 10; i++) {
            float step = y + (endY - y) * i / 10;
            rv.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, step, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, endY, 0));
        // A second of looper time after the lift lets the drop be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the app's fake clock move on (layout frames, posts) while worker threads answer. */
    private static void ui(long ms) {
        // Runs at least one round even for 0 ms; each round advances the looper 20 ms and sleeps
        // 20 ms of real time, so both clocks move roughly together.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    private static boolean shown(View v) {
        return v != null && v.isShown();
    }

    /** Texts of a shown list's rows, after a layout pass. */
    private static List<String> rows(Activity activity, int id) {
        // One 20 ms step lets pending layout run before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View list = activity.findViewById(id);
        // A hidden or missing list counts as empty.
        return shown(list) ? texts(list) : new ArrayList<>();
    }
}
