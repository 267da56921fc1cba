/*
 * Posted by BindDeviceWithTokenCallback after a failed bind; it repeats bindDeviceInternal with
 * the stored product key, device name and token.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.util.Log

internal class BindDeviceWithTokenRetryRunnable(private val callback: BindDeviceWithTokenCallback) : Runnable {
    override fun run() {
        Log.e("bind++", "绑定失败，再试一次！")
        callback.activity. bindDeviceInternal(callback.strPK, callback.strDN, callback.strToken)
    }

}
