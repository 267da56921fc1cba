/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: the cloud region a device is provisioned
 * for.
 */
package com.aliyun.alink.business.devicecenter.api.add;

public class RegionInfo {

    public int shortRegionId;

    @Override
    public String toString() {
        return "RegionInfo{shortRegionId=" + shortRegionId + "}";
    }
}
