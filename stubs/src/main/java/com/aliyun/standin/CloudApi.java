/*
 * Part of the stand-in for the Alibaba Cloud IoT SDK (not an SDK class): the cloud's API gateway,
 * which IoTAPIClient.send reaches. Each path reads and changes the state in IoTCloud (bindings,
 * owners, sharers, nicknames, share keys, bind tokens) for the signed-in user. Paths served
 * (params -> data of a code-200 answer):
 *   /awss/token/user/bind        {productKey, deviceName, token}  -> {iotId, productKey, deviceName}
 *   /awss/time/window/user/bind  {productKey, deviceName}         -> {iotId, productKey, deviceName}
 *   /uc/listBindingByAccount     {pageNo, pageSize}  -> {total, pageNo, pageSize,
 *                                   data: [{iotId, productKey, deviceName, nickName, status 1|3, owned 1|0}]}
 *   /uc/listBindingByDev         {iotId[, pageNo, pageSize]} -> {total, pageNo, pageSize,
 *                                   data: [{identityId, identityAlias, owned 1|0, gmtModified (ms)}]}
 *   /uc/setDeviceNickName        {iotId, nickName[, groupId]}      -> null
 *   /uc/unbindAccountAndDev      {iotId}                          -> null
 *   /uc/unbindByManager          {iotIdList, targetIdentityId}    -> null
 *   /uc/generateShareQrCode      {iotIdList[, sceneIdList]}       -> {qrKey}
 *   /uc/scanBindByShareQrCode    {qrKey}                          -> {iotId}
 *   /account/unregister          (none)                           -> null
 *   /user/account/identity/query {phone[, opType]}                -> {identityId, loginName}
 * Every path needs a signed-in user (code 401 otherwise); other failures answer 400, 403, 404 or 409
 * with a message. An unknown path answers 404.
 */
package com.aliyun.standin;

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.RelayBoard;

/**
 * Answers each request in process, from the shared board, binding and share-key state kept in
 * IoTCloud, and holds the IoTCloud class lock while a path runs. The real SDK's API client sends
 * its requests over the network to Alibaba Cloud's remote API gateway instead.
 */
public final class CloudApi {

    /** A refused call: its code and message. */
    private static final class Refused extends Exception {
        final int code;
        final String localized;

        Refused(int code, String zh, String en) {
            super(en);
            this.code = code;
            this.localized = IoTCloud.text(zh, en);
        }
    }

    /** Binding notices to send after the state changed: {userId, board, operation}. */
    private final List<Object[]> notices = new ArrayList<>();

    private CloudApi() {
    }

    /** Answers one request; runs on the client's worker thread. */
    public static IoTResponse handle(IoTRequest request) throws JSONException {
        CloudApi api = new CloudApi();
        IoTResponse response;
        try {
            Object data;
            synchronized (IoTCloud.class) {
                data = api.dispatch(request.getPath(), request.getParams() == null
                        ? Collections.<String, Object>emptyMap() : request.getParams());
            }
            response = new IoTResponse(IoTCloud.OK, "success", IoTCloud.text("成功", "success"), data);
        } catch (Refused r) {
            response = new IoTResponse(r.code, r.getMessage(), r.localized, null);
        }
        for (Object[] n : api.notices) {
            IoTCloud.pushBinding((String) n[0], (IoTCloud.Board) n[1], (String) n[2]);
        }
        return response;
    }

