/*
 * Shows which accounts are bound to one device and lets the user revoke a shared binding or
 * request a share QR code. The launching intent supplies the first list, the nickname, device ID
 * and iot ID, and the activity hands that same list object to ShareAdapter, so each later change
 * edits it in place and then notifies the adapter. onResume reloads the bindings from
 * /uc/listBindingByDev. A revoke runs from the adapter's cancel button through cancelShare's
 * confirmation dialog to CancelShareByID, and the QR button sends /uc/generateShareQrCode and then
 * opens ShareDeviceActivity with the returned key. A receiver registered in onCreate and
 * unregistered in onDestroy handles the "DESTROY" and "NETWORK_STATE" broadcasts.
 */
package com.aliyun.iot.sw16nb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.sw16nb.adapter.ShareAdapter;
import com.aliyun.iot.sw16nb.data.ShareInfo;
import com.aliyun.iot.sw16nb.view.AreaAddWindowHint;
import com.elvitix.hlksw16nb.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备分享管理页面
 */
public class ShareManagerInfoActivity extends BaseActivity implements View.OnClickListener{
    private ListView m_lvDevice = null;
    private ShareAdapter shareAdapter = null;
    private ImageView imgQrCodeSharing;
    private String strNickName = "";
    private String strDeviceID = "";
    private String strIotID = "";
    /**
     * The one list both this activity and the adapter read; it is assigned only in onCreate and
     * afterwards only changed in place, so the adapter always sees the current entries.
     */
    private ArrayList<ShareInfo> shareInfoArrayList;

    private String TAG = "ShareManagerInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_manager);

        findViewById(R.id.img_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The caller must put a "shareList" extra in the intent: the sort and the size log below
        // use the result directly. Sorting needs ShareInfo to be Comparable, and the same sort is
        // repeated on each reload so the order stays the same.
        shareInfoArrayList = (ArrayList<ShareInfo>) getIntent().getSerializableExtra("shareList");
        Collections.sort(shareInfoArrayList);
        Log.e(TAG, "onCreate: "+shareInfoArrayList.size() );
        strNickName = getIntent().getStringExtra("nickName");
        strDeviceID = getIntent().getStringExtra("deviceID");
        strIotID = getIntent().getStringExtra("deviceIotID");
        TextView tvName = (TextView) findViewById(R.id.tvName);
        TextView tvID = (TextView) findViewById(R.id.tvID);
        tvName.setText(DemoApplication.getInstance().getString(R.string.she_bei2) + strNickName);
        tvID.setText("ID："+strDeviceID);

        m_lvDevice = (ListView)findViewById(R.id.device_list);
        // The adapter gets this activity as its context and casts it back to
        // ShareManagerInfoActivity to call cancelShare when a row's cancel button is clicked.
        shareAdapter = new ShareAdapter(shareInfoArrayList, this);
        m_lvDevice.setAdapter(shareAdapter);
        imgQrCodeSharing = (ImageView) findViewById(R.id.imgQrCodeSharing);
        imgQrCodeSharing.setOnClickListener(this);
        reciverBand();
    }

    /**
     * Registers the same receiver twice, once per custom action; the single unregisterReceiver
     * call in onDestroy removes both registrations.
     */
    private void reciverBand() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DESTROY");
        registerReceiver(mBroadcastReceiver, intentFilter);

