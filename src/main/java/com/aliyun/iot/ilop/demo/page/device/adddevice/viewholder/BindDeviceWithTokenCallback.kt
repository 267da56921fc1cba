/*
 * Routes the result of a bind request that carries a device token to a Runnable for each outcome.
 * A transport failure is retried after 3000 ms while the activity's iFirstBind is above zero.
 * Otherwise that failure is reported on the UI thread. A code other than 200 fails without a
 * retry, and a 200 answer passes the iotId to the success runnable.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.util.Log
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest
import org.json.JSONObject

 class BindDeviceWithTokenCallback(val activity: NetworkConfigActivity, val strPK: String, val strDN: String, val strToken : String)  : IoTCallback {

    override fun onFailure(ioTRequest: IoTRequest, e: Exception) {
        Log.e("bind++", "onFailure:" + e.message);
        // GetDeviceTokenCallback sets iFirstBind to 3 before the first token bind; this class only
        // reads it.
        if (activity.iFirstBind > 0) {
            // The retry runs on mhandler's thread and repeats the bind with the same key, name and
            // token.
            activity.mhandler.postDelayed(BindDeviceWithTokenRetryRunnable(this), 3000)
        } else {
            activity.runOnUiThread(BindDeviceFailRunnable(this))
        }

    }

    override fun onResponse(ioTRequest: IoTRequest, ioTResponse: IoTResponse) {
        Log.e("bind++", "onResponse:" + ioTResponse);
        if (200 != ioTResponse.code) {
            Log.e("bind++", "onResponse error:" + ioTResponse.code + "," + ioTResponse.localizedMsg);
            activity.runOnUiThread(BindDeviceResponseFailRunnable(this))
            return;
        }

        val data = ioTResponse.data as JSONObject
        val iotId = data.optString("iotId")
        activity.runOnUiThread (BindDeviceResponseSuccessRunnable(this,iotId))
    }
}
