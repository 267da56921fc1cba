/*
 * Wraps an OTA action listener: it forwards state, progress, success and failure callbacks to the
 * wrapped listener when one is set. On success or failure it also logs a business event and sends
 * the server a FINISH progress report. The report holds the current and target versions, an OK or
 * ERR code and a message. The server's reply to that report is only logged.
 */
package com.alibaba.ailabs.iot.aisbase.callback;

import com.alibaba.ailabs.iot.aisbase.RequestManage;
import com.alibaba.ailabs.iot.aisbase.UTLogUtils;
import com.alibaba.ailabs.iot.aisbase.Utils;
import com.alibaba.ailabs.iot.aisbase.plugin.ota.IOTAPlugin;
import com.alibaba.ailabs.iot.aisbase.spec.BluetoothDeviceWrapper;
import com.alibaba.ailabs.tg.utils.LogUtils;
import com.alibaba.fastjson.JSONObject;

import datasource.NetworkCallback;
import datasource.implemention.data.OtaProgressRespData;

public class OtaActionListener implements IOTAPlugin.IOTAActionListener{

    private static final String TAG = OtaActionListener.class.getSimpleName();

    /**
     * Identifies the device, together with deviceName, in the server progress report.
     */
    private String productKey;

    private String deviceName;

    /**
     * Starts as the pre-update version and is replaced on success, so later reports carry the new
     * version.
     */
    private String currentVersion;

    private String targetVersion;

    private final String okTag = "OK";
    private final String errTag = "ERR";

    private final String startTag = "START";
    private final String finishTag = "FINISH";

    private IOTAPlugin.IOTAActionListener listener;

    private BluetoothDeviceWrapper device;

    /**
     * A null listener only skips forwarding; reporting and business logging still run.
     */
    public OtaActionListener(IOTAPlugin.IOTAActionListener listener, BluetoothDeviceWrapper device, String productKey, String deviceName,
                             String currentVersion, String targetVersion) {
        this.listener = listener;
        this.device = device;
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.currentVersion = currentVersion;
        this.targetVersion = targetVersion;
    }

    @Override
    public void onStateChanged(IOTAPlugin.OTAState otaState) {
        if (listener != null) {
            this.listener.onStateChanged(otaState);
        }
    }

    @Override
    public void onProgress(int current, int total) {
        if (listener != null) {
            this.listener.onProgress(current, total);
        }
    }

    @Override
    public void onSuccess(int version) {
        if (listener != null) {
            this.listener.onSuccess(version);
        }
        UTLogUtils.updateBusInfo("ota", UTLogUtils.buildDeviceInfo(device), UTLogUtils.buildOtaBusInfo("success", 0, 0, ""));

        // Runs before reportProgress because the payload reads this field when it is built, so the
        // success report shows the version the device now reports.
        currentVersion = Utils.adapterToOsUpdateVersion(version);

        reportProgress(finishTag, okTag, "");
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        if (listener != null) {
            this.listener.onFailed(errorCode, errorMessage);
        }
        if (this.device != null) {
            UTLogUtils.updateBusInfo("ota", UTLogUtils.buildDeviceInfo(this.device), UTLogUtils.buildOtaBusInfo("error", 0, errorCode, errorMessage));
        }

        // The message joins text and code with an underscore, for example "timeout" with code 5
        // gives "timeout_5".
        reportProgress(finishTag, errTag, errorMessage + "_" + errorCode);
    }


    private void reportProgress(String tag, String code, String message) {
        JSONObject payloadJSONObj = new JSONObject();
        payloadJSONObj.put("currentVersion", currentVersion);
        payloadJSONObj.put("targetVersion", targetVersion);
        payloadJSONObj.put("tag", tag);
        payloadJSONObj.put("code", code);
        payloadJSONObj.put("message", message);

        // The report is sent asynchronously, and its outcome does not reach the wrapped listener.
        RequestManage.getInstance().gmaOtaProgressReport(productKey, deviceName, payloadJSONObj.toJSONString(), new NetworkCallback(){

            @Override
            public void onSuccess(Object data) {
                handleReportResponse((OtaProgressRespData) data);
            }

            public void handleReportResponse(OtaProgressRespData respData) {
                LogUtils.d(TAG, "Report ota progress successful");
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                LogUtils.e(TAG, "Failed to report ota progress");
            }
        });
    }

}
