/*
 * Stand-in for the Alibaba Cloud IoT SDK's API client: the scheme a request names. The stand-in
 * answers in process, so the scheme is only kept on the request.
 */
package com.aliyun.iot.aep.sdk.apiclient.emuns;

public enum Scheme {
    HTTP,
    HTTPS
}
