/*
 * Checks the hex control frames that CreateCmdHelper builds, the replies that DataAnalysisHelper
 * and DemoApplication read, and the reconnects of the TCPClientS socket. Each test gets a fresh
 * device id whose stored control password is 0C22, so most built frames are AA, a type byte, 22
 * payload bytes, that password, a checksum and BB. Replies reach the test through EventBus: on()
 * keeps this id's messages in posted, parse() feeds one frame and returns the last kept message,
 * and state() reads the device state that the parse filled in.
 */
package com.elvitix.hlksw16nb;

import android.os.Looper;

import com.aliyun.iot.gicisky.TCPClientS;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.sw16nb.data.CreateCmdHelper;
import com.aliyun.iot.sw16nb.data.CreateCmdType;
import com.aliyun.iot.sw16nb.data.DataAnalysisHelper;
import com.aliyun.iot.sw16nb.data.DeviceStateInfo;
import com.zalleLia.data.DataMessageInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the control frames carry: layout, checksum, password bytes, timer and mode bits, reply parsing. */
public class ControlFrameTest extends AppTestBase {

    /**
     * Added to nanoTime in device(), so two ids made within the same clock tick still differ.
     */
    private static int seq = 0;
    /**
     * Messages posted on the default EventBus for this test's id, in arrival order.
     */
    private final List<DataMessageInfo> posted = new ArrayList<>();
    private String id;

