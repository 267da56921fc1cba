/*
 * Stand-in for the Alibaba Cloud IoT SDK's thing-model panel: the result of a PanelDevice call,
 * with its data as JSON text. Called on the main thread.
 */
package com.aliyun.alink.linksdk.tmp.device.panel.listener;

public interface IPanelCallback {

    void onComplete(boolean success, Object data);
}
