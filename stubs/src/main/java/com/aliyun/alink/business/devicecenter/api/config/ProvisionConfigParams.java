/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: provisioning options.
 */
package com.aliyun.alink.business.devicecenter.api.config;

public class ProvisionConfigParams {

    public boolean ignoreSoftAPRecoverWiFi;
    public boolean enableGlobalCloudToken;
}