    private Object dispatch(String path, Map<String, Object> params) throws Refused, JSONException {
        if (path == null) {
            throw new Refused(IoTCloud.BAD_REQUEST, "缺少请求路径", "request path missing");
        }
        String user = IoTCloud.currentUser();
        if (user == null) {
            throw new Refused(IoTCloud.NOT_SIGNED_IN, "用户未登录", "not signed in");
        }
        switch (path) {
            case "/awss/token/user/bind":
                return tokenBind(user, params);
            case "/awss/time/window/user/bind":
                return timeWindowBind(user, params);
            case "/uc/listBindingByAccount":
                return listByAccount(user, params);
            case "/uc/listBindingByDev":
                return listByDev(user, params);
            case "/uc/setDeviceNickName":
                return setNickName(user, params);
            case "/uc/unbindAccountAndDev":
                return unbind(user, params);
            case "/uc/unbindByManager":
                return unbindByManager(user, params);
            case "/uc/generateShareQrCode":
                return generateShare(user, params);
            case "/uc/scanBindByShareQrCode":
                return scanShare(user, params);
            case "/account/unregister":
                return unregister(user);
            case "/user/account/identity/query":
                return identity(params);
            default:
                throw new Refused(IoTCloud.NOT_FOUND, "接口不存在：" + path, "API not found: " + path);
        }
    }

    private Object tokenBind(String user, Map<String, Object> params) throws Refused, JSONException {
        IoTCloud.Board b = boardOf(params);
        String token = string(params, "token");
        if (b.token == null || !b.token.equals(token)) {
            throw new Refused(IoTCloud.BAD_REQUEST, "绑定令牌无效", "bind token invalid");
        }
        return bind(user, b);
    }

    private Object timeWindowBind(String user, Map<String, Object> params) throws Refused, JSONException {
        IoTCloud.Board b = boardOf(params);
        if (!b.bindWindow || !RelayBoard.of(b.iotId).isOnline()) {
            throw new Refused(IoTCloud.BAD_REQUEST, "设备不在绑定时间窗口内", "device not in its bind window");
        }
        return bind(user, b);
    }

    private Object bind(String user, IoTCloud.Board b) throws Refused, JSONException {
        IoTCloud.Binding owner = b.owner();
        if (owner != null && !owner.userId.equals(user)) {
            throw new Refused(IoTCloud.CONFLICT, "设备已被其他账号绑定", "device is bound to another account");
        }
        if (owner == null) {
            // A sharer who binds a device that has lost its owner becomes the owner.
            b.bindings.remove(user);
            b.bindings.put(user, new IoTCloud.Binding(user, true));
            notices.add(new Object[]{user, b, "Bind"});
        }
        b.token = null;
        b.bindWindow = false;
        IoTCloud.changed();
        JSONObject data = new JSONObject();
        data.put("iotId", b.iotId);
        data.put("productKey", b.productKey);
        data.put("deviceName", b.deviceName);
        return data;
    }

    private Object listByAccount(String user, Map<String, Object> params) throws JSONException {
        List<Object[]> mine = new ArrayList<>();
        for (IoTCloud.Board b : IoTCloud.BOARDS.values()) {
            IoTCloud.Binding binding = b.bindings.get(user);
            if (b.onNetwork && binding != null) {
                mine.add(new Object[]{b, binding});
            }
        }
        Collections.sort(mine, (x, y) -> Long.compare(((IoTCloud.Binding) x[1]).time, ((IoTCloud.Binding) y[1]).time));
        JSONArray rows = new JSONArray();
        int pageNo = integer(params, "pageNo", 1);
        int pageSize = integer(params, "pageSize", 20);
        for (Object[] m : page(mine, pageNo, pageSize)) {
            IoTCloud.Board b = (IoTCloud.Board) m[0];
            IoTCloud.Binding binding = (IoTCloud.Binding) m[1];
            JSONObject row = new JSONObject();
            row.put("iotId", b.iotId);
            row.put("productKey", b.productKey);
            row.put("deviceName", b.deviceName);
            row.put("nickName", binding.nickName != null ? binding.nickName : b.deviceName);
            row.put("status", RelayBoard.of(b.iotId).isOnline() ? 1 : 3);
            row.put("owned", binding.owner ? 1 : 0);
            rows.put(row);
        }
        return pageOf(rows, mine.size(), pageNo, pageSize);
    }

