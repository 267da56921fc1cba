/*
 * Stand-in for the Alibaba Cloud IoT SDK's API client: the gateway's answer, a code (200 = done),
 * a message, the message in the language set through IoTSmart.setLanguage, and the data
 * (an org.json JSONObject, or null when the path gives none).
 */
package com.aliyun.iot.aep.sdk.apiclient.callback;

public class IoTResponse {

    private final int code;
    private final String message;
    private final String localizedMsg;
    private final Object data;

    public IoTResponse(int code, String message, String localizedMsg, Object data) {
        this.code = code;
        this.message = message;
        this.localizedMsg = localizedMsg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getLocalizedMsg() {
        return localizedMsg;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "IoTResponse{code=" + code + ", message=" + message + ", localizedMsg=" + localizedMsg
                + ", data=" + data + "}";
    }
}
