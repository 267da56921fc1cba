/*
 * Stand-in for the Alibaba Cloud IoT SDK's account module: the result of a sign-in, on the main
 * thread.
 */
package com.aliyun.iot.aep.sdk.login;

public interface ILoginCallback {

    void onLoginSuccess();

    void onLoginFailed(int code, String error);
}
