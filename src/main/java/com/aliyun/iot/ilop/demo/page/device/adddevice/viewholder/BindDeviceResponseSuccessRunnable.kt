/*
 * Ends a successful token bind on the UI thread, with the iotId taken from the bind response.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

internal class BindDeviceResponseSuccessRunnable (private val callback: BindDeviceWithTokenCallback, private val iotId: String) : Runnable {
    override fun run() {
        callback.activity.configNetWorkDialog.onDeviceInitialization()
        callback.activity.configNetWorkDialog.dismiss()
        // Called only after the dialog is notified and dismissed, so the activity receives the
        // iotId once the dialog is gone.
        callback.activity.changNumeWindouw(iotId)
    }

}
