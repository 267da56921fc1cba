/*
 * Posted by BindDeviceCallback after a failed bind; it calls bindDeviceInternal again with the
 * same product key and device name.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.util.Log

internal class BindDeviceRetryRunnable(private val callback: BindDeviceCallback) : Runnable {
    override fun run() {
        Log.e("bind++", "绑定失败，再试一次！")
        callback.activity.bindDeviceInternal(callback.strPK, callback.strDN);
    }

}
