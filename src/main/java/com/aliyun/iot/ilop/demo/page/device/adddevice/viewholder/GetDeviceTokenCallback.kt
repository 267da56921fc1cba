/*
 * Turns the token lookup's result into the next setup step. On success it starts the token bind;
 * on failure it reports setup failure on the UI thread.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.util.Log
import com.aliyun.alink.business.devicecenter.api.discovery.GetTokenResult
import com.aliyun.alink.business.devicecenter.api.discovery.IOnTokenGetListerner
import com.aliyun.alink.business.devicecenter.base.DCErrorCode

class GetDeviceTokenCallback (val activity: NetworkConfigActivity) : IOnTokenGetListerner {
    override fun onSuccess(getTokenResult: GetTokenResult) {
        Log.e("getDeviceToken", "onSuccess,getTokenResult:" + getTokenResult.toString());
        // Must be set before bindDeviceInternal, because the bind callbacks' retry check reads
        // this count.
        activity.iFirstBind = 3;
        activity.bindDeviceInternal(getTokenResult.productKey, getTokenResult.deviceName, getTokenResult.token);
    }

    override fun onFail(dcErrorCode: DCErrorCode) {
        Log.e("getDeviceToken", "onFailure,dcErrorCode:" + dcErrorCode.toString());
        activity.runOnUiThread(GetDeviceTokenFailRunnable(this))
    }

}
