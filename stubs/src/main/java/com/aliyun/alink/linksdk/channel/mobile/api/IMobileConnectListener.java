/*
 * Stand-in for the Alibaba Cloud IoT SDK's mobile channel: hears of the channel's connection state.
 */
package com.aliyun.alink.linksdk.channel.mobile.api;

public interface IMobileConnectListener {

    void onConnectStateChange(MobileConnectState state);
}
