/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: how a device is reached for setup
 * (ALI_BLE: over BLE; ALI_BROADCAST: already on the phone's network).
 */
package com.aliyun.alink.business.devicecenter.api.add;

public enum LinkType {
    ALI_BLE("ForceAliLinkTypeBLE"),
    ALI_BROADCAST("ForceAliLinkTypeBroadcast");

    private final String name;

    LinkType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
