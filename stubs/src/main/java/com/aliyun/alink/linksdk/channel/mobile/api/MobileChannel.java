/*
 * Stand-in for the Alibaba Cloud IoT SDK's mobile channel (the app's long connection to the cloud).
 * The cloud stand-in (com.aliyun.standin.IoTCloud) sends the signed-in user's messages through it:
 *   topic /thing/properties  {"iotId","productKey","deviceName","items":{"WIFI_Band":{"value":hex,"time":ms}}}
 *   topic /thing/status      {"iotId","productKey","deviceName","status":{"value":1 online|3 offline,"time":ms}}
 *   topic /_thing/event/notify {"identityId","value":{"operation":"Bind"|"Unbind","iotId","productKey","deviceName"}}
 * Messages are handed over on the main thread whatever needUISafety says, so that they keep their
 * order with the PanelDevice callbacks that the app handles there. A listener replaces an earlier
 * one of the same class (a new Application of a later test registers anew). IoTSmart.init
 * connects the channel.
 */
package com.aliyun.alink.linksdk.channel.mobile.api;

import com.aliyun.standin.IoTCloud;

public class MobileChannel {

    private static final MobileChannel INSTANCE = new MobileChannel();

    public static MobileChannel getInstance() {
        return INSTANCE;
    }

    public void registerDownstreamListener(boolean needUISafety, IMobileDownstreamListener listener) {
        IoTCloud.addDownstream(listener);
    }

    public void registerConnectListener(boolean needUISafety, IMobileConnectListener listener) {
        IoTCloud.addConnectListener(listener);
    }
}