    private Object listByDev(String user, Map<String, Object> params) throws Refused, JSONException {
        IoTCloud.Board b = boundBoard(user, string(params, "iotId"));
        List<IoTCloud.Binding> all = new ArrayList<>(b.bindings.values());
        int pageNo = integer(params, "pageNo", 1);
        int pageSize = integer(params, "pageSize", Math.max(all.size(), 1));
        JSONArray rows = new JSONArray();
        for (IoTCloud.Binding binding : page(all, pageNo, pageSize)) {
            JSONObject row = new JSONObject();
            row.put("identityId", binding.userId);
            row.put("identityAlias", binding.userId);
            row.put("owned", binding.owner ? 1 : 0);
            row.put("gmtModified", binding.time);
            rows.put(row);
        }
        return pageOf(rows, all.size(), pageNo, pageSize);
    }

    private Object setNickName(String user, Map<String, Object> params) throws Refused {
        IoTCloud.Board b = boundBoard(user, string(params, "iotId"));
        String nickName = string(params, "nickName");
        if (nickName == null || nickName.trim().isEmpty()) {
            throw new Refused(IoTCloud.BAD_REQUEST, "昵称不能为空", "nickName is empty");
        }
        b.bindings.get(user).nickName = nickName;
        return null;
    }

    private Object unbind(String user, Map<String, Object> params) throws Refused {
        IoTCloud.Board b = boundBoard(user, string(params, "iotId"));
        if (b.bindings.get(user).owner) {
            // The owner's unbind frees the device: every sharer loses it too.
            for (String u : new ArrayList<>(b.bindings.keySet())) {
                removeBinding(b, u);
            }
        } else {
            removeBinding(b, user);
        }
        return null;
    }

    private Object unbindByManager(String user, Map<String, Object> params) throws Refused {
        String target = string(params, "targetIdentityId");
        List<IoTCloud.Board> boards = new ArrayList<>();
        for (String iotId : strings(params, "iotIdList")) {
            IoTCloud.Board b = ownedBoard(user, iotId);
            IoTCloud.Binding t = b.bindings.get(target);
            if (t == null) {
                throw new Refused(IoTCloud.NOT_FOUND, "该用户未绑定设备", "the user is not bound to the device");
            }
            if (t.owner) {
                throw new Refused(IoTCloud.BAD_REQUEST, "不能撤销管理员", "cannot remove the owner");
            }
            boards.add(b);
        }
        for (IoTCloud.Board b : boards) {
            removeBinding(b, target);
        }
        return null;
    }

    private Object generateShare(String user, Map<String, Object> params) throws Refused, JSONException {
        List<String> iotIds = strings(params, "iotIdList");
        if (iotIds.isEmpty()) {
            throw new Refused(IoTCloud.BAD_REQUEST, "没有要分享的设备", "no device to share");
        }
        for (String iotId : iotIds) {
            ownedBoard(user, iotId);
        }
        String qrKey = IoTCloud.newKey();
        IoTCloud.SHARE_KEYS.put(qrKey, new IoTCloud.ShareKey(user, new ArrayList<>(iotIds)));
        JSONObject data = new JSONObject();
        data.put("qrKey", qrKey);
        return data;
    }

    private Object scanShare(String user, Map<String, Object> params) throws Refused, JSONException {
        IoTCloud.ShareKey key = IoTCloud.SHARE_KEYS.get(string(params, "qrKey"));
        if (key == null) {
            throw new Refused(IoTCloud.NOT_FOUND, "分享二维码无效", "share code invalid");
        }
        List<IoTCloud.Board> boards = new ArrayList<>();
        for (String iotId : key.iotIds) {
            IoTCloud.Board b = IoTCloud.byIotId(iotId);
            IoTCloud.Binding owner = b == null ? null : b.owner();
            // The code is good while the one who shared it still owns the devices.
            if (owner == null || !owner.userId.equals(key.fromUser)) {
                throw new Refused(IoTCloud.NOT_FOUND, "分享二维码已失效", "share code expired");
            }
            boards.add(b);
        }
        for (IoTCloud.Board b : boards) {
            if (!b.bindings.containsKey(user)) {
                b.bindings.put(user, new IoTCloud.Binding(user, false));
                notices.add(new Object[]{user, b, "Bind"});
            }
        }
        JSONObject data = new JSONObject();
        data.put("iotId", boards.get(0).iotId);
        return data;
    }

