/*
 * Stand-in for the Alibaba Cloud IoT SDK's scan component: a plugin the scan page offers each
 * decoded text to: executePlugin says whether the plugin takes it, dealCode handles it.
 */
package com.aliyun.iot.aep.component.scan;

import android.content.Context;

public interface IScanPlugin {

    boolean executePlugin(Context context, String code);

    void dealCode(Context context, String code);
}
