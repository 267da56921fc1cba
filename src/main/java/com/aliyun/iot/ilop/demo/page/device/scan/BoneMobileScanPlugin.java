/*
 * Claims every non-empty scanned code that AddDeviceScanPlugin rejects, so the two plugins never
 * claim the same code, and sends it as qrKey to /uc/scanBindByShareQrCode. The outcome is shown
 * only as a toast. On success the home tab's device list reloads if that fragment is attached.
 * Toasts and the reload are posted through mHandler to the main looper, so they run on the main
 * thread whatever thread delivers the callback.
 */
package com.aliyun.iot.ilop.demo.page.device.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.aliyun.iot.aep.component.scan.IScanPlugin;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.ilop.demo.page.ilopmain.HomeTabFragment;
import com.elvitix.hlksw16nb.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Scan plugin for share codes: any code that is not a device code is taken as the qrKey of a
 * device shared by its owner (ShareDeviceActivity shows it), and the shared device is bound to
 * the current account. The cloud decides whether the key is valid.
 */
public class BoneMobileScanPlugin implements IScanPlugin {

    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean executePlugin(Context context, String code) {
        return !TextUtils.isEmpty(code) && !AddDeviceScanPlugin.isDeviceCode(code);
    }

    @Override
    public void dealCode(Context context, String code) {
        // The application context is used for the toasts, so they do not depend on the scan page
        // still existing when the reply comes.
        final Context appContext = context.getApplicationContext();
        Map<String, Object> params = new HashMap<>();
        params.put("qrKey", code);
        IoTRequest request = new IoTRequestBuilder()
                .setPath("/uc/scanBindByShareQrCode")
                .setScheme(Scheme.HTTPS)
                .setApiVersion("1.0.2")
                .setAuthType("iotAuth")
                .setParams(params)
                .build();
        new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest ioTRequest, final Exception e) {
                showTips(appContext, e.getMessage());
            }

            @Override
            public void onResponse(IoTRequest ioTRequest, IoTResponse response) {
                // Any non-200 code shows the cloud's localized message and reloads nothing.
                if (response.getCode() != 200) {
                    showTips(appContext, response.getLocalizedMsg());
                    return;
                }
                showTips(appContext, appContext.getString(R.string.banding_chenggong));
                // The Wi-Fi tab may already be showing again: reload its list.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may never have been created or may be detached; getInstance
                        // and isAdded are checked before the reload.
                        if (HomeTabFragment.getInstance() != null && HomeTabFragment.getInstance().isAdded()) {
                            HomeTabFragment.getInstance().listByAccount();
                        }
                    }
                });
            }
        });
    }

    private void showTips(final Context context, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
