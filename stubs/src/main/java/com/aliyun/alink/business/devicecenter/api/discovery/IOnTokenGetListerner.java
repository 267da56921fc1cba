/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: the outcome of LocalDeviceMgr.getDeviceToken,
 * on the main thread.
 */
package com.aliyun.alink.business.devicecenter.api.discovery;

import com.aliyun.alink.business.devicecenter.base.DCErrorCode;

public interface IOnTokenGetListerner {

    void onSuccess(GetTokenResult result);

    void onFail(DCErrorCode dcErrorCode);
}
