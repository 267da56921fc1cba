/*
 * Pairs how a device was found with its DeviceInfo. Both are set only in the constructor and have
 * no setters. BLEDiscoverAdapter reads getDeviceInfo for each row's name and MAC.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.discovery.DiscoveryType;

/**
 * 发现的一个设备：发现方式及设备信息
 */
public class BLEDeviceInfo {
    private DiscoveryType discoveryType;
    private DeviceInfo deviceInfo;

    public BLEDeviceInfo(DiscoveryType discoveryType, DeviceInfo deviceInfo) {
        this.discoveryType = discoveryType;
        this.deviceInfo = deviceInfo;
    }

    public DiscoveryType getDiscoveryType() {
        return discoveryType;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
