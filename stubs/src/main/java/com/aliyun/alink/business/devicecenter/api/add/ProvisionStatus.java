/*
 * Stand-in for the Alibaba Cloud IoT SDK's device center: a step reported while provisioning, with
 * its extra parameters (for BLE_DEVICE_SCAN_SUCCESS: "devType", "ble_mac", "productId").
 */
package com.aliyun.alink.business.devicecenter.api.add;

import java.util.HashMap;
import java.util.Map;

public class ProvisionStatus {

    public static final ProvisionStatus BLE_DEVICE_SCAN_SUCCESS = new ProvisionStatus(1, "ble device scan success");

    private final int code;
    private final String message;
    private Map<String, Object> extraParams;

    public ProvisionStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int code() {
        return code;
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    /** A report of this step with its own parameters. */
    public ProvisionStatus with(Map<String, Object> params) {
        ProvisionStatus s = new ProvisionStatus(code, message);
        s.extraParams = new HashMap<>(params);
        return s;
    }

    @Override
    public String toString() {
        return "ProvisionStatus{code=" + code + ", message=" + message + ", extraParams=" + extraParams + "}";
    }
}
