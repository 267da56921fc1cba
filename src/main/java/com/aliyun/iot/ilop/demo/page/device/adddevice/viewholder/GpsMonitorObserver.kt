/*
 * On each content change, it stores in isOpenGPS whether the GPS provider is enabled, then posts
 * GpsMonitorChangeRunnable to mhandler. The check then reads the new value.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.database.ContentObserver
import android.location.LocationManager
import android.os.Handler

class GpsMonitorObserver(val activity: NetworkConfigActivity, handler: Handler) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        activity.isOpenGPS = activity.mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        activity.mhandler.post(GpsMonitorChangeRunnable(this))
    }

}
