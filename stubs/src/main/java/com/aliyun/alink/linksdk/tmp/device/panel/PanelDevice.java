/*
 * Stand-in for the Alibaba Cloud IoT SDK's thing-model panel (PanelDevice): one bound device, seen
 * through the cloud stand-in (com.aliyun.standin.IoTCloud). Its thing model has three properties:
 * WIFI_AP_BSSID (a command frame for the board), OTA_URL (a firmware address) and WIFI_Band (the
 * board's reply frames).
 * - setProperties({"iotId","items":{...}}): WIFI_AP_BSSID is handed to standin.RelayBoard.of(iotId)
 *   .handle(frame) and each reply frame is posted by the device as WIFI_Band, which reaches both
 *   MobileChannel (for the signed-in user) and the event callbacks of subAllEvents; OTA_URL starts
 *   the board's OTA (RelayBoard.startOta), whose progress frames come back the same way.
 * - init, getStatus, getProperties, getLocalConnectionState, startLocalConnect, subAllEvents and
 *   invokeService answer from the same state. Every call needs a signed-in user bound to the device.
 * Callbacks come on the main thread with JSON text: {"code":200,"data":...} on success,
 * {"code":n,"msg":...} on failure (9201 = the device is offline).
 */
package com.aliyun.alink.linksdk.tmp.device.panel;

import android.content.Context;

import com.aliyun.alink.linksdk.tmp.device.panel.data.PanelMethodExtraData;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelCallback;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelEventCallback;
import com.aliyun.alink.linksdk.tmp.utils.TmpEnum;
import com.aliyun.standin.IoTCloud;
import com.aliyun.standin.SdkThreads;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.RelayBoard;

public class PanelDevice {

    private final String iotId;

    public PanelDevice(String iotId) {
        this.iotId = iotId;
    }

    public String getIotId() {
        return iotId;
    }

    public void init(Context context, IPanelCallback callback) {
        if (refused(callback)) {
            return;
        }
        try {
            succeed(callback, IoTCloud.deviceKeys(iotId));
        } catch (JSONException e) {
            fail(callback, IoTCloud.BAD_REQUEST, e.getMessage());
        }
    }

    public void getStatus(IPanelCallback callback) {
        if (refused(callback)) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("status", IoTCloud.isOnline(iotId) ? 1 : 3);
            data.put("time", System.currentTimeMillis());
            succeed(callback, data);
        } catch (JSONException e) {
            fail(callback, IoTCloud.BAD_REQUEST, e.getMessage());
        }
    }

    public void getProperties(IPanelCallback callback) {
        if (refused(callback)) {
            return;
        }
        try {
            succeed(callback, IoTCloud.properties(iotId));
        } catch (JSONException e) {
            fail(callback, IoTCloud.BAD_REQUEST, e.getMessage());
        }
    }

    public void setProperties(String params, IPanelCallback callback) {
        if (refused(callback)) {
            return;
        }
        JSONObject items;
        try {
            items = new JSONObject(params).optJSONObject("items");
        } catch (JSONException e) {
            items = null;
        }
        if (items == null || items.length() == 0) {
            fail(callback, IoTCloud.BAD_REQUEST, IoTCloud.text("缺少属性", "no items to set"));
            return;
        }
        if (!IoTCloud.isOnline(iotId)) {
            fail(callback, IoTCloud.DEVICE_OFFLINE, IoTCloud.text("设备离线", "device offline"));
            return;
        }
        String frame = items.optString("WIFI_AP_BSSID", null);
        String otaUrl = items.optString("OTA_URL", null);
        if (frame != null) {
            IoTCloud.setProperty(iotId, "WIFI_AP_BSSID", frame);
        }
        if (otaUrl != null) {
            IoTCloud.setProperty(iotId, "OTA_URL", otaUrl);
        }
        succeed(callback, new JSONObject());
        // The board answers after the cloud has taken the command.
        if (frame != null) {
            List<String> replies = new ArrayList<>(RelayBoard.of(iotId).handle(frame));
            for (String reply : replies) {
                IoTCloud.postProperty(iotId, "WIFI_Band", reply);
            }
        }
        if (otaUrl != null) {
            RelayBoard.of(iotId).startOta(otaUrl);
        }
    }

    public void invokeService(String params, IPanelCallback callback) {
        if (refused(callback)) {
            return;
        }
        String identifier;
        try {
            identifier = new JSONObject(params).optString("identifier");
        } catch (JSONException e) {
            identifier = params;
        }
        // The board's thing model defines properties only.
        fail(callback, IoTCloud.NOT_FOUND, IoTCloud.text("服务不存在：", "no such service: ") + identifier);
    }

    public void getLocalConnectionState(IPanelCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("localConnectionState", IoTCloud.isLocalConnected(iotId) ? 1 : 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        deliver(callback, true, data);
    }

    public void startLocalConnect(IPanelCallback callback) {
        if (refused(callback)) {
            return;
        }
        if (!IoTCloud.connectLocal(iotId)) {
            fail(callback, IoTCloud.DEVICE_OFFLINE, IoTCloud.text("设备不在本地网络", "device not on the local network"));
            return;
        }
        getLocalConnectionState(callback);
    }

    public void subAllEvents(IPanelEventCallback eventCallback, IPanelCallback callback) {
        subAllEvents(eventCallback, callback, null);
    }

    public void subAllEvents(IPanelEventCallback eventCallback, IPanelCallback callback, PanelMethodExtraData extraData) {
        if (refused(callback)) {
            return;
        }
        boolean localOnly = extraData != null
                && extraData.getChannelStrategy() == TmpEnum.ChannelStrategy.LOCAL_CHANNEL_ONLY;
        if (localOnly && !IoTCloud.isLocalConnected(iotId)) {
            fail(callback, IoTCloud.DEVICE_OFFLINE, IoTCloud.text("本地通道未连接", "local channel not connected"));
            return;
        }
        IoTCloud.subscribe(this, iotId, eventCallback, localOnly);
        succeed(callback, new JSONObject());
    }

    private boolean refused(IPanelCallback callback) {
        int code = IoTCloud.access(iotId);
        if (code == IoTCloud.OK) {
            return false;
        }
        fail(callback, code, IoTCloud.accessText(code));
        return true;
    }

    private static void succeed(IPanelCallback callback, JSONObject data) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", IoTCloud.OK);
            result.put("data", data);
            deliver(callback, true, result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fail(IPanelCallback callback, int code, String msg) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", msg);
            deliver(callback, false, result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deliver(final IPanelCallback callback, final boolean success, JSONObject result) {
        if (callback == null) {
            return;
        }
        final String text = result.toString();
        SdkThreads.onMain(() -> callback.onComplete(success, text));
    }
}
