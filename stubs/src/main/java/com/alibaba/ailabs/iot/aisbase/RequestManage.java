// Stand-in for the ailabs aisbase SDK's RequestManage (not served by any registry). The SDK sends
// OTA progress reports to Alibaba's cloud; this stand-in checks the report and answers it itself,
// on the main thread, echoing the device and the reported stage.
package com.alibaba.ailabs.iot.aisbase;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import datasource.NetworkCallback;
import datasource.implemention.data.OtaProgressRespData;

public class RequestManage {

    private static RequestManage instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized RequestManage getInstance() {
        if (instance == null) {
            instance = new RequestManage();
        }
        return instance;
    }

    /** payload: JSON with at least "tag" and "code". */
    public void gmaOtaProgressReport(String productKey, String deviceName, String payload, final NetworkCallback callback) {
        JSONObject report = null;
        try {
            report = JSON.parseObject(payload);
        } catch (RuntimeException e) {
            // Not JSON: answered as a bad request below.
        }
        final String errorMessage;
        final OtaProgressRespData data;
        if (productKey == null || productKey.isEmpty() || deviceName == null || deviceName.isEmpty()) {
            errorMessage = "productKey and deviceName are required";
            data = null;
        } else if (report == null || report.getString("tag") == null || report.getString("code") == null) {
            errorMessage = "payload needs tag and code";
            data = null;
        } else {
            errorMessage = null;
            data = new OtaProgressRespData(productKey, deviceName, report.getString("tag"), report.getString("code"));
        }
        if (callback == null) {
            return;
        }
        handler.post(() -> {
            if (data != null) {
                callback.onSuccess(data);
            } else {
                callback.onFailure("400", errorMessage);
            }
        });
    }
}
