/*
 * Stand-in for the Alibaba Cloud IoT SDK's thing-model device manager: clearAccessTokenCache drops
 * the local access granted to devices, so the next local use connects anew.
 */
package com.aliyun.alink.linksdk.tmp.api;

import com.aliyun.standin.IoTCloud;

public class DeviceManager {

    private static final DeviceManager INSTANCE = new DeviceManager();

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public void clearAccessTokenCache() {
        IoTCloud.clearLocalAccess();
    }
}
