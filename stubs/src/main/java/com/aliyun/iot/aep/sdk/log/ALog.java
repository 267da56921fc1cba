/*
 * Stand-in for the Alibaba Cloud IoT SDK's log (com.aliyun.iot.aep.sdk.log.ALog): writes to
 * android.util.Log.
 */
package com.aliyun.iot.aep.sdk.log;

import android.util.Log;

public class ALog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
