/*
 * Handles the BLE notify subscription. Notifications from the activity's mService and
 * mCharacterRead pair go to NotifyDataRunnable on the UI thread. A successful subscription result
 * sets the MTU; any other result fails the setup.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.util.Log
import com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse
import java.util.UUID

 class NotifyResponseCallback(val activity: NetworkConfigActivity) : BleNotifyResponse{

    override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
        // Notifications from any other service or characteristic are dropped.
        if (service == activity.mService && character == activity.mCharacterRead) {
            // 接收到蓝牙数据
            activity.runOnUiThread(NotifyDataRunnable(this,value))
        }
    }

    override fun onResponse(code: Int) {
        Log.e(activity.TAG, "onResponse: BleNotifyResponse 订阅的回复 code= " + code);
        if (code == REQUEST_SUCCESS) {
            //订阅成功后配置Mtu，否则配网失败
            activity.setMTUBySize()
        } else {
            // Any code other than REQUEST_SUCCESS ends the setup here, and the MTU step is
            // skipped.
            activity. onNetworkConfigFail()
        }
    }
}
