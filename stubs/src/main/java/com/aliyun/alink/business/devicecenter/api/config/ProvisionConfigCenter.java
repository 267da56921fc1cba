/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: the provisioning options in force.
 */
package com.aliyun.alink.business.devicecenter.api.config;

public class ProvisionConfigCenter {

    private static final ProvisionConfigCenter INSTANCE = new ProvisionConfigCenter();

    private volatile ProvisionConfigParams params = new ProvisionConfigParams();

    public static ProvisionConfigCenter getInstance() {
        return INSTANCE;
    }

    public void setProvisionConfiguration(ProvisionConfigParams params) {
        this.params = params;
    }
}
