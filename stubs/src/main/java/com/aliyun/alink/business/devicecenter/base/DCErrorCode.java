/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: the outcome code of a provisioning or
 * discovery step, with its message.
 */
package com.aliyun.alink.business.devicecenter.base;

public class DCErrorCode {

    public static final String SUCCESS = "0";
    public static final String PARAMS_ERROR = "101";
    public static final String DEVICE_NOT_FOUND = "102";
    public static final String WIFI_CONNECT_FAIL = "103";
    public static final String TIMEOUT = "104";

    public final String code;
    public final String msg;

    public DCErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "DCErrorCode{code=" + code + ", msg=" + msg + "}";
    }
}
