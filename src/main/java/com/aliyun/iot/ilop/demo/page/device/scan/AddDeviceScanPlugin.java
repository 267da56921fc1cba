package com.aliyun.iot.ilop.demo.page.device.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.aliyun.iot.aep.component.scan.IScanPlugin;
import com.aliyun.iot.ilop.demo.page.device.bind.BindAndUseActivity;

/**
 * Scan plugin for device codes: a code whose query carries productKey and deviceName (and the bind
 * token), e.g. "...?productKey=a1B2&deviceName=dev01&token=1A2B". The scan page hands them back
 * as its result, which MainActivity (request code 1) passes on to BindAndUseActivity; a scan page
 * started without a result request opens BindAndUseActivity itself.
 */
public class AddDeviceScanPlugin implements IScanPlugin {
    public static final String NAME = "AddDeviceScanPlugin";

    private Activity activity;

    public AddDeviceScanPlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * True for a hierarchical URI text whose query names productKey and deviceName.
     */
    static boolean isDeviceCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        Uri uri = Uri.parse(code);
        return uri.isHierarchical()
                && !TextUtils.isEmpty(uri.getQueryParameter("productKey"))
                && !TextUtils.isEmpty(uri.getQueryParameter("deviceName"));
    }

    @Override
    public boolean executePlugin(Context context, String code) {
        return isDeviceCode(code);
    }

    @Override
    public void dealCode(Context context, String code) {
        Uri uri = Uri.parse(code);
        Intent data = new Intent();
        data.putExtra("result", code);
        data.putExtra("productKey", uri.getQueryParameter("productKey"));
        data.putExtra("deviceName", uri.getQueryParameter("deviceName"));
        data.putExtra("token", uri.getQueryParameter("token"));
        if (context instanceof Activity && ((Activity) context).getCallingActivity() != null) {
            // The scan page's result reaches the screen that started it for result.
            ((Activity) context).setResult(Activity.RESULT_OK, data);
        } else {
            // Not started for a result (the BLE setup screen's scan icon) or not called from a
            // page: open the bind screen from the main screen directly.
            activity.startActivity(new Intent(activity, BindAndUseActivity.class).putExtras(data));
        }
    }
}
