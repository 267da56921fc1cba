/*
 * Stand-in for the Alibaba Cloud IoT SDK's account module: the signed-in user as the app shows it.
 */
package com.aliyun.iot.aep.sdk.login.data;

public class UserInfo {

    public String userNick;
}
