/*
 * Listens to the add-device SDK while a combo device is put onto Wi-Fi and forwards the key stages
 * to NetworkConfigActivity. A prepare status of 1 starts provisioning with the activity's stored
 * SSID and password. A BLE scan hit of subtype 3 is continued with no extra data. The final result
 * first stops the toggle on the UI thread. It then either fetches the device token for the product
 * key and device name given at construction, or reports a network config failure.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.util.Log

import com.aliyun.alink.business.devicecenter.api.add.AddDeviceBiz
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo
import com.aliyun.alink.business.devicecenter.api.add.IAddDeviceListener
import com.aliyun.alink.business.devicecenter.api.add.ProvisionStatus
import com.aliyun.alink.business.devicecenter.base.DCErrorCode
import com.aliyun.alink.linksdk.tools.ThreadTools

class WifiConnectListener(
    private val activity: NetworkConfigActivity,
    private val deviceInfo: DeviceInfo,
    private val strPK: String,
    private val strDN: String
) : IAddDeviceListener {

    override fun onPreCheck(success: Boolean, dcErrorCode: DCErrorCode?) {
        Log.e("startAddDevice", "onPreCheck：$success ,DCErrorCode：$dcErrorCode")
    }

    override fun onProvisionPrepare(status: Int) {
        // Only status 1 starts provisioning; every other prepare status is ignored by this
        // listener.
        if (status == 1) {
            activity.toggleProvision(activity.SSID, activity.PWD)
        }
    }

    override fun onProvisioning() {
        Log.e("startAddDevice", "onProvisioning：配网中！")
    }

    override fun onProvisionStatus(provisionStatus: ProvisionStatus?) {
        if (provisionStatus != null) {
            if (provisionStatus.code() == ProvisionStatus.BLE_DEVICE_SCAN_SUCCESS.code()) {
                Log.e("startAddDevice", "onProvisionStatus,BLE_DEVICE_SCAN_SUCCESS")
                if (provisionStatus.extraParams != null) {
                    val devType = provisionStatus.extraParams["devType"] as String?
                    Log.e(
                        "startAddDevice",
                        "onProvisionStatus,devType->" + devType + " bleMac->" + provisionStatus.extraParams["ble_mac"] as String? + " prouctID->" + provisionStatus.extraParams["productId"] as String?
                    )
                    // Only the "ble_subtype_3" type is resumed here; other device types get no
                    // continueProvision call from this listener.
                    if ("ble_subtype_3" == devType) {
                        AddDeviceBiz.getInstance().continueProvision(null)
                    }
                }
            }
        }
    }


    override fun onProvisionedResult(isSuccess: Boolean, provisionedInfo: DeviceInfo?, code: DCErrorCode?) {
        // The log shows the deviceInfo passed at construction, not the provisionedInfo given to
        // this callback.
        val result = "onProvisionedResult. " +
                "isSuccess:" + isSuccess + " deviceInfo:" + deviceInfo + " dcErrorCode:" + code
        Log.e("startAddDevice", "onProvisionedResult:$result")
        ThreadTools.runOnUiThread {
            // stopToogle runs before either branch, so the toggle stops whether provisioning
            // succeeded or failed.
            activity.stopToogle()
            if (isSuccess) { //配网成功
                Log.e("startAddDevice", "toogle success")
                Log.e("startAddDevice", "comboDeviceStartDistributionNetworkWithSuccess")
                activity.getDeviceToken(strPK, strDN)


            } else {
                Log.e("startAddDevice", "comboDeviceStartDistributionNetworkWithFailed")
                activity.onNetworkConfigFail()
            }

        }

    }
}
