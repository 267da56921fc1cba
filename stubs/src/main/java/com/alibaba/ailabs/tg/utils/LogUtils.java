// Stand-in for the ailabs SDK's LogUtils (not served by any registry): writes to android.util.Log.
package com.alibaba.ailabs.tg.utils;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
