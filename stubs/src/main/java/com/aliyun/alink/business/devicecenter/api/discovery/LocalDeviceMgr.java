/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center (LocalDeviceMgr), standing in for the
 * device side on the phone's radio and network; the boards are the registry of
 * com.aliyun.standin.IoTCloud.
 * - startDiscovery reports the boards near the phone, by kind (DiscoveryType), at once and again each
 *   time the boards change, until stopDiscovery.
 * - getDeviceToken looks every interval ms, until the timeout, for the bind token that the board
 *   (productKey, deviceName) announces once it is on the phone's network; onFail(TIMEOUT) after that.
 * All callbacks come on the main thread.
 */
package com.aliyun.alink.business.devicecenter.api.discovery;

import android.content.Context;
import android.os.SystemClock;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.standin.IoTCloud;
import com.aliyun.standin.SdkThreads;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class LocalDeviceMgr {

    private static final LocalDeviceMgr INSTANCE = new LocalDeviceMgr();

    private int session;
    private Runnable watcher;

    public static LocalDeviceMgr getInstance() {
        return INSTANCE;
    }

    public synchronized void startDiscovery(Context context, EnumSet<DiscoveryType> types, Map<String, Object> params,
                                            final IDeviceDiscoveryListener listener) {
        stopDiscovery();
        final int mine = session;
        final EnumSet<DiscoveryType> wanted = EnumSet.copyOf(types);
        final Runnable report = () -> {
            synchronized (LocalDeviceMgr.this) {
                if (mine != session) {
                    return;
                }
            }
            for (DiscoveryType type : wanted) {
                List<DeviceInfo> found = IoTCloud.discover(type);
                if (!found.isEmpty()) {
                    listener.onDeviceFound(type, found);
                }
            }
        };
        watcher = () -> SdkThreads.onMain(report);
        IoTCloud.watch(watcher);
        SdkThreads.onMain(report);
    }

    public synchronized void stopDiscovery() {
        session++;
        if (watcher != null) {
            IoTCloud.unwatch(watcher);
            watcher = null;
        }
    }

    public void getDeviceToken(Context context, GetTokenParams params, final IOnTokenGetListerner listener) {
        final String productKey = params.productKey;
        final String deviceName = params.deviceName;
        final long interval = params.interval > 0 ? params.interval : 1000;
        final long deadline = SystemClock.uptimeMillis() + Math.max(params.timeout, 0);
        SdkThreads.onMain(new Runnable() {
            @Override
            public void run() {
                GetTokenResult result = IoTCloud.token(productKey, deviceName);
                if (result != null) {
                    listener.onSuccess(result);
                } else if (SystemClock.uptimeMillis() + interval <= deadline) {
                    SdkThreads.onMainDelayed(this, interval);
                } else {
                    listener.onFail(new DCErrorCode(DCErrorCode.TIMEOUT, "no token from " + productKey + "/" + deviceName));
                }
            }
        });
    }
}
