/*
 * When the scheduled timeout fires, switches to the UI thread and calls the activity's timeOut.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import com.aliyun.alink.linksdk.tools.ThreadTools

import java.util.TimerTask

class StartToggleTimerTask(private val activity: NetworkConfigActivity) : TimerTask() {
    override fun run() {
        ThreadTools.runOnUiThread { activity.timeOut() }
    }
}
