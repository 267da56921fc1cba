package com.elvitix.hlksw16nb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.sw16nb.AddTimerActivity;
import com.aliyun.iot.sw16nb.ControlDeviceActivity;
import com.aliyun.iot.sw16nb.SetEvenMoreActivity;
import com.aliyun.iot.sw16nb.SetSceneActivity;
import com.aliyun.iot.sw16nb.SetValueActivity;
import com.aliyun.iot.sw16nb.dao.ButtonInfoDao;
import com.aliyun.iot.sw16nb.dao.SceneInfoDao;
import com.aliyun.iot.sw16nb.data.CreateCmdHelper;
import com.aliyun.iot.sw16nb.data.DeviceStateInfo;
import com.aliyun.iot.sw16nb.view.AreaAddWindowHint;
import com.aliyun.iot.sw16nb.view.CheckPwdDialog;
import com.aliyun.standin.IoTCloud;
import com.zalleLia.data.DataMessageInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.RelayBoard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device control jobs, run from the screen the device lists open, on an NB board (TCP
 * relay) and a Wi-Fi board (cloud PanelDevice), with the relay-board stand-in answering.
 */
public class ControlTest extends AppTestBase {

    /**
     * Seeded from the clock so separate runs start at different numbers and rarely reuse an id.
     * incrementAndGet hands each caller a new value even across threads. For example, a clock
     * ending in 12345 makes the first newImei return "0861000000012346".
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000));
    /**
     * The bound in milliseconds for nearly every await here. The offline test passes 45000 and the
     * clock test passes 3 * WAIT where more time is needed.
     */
    private static final long WAIT = 25000;      // a busy machine may need the retry 10 s later

    // ---- preconditions: an account, a board, and the control screen opened from the device lists ----

