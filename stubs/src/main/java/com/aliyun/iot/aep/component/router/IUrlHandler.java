/*
 * Stand-in for the Alibaba Cloud IoT SDK's router: what the app registers to open a page URL.
 */
package com.aliyun.iot.aep.component.router;

import android.content.Context;
import android.os.Bundle;

public interface IUrlHandler {

    void onUrlHandle(Context context, String url, Bundle bundle, boolean startForResult, int reqCode);
}
