/*
 * Stand-in for the Alibaba Cloud IoT SDK's API client: the answer of one send. Called on the
 * client's worker thread: onResponse with the gateway's answer, onFailure when the call itself
 * could not be made.
 */
package com.aliyun.iot.aep.sdk.apiclient.callback;

import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;

public interface IoTCallback {

    void onFailure(IoTRequest request, Exception e);

    void onResponse(IoTRequest request, IoTResponse response);
}
