/*
 * Stand-in for the Alibaba Cloud IoT SDK's framework: the Application base class the app extends.
 * The SDK itself is booted by IoTSmart.init (through the app's SDKInitHelper).
 */
package com.aliyun.iot.aep.sdk.framework;

import android.app.Application;

public class AApplication extends Application {
}
