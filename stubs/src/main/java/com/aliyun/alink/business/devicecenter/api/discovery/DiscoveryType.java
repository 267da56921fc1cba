/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: the kinds of device discovery reports
 * (0x03: a BLE combo board to be provisioned with Wi-Fi; 0x04: a BLE-only board; LOCAL_ONLINE: a board
 * on the phone's network in its bind window).
 */
package com.aliyun.alink.business.devicecenter.api.discovery;

public enum DiscoveryType {
    COMBO_SUBTYPE_0X03_DEVICE,
    COMBO_SUBTYPE_0X04_DEVICE,
    LOCAL_ONLINE_DEVICE
}
