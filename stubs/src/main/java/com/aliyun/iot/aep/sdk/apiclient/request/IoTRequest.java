/*
 * Stand-in for the Alibaba Cloud IoT SDK's API client: one API gateway request (path, API version,
 * auth type, scheme and params), built by IoTRequestBuilder.
 */
package com.aliyun.iot.aep.sdk.apiclient.request;

import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;

import java.util.Map;

public class IoTRequest {

    private final String path;
    private final String apiVersion;
    private final String authType;
    private final Scheme scheme;
    private final Map<String, Object> params;

    IoTRequest(String path, String apiVersion, String authType, Scheme scheme, Map<String, Object> params) {
        this.path = path;
        this.apiVersion = apiVersion;
        this.authType = authType;
        this.scheme = scheme;
        this.params = params;
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "IoTRequest{" + scheme + " " + path + " v" + apiVersion + " " + authType + " " + params + "}";
    }
}
