/*
 * Stand-in for the Alibaba Cloud IoT SDK's API client: sends a request to the cloud stand-in
 * (com.aliyun.standin.CloudApi, which lists the paths it serves) and answers on a worker thread,
 * as the real client does; while the cloud cannot be reached (IoTCloud.setReachable(false)) it
 * fails each request with an IOException, as the real client does then.
 */
package com.aliyun.iot.aep.sdk.apiclient;

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.standin.CloudApi;
import com.aliyun.standin.IoTCloud;
import com.aliyun.standin.SdkThreads;

public class IoTAPIClient {

    IoTAPIClient() {
    }

    public void send(final IoTRequest request, final IoTCallback callback) {
        SdkThreads.onWorker(() -> {
            IoTResponse response;
            try {
                if (!IoTCloud.isReachable()) {
                    throw new java.io.IOException("cloud not reachable");
                }
                response = CloudApi.handle(request);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onFailure(request, e);
                }
                return;
            }
            if (callback != null) {
                callback.onResponse(request, response);
            }
        });
    }
}
