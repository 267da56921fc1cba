/*
 * Routes the result of a rename request back to NetworkConfigActivity. Failures and non-200
 * replies are posted to the activity's handler as runnables, and a 200 reply closes the screen.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest

class OnChangeNameCallback(val activity: NetworkConfigActivity) : IoTCallback {
    override fun onFailure(ioTRequest: IoTRequest, e: Exception) {
        activity.mHandler.post(ChangeNameFailRunnable(this, e))
    }

    override fun onResponse(request: IoTRequest, response: IoTResponse) {
        activity.loading?.dismiss()
        val code = response.code
        val localizedMsg = response.localizedMsg
        when {
            // Any code but 200, for example 500, posts the server's localized message; only 200
            // reaches finish.
            code != 200 -> activity.mHandler.post(ChangeNameResponseRunnable(localizedMsg))
            else -> {
                activity.finish()
            }
        }
    }

}
