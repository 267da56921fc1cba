package com.elvitix.hlksw16nb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.login.ILoginCallback;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.CustomCmdActivity;
import com.aliyun.iot.ilop.demo.page.ilopmain.DataTestActivity;
import com.aliyun.standin.CloudApi;
import com.aliyun.standin.IoTCloud;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Data test screen jobs on a Wi-Fi board bound in the cloud stand-in. */
public class DataTestTest extends AppTestBase {

    /**
     * Seeded from the clock so separate runs make different users. Each call gets "137" plus 8
     * digits, so 12346 gives "13700012346".
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000));
    /**
     * Every board here has this product key; boards differ only by device name.
     */
    private static final String PK = "a1DataTest";
    /** Switch 1 on, with the factory password 1234 (0C22): the board answers with two frames. */
    private static final String SWITCH_ON = "AA0F0001" + "00".repeat(20) + "0C2201BB";

    /**
     * All three fields are set by openOnBoundBoard, which each test except the parseAscii one
     * calls first.
     */
    private ActivityController<DataTestActivity> controller;
    private DataTestActivity screen;
    private String iotId;

    private static String get(String path) throws Exception {
        // GETs the base URL from the sw16.server system property plus the API path.
        // try-with-resources closes the stream, and a connection failure throws and fails the
        // test.
        try (InputStream in = new URL(System.getProperty("sw16.server") + "/server/apiv2/" + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the body one byte at a time until read returns -1, then decodes it as UTF-8.
            for (int b; (b = in.read()) >= 0; ) out.write(b);
            return out.toString("UTF-8");
        }
    }

    /**
     * Precondition: a fresh account signed in to the cloud with its server token, and a fresh Wi-Fi
     * board on the network bound to it; then the screen opened as HomeTabFragment's menu opens it.
     */
    private void openOnBoundBoard() throws Exception {
        String user = String.format("137%08d", SEQ.incrementAndGet());
        get("userRegister?userID=" + user + "&password=abc12345");
        // The register reply is not checked; the login reply's "result" field carries the token.
        String token = new JSONObject(get("userlogin?userID=" + user + "&userPswd=abc12345")).getString("result");
        // The callbacks are empty. The next line checks the login has already taken effect when
        // the call returns.
        LoginBusiness.authCodeLogin(token, new ILoginCallback() {
            public void onLoginSuccess() { }
            public void onLoginFailed(int code, String error) { }
        });
        assertEquals(user + "00000", IoTCloud.currentUser());
        String dn = "DT" + user;
        iotId = IoTCloud.joinNetwork(PK, dn);
        Map<String, Object> params = new HashMap<>();
        params.put("productKey", PK);
        params.put("deviceName", dn);
        // Binds by calling CloudApi.handle directly and expects code 200.
        assertEquals(200, CloudApi.handle(new IoTRequestBuilder().setPath("/awss/time/window/user/bind").setParams(params).build()).getCode());
        // HomeTabFragment.deviceSelectMenu, third entry: iotId and the shown name (the cloud's nickName, else the deviceName).
        Intent intent = new Intent(DemoApplication.getInstance(), DataTestActivity.class)
                .putExtra("iotId", iotId).putExtra("deviceName", dn);
        controller = Robolectric.buildActivity(DataTestActivity.class, intent).setup();
        screen = controller.get();
        settle(300);
        // The shown name is found anywhere in the screen's view tree.
        assertTrue(texts(screen.getWindow().getDecorView()).contains(dn));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void send(boolean hex, String content) {
        // The radio button picks the mode before the content is typed.
        screen.findViewById(hex ? R.id.rbShiLiu : R.id.rbZiFu).performClick();
        ((EditText) screen.findViewById(R.id.et_content)).setText(content);
        screen.findViewById(R.id.btnSend).performClick();
        // Gives the send 200 ms to reach the cloud before callers read it back.
        settle(200);
    }

    private String sentToCloud() throws Exception {
        // Whatever was sent is stored as a hex string in this property's value.
        return IoTCloud.properties(iotId).getJSONObject("WIFI_AP_BSSID").getString("value");
    }

    @Test
    public void sendOnceAsTextOrHex() throws Exception {
        openOnBoundBoard();
        send(false, "Hi!");
        // Text "Hi!" is the bytes 48 69 21, sent as "486921".
        assertEquals("486921", sentToCloud());
        assertTrue(text(R.id.tv_log).contains("：云端，发送数据:Hi!"));
        assertEquals("发送：3", text(R.id.tvSendLen));
        send(true, "0102A0");
        assertEquals("0102A0", sentToCloud());
        // The counter adds up bytes across sends: 3 for "Hi!" plus 3 for "0102A0" makes 6.
        assertEquals("发送：6", text(R.id.tvSendLen));
    }

    @Test
    public void boardAnswerAppearsInLogAndClearEmptiesIt() throws Exception {
        openOnBoundBoard();
        send(true, SWITCH_ON);
        assertTrue(await(() -> text(R.id.tvRecvLen).equals("接收：56"), 5000));
        String log = text(R.id.tv_log);
        assertTrue(log, log.contains("：云端，接收数据:CC1000010000"));
        assertTrue(log, log.contains("：云端，接收数据:CC1F"));
        // The toolbar button empties the log and resets both counters.
        screen.findViewById(R.id.toolbar_right).performClick();
        assertEquals("", text(R.id.tv_log));
        assertEquals("发送：0", text(R.id.tvSendLen));
        assertEquals("接收：0", text(R.id.tvRecvLen));
    }

    @Test
    public void timedSendRunsCountOrUntilSwitchedOff() throws Exception {
        openOnBoundBoard();
        Switch timer = screen.findViewById(R.id.switchTimer);
        ((EditText) screen.findViewById(R.id.et_content)).setText("ab");
        ((EditText) screen.findViewById(R.id.edSpeed)).setText("100");
        ((EditText) screen.findViewById(R.id.edMaxNum)).setText("3");
        timer.performClick();
        assertEquals("开启定时！", ShadowToast.getTextOfLatestToast());
        // With a maximum of 3, the switch turns itself off after three sends of "ab", which gives
        // 3 × 2 = 6 bytes.
        assertTrue(await(() -> !timer.isChecked(), 5000));
        assertEquals("发送：6", text(R.id.tvSendLen));
        ((EditText) screen.findViewById(R.id.edMaxNum)).setText("0");
        timer.performClick();
        // With a maximum of 0 it keeps sending. substring(3) skips the three-character label, and
        // 16 bytes means at least 8 sends of "ab".
        assertTrue(await(() -> Integer.parseInt(text(R.id.tvSendLen).substring(3)) >= 16, 5000));
        timer.performClick();
        settle(300);
        String stopped = text(R.id.tvSendLen);
        settle(500);
        // The count must not move once the switch is off.
        assertEquals(stopped, text(R.id.tvSendLen));
    }

    @Test
    public void savedCommandIsAddedSentAndDeleted() throws Exception {
        openOnBoundBoard();
        screen.findViewById(R.id.btn_Cmd).performClick();
        Intent next = nextStarted(screen);
        assertEquals(CustomCmdActivity.class.getName(), next.getComponent().getClassName());
        // Pausing and stopping the screen, then restarting and resuming it, mirrors leaving it and
        // coming back, which is when the list shows the new command.
        controller.pause().stop();
        CustomCmdActivity add = Robolectric.buildActivity(CustomCmdActivity.class, next).setup().get();
        ((EditText) add.findViewById(R.id.et_custom_cmd)).setText("41 42");
        add.findViewById(R.id.btn_save_cmd).performClick();
        assertTrue(await(add::isFinishing, 5000));
        controller.restart().resume();
        ListView list = screen.findViewById(R.id.cmd_list);
        assertTrue(await(() -> list.getAdapter().getCount() == 1, 5000));
        // The ListView has no child views until Robolectric populates it.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("41 42", ((TextView) row.findViewById(R.id.tvCmd)).getText().toString());

        screen.findViewById(R.id.rbShiLiu).performClick();
        list.performItemClick(row, 0, 0);
        settle(200);
        // The saved "41 42" goes out in hex mode without its space, as "4142".
        assertEquals("4142", sentToCloud());
        assertTrue(text(R.id.tv_log).contains("：云端，发送数据:4142"));

        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除本条指令吗？", shadowOf(confirm).getMessage().toString());
        // Confirming the dialog removes the command from the list.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> list.getAdapter().getCount() == 0, 5000));
    }

    /** Text mode sends each byte of the text (UTF-8) as two hex digits. */
    @Test
    public void textToHexGivesTwoDigitsPerByte() {
        assertEquals("41", DataTestActivity.parseAscii("A").toString());
        assertEquals("0A090D", DataTestActivity.parseAscii("\n\t\r").toString());
        // "中" takes three bytes in UTF-8, so it gives six digits.
        assertEquals("E4B8AD", DataTestActivity.parseAscii("中").toString());
    }

    /** Hex mode takes only whole bytes: an odd number of digits is refused with a message and nothing is sent. */
    @Test
    public void hexInputMustBeWholeBytes() throws Exception {
        openOnBoundBoard();
        send(true, "ABC");
        assertEquals("请输入合法的16进制", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.tv_log));
        // The cloud holds no properties, so nothing was sent.
        assertEquals(0, IoTCloud.properties(iotId).length());
    }
}