    /**
     * Signed in as the login screen does, the board bound on the account server and its control
     * password given on this phone before ("1234" = 0C22): its row on the NB tab checks it (31) and
     * opens the screen with from=3. The list opens only a board that is online, so one that is away
     * goes once the check is answered. With the board online, returns once the opening exchange
     * (1E -> 0C, 0D -> 0E) is handled, so no late reply stops the test's first send.
     */
    static ControlDeviceActivity openNb(String imei) {
        RelayBoard board = RelayBoard.of(imei);
        // Remembers the board's state so it can be restored after the row is tapped. The board is
        // forced online first because the list opens only an online board.
        boolean online = board.isOnline();
        board.setOnline(true);
        ListsTest.login();
        ListsTest.bindNb(imei);
        // Same per-device key that a right password fills in, as the Wi-Fi password test checks.
        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + imei, "0C22");
        // Tab 1 is the NB list, which shows the imei without its first digit. So
        // "0861000000012346" is sought as "861000000012346".
        MainActivity main = tapRow(1, R.id.devRecyclerView, imei.substring(1));
        // Restored after the tap, so a board that was offline stays silent when the control screen
        // sends its first frames, as the offline test needs.
        board.setOnline(online);
        // Registered before the activity is built so the opening replies are not missed.
        Replies opening = new Replies(imei);
        ControlDeviceActivity a = follow(main, ControlDeviceActivity.class);
        // Only an online board answers, so only then does the wait run.
        if (online) assertTrue("clock set", opening.took("0E"));
        // Stops this listener from collecting for the rest of the test; tests register their own
        // Replies afterwards.
        EventBus.getDefault().unregister(opening);
        return a;
    }

    /**
     * The frames the app has handled for one device. Each frame's StopSend reaches the main thread
     * before its DataMessageInfo, so once a reply is taken the next tap's send is not stopped by it.
     */
    public static class Replies {
        private final String id;
        /**
         * A concurrent list, since EventBus delivery and the waiting test's remove may run on
         * different threads. The same code can sit here twice, and each took removes one
         * occurrence.
         */
        private final List<String> codes = new CopyOnWriteArrayList<>();

        Replies(String id) {
            this.id = id;
            // Receives events from construction on; the caller unregisters it when done, as openNb
            // does.
            EventBus.getDefault().register(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(DataMessageInfo m) {
            // For an NB board the id compared is the imei; for a Wi-Fi board it is the iotId.
            if (id.equals(m.getStrIotID())) codes.add(m.getStrCode());
        }

        /** Waits for a reply with this code and takes it. */
        boolean took(String code) {
            // List.remove(Object) drops the first match and returns true only if one was there. A
            // reply that arrived before took was called still counts, and each reply is consumed
            // once.
            return await(() -> codes.remove(code), WAIT);
        }
    }

    /**
     * Signed in, a fresh Wi-Fi board on the phone's network bound, its password given on this phone
     * before or not (savedPwd null): its row on the Wi-Fi tab opens the screen with from=2.
     */
    static ControlDeviceActivity openWifi(String savedPwd) throws Exception {
        ListsTest.login();
        // A new name for each call, so the row search cannot match a board bound by another test.
        String name = "RELAY_" + SEQ.incrementAndGet();
        String iotId = ListsTest.bindWifi(name);
        if (savedPwd != null) {
            // Wi-Fi boards are keyed by the iotId that bindWifi returned, not by an imei.
            DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + iotId, savedPwd);
        }
        // Tab 0 is the Wi-Fi list.
        return follow(tapRow(0, R.id.homeDevRecyclerView, name), ControlDeviceActivity.class);
    }

    /** The main screen as the app opens it after login, on a tab, the device's row tapped once it shows. */
    static MainActivity tapRow(int tab, int list, String name) {
        MainActivity main = ListsTest.tab(ListsTest.startMain().get(), tab);
        // Rows fill in asynchronously, so the test waits for the named row before clicking it. The
        // name is the failure message.
        assertTrue(name, await(() -> ListsTest.row(main, list, name) != null, WAIT));
        ListsTest.row(main, list, name).performClick();
        // Waits until the click has started the next activity, so follow can read its Intent at
        // once.
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null, WAIT));
        return main;
    }

    /**
     * Sixteen characters: "0861" followed by SEQ's next value padded to 12 digits.
     */
    static String newImei() {
        return String.format("0861%012d", SEQ.incrementAndGet());     // apart from ListsTest's "0860..."
    }

    // ---- small view helpers ----

    static View row(Activity a, int list, int i) {
        RecyclerView rv = a.findViewById(list);
        // The index is the adapter position; a holder exists only for rows that are laid out.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        // Scrolling brings a missing row in, so a later call inside an await finds it.
        if (h == null) rv.scrollToPosition(i);                                    // rows below the screen
        return h == null ? null : h.itemView;
    }

    static void click(Activity a, int list, int i, int id) {
        // Waits for the row before clicking the child view with that id inside it.
        assertTrue("row " + i, await(() -> row(a, list, i) != null, WAIT));
        row(a, list, i).findViewById(id).performClick();
    }

    static int image(View v) {
        // Reads, through Robolectric's shadow, the resource the drawable was made from, for
        // comparison with R.drawable values. Throws ClassCastException if the view is not an
        // ImageView.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static <T extends Dialog> T shown(Class<T> type) {
        // Scans every dialog Robolectric has recorded and skips dismissed ones. It returns null
        // when none of the type is showing, so await(() -> shown(...) != null) waits for one to
        // appear.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        }
        return null;
    }

    static void typePwd(String digits) {
        // Expects a CheckPwdDialog to be showing; otherwise d is null and the next line throws.
        CheckPwdDialog d = shown(CheckPwdDialog.class);
        ((EditText) d.findViewById(R.id.ed_pwd)).setText(digits);
        d.findViewById(R.id.confirm_btn).performClick();
    }

    static boolean toasted(String text) {
        // Looks only at the latest toast. A test expecting the same text twice calls
        // ShadowToast.reset() between the two.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = nextStarted(from);
        // Fails unless the started Intent names the expected class. setup() then creates and
        // resumes the activity with that same Intent.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static String s(int id) {
        return DemoApplication.getInstance().getString(id);
    }

    // ---- 1. ControlDeviceActivity ----

    @Test
    public void nbSwitchesShowFirstQueryAndSwitchOneAllAndBatch() throws Exception {
        String imei = newImei();
        // The board's state is set before the screen opens, so the first query must report it.
        RelayBoard board = RelayBoard.of(imei);
        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + imei, "0C22");
        board.handle(CreateCmdHelper.Companion.getCmdCtrBtnSwitchOnly(true, 5, imei)); // switched on earlier
        ControlDeviceActivity a = openNb(imei);
        // Registered after openNb, so the opening exchange's replies are not counted here.
        Replies replies = new Replies(imei);

        // Row 5 must be laid out and show as open. Only the first query's answer can have set
        // that, because no tap has happened yet.
        assertTrue(await(() -> row(a, R.id.recyclerViewBtn, 5) != null
                && image(row(a, R.id.recyclerViewBtn, 5).findViewById(R.id.imgSwitch)) == R.drawable.img_switch_open, WAIT));
        assertEquals(R.drawable.img_switch_close, image(row(a, R.id.recyclerViewBtn, 4).findViewById(R.id.imgSwitch)));

        click(a, R.id.recyclerViewBtn, 2, R.id.imgSwitch);                       // 0F -> 10, 1F
        // The test takes row i to be switch i on the board, here switch 2.
        assertTrue(replies.took("1F") && board.isOn(2));
        a.findViewById(R.id.tvAllOpen).performClick();                            // 0A -> 1F
        // The test checks the two ends of the range, 0 and 15.
        assertTrue(replies.took("1F") && board.isOn(0) && board.isOn(15));

        a.findViewById(R.id.tvAllSelect).performClick();                          // batch mode
        // In batch mode the same button carries a different label.
        assertEquals(s(R.string.pilian_guan), text(a, R.id.tvAllClose));
        a.findViewById(R.id.tvAllClose).performClick();
        // With nothing selected, the batch button only toasts.
        assertTrue(await(() -> s(R.string.meiyou_xuanzhon_shebei).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        // The two rows are selected through different views, the whole row and its select image,
        // so both paths are exercised.
        click(a, R.id.recyclerViewBtn, 0, R.id.llParent);                         // select 0 and 1
        click(a, R.id.recyclerViewBtn, 1, R.id.imgSelect);
        a.findViewById(R.id.tvAllClose).performClick();                           // 32 -> 33
        assertTrue(replies.took("33") && !board.isOn(0) && !board.isOn(1));
        // Switches 2 and 15, on from earlier taps, are untouched because batch off covers only the
        // selected rows.
        assertTrue(board.isOn(2) && board.isOn(15));
        // The screen redraws row 1 as closed only after the 33 reply.
        assertTrue(await(() -> image(row(a, R.id.recyclerViewBtn, 1).findViewById(R.id.imgSwitch)) == R.drawable.img_switch_close, WAIT));
    }

    @Test
    public void nbClockShownAskedWhenDateDiffersAndSet() throws Exception {
        String imei = newImei();
        // A date unlike today's, so opening the screen must offer to correct the clock.
        RelayBoard.of(imei).setClock(LocalDateTime.of(2020, 1, 2, 8, 0));
        ControlDeviceActivity a = openNb(imei);
        assertTrue(await(() -> shown(AreaAddWindowHint.class) != null, WAIT));
        assertTrue(dialogTexts().contains(s(R.string.shifou_jiaozhun)));
        shown(AreaAddWindowHint.class).findViewById(R.id.confirm_btn).performClick();   // 0D -> 0E
        // Today is formatted the same way the screen shows it, so a prefix match is enough.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        assertTrue(await(() -> text(a, R.id.tvTimeInfo).startsWith(today), WAIT));

        // the board's clock goes its own way; the minute query (12 -> 0E) shows it
        RelayBoard.of(imei).setClock(LocalDateTime.of(2030, 5, 6, 7, 8, 30));
        // Inner wait of 3 s; if the reading has not changed, 64 s of main-looper time is run so at
        // least one minute query falls due per pass.
        assertTrue(await(() -> {      // a late reply may move the next query on by another minute
            // The prefix stops at the tens digit of the minute, so a reading a minute or so later,
            // such as 07:09, still matches.
            if (!await(() -> text(a, R.id.tvTimeInfo).startsWith("2030/05/06 07:0"), 3000)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
            }
            return text(a, R.id.tvTimeInfo).startsWith("2030/05/06 07:0");
        }, 3 * WAIT));
        a.findViewById(R.id.imgTimeSync).performClick();                          // 0D by hand
        // Today's date is worked out afresh on every poll inside the lambda.
        assertTrue(await(() -> text(a, R.id.tvTimeInfo).startsWith(new SimpleDateFormat("yyyy/MM/dd").format(new Date())), WAIT));
    }

    @Test
    public void wifiPasswordChallengeSavedThenSwitch() throws Exception {
        ControlDeviceActivity a = openWifi(null);                                 // no password yet: 1E -> 2F
        // The id the list row passed to the screen; Wi-Fi passwords are stored under it.
        String iotId = a.getIntent().getStringExtra("iotId");
        assertTrue(await(() -> shown(CheckPwdDialog.class) != null, WAIT));
        typePwd("4321");                                                          // wrong: asked again
        assertTrue(await(() -> shown(CheckPwdDialog.class) != null, WAIT));
        // A wrong password leaves the key empty.
        assertEquals("", DemoApplication.getInstance().getValueBySharedPreferences("STR_CTR_PWD_HEX_" + iotId));
        typePwd("1234");                                                          // 31
        assertTrue(await(() -> toasted(s(R.string.jiaoyan_mima_chenggong)), WAIT));
        // The right password is stored in the hex form the openNb comment gives for "1234".
        assertEquals("0C22", DemoApplication.getInstance().getValueBySharedPreferences("STR_CTR_PWD_HEX_" + iotId));

        click(a, R.id.recyclerViewBtn, 7, R.id.llParent);                          // 0F over the cloud
        assertTrue(await(() -> RelayBoard.of(iotId).isOn(7), WAIT));
        assertTrue(await(() -> image(row(a, R.id.recyclerViewBtn, 7).findViewById(R.id.imgSwitch)) == R.drawable.img_switch_open, WAIT));
        IoTCloud.postProperty(iotId, "OTA_URL", "");                              // a report without WIFI_Band is passed over
        // Gives the app time to take the report. The test passes as long as handling it throws
        // nothing.
        settle(300);
    }

    @Test
    public void nbOfflineMoreTimeoutAndOnlineToasts() throws Exception {
        String imei = newImei();
        RelayBoard board = RelayBoard.of(imei);
        // Offline before opening, so openNb skips the wait for the opening replies.
        board.setOnline(false);
        // Start time, used later to show that the timeout toast came only after the retries.
        long start = System.currentTimeMillis();
        ControlDeviceActivity a = openNb(imei);                                   // 1E, no answer
        // Lets the opening frame go out unanswered before More is tapped.
        settle(1000);
        a.findViewById(R.id.imgMore).performClick();                              // before any reply
        // Only the started Intent is checked; the settings screen is not built.
        assertEquals(SetEvenMoreActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        MainActivity main = MainActivity.getInstance();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // Marks the active network unavailable through its shadow. The broadcast that follows lets
        // MainActivity see the change.
        shadowOf(net).setAvailableStatus(false);                                  // the phone goes offline
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(await(() -> ShadowToast.showedToast(imei + ":::数据,发送超时！"), 45000));       // three tries, 10 s apart
        // More than 29 s must have passed, so the toast came after every try rather than at the
        // first failure.
        assertTrue(System.currentTimeMillis() - start > 29000);
        assertTrue(await(() -> ShadowToast.showedToast(s(R.string.jiancha_wangluo)), WAIT));   // from the timer's thread
        shadowOf(net).setAvailableStatus(true);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until MainActivity reports the network is back before the board's state changes.
        assertTrue(await(main::getNetworkState, WAIT));
        board.setOnline(true);
        // Each change of the board's online state brings its own toast, checked in order against
        // the latest one.
        assertTrue(await(() -> toasted(s(R.string.shebei_shangxian)), WAIT));
        board.setOnline(false);
        assertTrue(await(() -> toasted(s(R.string.shebei_lixian)), WAIT));
    }

    // ---- 2. SetValueActivity ----

    @Test
    public void nbSetValueNameModesJogAndTimerEnable() throws Exception {
        // For an NB board the id is the imei.
        String iotId = newImei();
        RelayBoard board = RelayBoard.of(iotId);
        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + iotId, "0C22");
        // Timer slot 2 of switch 4, stored on the board before the screen opens. getTimer(4, 2)
        // reads it back later.
        DeviceStateInfo.TimerDataInfo t = new DeviceStateInfo.TimerDataInfo(2);    // a timer set earlier
        t.setStrHour("06");
        t.setStrMin("30");
        t.setStrWeekBinary("0011111");
        board.handle(CreateCmdHelper.Companion.getCmdSetTimerInfo(t, 4, iotId));
        ControlDeviceActivity a = openNb(iotId);
        Locale locale = Locale.getDefault();
        // The asserts below expect "1.0" and "2.5" with a dot. Under German, number text that
        // followed the locale would read "1,0".
        Locale.setDefault(Locale.GERMANY);                                        // a phone set to German
        try {
            click(a, R.id.recyclerViewBtn, 4, R.id.imgEdit);
            SetValueActivity v = follow(a, SetValueActivity.class);

            ((EditText) v.findViewById(R.id.edName)).setText("水泵");
            v.findViewById(R.id.tvSaveBtnName).performClick();
            assertTrue(await(() -> toasted(s(R.string.caozuo_chenggong)), WAIT));
            // The DAO's list index 4 holds switch 4's saved name.
            assertEquals("水泵", new ButtonInfoDao(v).queryAllDevice(iotId).get(4).getStrBtnName());
            assertTrue(await(() -> texts(a.findViewById(R.id.recyclerViewBtn)).contains("水泵"), WAIT));

            v.findViewById(R.id.rlModelDianDong).performClick();                  // 26 -> 27, 15 -> 14
            assertTrue(await(() -> board.getMode(4) == 1 && !text(v, R.id.edDianDong).isEmpty(), WAIT));
            // The jog time is shown in seconds.
            assertEquals("1.0", text(v, R.id.edDianDong));
            // The previous success toast has the same text, so it is cleared for the next one to
            // count.
            ShadowToast.reset();
            v.findViewById(R.id.tvSaveDianDong).performClick();                   // saved as shown
            assertTrue(await(() -> toasted(s(R.string.caozuo_chenggong)), WAIT));
            ((EditText) v.findViewById(R.id.edDianDong)).setText("70");
            v.findViewById(R.id.tvSaveDianDong).performClick();
            // A value outside the allowed range only brings the range toast.
            assertTrue(await(() -> toasted(s(R.string.quzhi_fanwei)), WAIT));
            ((EditText) v.findViewById(R.id.edDianDong)).setText("2.5");
            v.findViewById(R.id.tvSaveDianDong).performClick();                   // 13 -> 14
            // 2.5 s is stored on the board as 2.5 × 1000 = 2500 ms.
            assertTrue(await(() -> board.getJogMs(4) == 2500 && text(v, R.id.edDianDong).equals("2.5"), WAIT));

            v.findViewById(R.id.rlModelDingShi).performClick();                   // 26 -> 27, 2D -> 2E
            // Mode 2 is the timer mode; the title counts the one stored timer.
            assertTrue(await(() -> board.getMode(4) == 2 && text(v, R.id.tvTimerTitle).endsWith("(1/5)"), WAIT));
            // The timer row shows a string resource followed by the 06:30 set earlier.
            assertTrue(texts(v.findViewById(R.id.recyclerViewTimer)).contains(s(R.string.shi_jian) + "06:30"));
            click(v, R.id.recyclerViewTimer, 0, R.id.imgEnable);                  // 23 -> 24, 2D -> 2E
            // Turning the timer off clears bit 0x80 of element 2 of that timer on the board.
            assertTrue(await(() -> (board.getTimer(4, 2)[2] & 0x80) == 0, WAIT));
            assertTrue(await(() -> image(row(v, R.id.recyclerViewTimer, 0).findViewById(R.id.imgEnable)) == R.drawable.img_switch_close, WAIT));
        } finally {
            // The default locale is restored even when an assertion fails, so later tests keep it.
            Locale.setDefault(locale);
        }
    }

    // ---- 3. AddTimerActivity ----

    @Test
    public void wifiAddTimerSavedAndDeleted() throws Exception {
        // The password is saved beforehand, so no password dialog gets in the way.
        ControlDeviceActivity a = openWifi("0C22");
        RelayBoard board = RelayBoard.of(a.getIntent().getStringExtra("iotId"));
        click(a, R.id.recyclerViewBtn, 1, R.id.imgEdit);
        SetValueActivity v = follow(a, SetValueActivity.class);
        v.findViewById(R.id.rlModelDingShi).performClick();
        // Timer mode must reach the board and show the timer section before a timer can be added.
        assertTrue(await(() -> board.getMode(1) == 2 && v.findViewById(R.id.llDingShi).getVisibility() == View.VISIBLE, WAIT));

        v.findViewById(R.id.txAddTimer).performClick();
        Intent add = nextStarted(v);
        // The fresh timer the add button passes holds the defaults the screen will start from.
        DeviceStateInfo.TimerDataInfo fresh = (DeviceStateInfo.TimerDataInfo) add.getSerializableExtra("timerInfo");
        // The expected hour is one past the default, wrapped at 24, so "23" gives 0; the minute
        // stays as it is.
        int h = (Integer.parseInt(fresh.getStrHour()) + 1) % 24, m = Integer.parseInt(fresh.getStrMin());
        // Takes the first '1' in the week string, read from the left, as today's day button. For
        // example, "0000100" gives 6 - 4 = 2, which is tv3.
        int today = 6 - fresh.getStrWeekBinary().indexOf('1');
        AddTimerActivity t = Robolectric.buildActivity(AddTimerActivity.class, add).setup().get();
        int[] days = {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7};
        t.findViewById(days[today]).performClick();   // today off: no day
        t.findViewById(R.id.btnSave).performClick();
        // Saving with no day selected only brings this toast.
        assertTrue(await(() -> toasted(s(R.string.chongfu_riqi)), WAIT));
        t.findViewById(R.id.tv1).performClick();                                  // Monday
        t.findViewById(R.id.tv7).performClick();                                  // Sunday
        t.findViewById(R.id.imgSwitch).performClick();                            // action: on
        View hour = t.findViewById(R.id.hour_pv);
        // The drag assumes each hour row is a fifth of the picker's height; moving up (negative
        // dy) brings the next hour.
        drag(hour, -hour.getHeight() / 5f);                                       // one hour later
        t.findViewById(R.id.btnSave).performClick();                              // 21 -> 22
        assertTrue(await(() -> t.isFinishing(), WAIT));
        // Timer slot 0 of switch 1 on the board holds the computed hour and minute, the flag byte
        // and action 1.
        assertArrayEquals(new int[]{h, m, 0xC1, 1}, board.getTimer(1, 0));
        assertTrue(await(() -> toasted(s(R.string.caozuo_chenggong)), WAIT));

        // Hands SetValueActivity a result for the add Intent, as when AddTimerActivity closes, so
        // it queries the timers again.
        shadowOf(v).receiveResult(add, -999, null);                               // 2D -> 2E
        assertTrue(await(() -> text(v, R.id.tvTimerTitle).endsWith("(1/5)"), WAIT));
        click(v, R.id.recyclerViewTimer, 0, R.id.imgEdit);
        AddTimerActivity e = follow(v, AddTimerActivity.class);
        e.findViewById(R.id.btnDelete).performClick();
        shown(AreaAddWindowHint.class).findViewById(R.id.confirm_btn).performClick();   // 28 -> 29
        assertTrue(await(() -> e.isFinishing(), WAIT));
        // After deleting, the board's slot 0 reads back as null.
        assertNull(board.getTimer(1, 0));
    }

    /**
     * One down, move and up sequence at the view's horizontal centre, 10 ms apart, shifted
     * vertically by dy.
     */
    static void drag(View v, float dy) {
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    // ---- 4. Scenes ----

    @Test
    public void nbSceneCreatedEditedRunAndDeleted() throws Exception {
        String imei = newImei();
        RelayBoard board = RelayBoard.of(imei);
        ControlDeviceActivity a = openNb(imei);
        // Registered after openNb, so only replies to this test's taps are counted.
        Replies replies = new Replies(imei);
        click(a, R.id.recyclerViewBtn, 3, R.id.imgSwitch);
        assertTrue(replies.took("1F"));
        // The screen has to show switch 3 as on before the scene list opens.
        assertTrue(await(() -> image(row(a, R.id.recyclerViewBtn, 3).findViewById(R.id.imgSwitch)) == R.drawable.img_switch_open, WAIT));
        click(a, R.id.recyclerViewBtn, 5, R.id.imgSwitch);                        // not in the scenes: kept
        assertTrue(replies.took("1F") && board.isOn(5));
        a.findViewById(R.id.tvScene).performClick();
        // The list already holds one scene before any is added.
        assertTrue(await(() -> texts(a.findViewById(R.id.recyclerViewScene)).contains(s(R.string.hui_jia)), WAIT));

        a.findViewById(R.id.imgAddScene).performClick();                          // new: 0 on, 3 off
        scene(follow(a, SetSceneActivity.class), "离家", 0, 3);
        assertTrue(await(() -> texts(a.findViewById(R.id.recyclerViewScene)).contains("离家"), WAIT));
        a.findViewById(R.id.imgAddScene).performClick();                          // same name again: 9 on
        scene(follow(a, SetSceneActivity.class), "离家", 9);
        // A repeated name is accepted: the preset scene plus two added ones make 3.
        assertEquals(3, new SceneInfoDao(a).queryAllScene(imei).size());

        // Row 0 is the preset scene, so row 1 is the first scene added.
        click(a, R.id.recyclerViewScene, 1, R.id.llParent);                       // run the first: 32
        assertTrue(await(() -> board.isOn(0) && !board.isOn(3), WAIT));
        // Switch 5, outside every scene, stays on, and switch 9, which only the second scene uses,
        // stays off.
        assertTrue(board.isOn(5) && !board.isOn(9));
        // The toast is the string resource followed by the scene's name.
        assertTrue(await(() -> toasted(s(R.string.chufa_changjing) + "离家"), WAIT));

        // Row 2 is the second scene added.
        click(a, R.id.recyclerViewScene, 2, R.id.imgEdit);                        // rename the second
        SetSceneActivity edit = follow(a, SetSceneActivity.class);
        ((EditText) edit.findViewById(R.id.edName)).setText("晚上");
        edit.findViewById(R.id.tvSave).performClick();
        assertTrue(await(() -> texts(a.findViewById(R.id.recyclerViewScene)).contains("晚上"), WAIT));

        // Deletes row 0, the preset scene, after the confirmation dialog.
        click(a, R.id.recyclerViewScene, 0, R.id.imgDelete);
        shown(AreaAddWindowHint.class).findViewById(R.id.confirm_btn).performClick();
        assertTrue(await(() -> !texts(a.findViewById(R.id.recyclerViewScene)).contains(s(R.string.hui_jia)), WAIT));
        assertEquals(2, new SceneInfoDao(a).queryAllScene(imei).size());
    }

    /** SetSceneActivity: name, then each listed switch selected; the first one's action set to on. */
    static void scene(SetSceneActivity sc, String name, int on, int... off) {
        // Cleared so the success toast checked at the end comes from this save.
        ShadowToast.reset();
        ((EditText) sc.findViewById(R.id.edName)).setText(name);
        click(sc, R.id.recyclerViewBtn, on, R.id.llParent);
        // A second tap on the selected row's switch sets its action to on.
        click(sc, R.id.recyclerViewBtn, on, R.id.imgSwitch);
        // These rows are only selected and keep the action they start with.
        for (int i : off) click(sc, R.id.recyclerViewBtn, i, R.id.imgSelect);
        sc.findViewById(R.id.tvSave).performClick();
        assertTrue(await(() -> toasted(s(R.string.baochun_chenggon)), WAIT));
    }
}