        IntentFilter intentFilterNetWork = new IntentFilter();
        intentFilterNetWork.addAction("NETWORK_STATE");
        registerReceiver(mBroadcastReceiver, intentFilterNetWork);
    }

    /**
     * Entry point for the adapter's cancel button; the network call runs only when the user
     * confirms the dialog (refreshListener), and choosing cancel leaves everything unchanged.
     */
    public void cancelShare(final String strID) {

        new AreaAddWindowHint(mContext, R.style.Dialogstyle, DemoApplication.getInstance().getString(R.string.chexiao_quanxian), new AreaAddWindowHint.PeriodListener() {
            @Override
            public void refreshListener() {
                CancelShareByID(strID);
            }

            @Override
            public void cancelListener() {

            }
        }, false, "", "").show();
    }

    /**
     * Asks the server to unbind the target identity from this device only, since iotIdList holds
     * just strIotID; the loading dialog shown here is dismissed on the failure path, the non-200
     * path and the success path.
     */
    public void CancelShareByID(final String strIdentityId) {
        loadingDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        List<String> strArray = new ArrayList<>();
        strArray.add(strIotID);
        params.put("iotIdList", strArray);
        params.put("targetIdentityId", strIdentityId);

        IoTRequest request = new IoTRequestBuilder()
                .setPath("/uc/unbindByManager")
                .setApiVersion("1.0.2")
                .setAuthType("iotAuth")
                .setParams(params)
                .build();

        new IoTAPIClientFactory().getClient().
                send(request, new IoTCallback() {
                    @Override
                    public void onFailure(IoTRequest request, final Exception e) {
                        // The client's callbacks are not assumed to run on the main thread, so
                        // dismissing the dialog and showing the toast are posted to mHandler,
                        // which was created on the main thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                showToast(e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(IoTRequest request, IoTResponse response) {
                        final int code = response.getCode();
                        final String localizeMsg = response.getLocalizedMsg();

                        if (code != 200) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    showToast(localizeMsg);
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    showToast(DemoApplication.getInstance().getString(R.string.chexiao_chenggong));

                                    // Removes the first entry whose identity ID matches, ignoring
                                    // case. The break right after remove matters: continuing the
                                    // for-each over a list that was just changed would throw
                                    // ConcurrentModificationException. If nothing matches, the
                                    // list stays as it was but the view is still refreshed.
                                    for (ShareInfo info : shareInfoArrayList){
                                        if (info.getIdentityId().equalsIgnoreCase(strIdentityId)){
                                            shareInfoArrayList.remove(info);
                                            break;
                                        }
                                    }

                                    // The no-argument updateList only notifies, which is enough
                                    // because the adapter holds this same list object.
                                    shareAdapter.updateList();

                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgQrCodeSharing:
                onQrCodeSharing();
                break;
        }
    }


    /**
     * Requests a share QR code for this device alone, with an empty scene list, and opens
     * ShareDeviceActivity with the returned key.
     */
    private void onQrCodeSharing(){
        loadingDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        List<String> strArray = new ArrayList<>();
        List<String> sceneArray = new ArrayList<>();
        strArray.add(strIotID);
        params.put("iotIdList", strArray);
        params.put("sceneIdList", sceneArray);

        IoTRequest request = new IoTRequestBuilder()
                .setPath("/uc/generateShareQrCode")
                .setApiVersion("1.0.6")
                .setAuthType("iotAuth")
                .setParams(params)
                .build();

        new IoTAPIClientFactory().getClient().
                send(request, new IoTCallback() {
                    @Override
                    public void onFailure(IoTRequest request, final Exception e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                shortTips(e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(IoTRequest request, IoTResponse response) {
                        ALog.d(TAG, "onResponse registerVirtualDevice");
                        loadingDialog.dismiss();
                        final int code = response.getCode();
                        final String localizeMsg = response.getLocalizedMsg();

                        if (code != 200) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    shortTips(localizeMsg);
                                }
                            });
                        } else {
                            try {

                                // On code 200 the data is cast to a JSONObject and its "qrKey" is
                                // passed on with the nickname and iot ID; if the key is missing, a
                                // JSONException is caught here and no screen opens.
                                JSONObject jsonObject = (JSONObject)response.getData();
                                Intent intent = new Intent(getApplicationContext(), ShareDeviceActivity.class);
                                intent.putExtra("qrKey", jsonObject.getString("qrKey"));
                                intent.putExtra("deviceName", strNickName);
                                intent.putExtra("iotId", strIotID);
                                startActivity(intent);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
    }

    /**
     * Fetches the current bindings for this device. Because onResume calls it, the list is
     * reloaded every time the screen comes back to the front, for example after returning from
     * ShareDeviceActivity.
     */
    private void ShareManage() {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("iotId", strIotID);

        IoTRequest request = new IoTRequestBuilder()
                .setPath("/uc/listBindingByDev")
                .setApiVersion("1.0.2")
                .setAuthType("iotAuth")
                .setParams(params)
                .build();
        new IoTAPIClientFactory().getClient()
                .send(request, new IoTCallback() {
                    @Override
                    public void onFailure(IoTRequest request, Exception e) {
                        showToast(e.getMessage());
                    }

                    @Override
                    public void onResponse(IoTRequest request, IoTResponse response) {
                        final int code = response.getCode();
                        final String localizeMsg = response.getLocalizedMsg();

                        if (code != 200) {
                            showToast(localizeMsg);
                        } else {
                            final JSONObject data = (JSONObject) response.getData();

                            try {

                                // The binding entries sit in a "data" array inside the response
                                // data; fastjson maps each element onto a ShareInfo.
                                JSONArray info = data.getJSONArray("data");

                                List<ShareInfo> shareInfoList = JSON.parseArray(info.toString(), ShareInfo.class);
                                // The parsed entries are copied into a separate final list here,
                                // off the main thread, so the shared list itself is only touched
                                // inside the Runnable below.
                                final ArrayList<ShareInfo> infoArrayList = new ArrayList<>();
                                infoArrayList.addAll(shareInfoList);

                                    // Contents are replaced in place rather than by assigning a
                                    // new list, because the adapter holds this object. The sort
                                    // keeps the same order as onCreate, and an empty data array
                                    // leaves an empty list. The client answers on a worker thread,
                                    // so the list and the view change on the main thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            shareInfoArrayList.clear();
                                            shareInfoArrayList.addAll(infoArrayList);
                                            Collections.sort(shareInfoArrayList);
                                            shareAdapter.notifyDataSetChanged();
                                        }
                                    });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }
                });
    }

    /**
     * Adds nothing to message handling; it exists so that callbacks can post Runnables to the main
     * thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate also picks up changes made while this screen was
        // in the background.
        ShareManage();
    }

    /**
     * A short toast; the QR-code request uses it to report failures.
     */
    public void shortTips(String strTips) {
        Toast.makeText(this, strTips, Toast.LENGTH_SHORT).show();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A "DESTROY" broadcast must carry "nowCheckDevIotID", because it is compared without
            // a null check. When it names this screen's device, MainActivity's singleton shows its
            // add-device window.
            if (action.equals("DESTROY")) {
                String strDevID = intent.getStringExtra("nowCheckDevIotID");
                if (strDevID.equals(strIotID)) {
                    MainActivity.getInstance().showAreaAddWindowAddDevice(context);
                }
            }
            // A network-state broadcast closes any loading dialog still open, so a request that is
            // still pending does not leave it on screen.
            if (action.equals("NETWORK_STATE")) {
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with reciverBand in onCreate; it removes both registrations of the receiver.
        unregisterReceiver(mBroadcastReceiver);
    }
}
