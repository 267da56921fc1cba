package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import com.aliyun.iot.ilop.demo.page.ilopmain.HomeTabFragment

/**
 * Run on the UI thread after a rename fails; it dismisses the activity's loading view if one
 * exists and shows the exception message as a short tip.
 */
internal class ChangeNameFailRunnable(private val callback: OnChangeNameCallback, private val e: Exception) : Runnable{
    override fun run() {
        if (callback.activity.loading!= null) callback.activity.loading!!.dismiss()
        HomeTabFragment.getInstance().shortTips(e.message)
    }

}
