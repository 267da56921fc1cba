/*
 * Stand-in for the Alibaba Cloud IoT SDK's thread tools: the name of a process of this app (from
 * ActivityManager; under Robolectric the app's one process, named as the package) and posting to
 * the main thread.
 */
package com.aliyun.alink.linksdk.tools;

import android.app.ActivityManager;
import android.content.Context;

import com.aliyun.standin.SdkThreads;

import java.util.List;

public class ThreadTools {

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.pid == pid) {
                    return p.processName;
                }
            }
        }
        return null;
    }

    public static void runOnUiThread(Runnable r) {
        SdkThreads.onMain(r);
    }
}
