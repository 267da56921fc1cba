// Stand-in for the ailabs aisbase SDK's UTLogUtils (not served by any registry). The SDK uploads
// usage statistics; this stand-in writes each record to the log.
package com.alibaba.ailabs.iot.aisbase;

import android.util.Log;

import com.alibaba.ailabs.iot.aisbase.spec.BluetoothDeviceWrapper;
import com.alibaba.fastjson.JSONObject;

public class UTLogUtils {

    private static final String TAG = "UTLog";

    /** Device fields of a statistic record; empty when device is null. */
    public static JSONObject buildDeviceInfo(BluetoothDeviceWrapper device) {
        JSONObject info = new JSONObject();
        if (device != null) {
            info.put("mac", device.getAddress());
        }
        return info;
    }

    /** Business fields of an OTA statistic record. */
    public static JSONObject buildOtaBusInfo(String status, int costTime, int errorCode, String errorMessage) {
        JSONObject info = new JSONObject();
        info.put("status", status);
        info.put("costTime", costTime);
        info.put("errorCode", errorCode);
        info.put("errorMessage", errorMessage);
        return info;
    }

    public static void updateBusInfo(String busType, JSONObject deviceInfo, JSONObject busInfo) {
        Log.i(TAG, busType + " device=" + deviceInfo + " info=" + busInfo);
    }
}
