/*
 * Posted by GpsMonitorObserver to call checkEnableBLEGPSWIFI after the GPS setting changes.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

internal class GpsMonitorChangeRunnable(private val observer: GpsMonitorObserver) : Runnable {
    override fun run() {
        observer.activity.checkEnableBLEGPSWIFI()
    }

}
