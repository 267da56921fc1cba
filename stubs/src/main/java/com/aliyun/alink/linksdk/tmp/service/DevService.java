/*
 * Stand-in for the Alibaba Cloud IoT SDK's thing-model services: breezeSubDevLogin logs in to a
 * board beside the phone over BLE (Breeze), found by its mac among the boards near the phone
 * (com.aliyun.standin.IoTCloud). On success the result is a Map with "bundlekey_productkey" and
 * "bundlekey_devicename"; otherwise a message. Called back on the main thread.
 */
package com.aliyun.alink.linksdk.tmp.service;

import com.aliyun.standin.IoTCloud;
import com.aliyun.standin.SdkThreads;

import java.util.Map;

public class DevService {

    public interface ServiceListener {
        void onComplete(boolean success, Object result);
    }

    public static void breezeSubDevLogin(String productKey, String mac, final ServiceListener listener) {
        final Map<String, Object> result = IoTCloud.breezeLogin(productKey, mac);
        if (result == null) {
            final String msg = IoTCloud.text("未找到蓝牙设备：", "no BLE device answers: ") + mac;
            SdkThreads.onMain(() -> listener.onComplete(false, msg));
        } else {
            SdkThreads.onMain(() -> listener.onComplete(true, result));
        }
    }
}
