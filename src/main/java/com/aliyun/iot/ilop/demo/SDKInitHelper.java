package com.aliyun.iot.ilop.demo;

import android.app.Application;

import com.aliyun.standin.IoTCloud;

/**
 * Boots the IoT cloud SDK (here its stand-in in stubs/): the SDK's cloud side starts listening to
 * the boards and the app's long connection to the cloud opens, so that MobileChannel's listeners
 * hear of CONNECTED. Safe to call more than once: later calls find the channel open.
 */
public class SDKInitHelper {

    public static void init(Application application) {
        IoTCloud.connectChannel();
    }
}
