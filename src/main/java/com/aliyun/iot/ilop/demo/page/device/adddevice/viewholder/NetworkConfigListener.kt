/*
 * Handles the setup dialog's actions. Cancel and timeout stop the progress timer, next stores the
 * Wi-Fi credentials and starts the device connection, and change Wi-Fi opens the system Wi-Fi
 * settings.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.content.Intent
import android.provider.Settings
import com.aliyun.iot.sw16nb.view.ConfigNetWorkDialog

class NetworkConfigListener(val activity: NetworkConfigActivity): ConfigNetWorkDialog.ConfigNetWorkListener {
    override fun onCancel() {
        activity.configNetWorkDialog.dismiss()
        activity.startProcessTimer(false, 0)
    }

    override fun onNext(strSSID: String, strPwd: String) {
        activity.SSID = strSSID
        activity.PWD = strPwd
        // Scanning stops and the timer starts before connecting. Old devices take the sub-device
        // login path; all others get a BLE connection to the selected device.
        activity.stopScanDevice()
        activity.startProcessTimer(true, 50)
        if (activity.nowSelectBLEDev!!.isOldDevice) {
            activity.startSubDevLogin()
        } else {
            activity.connectBLEDevice(activity.nowSelectBLEDev!!.bluetoothDevice)
        }
    }

    override fun onTimeOut() {
        activity. runOnUiThread(NetworkConfigTimeOutRunnable(this))
        activity.startProcessTimer(false, 0)
    }

    override fun onChangeWifi() {
        activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }
}
