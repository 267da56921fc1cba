/*
 * Handles the result of a Bluetooth sub-device login and moves the combo pairing flow forward on
 * the UI thread. On success it passes three values to the activity's wifiConnect: the MAC of the
 * selected BLE device, the fixed combo product key and the device name from the bundle. Any other
 * outcome reports a config failure and closes the config dialog.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.util.Log

import com.aliyun.alink.linksdk.tmp.service.DevService
import com.aliyun.iot.ilop.demo.page.device.adddevice.ProductInfo

class StartSubDevLoginListener(private val activity: NetworkConfigActivity) : DevService.ServiceListener {
    override fun onComplete(status: Boolean, bundle: Any?) {
        Log.e(
            "startSubDevLogin",
            "bluetooth device connect result: status:$status bundle:$bundle"
        )
        activity.runOnUiThread {
            // The is-check also rules out null, so a true status with a missing or non-map bundle
            // still takes the failure branch.
            if (status && bundle != null && bundle is Map<*, *>) {
                Log.e("startSubDevLogin", "comboSubDeviceAuthen,LoginWithSuccess!!!")
                val product: Map<String, Any?> = bundle as Map<String, Any?>
                // A missing key gives the text "null" here, because toString is called on a
                // nullable value.
                val deviceName = product["bundlekey_devicename"].toString()
                val productKey = product["bundlekey_productkey"]
                Log.e(
                    "startSubDevLogin",
                    "bluetooth device login dn->$deviceName pk->$productKey"
                )
                Log.e("startSubDevLogin", "comboDeviceStartBindBle")
                activity.runOnUiThread {
                    // Requires nowSelectBLEDev to be set on the activity beforehand; the !! throws
                    // otherwise.
                    activity.wifiConnect(
                        "",
                        activity.nowSelectBLEDev!!.strMac,
                        ProductInfo.TYPE_B36_COMBO.strProductKey,
                        deviceName
                    )
                }
            } else {
                Log.e("startSubDevLogin", "comboSubDeviceAuthenLoginWithFailed")
                Log.e("startSubDevLogin", "breeze SubDevLogin error")

                activity.onNetworkConfigFail()
                activity.configNetWorkDialog.dismiss()
            }
        }
    }
}
