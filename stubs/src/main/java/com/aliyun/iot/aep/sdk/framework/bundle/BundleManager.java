/*
 * Stand-in for the Alibaba Cloud IoT SDK's framework: reads the app's page configuration and hands
 * it to the app, which registers each page with the router (DemoApplication.onCreate).
 *
 * The configuration comes from the app's manifest: each <activity> that carries
 *   <meta-data android:name="navigationIntentUrl" android:value="..."/>
 * is one navigation entry, with the optional meta-data "navigationCode" (the name Router.toUrl may
 * be given instead of the URL), "navigationIntentAction" and "navigationIntentCategory" (what the
 * app's handler puts on the Intent it starts; the activity's intent-filter must match that Intent,
 * whose data is the URL).
 */
package com.aliyun.iot.aep.sdk.framework.bundle;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class BundleManager {

    public interface IBundleRegisterCallback {
        void onBundleRegistered(Context application, PageConfigure configure);
    }

    public static void init(Context application, IBundleRegisterCallback callback) {
        PageConfigure configure = new PageConfigure();
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    Bundle meta = activity.metaData;
                    if (meta == null || meta.getString("navigationIntentUrl") == null) {
                        continue;
                    }
                    PageConfigure.NavigationConfigure nav = new PageConfigure.NavigationConfigure();
                    nav.navigationIntentUrl = meta.getString("navigationIntentUrl");
                    nav.navigationCode = meta.getString("navigationCode", nav.navigationIntentUrl);
                    nav.navigationIntentAction = meta.getString("navigationIntentAction");
                    nav.navigationIntentCategory = meta.getString("navigationIntentCategory");
                    configure.navigationConfigures.add(nav);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            configure = null;
        }
        callback.onBundleRegistered(application, configure);
    }
}
