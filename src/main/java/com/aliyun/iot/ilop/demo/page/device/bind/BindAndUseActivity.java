/*
 * Runs a single bind request on arrival: onCreate reads the three extras and calls bindDevice,
 * which shows the loading dialog and posts /awss/token/user/bind through the IoT API client. Both
 * callback paths switch to the UI thread with runOnUiThread before they touch the dialog or views.
 * On success openDevice sets up the Wi-Fi send helper and MainActivity's current device, starts
 * ControlDeviceActivity and closes this screen; on failure the screen stays with the error.
 */
package com.aliyun.iot.ilop.demo.page.device.bind;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.sw16nb.BaseActivity;
import com.aliyun.iot.sw16nb.ControlDeviceActivity;
import com.aliyun.iot.sw16nb.data.WIFISendDataHelper;
import com.elvitix.hlksw16nb.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds the scanned device (extras productKey, deviceName, token) to the account with its bind
 * token, then opens it on the control screen as a Wi-Fi device. A failure stays on this screen
 * with the cloud's message.
 */
public class BindAndUseActivity extends BaseActivity {

    private String productKey;
    private String deviceName;
    private String token;
    private TextView tvBindState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_and_use);
        // A missing extra is null: it is sent as such in the request, and the device label then
        // shows "null".
        productKey = getIntent().getStringExtra("productKey");
        deviceName = getIntent().getStringExtra("deviceName");
        token = getIntent().getStringExtra("token");

        findViewById(R.id.imgBindBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tvBindDevice)).setText(productKey + " / " + deviceName);
        tvBindState = findViewById(R.id.tvBindState);
        // The bind starts from onCreate, so each creation of this activity sends the request once.
        bindDevice();
    }

    /**
     * 通过token绑定设备；成功时返回设备的iotId
     */
    private void bindDevice() {
        // Status text and dialog show the same message while the request is out.
        tvBindState.setText(getString(R.string.zhengzai_bangding));
        loadingDialog.showAndMsg(getString(R.string.zhengzai_bangding));
        Map<String, Object> params = new HashMap<>();
        params.put("productKey", productKey);
        params.put("deviceName", deviceName);
        params.put("token", token);
        IoTRequest request = new IoTRequestBuilder()
                .setPath("/awss/token/user/bind")
                .setScheme(Scheme.HTTPS)
                .setApiVersion("1.0.8")
                .setAuthType("iotAuth")
                .setParams(params)
                .build();
        // Asynchronous: bindDevice returns at once, and exactly one of the two callbacks finishes
        // the flow.
        new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest ioTRequest, Exception e) {
                // Errors before any cloud answer come here with the exception's message.
                bindFail(e.getMessage());
            }

            @Override
            public void onResponse(IoTRequest ioTRequest, IoTResponse response) {
                // Any code other than 200 is a failure, shown with the cloud's localized message.
                if (response.getCode() != 200) {
                    bindFail(response.getLocalizedMsg());
                    return;
                }
                // The bind answer carries the device's iotId (as {"iotId":..} or as the text).
                Object data = response.getData();
                // Example: data {"iotId":"abc"} gives "abc"; text data is used as it is; a
                // JSONObject without iotId gives "" through optString.
                final String iotId = data instanceof JSONObject ? ((JSONObject) data).optString("iotId") : String.valueOf(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        tvBindState.setText(getString(R.string.banding_chenggong));
                        showToast(getString(R.string.banding_chenggong));
                        // openDevice ends with finish, so the bind screen leaves the back stack
                        // once the control screen starts.
                        openDevice(iotId);
                    }
                });
            }
        });
    }

    /**
     * The error text is appended to the bangding_shibai string in both the status line and the
     * toast.
     */
    private void bindFail(final String strError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                tvBindState.setText(getString(R.string.bangding_shibai) + strError);
                showToast(getString(R.string.bangding_shibai) + strError);
            }
        });
    }

    /**
     * 打开刚绑定的设备（WIFI设备，云端控制）
     */
    private void openDevice(String iotId) {
        // Registers the device with the shared send helper as a Wi-Fi device before the control
        // screen starts.
        WIFISendDataHelper.Companion.getInstance().initIotDevInfo(iotId, "CTR_TYPE_WIFI");
        // MainActivity keeps the current device in static fields; both are set before
        // ControlDeviceActivity starts.
        MainActivity.setStrNowCtrDevName(deviceName);
        MainActivity.setStrNowCtrDevIotID(iotId);
        Intent intent = new Intent(this, ControlDeviceActivity.class);
        intent.putExtra("iotId", iotId);
        intent.putExtra("deviceName", deviceName);
        intent.putExtra("from", 2);
        startActivity(intent);
        finish();
    }
}