    @Before
    public void device() {
        // A new id per test keeps the per-id device state and the stored password from carrying
        // over between tests.
        id = "FRAME" + System.nanoTime() + (seq++);
        // Builders put this stored hex after the payload, which is why the expected frames carry
        // 0C22 before the checksum.
        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + id, "0C22");
        // The default bus is shared by the whole run, so done() must unregister or an old instance
        // would keep receiving.
        EventBus.getDefault().register(this);
    }

    @After
    public void done() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void on(DataMessageInfo m) {
        // Other ids may post to the same bus, so only this id's messages are kept.
        if (id.equals(m.getStrIotID())) posted.add(m);
    }

    private static final String Z = "00";

    /**
     * Returns 2*bytes zero characters, that many zero bytes in hex.
     */
    private static String zeros(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) s.append(Z);
        return s.toString();
    }

    private static CreateCmdHelper.Companion cmd() {
        return CreateCmdHelper.Companion;
    }

    private DeviceStateInfo state() {
        return DataAnalysisHelper.Companion.getInstance().getDevStateByMac(id);
    }

    /**
     * Relies on the message being posted before analysisDataByIotID returns; with nothing posted,
     * get(-1) throws IndexOutOfBoundsException.
     */
    private DataMessageInfo parse(String frame) {
        DataAnalysisHelper.Companion.getInstance().analysisDataByIotID(id, frame);
        return posted.get(posted.size() - 1);
    }

    @Test
    public void frameLayoutAndChecksumOverPayloadOnly() {
        // Checksum 04 is 03+01, the payload alone: with the type 0F counted it would be 13, and
        // with the password counted it would be 32.
        assertEquals("AA0F0301" + zeros(20) + "0C22" + "04" + "BB", cmd().getCmdCtrBtnSwitchOnly(true, 3, id));
        // Off sends 02 in place of 01, so the sum becomes 05.
        assertEquals("AA0F0302" + zeros(20) + "0C22" + "05" + "BB", cmd().getCmdCtrBtnSwitchOnly(false, 3, id));
        // A number of -1 writes no number byte, so the payload stays all zero and the checksum is
        // 00.
        assertEquals("AA1E" + zeros(22) + "0C22" + "00" + "BB", cmd().getCmdQueryDataByTypeNumber("1E", -1, id));
        assertEquals("AA2D05" + zeros(21) + "0C22" + "05" + "BB", cmd().getCmdQueryDataByTypeNumber("2D", 5, id));
        ArrayList<Boolean> all = new ArrayList<>(Arrays.asList(new Boolean[16]));
        for (int i = 0; i < 16; i++) all.set(i, i != 1);
        // Only button 1 is off, so 15 bytes of 01 and one byte of 02 sum to 17, hex 11; on is 01
        // and off is 02 here as well.
        assertEquals("AA32" + "0102" + "0101010101010101010101010101" + zeros(6) + "0C22" + "11" + "BB",
                cmd().getCmdCtrBtnSwitchAll(all, 0, id));
        // checksum: sum of the bytes mod 256, two lowercase hex digits; the sent frame is 56 chars
        assertEquals("2e", CreateCmdType.makeChecksum("0C22"));
        assertEquals("01", CreateCmdType.makeChecksum("FF02"));
        assertEquals("0a", CreateCmdType.makeChecksum("0406"));
        // 1500 is 0x05DC, written big-endian after button byte 00; 0x05+0xDC gives the checksum
        // e1.
        assertEquals("AA1300000005DC" + zeros(17) + "0C22" + "e1" + "BB", cmd().getCmdSetDianDongTime(1500, 0, id));
        // The largest button and a time near 0xFFFF keep the fixed 56-character length.
        assertEquals(56, cmd().getCmdSetDianDongTime(65500, 15, id).length());
    }

    @Test
    public void setTimeFrameCarriesThePhoneClockSecondsFirst() {
        // Reading the clock before and after the build brackets it, so a minute turning over
        // during the call still matches one of the two.
        Calendar before = Calendar.getInstance();
        String f = cmd().getCmdSetNowTime(id);
        Calendar after = Calendar.getInstance();
        assertTrue(f.startsWith("AA0D") && f.endsWith("BB") && f.length() == 56);
        String fields = f.substring(6, 18);                                       // minute .. year
        assertTrue(fields, fields.equals(timeFields(before)) || fields.equals(timeFields(after)));
    }

    private static String timeFields(Calendar c) {
        // Month is made 1-based, DAY_OF_WEEK-1 makes Sunday 0, and the year minus 2000 fits in one
        // byte.
        return String.format("%02X%02X%02X%02X%02X%02X", c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_WEEK) - 1,
                c.get(Calendar.YEAR) - 2000);
    }

    @Test
    public void passwordIsTwoDecimalPairsAsBytesInItsSlot() {
        // 1234 is read as the decimal pairs 12 and 34 and sent as bytes 0C and 22; the stored
        // password still fills the slot after them.
        assertEquals("AA2A0C22" + zeros(20) + "0C22" + "2e" + "BB", cmd().getCmdSetCtrPwd("1234", id));
        // 99 and 05 become 63 and 05, which sum to 68.
        assertEquals("AA2A6305" + zeros(20) + "0C22" + "68" + "BB", cmd().getCmdSetCtrPwd("9905", id));
        // the check carries the candidate, not the stored password, in the slot
        assertEquals("AA31" + zeros(22) + "2B15" + "00" + "BB", cmd().getCmdCheckPwdByPwd("2B15", id));
        // no stored password: the slot is empty and the frame 52 chars
        String fresh = "FRESH" + System.nanoTime();
        assertEquals("AA1E" + zeros(22) + "00" + "BB", cmd().getCmdQueryDataByTypeNumber("1E", -1, fresh));
    }

    @Test
    public void timerAndModeBits() {
        DeviceStateInfo.TimerDataInfo t = new DeviceStateInfo.TimerDataInfo(3);
        t.setStrHour("23");
        t.setStrMin("05");
        t.setStrWeekBinary("1000001");                                            // Sunday and Monday
        t.setOpen(true);
        // 02 is the button, 17 and 05 are hour 23 and minute 5, C1 is week bits 41 plus 80 for
        // open, and 03 is the timer number; 2+23+5+193+3 = 226, hex e2.
        assertEquals("AA21" + "021705C103" + zeros(17) + "0C22" + "e2" + "BB", cmd().getCmdSetTimerInfo(t, 2, id));
        t.setOpen(false);
        t.setEnable(false);
        // With open and enable both off, the week byte loses its 80 and the type byte reads 23
        // instead of 21; the checksum drops by 80 to 62.
        assertEquals("AA23" + "0217054103" + zeros(17) + "0C22" + "62" + "BB", cmd().getCmdSetTimerInfo(t, 2, id));
        // The timer number 7 comes before button 3 in the payload, the reverse of the argument
        // order.
        assertEquals("AA28" + "0703" + zeros(20) + "0C22" + "0a" + "BB", cmd().getCmdDeleteTimer(3, 7, id));
        // mode in the low two bits: 11 normal, 10 timer, 01 jog
        assertEquals("0403", cmd().getCmdSetBtnModel(DeviceStateInfo.ButtonState.Companion.getIWorkModel_PuTong(), 4, id).substring(4, 8));
        assertEquals("0402", cmd().getCmdSetBtnModel(DeviceStateInfo.ButtonState.Companion.getIWorkModel_DingShi(), 4, id).substring(4, 8));
        assertEquals("0401", cmd().getCmdSetBtnModel(DeviceStateInfo.ButtonState.Companion.getIWorkModel_DianDong(), 4, id).substring(4, 8));
    }

    @Test
    public void stateReplyParsedIntoTheDeviceState() {
        // V 1.6.8, SW16, standard, button 0 on, button 1 jog, button 2 timer, keep state on
        DataMessageInfo m = parse("CC0C09050D0D030318011601DBFFFFFF80000106000800000C22E9DD");
        // The byte after CC is read as the reply code.
        assertEquals("0C", m.getStrCode());
        DeviceStateInfo s = state();
        assertEquals("2024/03/13 13:05", s.getStrTimeInfo());
        // The first payload bytes 09, 05 and 0D are read as second 9, minute 5 and hour 13.
        assertEquals(9, s.getISecond());
        assertEquals("V 1.6.8 / SW16", s.getVersionInfo());
        assertTrue(s.isKeepState());
        assertTrue(s.getButtonStateList().get(0).isOpen());
        assertFalse(s.getButtonStateList().get(1).isOpen());
        // Byte DB (11011011) holds two mode bits per button starting from the top: 11, 01, 10, 11
        // for buttons 0 to 3, and the FF bytes give 11 to the rest.
        assertEquals("01", s.getButtonStateList().get(1).getStrWorkModel());
        assertEquals("10", s.getButtonStateList().get(2).getStrWorkModel());
        assertEquals("11", s.getButtonStateList().get(3).getStrWorkModel());

        // s is read again after this parse, so the parse must update the same DeviceStateInfo in
        // place; the 33 reply has one byte per button, 01 on and 02 off.
        parse("CC33" + "0201" + "01010101010101010101010101" + "02" + zeros(6) + "0000" + "00DD");
        assertFalse(s.getButtonStateList().get(0).isOpen());
        assertTrue(s.getButtonStateList().get(1).isOpen());
        assertFalse(s.getButtonStateList().get(15).isOpen());
        parse("CC27" + "020301" + "03030303030303030303030303" + zeros(6) + "0000" + "00DD");  // one byte a button
        // In this reply the byte value is itself the mode: 02 gives 10, 03 gives 11 and 01 gives
        // 01.
        assertEquals("10", s.getButtonStateList().get(0).getStrWorkModel());
        assertEquals("11", s.getButtonStateList().get(1).getStrWorkModel());
        assertEquals("01", s.getButtonStateList().get(2).getStrWorkModel());
    }

    @Test
    public void timerJogAndAckRepliesParsed() {
        // Checksum 23 is the low byte of 0x123, the sum of the nine payload bytes 02 through 02.
        DataMessageInfo m = parse("CC2E02170000010800FF02" + zeros(13) + "0C22" + "23DD");
        assertEquals(2, m.getIParam());
        List<DeviceStateInfo.TimerDataInfo> timers = state().getButtonStateList().get(2).getTimerDataInfoList();
        assertEquals(2, timers.size());
        assertEquals("23:00", timers.get(0).getTimeInfo());
        assertFalse(timers.get(0).isEnable());
        assertTrue(timers.get(0).isOpen());
        assertEquals(1, timers.get(1).getINumber());
        assertEquals("1111111", timers.get(1).getStrWeekBinary());
        assertTrue(timers.get(1).isEnable());
        assertFalse(timers.get(1).isOpen());

        // 0x09C4 after button 05 is 2500, the jog time.
        m = parse("CC1405000009C4" + zeros(17) + "0000" + "00DD");
        assertEquals(5, m.getIParam());
        assertEquals(2500, state().getButtonStateList().get(5).getIDianDongTime());
        m = parse("CC2204061E9F02" + zeros(17) + "0000" + "00DD");                 // set-timer ack: button, timer number
        assertEquals(4, m.getIParam());
        assertEquals("02", m.getStrParam());
        // The delete ack carries button 04 and then timer 02.
        m = parse("CC290402" + zeros(20) + "0000" + "00DD");
        assertEquals(4, m.getIParam());
        assertEquals("02", m.getStrParam());
    }

    @Test
    public void onlyWholeFramesWithTheirChecksumArePassedOn() {
        // Sixteen bytes of 01 sum to 0x10, the checksum carried here; badSum keeps the 52
        // characters before the checksum and puts 11 in its place.
        String good = "CC3301010101010101010101010101010101" + zeros(6) + "0000" + "10DD";
        String badSum = good.substring(0, 52) + "11DD";
        DemoApplication app = DemoApplication.getInstance();
        // Noise, a frame with a wrong sum and a partial frame arrive in one chunk; none may be
        // posted, and the partial frame must stay buffered for the next call.
        app.checkDataBufferWIFI(id, "DD" + badSum + good.substring(0, 20), true);  // noise, a bad frame, half a frame
        assertTrue(posted.isEmpty());
        // The remaining characters complete good, which is posted once.
        app.checkDataBufferWIFI(id, good.substring(20), true);
        assertEquals(1, posted.size());
        assertEquals("33", posted.get(0).getStrCode());
        assertTrue(state().getButtonStateList().get(15).isOpen());
    }

    /** The NB relay's socket: a second connect keeps its new connection; a dropped one is retried until the server is back. */
    @Test
    public void relaySocketKeepsTheNewConnectionAndReconnectsAfterTheServerDrops() throws Exception {
        List<String> events = new ArrayList<>();
        TCPClientS client = TCPClientS.getInstance();
        client.initSelf(new TCPClientS.OnDataReceiveListener() {
            public void onTCPSDataReceive(byte[] b) { events.add(new String(b)); }
            public void onTCPSConnectSuccess() { events.add("up"); }
            public void onTCPSConnectFail(String error) { events.add("down"); }
            public void onTCPSDataResultInfo(boolean ok, String error) { }
        }, DemoApplication.getInstance());
        // Port 0 lets the system pick a free port, and binding to loopback keeps the connection
        // local.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        int port = server.getLocalPort();
        client.connect("127.0.0.1", port);
        // The first accepted socket is left open; the second connect must replace it without a
        // down event, as the first assert shows.
        server.accept();
        settle(300);
        client.connect("127.0.0.1", port);
        Socket second = server.accept();
        settle(300);
        second.getOutputStream().write("hi".getBytes());
        settle(300);
        assertEquals(Arrays.asList("up", "up", "hi"), events);

        server.close();
        second.close();
        // Closing the listener and the live connection must produce exactly two down events within
        // the 500 ms.
        settle(500);
        assertEquals(Arrays.asList("up", "up", "hi", "down", "down"), events);
        server = new ServerSocket();
        // The client keeps retrying this same port, so the new server must bind to it.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // idleFor advances the paused main looper's clock by two seconds and runs tasks due in
        // that span, so a delayed retry fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        server.accept();
        settle(300);
        assertEquals("up", events.get(events.size() - 1));
        client.manuallyDisconnect();
        server.close();
    }
}
