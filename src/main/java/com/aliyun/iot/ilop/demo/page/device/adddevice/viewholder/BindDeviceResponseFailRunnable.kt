/*
 * Run on the UI thread when the token bind answers with a code other than 200; it fails the setup
 * at once.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

internal class BindDeviceResponseFailRunnable(private val callback: BindDeviceWithTokenCallback) : Runnable {
    override fun run() {
        callback.activity.onNetworkConfigFail()
    }

}
