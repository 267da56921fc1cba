/*
 * On timeout, closes the setup dialog and shows it again, filled with the current Wi-Fi SSID read
 * through the activity's context.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import com.aliyun.iot.sw16nb.util.Utils

internal class NetworkConfigTimeOutRunnable(private val listener: NetworkConfigListener) : Runnable {
    override fun run() {
        listener.activity.configNetWorkDialog.dismiss()
        listener.activity.configNetWorkDialog.showDialog(Utils.getWIFISSID(listener.activity.mContext))
    }

}
