/*
 * Stand-in for the Alibaba Cloud IoT SDK's scan page module: puts the scan page on the router.
 * Router.toUrl(context, "page/scan") then opens the app's activity that answers the action
 * SCAN_ACTION (with category DEFAULT); the decoded texts go to the plugins of ScanManager.getPlugins().
 */
package com.aliyun.iot.ilop.page.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.aliyun.iot.aep.routerexternal.RouterExternal;

import java.util.Collections;

public class ScanPageInitHelper {

    public static final String SCAN_URL = "page/scan";
    public static final String SCAN_ACTION = "com.aliyun.iot.ilop.page.scan.SCAN";

    public static void initPageScanRouterConfig() {
        RouterExternal.getInstance().registerNativePages(Collections.singletonList(SCAN_URL),
                (context, url, bundle, startForResult, reqCode) -> {
                    if (context == null) {
                        return;
                    }
                    Intent intent = new Intent(SCAN_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setPackage(context.getPackageName());
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    if (startForResult && context instanceof Activity) {
                        ((Activity) context).startActivityForResult(intent, reqCode);
                    } else {
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                });
    }

    private ScanPageInitHelper() {
    }
}
