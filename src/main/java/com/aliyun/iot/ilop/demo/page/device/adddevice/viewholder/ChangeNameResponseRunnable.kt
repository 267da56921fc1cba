package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import com.aliyun.iot.ilop.demo.page.ilopmain.HomeTabFragment

/**
 * Shows the rename response's localized message as a short tip on the home tab fragment.
 */
internal class ChangeNameResponseRunnable(private val localizeMsg: String) : Runnable {
    override fun run() {
        HomeTabFragment.getInstance().shortTips(localizeMsg)
    }

}
