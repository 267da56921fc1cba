/*
 * Part of the stand-in for the Alibaba Cloud IoT SDK (not an SDK class): the IoT cloud behind the
 * SDK and the devices the SDK talks to, as state kept in memory in the app's process. The SDK
 * classes in com.aliyun.* are thin faces over it: the signed-in user, device bindings with owner,
 * sharers and nicknames, share keys, the downstream channel (MobileChannel), PanelDevice
 * subscriptions and local connections, the boards near the phone, and whether the cloud can be
 * reached at all (setReachable).
 *
 * Boards near the phone: a small static registry that a test or the start command fills.
 * - putBoardNearby(productKey, deviceName, mac, productId) places a board beside the phone, not set
 *   up: it advertises over BLE, so discovery lists it as COMBO_SUBTYPE_0X03_DEVICE and Breeze login
 *   (DevService) and provisioning (AddDeviceBiz) find it by its mac. (Discovery lists only boards
 *   whose mac it knows, that is boards placed this way.)
 * - Provisioning it through AddDeviceBiz with an SSID and password puts it on the phone's Wi-Fi. A
 *   board that joins by other means (the app's own BLE "WiFi_Config" write, whose peer a test plays)
 *   is put there with joinNetwork(productKey, deviceName), which the start command can also use for
 *   a board that is already set up.
 * - On the network a board has its iotId (derived from productKey and deviceName), its relay board
 *   standin.RelayBoard.of(iotId), a fresh bind token (LocalDeviceMgr.getDeviceToken) and an open bind
 *   window: discovery lists it as LOCAL_ONLINE_DEVICE and /awss/time/window/user/bind accepts it,
 *   until a bind (either path) takes the token and closes the window.
 * - addRouter(ssid, password) names a Wi-Fi network in reach; while none is named, provisioning
 *   accepts any non-empty SSID.
 */
package com.aliyun.standin;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.add.LinkType;
import com.aliyun.alink.business.devicecenter.api.discovery.DiscoveryType;
import com.aliyun.alink.business.devicecenter.api.discovery.GetTokenResult;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileConnectListener;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileDownstreamListener;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileConnectState;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelEventCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.RelayBoard;

public final class IoTCloud {

    public static final int OK = 200;
    public static final int BAD_REQUEST = 400;
    public static final int NOT_SIGNED_IN = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int CONFLICT = 409;
    public static final int DEVICE_OFFLINE = 9201;

    public static final String TOPIC_PROPERTIES = "/thing/properties";
    public static final String TOPIC_STATUS = "/thing/status";
    public static final String TOPIC_BINDING = "/_thing/event/notify";
    /** Real time a board's message takes through the cloud after its local channel's copy reached the app. */
    public static final long CLOUD_ROUND_TRIP_MS = 40;

    /** One board the cloud or the phone knows of. */
    static final class Board {
        final String productKey;
        final String deviceName;
        final String iotId;
        String mac;
        String productId;
        boolean nearby;
        boolean onNetwork;
        String token;
        boolean bindWindow;
        /** userId -> binding, in the order they were made (the owner first). */
        final LinkedHashMap<String, Binding> bindings = new LinkedHashMap<>();
        /** property name -> {value, time}. */
        final Map<String, Object[]> properties = new LinkedHashMap<>();

        Board(String productKey, String deviceName) {
            this.productKey = productKey;
            this.deviceName = deviceName;
            this.iotId = iotIdOf(productKey, deviceName);
        }

        Binding owner() {
            for (Binding b : bindings.values()) {
                if (b.owner) {
                    return b;
                }
            }
            return null;
        }
    }

    static final class Binding {
        final String userId;
        final boolean owner;
        final long time;
        String nickName;

        Binding(String userId, boolean owner) {
            this.userId = userId;
            this.owner = owner;
            this.time = System.currentTimeMillis();
        }
    }

    static final class ShareKey {
        final String fromUser;
        final List<String> iotIds;

        ShareKey(String fromUser, List<String> iotIds) {
            this.fromUser = fromUser;
            this.iotIds = iotIds;
        }
    }

