/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: a device to set up or one that discovery
 * or provisioning reports (public fields, as the app reads and fills them).
 */
package com.aliyun.alink.business.devicecenter.api.add;

public class DeviceInfo {

    public String productKey;
    public String deviceName;
    public String mac;
    public String productId;
    public String devType;
    public String linkType;
    public RegionInfo regionInfo;

    @Override
    public String toString() {
        return "DeviceInfo{productKey=" + productKey + ", deviceName=" + deviceName + ", mac=" + mac
                + ", productId=" + productId + ", devType=" + devType + ", linkType=" + linkType
                + ", regionInfo=" + regionInfo + "}";
    }
}
