/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: devices found, by kind, on the main thread.
 */
package com.aliyun.alink.business.devicecenter.api.discovery;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;

import java.util.List;

public interface IDeviceDiscoveryListener {

    void onDeviceFound(DiscoveryType type, List<DeviceInfo> devices);
}