    private static final class Subscription {
        final Object owner;
        final String iotId;
        final IPanelEventCallback callback;
        final boolean localOnly;

        Subscription(Object owner, String iotId, IPanelEventCallback callback, boolean localOnly) {
            this.owner = owner;
            this.iotId = iotId;
            this.callback = callback;
            this.localOnly = localOnly;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** "productKey/deviceName" -> board. */
    static final Map<String, Board> BOARDS = new LinkedHashMap<>();
    private static final Map<String, String> ROUTERS = new HashMap<>();
    static final Map<String, ShareKey> SHARE_KEYS = new HashMap<>();
    /** Users that signed in to the cloud at least once. */
    static final Set<String> IDENTITIES = new LinkedHashSet<>();
    /** iotIds with an open local connection. */
    private static final Set<String> LOCAL = new HashSet<>();
    private static final List<Subscription> SUBSCRIPTIONS = new ArrayList<>();
    private static final List<IMobileDownstreamListener> DOWNSTREAM = new CopyOnWriteArrayList<>();
    private static final List<IMobileConnectListener> CONNECT = new CopyOnWriteArrayList<>();
    private static final List<Runnable> WATCHERS = new CopyOnWriteArrayList<>();
    private static MobileConnectState channelState = MobileConnectState.DISCONNECTED;
    private static String user;
    private static String language = "zh-CN";
    private static boolean reachable = true;

    static {
        RelayBoard.addListener(new RelayBoard.Listener() {
            @Override
            public void onFrame(String deviceId, String hexFrame) {
                // Unsolicited frames of a Wi-Fi board (OTA progress, jog and timer changes) are
                // property posts like its replies.
                if (knownOnNetwork(deviceId)) {
                    postProperty(deviceId, "WIFI_Band", hexFrame);
                }
            }

            @Override
            public void onOnline(String deviceId, boolean online) {
                if (knownOnNetwork(deviceId)) {
                    statusChanged(deviceId, online);
                }
            }
        });
    }

    private IoTCloud() {
    }

    // ---- boards near the phone ----

    /** Places a board beside the phone, not set up: it advertises over BLE. */
    public static void putBoardNearby(String productKey, String deviceName, String mac, String productId) {
        synchronized (IoTCloud.class) {
            Board b = board(productKey, deviceName, true);
            b.mac = mac;
            b.productId = productId;
            b.nearby = true;
        }
        changed();
    }

    /**
     * The board is now on the phone's Wi-Fi: it gets a fresh bind token and an open bind window.
     * Returns its iotId.
     */
    public static String joinNetwork(String productKey, String deviceName) {
        String iotId;
        synchronized (IoTCloud.class) {
            Board b = board(productKey, deviceName, true);
            b.onNetwork = true;
            b.token = newKey();
            b.bindWindow = true;
            iotId = b.iotId;
        }
        RelayBoard.of(iotId).setOnline(true);
        changed();
        return iotId;
    }

    /** Names a Wi-Fi network in reach of the boards. */
    public static synchronized void addRouter(String ssid, String password) {
        ROUTERS.put(ssid, password == null ? "" : password);
    }

    public static synchronized boolean routerAccepts(String ssid, String password) {
        if (ssid == null || ssid.isEmpty()) {
            return false;
        }
        if (ROUTERS.isEmpty()) {
            return true;
        }
        return ROUTERS.containsKey(ssid) && ROUTERS.get(ssid).equals(password == null ? "" : password);
    }

    /** The board beside the phone with this mac, or null. */
    public static synchronized DeviceInfo nearbyBoard(String mac) {
        Board b = byMac(mac);
        return b == null ? null : bleInfo(b);
    }

    /** Breeze (BLE) login of a board beside the phone: its keys, or null when none answers. */
    public static synchronized Map<String, Object> breezeLogin(String productKey, String mac) {
        Board b = byMac(mac);
        if (b == null || (productKey != null && !productKey.equals(b.productKey))) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("bundlekey_productkey", b.productKey);
        result.put("bundlekey_devicename", b.deviceName);
        return result;
    }

    /** The boards discovery reports for one type (boards whose mac is known). */
    public static synchronized List<DeviceInfo> discover(DiscoveryType type) {
        List<DeviceInfo> found = new ArrayList<>();
        for (Board b : BOARDS.values()) {
            if (b.mac == null) {
                continue;
            }
            if (type == DiscoveryType.COMBO_SUBTYPE_0X03_DEVICE && b.nearby && !b.onNetwork) {
                found.add(bleInfo(b));
            } else if (type == DiscoveryType.LOCAL_ONLINE_DEVICE && b.onNetwork && b.bindWindow
                    && RelayBoard.of(b.iotId).isOnline()) {
                DeviceInfo info = bleInfo(b);
                info.devType = null;
                info.linkType = LinkType.ALI_BROADCAST.getName();
                found.add(info);
            }
        }
        return found;
    }

    /** The bind token a board on the network announces, or null while it has none. */
    public static synchronized GetTokenResult token(String productKey, String deviceName) {
        Board b = BOARDS.get(productKey + "/" + deviceName);
        if (b == null || !b.onNetwork || b.token == null || !RelayBoard.of(b.iotId).isOnline()) {
            return null;
        }
        GetTokenResult result = new GetTokenResult();
        result.productKey = b.productKey;
        result.deviceName = b.deviceName;
        result.token = b.token;
        return result;
    }

    /** Runs r whenever the boards near the phone or on its network change. */
    public static void watch(Runnable r) {
        WATCHERS.add(r);
    }

    public static void unwatch(Runnable r) {
        WATCHERS.remove(r);
    }

    static void changed() {
        for (Runnable r : WATCHERS) {
            r.run();
        }
    }

    // ---- reach ----

    /** While false, the phone cannot reach the cloud: the SDK's API client fails each request. */
    public static synchronized void setReachable(boolean reachable) {
        IoTCloud.reachable = reachable;
    }

    public static synchronized boolean isReachable() {
        return reachable;
    }

    // ---- session ----

    public static synchronized String currentUser() {
        return user;
    }

    public static synchronized void signIn(String userId) {
        if (!userId.equals(user)) {
            // Local access is granted per user.
            LOCAL.clear();
        }
        user = userId;
        IDENTITIES.add(userId);
    }

    public static synchronized void signOut() {
        user = null;
        LOCAL.clear();
    }

    public static synchronized void setLanguage(String lang) {
        language = lang;
    }

    /** The text in the language set through IoTSmart.setLanguage. */
    public static synchronized String text(String zh, String en) {
        return language != null && language.startsWith("en") ? en : zh;
    }

    // ---- downstream channel ----

    /**
     * The app registers its channel listeners once per Application. A test runner makes a new
     * Application for each test in the same process, so a listener replaces an earlier one of the
     * same class: messages are not handed to applications that are gone.
     */
    public static synchronized void addDownstream(IMobileDownstreamListener l) {
        DOWNSTREAM.removeIf(old -> old.getClass() == l.getClass());
        DOWNSTREAM.add(l);
    }

    public static synchronized void addConnectListener(IMobileConnectListener l) {
        CONNECT.removeIf(old -> old.getClass() == l.getClass());
        CONNECT.add(l);
    }

    /** Opens the channel once; listeners hear of the change. */
    public static void connectChannel() {
        synchronized (IoTCloud.class) {
            if (channelState == MobileConnectState.CONNECTED) {
                return;
            }
            channelState = MobileConnectState.CONNECTED;
        }
        for (final IMobileConnectListener l : CONNECT) {
            SdkThreads.onMain(() -> l.onConnectStateChange(MobileConnectState.CONNECTED));
        }
    }

    /** Hands a message to the app's channel when it is for the signed-in user. */
    static void pushToUser(String userId, final String topic, final String data) {
        synchronized (IoTCloud.class) {
            if (userId == null || !userId.equals(user)) {
                return;
            }
        }
        for (final IMobileDownstreamListener l : DOWNSTREAM) {
            SdkThreads.onMain(() -> {
                if (l.shouldHandle(topic)) {
                    l.onCommand(topic, data);
                }
            });
        }
    }

    static void pushBinding(String userId, Board b, String operation) {
        try {
            JSONObject value = new JSONObject();
            value.put("operation", operation);
            value.put("iotId", b.iotId);
            value.put("productKey", b.productKey);
            value.put("deviceName", b.deviceName);
            JSONObject msg = new JSONObject();
            msg.put("identityId", userId);
            msg.put("value", value);
            pushToUser(userId, TOPIC_BINDING, msg.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- devices as the cloud sees them ----

    /** OK when the signed-in user may reach this device, else NOT_SIGNED_IN, NOT_FOUND or FORBIDDEN. */
    public static synchronized int access(String iotId) {
        if (user == null) {
            return NOT_SIGNED_IN;
        }
        Board b = byIotId(iotId);
        if (b == null) {
            return NOT_FOUND;
        }
        return b.bindings.containsKey(user) ? OK : FORBIDDEN;
    }

    /** The message of an access code. */
    public static String accessText(int code) {
        switch (code) {
            case NOT_SIGNED_IN:
                return text("用户未登录", "not signed in");
            case NOT_FOUND:
                return text("设备不存在", "device not found");
            default:
                return text("无权限操作该设备", "no permission on this device");
        }
    }

    public static synchronized boolean isOnline(String iotId) {
        Board b = byIotId(iotId);
        return b != null && RelayBoard.of(iotId).isOnline();
    }

    public static synchronized JSONObject deviceKeys(String iotId) throws JSONException {
        Board b = byIotId(iotId);
        JSONObject o = new JSONObject();
        o.put("iotId", iotId);
        if (b != null) {
            o.put("productKey", b.productKey);
            o.put("deviceName", b.deviceName);
        }
        return o;
    }

    /** The device's properties as {name: {value, time}}. */
    public static synchronized JSONObject properties(String iotId) throws JSONException {
        JSONObject data = new JSONObject();
        Board b = byIotId(iotId);
        if (b != null) {
            for (Map.Entry<String, Object[]> e : b.properties.entrySet()) {
                data.put(e.getKey(), property(e.getValue()));
            }
        }
        return data;
    }

    /** Keeps a value the app set on the device. */
    public static synchronized void setProperty(String iotId, String name, Object value) {
        Board b = byIotId(iotId);
        if (b != null) {
            b.properties.put(name, new Object[]{value, System.currentTimeMillis()});
        }
    }

    /**
     * The device posts a property: it is kept, sent to the bound signed-in user's channel, and to
     * the PanelDevice subscribers of the device (those on the local channel only while it is open).
     * The local channel's copy comes at once; the user's channel and the cloud subscribers get theirs
     * a cloud round trip after it has reached the app (or after the post, with no local copy).
     */
    public static void postProperty(String iotId, String name, String value) {
        String json;
        String toUser = null;
        List<Subscription> local = new ArrayList<>();
        List<Subscription> cloud = new ArrayList<>();
        synchronized (IoTCloud.class) {
            Board b = byIotId(iotId);
            if (b == null) {
                return;
            }
            Object[] v = {value, System.currentTimeMillis()};
            b.properties.put(name, v);
            try {
                JSONObject items = new JSONObject();
                items.put(name, property(v));
                JSONObject msg = new JSONObject();
                msg.put("iotId", iotId);
                msg.put("productKey", b.productKey);
                msg.put("deviceName", b.deviceName);
                msg.put("items", items);
                json = msg.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (user != null && b.bindings.containsKey(user)) {
                toUser = user;
            }
            for (Subscription s : SUBSCRIPTIONS) {
                if (!s.iotId.equals(iotId)) {
                    continue;
                }
                if (!s.localOnly) {
                    cloud.add(s);
                } else if (LOCAL.contains(iotId)) {
                    local.add(s);
                }
            }
        }
        final String userId = toUser;
        Runnable viaCloud = () -> SdkThreads.afterRealTime(() -> {
            pushToUser(userId, TOPIC_PROPERTIES, json);
            for (final Subscription s : cloud) {
                SdkThreads.onMain(() -> s.callback.onNotify(iotId, TOPIC_PROPERTIES, json));
            }
        }, CLOUD_ROUND_TRIP_MS);
        if (local.isEmpty()) {
            viaCloud.run();
            return;
        }
        SdkThreads.onMain(() -> {
            for (Subscription s : local) {
                s.callback.onNotify(iotId, TOPIC_PROPERTIES, json);
            }
            viaCloud.run();
        });
    }

    private static void statusChanged(String iotId, boolean online) {
        String toUser = null;
        String json;
        synchronized (IoTCloud.class) {
            Board b = byIotId(iotId);
            if (b == null) {
                return;
            }
            if (!online) {
                LOCAL.remove(iotId);
            }
            if (user != null && b.bindings.containsKey(user)) {
                toUser = user;
            }
            try {
                JSONObject status = new JSONObject();
                status.put("value", online ? 1 : 3);
                status.put("time", System.currentTimeMillis());
                JSONObject msg = new JSONObject();
                msg.put("iotId", iotId);
                msg.put("productKey", b.productKey);
                msg.put("deviceName", b.deviceName);
                msg.put("status", status);
                json = msg.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        pushToUser(toUser, TOPIC_STATUS, json);
        changed();
    }

    /** Subscribes a PanelDevice to its device's events; one callback per PanelDevice. */
    public static synchronized void subscribe(Object owner, String iotId, IPanelEventCallback callback, boolean localOnly) {
        for (int i = SUBSCRIPTIONS.size() - 1; i >= 0; i--) {
            if (SUBSCRIPTIONS.get(i).owner == owner) {
                SUBSCRIPTIONS.remove(i);
            }
        }
        SUBSCRIPTIONS.add(new Subscription(owner, iotId, callback, localOnly));
    }

    public static synchronized boolean isLocalConnected(String iotId) {
        return LOCAL.contains(iotId);
    }

    /** Opens the local channel to a board on the phone's network; false when it is not reachable. */
    public static synchronized boolean connectLocal(String iotId) {
        Board b = byIotId(iotId);
        if (b == null || !b.onNetwork || !RelayBoard.of(iotId).isOnline()) {
            return false;
        }
        LOCAL.add(iotId);
        return true;
    }

    /** Drops the local access of every device; the next local use connects again. */
    public static synchronized void clearLocalAccess() {
        LOCAL.clear();
    }

    // ---- helpers for CloudApi ----

    static Board byIotId(String iotId) {
        if (iotId == null) {
            return null;
        }
        for (Board b : BOARDS.values()) {
            if (b.iotId.equals(iotId) && b.onNetwork) {
                return b;
            }
        }
        return null;
    }

    static String newKey() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte x : bytes) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private static synchronized boolean knownOnNetwork(String deviceId) {
        return byIotId(deviceId) != null;
    }

    private static Board board(String productKey, String deviceName, boolean create) {
        String key = productKey + "/" + deviceName;
        Board b = BOARDS.get(key);
        if (b == null && create) {
            b = new Board(productKey, deviceName);
            BOARDS.put(key, b);
        }
        return b;
    }

    private static Board byMac(String mac) {
        if (mac == null) {
            return null;
        }
        for (Board b : BOARDS.values()) {
            if (b.nearby && mac.equalsIgnoreCase(b.mac)) {
                return b;
            }
        }
        return null;
    }

    private static DeviceInfo bleInfo(Board b) {
        DeviceInfo info = new DeviceInfo();
        info.productKey = b.productKey;
        info.deviceName = b.deviceName;
        info.mac = b.mac;
        info.productId = b.productId;
        info.devType = "ble_subtype_3";
        info.linkType = LinkType.ALI_BLE.getName();
        return info;
    }

    private static JSONObject property(Object[] v) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("value", v[0]);
        p.put("time", v[1]);
        return p;
    }

    private static String iotIdOf(String productKey, String deviceName) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1")
                    .digest((productKey + "&" + deviceName).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 13; i++) {
                s.append(String.format("%02X", d[i]));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