    private Object unregister(String user) {
        for (IoTCloud.Board b : IoTCloud.BOARDS.values()) {
            IoTCloud.Binding binding = b.bindings.get(user);
            if (binding == null) {
                continue;
            }
            if (binding.owner) {
                for (String u : new ArrayList<>(b.bindings.keySet())) {
                    removeBinding(b, u);
                }
            } else {
                removeBinding(b, user);
            }
        }
        IoTCloud.SHARE_KEYS.values().removeIf(k -> k.fromUser.equals(user));
        IoTCloud.IDENTITIES.remove(user);
        IoTCloud.signOut();
        return null;
    }

    private Object identity(Map<String, Object> params) throws Refused, JSONException {
        String phone = string(params, "phone");
        if (phone == null || phone.isEmpty()) {
            throw new Refused(IoTCloud.BAD_REQUEST, "缺少账号", "phone missing");
        }
        for (String id : IoTCloud.IDENTITIES) {
            // The account server keeps ids right-padded with '0' to 16 characters.
            if (id.equals(phone) || padded(id).equals(padded(phone))) {
                JSONObject data = new JSONObject();
                data.put("identityId", id);
                data.put("loginName", id);
                return data;
            }
        }
        throw new Refused(IoTCloud.NOT_FOUND, "账号不存在", "account not found");
    }

    // ---- helpers ----

    private void removeBinding(IoTCloud.Board b, String userId) {
        if (b.bindings.remove(userId) != null) {
            notices.add(new Object[]{userId, b, "Unbind"});
        }
    }

    private static IoTCloud.Board boardOf(Map<String, Object> params) throws Refused {
        String productKey = string(params, "productKey");
        String deviceName = string(params, "deviceName");
        IoTCloud.Board b = IoTCloud.BOARDS.get(productKey + "/" + deviceName);
        if (productKey == null || deviceName == null || b == null || !b.onNetwork) {
            throw new Refused(IoTCloud.NOT_FOUND, "设备不存在", "device not found");
        }
        return b;
    }

    private static IoTCloud.Board boundBoard(String user, String iotId) throws Refused {
        IoTCloud.Board b = IoTCloud.byIotId(iotId);
        if (b == null) {
            throw new Refused(IoTCloud.NOT_FOUND, "设备不存在", "device not found");
        }
        if (!b.bindings.containsKey(user)) {
            throw new Refused(IoTCloud.FORBIDDEN, "无权限操作该设备", "no permission on this device");
        }
        return b;
    }

    private static IoTCloud.Board ownedBoard(String user, String iotId) throws Refused {
        IoTCloud.Board b = boundBoard(user, iotId);
        if (!b.bindings.get(user).owner) {
            throw new Refused(IoTCloud.FORBIDDEN, "只有管理员可以操作", "only the owner may do this");
        }
        return b;
    }

    private static String string(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }

    private static int integer(Map<String, Object> params, String key, int fallback) {
        Object v = params.get(key);
        if (v instanceof Number) {
            return Math.max(((Number) v).intValue(), 1);
        }
        try {
            return v == null ? fallback : Math.max(Integer.parseInt(v.toString()), 1);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static List<String> strings(Map<String, Object> params, String key) {
        List<String> out = new ArrayList<>();
        Object v = params.get(key);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                out.add(String.valueOf(o));
            }
        } else if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                out.add(String.valueOf(o));
            }
        } else if (v != null) {
            out.add(v.toString());
        }
        return out;
    }

    private static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
        int from = Math.min((pageNo - 1) * pageSize, all.size());
        int to = Math.min(from + pageSize, all.size());
        return all.subList(from, to);
    }

    private static JSONObject pageOf(JSONArray rows, int total, int pageNo, int pageSize) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("total", total);
        data.put("pageNo", pageNo);
        data.put("pageSize", pageSize);
        data.put("data", rows);
        return data;
    }

    private static String padded(String id) {
        StringBuilder s = new StringBuilder(id.trim());
        while (s.length() < 16) {
            s.append('0');
        }
        return s.toString();
    }
}
