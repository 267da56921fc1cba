/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: which board's bind token to wait for, how
 * long (timeout, ms) and how often to look (interval, ms).
 */
package com.aliyun.alink.business.devicecenter.api.discovery;

public class GetTokenParams {

    public String productKey;
    public String deviceName;
    public int timeout;
    public int interval;
}
