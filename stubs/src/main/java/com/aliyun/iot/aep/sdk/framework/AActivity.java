/*
 * Stand-in for the Alibaba Cloud IoT SDK's framework: the Activity base class of the SDK-style
 * screens (DataTestActivity, SmartLinkActivity), a plain AppCompat activity.
 */
package com.aliyun.iot.aep.sdk.framework;

import android.support.v7.app.AppCompatActivity;

public class AActivity extends AppCompatActivity {
}
