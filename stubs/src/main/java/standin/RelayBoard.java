/*
 * Stand-in for the 16-relay board (the device): one simulated 16-relay board per device id.
 * It reads the app's command frames ("AA" type payload[22] password[2] checksum "BB") and answers
 * with reply frames ("CC" type content[22] "0000" checksum "DD", 56 hex chars), computed from its
 * own state: switches, work modes, jog times, five timers per switch, clock, control password,
 * keep-state, firmware version, NB signal and OTA progress. NB devices reach it through the TCP
 * relay of StandinServer, Wi-Fi devices through the cloud stand-in.
 */
package standin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayBoard {

    public interface Listener {
        void onFrame(String deviceId, String hexFrame);

        void onOnline(String deviceId, boolean online);
    }

    /** Control password a new board has, as the user types it ("1234" is sent as 0C22). */
    public static final String FACTORY_PASSWORD = "1234";
    /** Firmware version of a new board: V 1.6.10. */
    public static final int[] FACTORY_VERSION = {1, 6, 10};
    /** Pause between two OTA progress steps. */
    static final long OTA_STEP_MS = 300;

    private static final int MODE_NORMAL = 3, MODE_TIMER = 2, MODE_JOG = 1;
    private static final int DEVICE_TYPE_16 = 0x16;
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    private static final Map<String, RelayBoard> BOARDS = new HashMap<>();
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-relayboard");
        t.setDaemon(true);
        return t;
    });

    static {
        // Once a second every board looks whether its clock reached a new minute and runs timers.
        CLOCK.scheduleAtFixedRate(RelayBoard::tickAll, 1, 1, TimeUnit.SECONDS);
    }

    private final String deviceId;
    private final boolean[] on = new boolean[16];
    private final int[] mode = new int[16];
    private final int[] jogMs = new int[16];
    private final int[] jogGeneration = new int[16];
    /** timers[button][slot] = {hour, minute, enable+week byte, 1 on / 0 off}, null = empty slot. */
    private final int[][][] timers = new int[16][5][];
    private long clockOffsetMs = 0;
    private String lastMinute = "";
    private String password = pwdHex(FACTORY_PASSWORD);
    private boolean keepState = false;
    private int[] version = FACTORY_VERSION.clone();
    private boolean standard = true;
    private int nbSignal = 24;
    private boolean online = true;
    private int otaStep = 0;

    private RelayBoard(String deviceId) {
        this.deviceId = deviceId;
        for (int i = 0; i < 16; i++) {
            mode[i] = MODE_NORMAL;
            jogMs[i] = 1000;
        }
    }

    public static synchronized RelayBoard of(String deviceId) {
        RelayBoard board = BOARDS.get(deviceId);
        if (board == null) {
            board = new RelayBoard(deviceId);
            BOARDS.put(deviceId, board);
        }
        return board;
    }

    public static void addListener(Listener l) {
        LISTENERS.add(l);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    public synchronized boolean isOnline() {
        return online;
    }

    /** The firmware version as "major.minor.patch". */
    public synchronized String getVersion() {
        return version[0] + "." + version[1] + "." + version[2];
    }

    /** Whether relay button (0..15) is on. */
    public synchronized boolean isOn(int button) {
        return on[button];
    }

    /** Work mode of a button: 3 normal, 2 timer, 1 jog. */
    public synchronized int getMode(int button) {
        return mode[button];
    }

    public synchronized int getJogMs(int button) {
        return jogMs[button];
    }

    /** Timer slot (0..4) of a button as {hour, minute, enable+week byte, 1 on / 0 off}, or null when empty. */
    public synchronized int[] getTimer(int button, int slot) {
        return timers[button][slot] == null ? null : timers[button][slot].clone();
    }

    /** Sets the board's own clock, as a board that ran without power or was set elsewhere. */
    public synchronized void setClock(LocalDateTime time) {
        clockOffsetMs = ChronoUnit.MILLIS.between(LocalDateTime.now(), time);
    }

    public void setOnline(boolean online) {
        synchronized (this) {
            if (this.online == online) {
                return;
            }
            this.online = online;
        }
        for (Listener l : LISTENERS) {
            l.onOnline(deviceId, online);
        }
    }

    /** Replies to one command frame; none when the board is offline or the text is no frame. */
    public synchronized List<String> handle(String hexFrame) {
        List<String> replies = new ArrayList<>();
        String f = hexFrame.trim().toUpperCase();
        // 56 chars with the 2-byte password, 52 when the app has no password stored.
        if (!online || (f.length() != 56 && f.length() != 52) || !f.startsWith("AA") || !f.endsWith("BB")
                || !f.matches("[0-9A-F]+")) {
            return replies;
        }
        String type = f.substring(2, 4);
        int[] p = bytes(f.substring(4, 48));
        String pwd = f.substring(48, f.length() - 4);
        String sum = f.substring(f.length() - 4, f.length() - 2);
        if (!checksum(f.substring(4, 48)).equals(sum)) {
            replies.add(frame("30", type));
            return replies;
        }
        if (type.equals("31")) {
            replies.add(frame(pwd.equals(password) ? "31" : "2F", type));
            return replies;
        }
        if (!pwd.equals(password)) {
            replies.add(frame("2F", type));
            return replies;
        }
        int btn = p[0];
        switch (type) {
            case "1E":
                replies.add(frame("0C", stateContent()));
                break;
            case "12":
                replies.add(frame("0E", timeContent()));
                break;
            case "0D":
                try {
                    LocalDateTime set = LocalDateTime.of(2000 + p[6], p[4], p[3], p[2], p[1], p[0]);
                    clockOffsetMs = ChronoUnit.MILLIS.between(LocalDateTime.now(), set);
                    replies.add(frame("0E", timeContent()));
                } catch (DateTimeException e) {
                    replies.add(frame("30", type));
                }
                break;
            case "0A":
            case "0B":
                for (int i = 0; i < 16; i++) {
                    setSwitch(i, type.equals("0A"));
                }
                replies.add(frame("1F", stateContent()));
                break;
            case "0F":
                if (btn > 15 || (p[1] != 1 && p[1] != 2)) {
                    replies.add(frame("30", type));
                    break;
                }
                setSwitch(btn, p[1] == 1);
                replies.add(frame("10", hex(btn, p[1])));
                replies.add(frame("1F", stateContent()));
                break;
            case "32": {
                for (int i = 0; i < 16; i++) {
                    if (p[i] == 1 || p[i] == 2) {
                        setSwitch(i, p[i] == 1);
                    }
                }
                replies.add(frame("33", switchBytes()));
                break;
            }
            case "26":
                if (btn > 15 || (p[1] & 3) == 0 || p[1] > 3) {
                    replies.add(frame("30", type));
                    break;
                }
                mode[btn] = p[1];
                replies.add(frame("27", modeBytes()));
                break;
            case "1A":
                replies.add(frame("27", modeBytes()));
                break;
            case "13":
                if (btn > 15) {
                    replies.add(frame("30", type));
                    break;
                }
                jogMs[btn] = (p[1] << 24) | (p[2] << 16) | (p[3] << 8) | p[4];
                replies.add(frame("14", jogContent(btn)));
                break;
            case "15":
                replies.add(btn > 15 ? frame("30", type) : frame("14", jogContent(btn)));
                break;
            case "21":
            case "23":
                if (btn > 15 || p[1] > 23 || p[2] > 59 || p[4] > 4) {
                    replies.add(frame("30", type));
                    break;
                }
                timers[btn][p[4]] = new int[]{p[1], p[2], p[3], type.equals("21") ? 1 : 0};
                replies.add(frame(type.equals("21") ? "22" : "24", hex(btn, p[1], p[2], p[3], p[4])));
                break;
            case "28":
                if (btn > 15 || p[1] > 4) {
                    replies.add(frame("30", type));
                    break;
                }
                timers[btn][p[1]] = null;
                replies.add(frame("29", hex(btn, p[1])));
                break;
            case "2D":
                replies.add(btn > 15 ? frame("30", type) : frame("2E", timerContent(btn)));
                break;
            case "2A":
                if (p[0] > 99 || p[1] > 99) {
                    replies.add(frame("30", type));
                    break;
                }
                password = hex(p[0], p[1]);
                replies.add(frame("2B", password));
                break;
            case "3E":
                replies.add(frame("3E", hex(nbSignal)));
                break;
            case "3D":
                replies.add(frame("3D", ""));
                restart();
                break;
            case "3F":
                keepState = p[0] == 1;
                replies.add(frame("3F", hex(keepState ? 1 : 0)));
                break;
            default:
                replies.add(frame("30", type));
        }
        return replies;
    }

    /** Starts an OTA update from the given URL; progress frames (3C, step 1..5, 6 = failed) go to listeners. */
    public void startOta(String url) {
        synchronized (this) {
            if (!online || (otaStep > 0 && otaStep < 5)) {
                return;
            }
            otaStep = 1;
        }
        Thread t = new Thread(() -> runOta(url), "standin-ota-" + deviceId);
        t.setDaemon(true);
        t.start();
    }

    private void runOta(String url) {
        otaProgress(1);
        int[] newVersion = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url.trim()).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() == 200) {
                otaProgress(2);
                long expected = c.getContentLengthLong();
                long got = 0;
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        got += n;
                    }
                }
                String disposition = c.getHeaderField("Content-Disposition");
                Matcher m = VERSION.matcher(disposition == null ? "" : disposition);
                if ((expected < 0 || expected == got) && got > 0 && m.find()) {
                    otaProgress(3);
                    newVersion = new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                            Integer.parseInt(m.group(3))};
                }
            }
            c.disconnect();
        } catch (Exception e) {
            newVersion = null;
        }
        if (newVersion == null) {
            otaProgress(6);
            return;
        }
        otaProgress(4);
        synchronized (this) {
            version = newVersion;
        }
        otaProgress(5);
        synchronized (this) {
            restart();
        }
    }

    private void otaProgress(int step) {
        String f;
        synchronized (this) {
            otaStep = step;
            f = frame("3C", hex(step));
        }
        try {
            Thread.sleep(OTA_STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        push(f);
    }

    /** A restart clears the switches unless keep-state is on; the clock keeps running. */
    private void restart() {
        if (!keepState) {
            for (int i = 0; i < 16; i++) {
                on[i] = false;
                jogGeneration[i]++;
            }
        }
    }

    private void setSwitch(int i, boolean value) {
        on[i] = value;
        final int generation = ++jogGeneration[i];
        // A jog-mode switch that is turned on turns itself off after its jog time.
        if (value && mode[i] == MODE_JOG) {
            CLOCK.schedule(() -> jogOff(i, generation), Math.max(jogMs[i], 0), TimeUnit.MILLISECONDS);
        }
    }

    private void jogOff(int i, int generation) {
        String f;
        synchronized (this) {
            if (generation != jogGeneration[i] || !on[i]) {
                return;
            }
            on[i] = false;
            f = frame("1F", stateContent());
        }
        push(f);
    }

    private static void tickAll() {
        List<RelayBoard> boards;
        synchronized (RelayBoard.class) {
            boards = new ArrayList<>(BOARDS.values());
        }
        for (RelayBoard b : boards) {
            try {
                b.tick();
            } catch (RuntimeException ignored) {
                // one board must not stop the clock of the others
            }
        }
    }

    /** Runs the timers of timer-mode switches when the board clock enters a new minute. */
    private void tick() {
        String f = null;
        synchronized (this) {
            LocalDateTime now = now();
            String minute = now.truncatedTo(ChronoUnit.MINUTES).toString();
            if (minute.equals(lastMinute)) {
                return;
            }
            boolean first = lastMinute.isEmpty();
            lastMinute = minute;
            if (first) {
                return;
            }
            // Week byte bits 0..6 = Monday..Sunday, bit 7 = enabled.
            int dayBit = 1 << (now.getDayOfWeek().getValue() - 1);
            boolean changed = false;
            for (int i = 0; i < 16; i++) {
                if (mode[i] != MODE_TIMER) {
                    continue;
                }
                for (int[] t : timers[i]) {
                    if (t != null && (t[2] & 0x80) != 0 && (t[2] & dayBit) != 0
                            && t[0] == now.getHour() && t[1] == now.getMinute() && on[i] != (t[3] == 1)) {
                        setSwitch(i, t[3] == 1);
                        changed = true;
                    }
                }
            }
            if (changed && online) {
                f = frame("1F", stateContent());
            }
        }
        if (f != null) {
            push(f);
        }
    }

    private void push(String frame) {
        if (!isOnline()) {
            return;
        }
        for (Listener l : LISTENERS) {
            l.onFrame(deviceId, frame);
        }
    }

    private LocalDateTime now() {
        return LocalDateTime.now(ZoneId.systemDefault()).plus(clockOffsetMs, ChronoUnit.MILLIS);
    }

    /** Seconds, minutes, hours, day, month, weekday (0 = Sunday), year - 2000. */
    private String timeContent() {
        LocalDateTime t = now();
        return hex(t.getSecond(), t.getMinute(), t.getHour(), t.getDayOfMonth(), t.getMonthValue(),
                t.getDayOfWeek().getValue() % 7, t.getYear() - 2000);
    }

    /** The 0C / 1F content: time, version, type, standard flag, modes, on bits, keep state. */
    private String stateContent() {
        long modes = 0;
        int bits = 0;
        for (int i = 0; i < 16; i++) {
            modes |= ((long) mode[i]) << (30 - 2 * i);
            if (on[i]) {
                bits |= 1 << (15 - i);
            }
        }
        return timeContent() + hex(version[0], DEVICE_TYPE_16, standard ? 1 : 0)
                + String.format("%08X%04X", modes, bits) + hex(keepState ? 1 : 0, version[1])
                + String.format("%04X", version[2] & 0xFFFF);
    }

    private String switchBytes() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            s.append(on[i] ? "01" : "02");
        }
        return s.toString();
    }

    private String modeBytes() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            s.append(hex(mode[i]));
        }
        return s.toString();
    }

    private String jogContent(int btn) {
        return hex(btn) + String.format("%08X", jogMs[btn]);
    }

    /** Button, then five slots of hour, minute, enable+week, 01 on / 02 off; 00000000 = empty. */
    private String timerContent(int btn) {
        StringBuilder s = new StringBuilder(hex(btn));
        for (int[] t : timers[btn]) {
            s.append(t == null ? "00000000" : hex(t[0], t[1], t[2], t[3] == 1 ? 1 : 2));
        }
        return s.toString();
    }

    /** A reply frame: content padded to 22 bytes, password slot 0000, checksum over the content. */
    static String frame(String type, String content) {
        StringBuilder c = new StringBuilder(content);
        while (c.length() < 44) {
            c.append("00");
        }
        return "CC" + type + c + "0000" + checksum(c.toString()) + "DD";
    }

    /** Sum of the bytes mod 256 as two uppercase hex digits. */
    static String checksum(String hex) {
        int sum = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return String.format("%02X", sum % 256);
    }

    /** "1234" -> "0C22": each pair of decimal digits is one byte. */
    static String pwdHex(String digits) {
        return hex(Integer.parseInt(digits.substring(0, 2)), Integer.parseInt(digits.substring(2, 4)));
    }

    private static int[] bytes(String hex) {
        int[] b = new int[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hex(int... values) {
        StringBuilder s = new StringBuilder();
        for (int v : values) {
            s.append(String.format("%02X", v & 0xFF));
        }
        return s.toString();
    }
}
