/*
 * Run on the UI thread when a token bind fails with no retries left; it reports the failure to the
 * activity.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

internal class BindDeviceFailRunnable(private val callback: BindDeviceWithTokenCallback) : Runnable {
    override fun run() {
        callback.activity.onNetworkConfigFail()
    }

}
