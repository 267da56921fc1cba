/*
 * Stand-in for the Alibaba Cloud IoT SDK's account module: the result of a sign-out, on the main
 * thread.
 */
package com.aliyun.iot.aep.sdk.login;

public interface ILogoutCallback {

    void onLogoutSuccess();

    void onLogoutFailed(int code, String message);
}
