/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: a board's bind token as it announced it on
 * the phone's network.
 */
package com.aliyun.alink.business.devicecenter.api.discovery;

public class GetTokenResult {

    public String productKey;
    public String deviceName;
    public String token;

    @Override
    public String toString() {
        return "GetTokenResult{productKey=" + productKey + ", deviceName=" + deviceName + ", token=" + token + "}";
    }
}
