/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: the steps of AddDeviceBiz.startAddDevice,
 * called on the main thread.
 */
package com.aliyun.alink.business.devicecenter.api.add;

import com.aliyun.alink.business.devicecenter.base.DCErrorCode;

public interface IAddDeviceListener {

    void onPreCheck(boolean passed, DCErrorCode dcErrorCode);

    /** type 1: the Wi-Fi name and password are needed (AddDeviceBiz.toggleProvision). */
    void onProvisionPrepare(int type);

    void onProvisioning();

    void onProvisionStatus(ProvisionStatus provisionStatus);

    void onProvisionedResult(boolean isSuccess, DeviceInfo deviceInfo, DCErrorCode dcErrorCode);
}
