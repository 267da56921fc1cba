/*
 * Stand-in for the Alibaba Cloud IoT SDK's thing-model panel: an event of a subscribed device
 * (a property post, as JSON text {"iotId","items":{name:{"value","time"}}}). Called on the main
 * thread.
 */
package com.aliyun.alink.linksdk.tmp.device.panel.listener;

public interface IPanelEventCallback {

    void onNotify(String iotId, String topic, Object data);
}
