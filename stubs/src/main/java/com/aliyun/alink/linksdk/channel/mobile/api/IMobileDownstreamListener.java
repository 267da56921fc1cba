/*
 * Stand-in for the Alibaba Cloud IoT SDK's mobile channel: receives the cloud's downstream messages
 * (device properties, device status, binding notices) whose topic it wants.
 */
package com.aliyun.alink.linksdk.channel.mobile.api;

public interface IMobileDownstreamListener {

    void onCommand(String topic, String data);

    boolean shouldHandle(String topic);
}
