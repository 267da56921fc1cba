/*
 * Stand-in for the Alibaba Cloud IoT SDK's link-kit log (com.aliyun.alink.linksdk.tools.ALog):
 * writes to android.util.Log.
 */
package com.aliyun.alink.linksdk.tools;

import android.util.Log;

public class ALog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
