/*
 * Stand-in for the Alibaba Cloud IoT SDK's mobile channel: the channel's connection state.
 */
package com.aliyun.alink.linksdk.channel.mobile.api;

public enum MobileConnectState {
    CONNECTED,
    DISCONNECTED
}
