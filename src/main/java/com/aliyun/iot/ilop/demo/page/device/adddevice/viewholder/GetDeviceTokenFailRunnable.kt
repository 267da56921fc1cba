/*
 * Run on the UI thread after the token lookup fails; it reports setup failure to the activity.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

internal class GetDeviceTokenFailRunnable(private val callback: GetDeviceTokenCallback) : Runnable {
    override fun run() {
        callback.activity. onNetworkConfigFail();
    }

}
