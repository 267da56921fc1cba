package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.util.Log
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest
import org.json.JSONObject

 class BindDeviceCallback(val activity: NetworkConfigActivity, val strPK: String, val strDN: String) : IoTCallback {
    override fun onFailure(ioTRequest: IoTRequest, e: Exception) {
        // Retries every 3000 ms while iFirstBind is above zero; at zero or below, the failure is
        // reported instead, on the UI thread.
        if (activity.iFirstBind > 0) {
            activity.mhandler.postDelayed(BindDeviceRetryRunnable(this), 3000)
        } else {
            activity.runOnUiThread { activity.onNetworkConfigFail() }
        }
    }

    override fun onResponse(ioTRequest: IoTRequest, ioTResponse: IoTResponse) {
        Log.e("bind++", "onResponse:" + ioTResponse);
        // Any code other than 200 fails at once, without a retry, as the token bind's answer does.
        if (200 != ioTResponse.code) {
            Log.e("bind++", "onResponse error:" + ioTResponse.code + "," + ioTResponse.localizedMsg);
            activity.runOnUiThread { activity.onNetworkConfigFail() }
            return;
        }
        // The cast throws if data is not a JSONObject; a missing iotId yields an empty string.
        val data = ioTResponse.data as JSONObject
        val iotId = data.optString("iotId")
        val categoryKey = data.optString("categoryKey")
        val pageRouterUrl = data.optString("pageRouterUrl")
        activity.runOnUiThread(BindDeviceSuccessRunnable(this,iotId))
    }
}
