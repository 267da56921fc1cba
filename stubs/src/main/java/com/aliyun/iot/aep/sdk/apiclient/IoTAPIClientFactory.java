/*
 * Stand-in for the Alibaba Cloud IoT SDK's API client: hands out the client.
 */
package com.aliyun.iot.aep.sdk.apiclient;

public class IoTAPIClientFactory {

    private static final IoTAPIClient CLIENT = new IoTAPIClient();

    public IoTAPIClient getClient() {
        return CLIENT;
    }
}
