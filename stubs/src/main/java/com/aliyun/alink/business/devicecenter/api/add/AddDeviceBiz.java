/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center (AddDeviceBiz): provisions a board beside
 * the phone over BLE with the Wi-Fi name and password, standing in for the board's side. The boards
 * near the phone are the registry of com.aliyun.standin.IoTCloud.
 * Steps, all on the main thread: startAddDevice -> onPreCheck, onProvisionPrepare(1); then
 * toggleProvision(ssid, pwd, timeout) -> onProvisioning; the BLE scan looks for the set device's mac
 * every SCAN_MS until the timeout (onProvisionedResult(false, DEVICE_NOT_FOUND / TIMEOUT)); once
 * found -> onProvisionStatus(BLE_DEVICE_SCAN_SUCCESS) and, JOIN_MS later or at continueProvision,
 * the board tries the Wi-Fi: with a name and password that IoTCloud.routerAccepts it joins the network
 * (IoTCloud.joinNetwork: iotId, bind token, bind window) and onProvisionedResult(true, its DeviceInfo)
 * follows, else onProvisionedResult(false, WIFI_CONNECT_FAIL). stopAddDevice ends it at any step.
 */
package com.aliyun.alink.business.devicecenter.api.add;

import android.content.Context;
import android.os.SystemClock;

import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.standin.IoTCloud;
import com.aliyun.standin.SdkThreads;

import java.util.HashMap;
import java.util.Map;

public class AddDeviceBiz {

    static final long SCAN_MS = 1000;
    static final long JOIN_MS = 3000;

    private static final AddDeviceBiz INSTANCE = new AddDeviceBiz();

    private DeviceInfo device;
    private IAddDeviceListener listener;
    /** Counts starts and stops, so that steps of an ended provisioning do nothing. */
    private int session;
    private Runnable pendingJoin;

    public static AddDeviceBiz getInstance() {
        return INSTANCE;
    }

    public synchronized void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public synchronized void startAddDevice(Context context, final IAddDeviceListener listener) {
        end();
        this.listener = listener;
        final int mine = session;
        final DeviceInfo d = device;
        SdkThreads.onMain(() -> {
            if (!current(mine)) {
                return;
            }
            if (d == null || d.mac == null || d.mac.isEmpty()) {
                listener.onPreCheck(false, new DCErrorCode(DCErrorCode.PARAMS_ERROR, "no device to add"));
                return;
            }
            listener.onPreCheck(true, new DCErrorCode(DCErrorCode.SUCCESS, "success"));
            listener.onProvisionPrepare(1);
        });
    }

    public synchronized void toggleProvision(final String ssid, final String password, int timeoutSeconds) {
        if (listener == null || device == null) {
            return;
        }
        final int mine = session;
        final IAddDeviceListener l = listener;
        final DeviceInfo d = device;
        final long deadline = SystemClock.uptimeMillis() + Math.max(timeoutSeconds, 1) * 1000L;
        SdkThreads.onMain(() -> {
            if (current(mine)) {
                l.onProvisioning();
            }
        });
        SdkThreads.onMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (!current(mine)) {
                    return;
                }
                DeviceInfo found = IoTCloud.nearbyBoard(d.mac);
                if (found == null) {
                    if (SystemClock.uptimeMillis() + SCAN_MS <= deadline) {
                        SdkThreads.onMainDelayed(this, SCAN_MS);
                    } else {
                        finish(mine, l, false, d, new DCErrorCode(DCErrorCode.DEVICE_NOT_FOUND, "device not found: " + d.mac));
                    }
                    return;
                }
                Map<String, Object> extra = new HashMap<>();
                extra.put("devType", d.devType != null ? d.devType : found.devType);
                extra.put("ble_mac", found.mac);
                extra.put("productId", found.productId);
                Runnable join = () -> join(mine, l, d, found, ssid, password);
                synchronized (AddDeviceBiz.this) {
                    pendingJoin = join;
                }
                SdkThreads.onMainDelayed(join, JOIN_MS);
                // The app may call continueProvision from here.
                l.onProvisionStatus(ProvisionStatus.BLE_DEVICE_SCAN_SUCCESS.with(extra));
            }
        }, SCAN_MS);
    }

    /** Goes on with the step that waits, the board's joining of the Wi-Fi, at once. */
    public void continueProvision(Map<String, Object> params) {
        Runnable join;
        synchronized (this) {
            join = pendingJoin;
        }
        if (join != null) {
            SdkThreads.cancelOnMain(join);
            SdkThreads.onMain(join);
        }
    }

    public synchronized void stopAddDevice() {
        end();
    }

    private void join(int mine, IAddDeviceListener l, DeviceInfo asked, DeviceInfo found, String ssid, String password) {
        synchronized (this) {
            if (!current(mine)) {
                return;
            }
            pendingJoin = null;
        }
        if (!IoTCloud.routerAccepts(ssid, password)) {
            finish(mine, l, false, asked, new DCErrorCode(DCErrorCode.WIFI_CONNECT_FAIL, "device cannot join wifi " + ssid));
            return;
        }
        IoTCloud.joinNetwork(found.productKey, found.deviceName);
        found.regionInfo = asked.regionInfo;
        finish(mine, l, true, found, new DCErrorCode(DCErrorCode.SUCCESS, "success"));
    }

    private void finish(int mine, IAddDeviceListener l, boolean success, DeviceInfo info, DCErrorCode code) {
        synchronized (this) {
            if (!current(mine)) {
                return;
            }
            // A provisioning reports its result once.
            end();
        }
        l.onProvisionedResult(success, info, code);
    }

    private synchronized boolean current(int mine) {
        return mine == session && listener != null;
    }

    private void end() {
        session++;
        listener = null;
        if (pendingJoin != null) {
            SdkThreads.cancelOnMain(pendingJoin);
            pendingJoin = null;
        }
    }
}
