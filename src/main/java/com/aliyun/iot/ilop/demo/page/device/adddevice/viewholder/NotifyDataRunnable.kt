/*
 * Decodes a BLE notification as text on the UI thread and acts on two markers. Both markers can
 * match the same message.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.util.Log
import com.aliyun.iot.ilop.demo.page.device.adddevice.ProductInfo
import com.aliyun.iot.sw16nb.NewBLE.ClientManager

internal class NotifyDataRunnable(private val callback: NotifyResponseCallback, private val value: ByteArray) : Runnable {
    override fun run() {
        val revc = String(value)
        Log.e(callback.activity.TAG, "接收蓝牙数据:" + revc + "，Length：" + revc.length)
        if (revc.contains(",\"reply\":\"OK\",")) {
            // The DN runs from just after the DN key to the last two characters. For example,
            // ...,"reply":"OK","DN":"abc"} gives abc. The token is then fetched with the B36 combo
            // product key.
            callback.activity.receiveDN = revc.substring(revc.indexOf(",\"DN\":\"") + ",\"DN\":\"".length, revc.length - 2)
            callback.activity. getDeviceToken(ProductInfo.TYPE_B36_COMBO.strProductKey, callback.activity.receiveDN)
        }
        if (revc.contains("\"report\":\"CONN_WIFI_OK\"")) {
            // Once the device reports CONN_WIFI_OK, the BLE link to the selected device is closed
            // by its address.
            Log.e(callback.activity.TAG, "onNotify: 配上网了，就断开蓝牙连接")
            val mClient = ClientManager.getClient()
            val mNowSelectDev = callback.activity. nowSelectBLEDev!!
            mClient.disconnect(mNowSelectDev.bluetoothDevice.address)
        }
    }

}
