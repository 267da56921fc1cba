package com.aliyun.iot.ilop.demo;

import android.app.Application;

import com.aliyun.iot.aep.sdk.IoTSmart;

/**
 * Boots the IoT cloud SDK (IoTSmart.init), which opens the app's long connection to the cloud, so
 * that MobileChannel's listeners hear of CONNECTED. Safe to call more than once.
 */
public class SDKInitHelper {

    public static void init(Application application) {
        IoTSmart.init(application);
    }
}
