/*
 * Ends a successful bind without a token on the UI thread, in the same steps as the token variant:
 * notify the dialog, dismiss it, then pass the iotId on.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

internal class BindDeviceSuccessRunnable(private val callback: BindDeviceCallback, private val iotId: String) : Runnable {
    override fun run() {
        callback.activity.configNetWorkDialog.onDeviceInitialization()
        callback.activity.configNetWorkDialog.dismiss()
        callback.activity.changNumeWindouw(iotId)
    }

}
