/*
 * Runs the screen for adding combo Bluetooth/Wi-Fi devices: it shows the current Wi-Fi SSID and a
 * password field, and while resumed it lists nearby devices that match the B36 combo product.
 * Tapping a list entry sets nowSelectBLEDev and starts one of two paths. Devices already online
 * are bound right away. Other devices are first logged in over Bluetooth through startSubDevLogin;
 * then 0x04 devices are bound and 0x03 devices are Wi-Fi-provisioned by wifiConnect before
 * binding. The steps share loadingDialog, the iFirstBind retry budget, the 90-second toggTimer and
 * mhandler, whose delayed steps onDestroy cancels. A connectivity receiver keeps the SSID field
 * current.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.devicecenter.api.add.AddDeviceBiz;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.add.IAddDeviceListener;
import com.aliyun.alink.business.devicecenter.api.add.LinkType;
import com.aliyun.alink.business.devicecenter.api.add.ProvisionStatus;
import com.aliyun.alink.business.devicecenter.api.add.RegionInfo;
import com.aliyun.alink.business.devicecenter.api.config.ProvisionConfigCenter;
import com.aliyun.alink.business.devicecenter.api.config.ProvisionConfigParams;
import com.aliyun.alink.business.devicecenter.api.discovery.DiscoveryType;
import com.aliyun.alink.business.devicecenter.api.discovery.IDeviceDiscoveryListener;
import com.aliyun.alink.business.devicecenter.api.discovery.LocalDeviceMgr;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.linksdk.tmp.service.DevService;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.iot.aep.component.router.Router;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.framework.AActivity;
import com.aliyun.iot.ilop.demo.view.LoadingDialog;
import com.elvitix.hlksw16nb.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Holds the whole add-device flow; SDK and network callbacks switch to the main thread with
 * runOnUiThread, ThreadTools or mhandler before touching views or the dialog.
 */
public class SmartLinkActivity extends AActivity {
    private ImageView m_imgPwd;
    private boolean showPwd = false;
    private TextView m_tvSSID;
    private EditText m_edPwd;
    private Button m_btnConfig;

    private LinearLayout m_llParent;

    /**
     * SSID and PWD are re-read from the views right before each use (config button, list click,
     * onProvisionPrepare), so they hold the last read value rather than a live one.
     */
    private String SSID;
    private String PWD;
    private TextView m_tvChangeWifi;
    /**
     * One progress dialog is shared by login, provisioning and binding; each failure or timeout
     * path dismisses it, and the success path ends by finishing the activity.
     */
    private LoadingDialog loadingDialog = null;
    private BLEDiscoverAdapter bleDiscoverAdapter;
    /**
     * Backs bleDiscoverAdapter; it is emptied on each onResume and keyed by MAC in onDeviceFound,
     * so a MAC appears at most once.
     */
    private ArrayList<BLEDeviceInfo> bleDeviceInfoArrayList = new ArrayList<>();

    //用户当前选择的设备
    private BLEDeviceInfo nowSelectBLEDev = null;

    /**
     * Timeout timer for the Wi-Fi provisioning window; it is null whenever no window is being
     * timed.
     */
    private Timer toggTimer;
    /**
     * Bind retry budget: callers set it to 2 and each bindDeviceInternal call decrements it first.
     * Trace: 2 → first call makes 1 → failure, 1 > 0 so retry after 3 s → second call makes 0 →
     * failure, 0 is not > 0 so toast and dismiss; at most two attempts.
     */
    private int iFirstBind=0;
    /**
     * Created when the activity is built on the main thread, so runnables posted here run there;
     * it carries the delayed binds and retries that onDestroy clears.
     */
    Handler mhandler = new Handler();

    /**
     * Wires the views, registers the connectivity receiver that onDestroy unregisters, fills the
     * SSID once, sets up the device list and its click handling, then checks Bluetooth.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airkiss);

        // Touches outside the dialog cannot dismiss it, so it stays up until a step of the flow
        // closes it.
        loadingDialog = new LoadingDialog(this, R.style.dialog_style);
        loadingDialog.setCanceledOnTouchOutside(false);
        m_imgPwd = (ImageView) findViewById(R.id.imgPwdState);
        m_tvSSID = (TextView) findViewById(R.id.tvSSID);
        m_edPwd = (EditText) findViewById(R.id.edPwd);
        m_btnConfig = (Button) findViewById(R.id.tvConfig);
        m_llParent = (LinearLayout) findViewById(R.id.llParent);

        // Only checks that a password was entered and logs; provisioning is started from the
        // device list, not by this button.
        m_btnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSID = m_tvSSID.getText().toString();
                PWD = m_edPwd.getText().toString();
                if (PWD.equals("")) {
                    hintRegister(getString(R.string.xitong_tishi),
                            getString(R.string.kong_mima));
                    return;
                } else {
                    Log.e("AKeyConfigActivity", "开始配置！");
                }
            }
        });

        View m_btnBack = findViewById(R.id.btnBack);
        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tapping the background hides the soft keyboard opened by the password field.
        m_llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        m_tvChangeWifi = (TextView) findViewById(R.id.tvChangeWifi);
        // 给TextView指定文本
        m_tvChangeWifi.setText(Html.fromHtml("<u>" + getString(R.string.geng_huan) + "</u>"));
        m_tvChangeWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        //注册广播，监听网络变化
        IntentFilter filter = new IntentFilter();
        // This action string is the value of ConnectivityManager.CONNECTIVITY_ACTION, which
        // myNetReceiver checks for.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(myNetReceiver, filter);
        // Fills the SSID field once at startup; later network changes reach it only through
        // myNetReceiver.
        getWifiSSid();


        //设备列表
        RecyclerView rvDevice = (RecyclerView) findViewById(R.id.rv_device);
        // Shows the discovered devices as a vertical, non-reversed list.
        rvDevice.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        //设备列表
        bleDiscoverAdapter = new BLEDiscoverAdapter(this, bleDeviceInfoArrayList);
        rvDevice.setAdapter(bleDiscoverAdapter);

        //设置列表点击事件
        bleDiscoverAdapter.setOnItemClick(new BLEDiscoverAdapter.OnItemClick() {
            @Override
            public void setOnItemClick(View v, int position) {
                //如果是ble配网类型(0x03)的设备，要先获取wifi名称和密码。
                if (bleDeviceInfoArrayList.get(position).getDiscoveryType() == DiscoveryType.COMBO_SUBTYPE_0X03_DEVICE) {
                    SSID = m_tvSSID.getText().toString();
                    PWD = m_edPwd.getText().toString();
                    if (SSID.equals("") || PWD.equals("")) {
                        Toast.makeText(SmartLinkActivity.this, getString(R.string.luyou_xinxi), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                nowSelectBLEDev = bleDeviceInfoArrayList.get(position);
                //如果是可以直接绑定的设备
                if (nowSelectBLEDev.getDiscoveryType() == DiscoveryType.LOCAL_ONLINE_DEVICE) {
                    final String productKey = nowSelectBLEDev.getDeviceInfo().productKey;
                    final String deviceName = nowSelectBLEDev.getDeviceInfo().deviceName;

                    // Grants the two-attempt bind budget before the first call.
                    iFirstBind = 2;
                    bindDeviceInternal(productKey, deviceName);
                } else {
                    //设备上线
                    startSubDevLogin();
                }
            }
        });

        //检测并开启蓝牙
        initBLE();
    }

    /**
     * Requires a Bluetooth adapter: without one it shows a toast and finishes the activity. If
     * Bluetooth is off it calls enable(), which returns at once without waiting for the radio to
     * come on.
     */
    private void initBLE() {
        //-- 初始化蓝牙适配器， 使用蓝牙适配器对象
        //-- BluetoothManager 在API >=18 上可用
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        //-- 本地设备不支持蓝牙
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.buzhichi_lanya), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //-- 蓝牙开启状态检测
        if(!mBluetoothAdapter.isEnabled()){
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Logs the selected device in over Bluetooth using its discovered product key and MAC. The
     * listener's thread is not fixed, so the result is handled inside runOnUiThread. The product
     * key and device name returned in the result map, not the discovered ones, are passed on to
     * binding or provisioning.
     */
    private void startSubDevLogin() {
        loadingDialog.show();
        loadingDialog.updateStatusText(getString(R.string.shang_xian));
        //--执行子设备上线
        DevService.breezeSubDevLogin(nowSelectBLEDev.getDeviceInfo().productKey,
                nowSelectBLEDev.getDeviceInfo().mac,
                new DevService.ServiceListener() {
                    @Override
                    public void onComplete(final boolean isSuccess, final Object result) {
                        Log.e("startSubDevLogin", "bluetooth device connect result: status:" + isSuccess + " bundle:" + result);
                        SmartLinkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //-- 判断子设备上线
                                if (isSuccess && result instanceof Map) {
                                    Log.e("startSubDevLogin", "comboSubDeviceAuthen,LoginWithSuccess!!!");

                                    Map map = (Map) result;
                                    final String deviceName = map.get("bundlekey_devicename").toString();
                                    final String productKey = map.get("bundlekey_productkey").toString();

                                    Log.e("startSubDevLogin", "bluetooth device login dn->" + deviceName + " pk->" + productKey);
                                    Log.e("startSubDevLogin", "comboDeviceStartBindBle");
                                    Toast.makeText(SmartLinkActivity.this, nowSelectBLEDev.getDeviceInfo().mac + getString(R.string.shangxian_chenggong), Toast.LENGTH_SHORT).show();

                                    //-------------------------判断设备添加的类型------------------------
                                    //--- 如果是蓝牙直连设备(0x04)------------------------------------
                                    if (nowSelectBLEDev.getDiscoveryType() == DiscoveryType.COMBO_SUBTYPE_0X04_DEVICE) {
                                        SmartLinkActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mhandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        iFirstBind = 2;
                                                        bindDeviceInternal(productKey, deviceName);
                                                    }
                                                }, 3000);
                                            }
                                        });
                                    } else if (nowSelectBLEDev.getDiscoveryType() == DiscoveryType.COMBO_SUBTYPE_0X03_DEVICE) {
                                        //--- 如果是ble配网设备(0x03)-------------------------------------
                                        SmartLinkActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 0x03 devices move on to Wi-Fi provisioning with
                                                // the selected MAC and the key and name from login.
                                                wifiConnect("", nowSelectBLEDev.getDeviceInfo().mac,
                                                        productKey, deviceName);
                                            }
                                        });
                                    }
                                } else {
                                    //-- 上线失败
                                    Log.e("startSubDevLogin", "comboSubDeviceAuthenLoginWithFailed");
                                    Log.e("startSubDevLogin", "breeze SubDevLogin error");
                                    Toast.makeText(SmartLinkActivity.this, getString(R.string.shangxian_shibai) + result, Toast.LENGTH_SHORT).show();
                                    loadingDialog.dismiss();
                                }
                            }
                        });
                    }
                });
    }

    //-- 进行设备绑定
    private void bindDeviceInternal(final String strPK,final String strDN)
    {
        // Retries reuse the dialog that is already showing; first calls open it.
        if(!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        loadingDialog.updateStatusText(getString(R.string.Combo_ban_ding));
        // The budget is spent before the request is sent, so the retry check in onFailure sees the
        // remaining count.
        iFirstBind--;

        //设置绑定请求参数
        Map<String, Object> parmas = new HashMap<>();
        // Binds to the current user the device identified by product key plus device name, through
        // the authenticated IoT API client.
        parmas.put("productKey", strPK);
        parmas.put("deviceName", strDN);
        // 定义请求
        IoTRequest request = new IoTRequestBuilder()
                .setPath("/awss/time/window/user/bind")
                .setApiVersion("1.0.8")
                .setAuthType("iotAuth")
                .setParams(parmas)
                .build();

        //-- 发送请求
        new IoTAPIClientFactory().getClient().send(request, new IoTCallback(){

            @Override
            public void onFailure(IoTRequest ioTRequest, Exception e) {
                Log.e("bind++","onFailure:" + e.getMessage());
                // Network failures are retried after 3 s through mhandler while budget remains;
                // the retry runs on the main thread and decrements the budget again.
                if(iFirstBind>0){
                    mhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("bind++","绑定失败，再试一次！");
                            bindDeviceInternal(strPK,strDN);
                        }
                    }, 3000);
                }else{
                    // Out of budget: the error shows in a toast and the dialog closes, both on the
                    // main thread because the callback thread is not fixed.
                    SmartLinkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SmartLinkActivity.this,"bind，onFailure:"+e.getMessage(),Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
                Log.e("bind++","onResponse:" + ioTResponse.toString());
                // A non-200 response code shows the code and message and ends the flow at once,
                // with no retry whatever budget remains.
                if (HttpURLConnection.HTTP_OK != ioTResponse.getCode()) {
                    Log.e("bind++","onResponse error:"+ioTResponse.getCode()+","+ioTResponse.getLocalizedMsg());
                    SmartLinkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SmartLinkActivity.this,"onResponse:"+ioTResponse.getCode()+","+ioTResponse.getLocalizedMsg(),Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                        }
                    });
                    return;
                }
                // The values read from the response data are not stored or passed on; only the
                // success outcome moves the flow forward.
                JSONObject jsonObject = (JSONObject)ioTResponse.getData();
                jsonObject.optString("iotId");

                jsonObject.optString("categoryKey");
                jsonObject.optString("pageRouterUrl");
                SmartLinkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SmartLinkActivity.this,getString(R.string.banding_chenggong),Toast.LENGTH_SHORT).show();

                        // Goes to the main page and finishes this screen, so Back does not return
                        // into a completed flow.
                        Router.getInstance().toUrl(SmartLinkActivity.this, "page/ilopmain");

                        finish();
                    }
                });
            }
        });
    }


    /**
     * 连接wifi设备请求
     */
    private void wifiConnect(final String strPD, String strMAC, final String strPK, final String strDN) {
        // Provisions a 0x03 device with Wi-Fi over Bluetooth, then binds it. The listener events
        // in order: onProvisionPrepare(type 1) reads the credentials and calls toggleProvision,
        // which starts the 90 s timer; a BLE scan success for ble_subtype_3 calls
        // continueProvision; onProvisionedResult stops the timer and provisioning, and on success
        // binds strPK/strDN after 3 s.
        if(!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        loadingDialog.updateStatusText(getString(R.string.kaishi_peiwang));
        Log.e("wifiConnect", "wifiConnect mac->" + strMAC);
        Log.e("wifiConnect", "comboDeviceStartDistributionNetwork");
        //-- 建立新的设备信息
        DeviceInfo deviceInfo = buildDeviceInfo(strMAC);
        //-- 更新配置参数
        ProvisionConfigParams params = new ProvisionConfigParams();
        // These settings are stored in ProvisionConfigCenter before startAddDevice begins.
        params.ignoreSoftAPRecoverWiFi = true;
        params.enableGlobalCloudToken = true;
        //modify configuration，will be used in addDevice
        ProvisionConfigCenter.getInstance().setProvisionConfiguration(params);

        //-- 开始配网
        AddDeviceBiz.getInstance().setDevice(deviceInfo);
        AddDeviceBiz.getInstance().startAddDevice(SmartLinkActivity.this, new IAddDeviceListener() {

            @Override
            public void onPreCheck(boolean passed, DCErrorCode dcErrorCode) {
                Log.e("startAddDevice", "onPreCheck：" + passed + " ,DCErrorCode：" + dcErrorCode.toString());
            }

            @Override
            public void onProvisionPrepare(int type) {
                // 需要输入wifi名称和密码
                if (type == 1) {
                    // Credentials are read fresh here, so edits made after tapping the device
                    // still reach provisioning.
                    SSID = m_tvSSID.getText().toString();
                    PWD = m_edPwd.getText().toString();

                    toggleProvision(SSID, PWD);
                }
            }

            @Override
            public void onProvisioning() {
                Log.e("startAddDevice", "onProvisioning：配网中！");
            }

            @Override
            public void onProvisionStatus(ProvisionStatus provisionStatus) {
                if (provisionStatus == null) {
                    return;
                }
                // Statuses are matched by code value rather than by object identity.
                if (provisionStatus.code() == ProvisionStatus.BLE_DEVICE_SCAN_SUCCESS.code()) {
                    Log.e("startAddDevice", "onProvisionStatus,BLE_DEVICE_SCAN_SUCCESS");
                    if (provisionStatus.getExtraParams() != null) {
                        String devType = (String) provisionStatus.getExtraParams().get("devType");
                        String bleMac = (String) provisionStatus.getExtraParams().get("ble_mac");
                        String prouctID = (String) provisionStatus.getExtraParams().get("productId");
                        Log.e("startAddDevice", "onProvisionStatus,devType->" + devType + " bleMac->" + bleMac + " prouctID->" + prouctID);
                        //扫描到 ble_subtype_3 设备后继续配网
                        if ("ble_subtype_3".equals(devType)) {
                            AddDeviceBiz.getInstance().continueProvision(null);
                        }
                    }
                }
            }

            @Override
            public void onProvisionedResult(final boolean isSuccess, final DeviceInfo deviceInfo, final DCErrorCode dcErrorCode) {
                String result;
                result = "onProvisionedResult. isSuccess:" + isSuccess + " deviceInfo:" + deviceInfo + " dcErrorCode:" + dcErrorCode;
                Log.e("startAddDevice", "onProvisionedResult:" + result);
                ThreadTools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs for both outcomes: it cancels the timer so timeOut cannot fire
                        // later, and it ends the add session.
                        stopToogle();
                        if (isSuccess) {
                            Log.e("startAddDevice", "toogle success");
                            Log.e("startAddDevice", "comboDeviceStartDistributionNetworkWithSuccess");
                            Toast.makeText(SmartLinkActivity.this, getString(R.string.peiwang_chenggong), Toast.LENGTH_SHORT).show();
                            //设置延迟3秒进行绑定
                            mhandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    iFirstBind = 2;
                                    bindDeviceInternal(strPK, strDN);
                                }
                            },3000);
                        } else {
                            loadingDialog.dismiss();
                            Log.e("startAddDevice", "comboDeviceStartDistributionNetworkWithFailed");
                            Toast.makeText(SmartLinkActivity.this, getString(R.string.pweiwang_shibai), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancels any running timer before starting a new one, so repeated prepare events leave only
     * one pending timeout. The 90-second send window matches the 90000 ms timer below.
     */
    private void toggleProvision(String ssid, String pwd) {
        // 取消当前的timer
        stopToogleTimer();
        //默认90秒发包
        AddDeviceBiz.getInstance().toggleProvision(ssid, pwd, 90);
        startToogleTimer();
    }

    /**
     * Can be called when no timer exists. The field is reset to null because a cancelled
     * java.util.Timer cannot schedule again, so startToogleTimer always builds a new one.
     */
    private void stopToogleTimer() {
        if (toggTimer != null) {
            toggTimer.cancel();
            toggTimer = null;
        }
    }

    /**
     * Schedules a one-shot task for 90000 ms on the Timer's own background thread; the task
     * switches to the UI thread before calling timeOut.
     */
    private void startToogleTimer() {
        toggTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // 切回UI线程处理超时
                ThreadTools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeOut();
                    }
                });
            }
        };
        toggTimer.schedule(task, 90000);
    }

    /**
     * Closes the dialog, reports the timeout and ends provisioning; stopToogle also clears the
     * timer that just fired.
     */
    private void timeOut() {
        Log.e("timeOut", "toogle time out");
        loadingDialog.dismiss();
        Toast.makeText(this, getString(R.string.pweiwang_chaoshi), Toast.LENGTH_SHORT).show();
        stopToogle();
    }

    /**
     * Shared by the provisioning result, timeOut and onDestroy; it stops the timer first, then the
     * add-device session.
     */
    private void stopToogle() {
        stopToogleTimer();
        AddDeviceBiz.getInstance().stopAddDevice();
    }

    /**
     * 构建 DeviceInfo 信息，需要根据自己的业务修改
     */
    private DeviceInfo buildDeviceInfo(String mac) {
        // Describes the target for AddDeviceBiz. Its devType equals the value onProvisionStatus
        // checks before calling continueProvision, and its link type is the ALI_BLE name.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.devType = "ble_subtype_3";
        deviceInfo.mac = mac;

        deviceInfo.linkType = LinkType.ALI_BLE.getName();
        RegionInfo region = new RegionInfo();
        region.shortRegionId = 0;
        deviceInfo.regionInfo = region;
        return deviceInfo;
    }

    private void showMessage(final String strMsg, final Boolean isDismissLoad) {
        // Posts to mhandler so the toast and optional dialog dismissal run on the main thread from
        // any caller thread. The toast uses the application context, not the activity.
        mhandler.post(new Runnable() {
            @Override
            public void run() {
                if (isDismissLoad) {
                    loadingDialog.dismiss();
                }
                // 提醒框
                Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows two toasts and writes whatever getWIFISSID returns into the field, including its
     * "unknown id" fallback.
     */
    private void getWifiSSid() {
        Toast.makeText(this, getString(R.string.huoqu_SSID_chenggong), Toast.LENGTH_SHORT).show();
        String SSid = "";
        SSid = getWIFISSID(this);
        Toast.makeText(this, getString(R.string.huoqu_SSID) + SSid, Toast.LENGTH_SHORT).show();
        m_tvSSID.setText(SSid);
    }

    /**
     * On a connectivity change with an available active network, a Wi-Fi network re-reads the SSID
     * into the field, and Ethernet or mobile are only logged. With no network, or one that is not
     * available, the field keeps its last SSID.
     */
    private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //如果相等的话就说明网络状态发生了变化
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        String SSId = "";
                        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        wifiMgr.getConnectionInfo();
                        SSId = getWIFISSID(SmartLinkActivity.this);
                        Log.e("网络监测", "当前网络为wifi，ssid=" + SSId);
                        m_tvSSID.setText(SSId);
                    } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        Log.e("网络监测", "当前网络2G");
                    } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Log.e("网络监测", "当前网络3G");
                    }
                }
            }
        }
    };


    /**
     * 设备发现
     */
    @Override
    protected void onResume() {
        super.onResume();
        //先清空当前列表
        bleDeviceInfoArrayList.clear();
        bleDiscoverAdapter.notifyDataSetChanged();

        // Listens for every DiscoveryType value; filtering happens per device in the callback.
        EnumSet enumSet = EnumSet.allOf(DiscoveryType.class);

        //--本地发现设备
        LocalDeviceMgr.getInstance().startDiscovery(this, enumSet, null, new IDeviceDiscoveryListener() {
            @Override
            public void onDeviceFound(DiscoveryType discoveryType, List<DeviceInfo> list) {
                Log.e("DeviceAddBusiness", "--发现设备--" + JSON.toJSONString(list));
                //-- 只处理 B36 Combo 产品的设备
                for (DeviceInfo deviceInfo : list) {
                    //-- 判断是否需要更新设备信息后的再添加到列表.
                    if ((deviceInfo.productId != null && deviceInfo.productId.equals(ProductInfo.TYPE_B36_COMBO.getStrProductID())) ||
                            (deviceInfo.productKey != null && deviceInfo.productKey.equals(ProductInfo.TYPE_B36_COMBO.getStrProductKey()))) {

                        // Both identifiers are set to the combo product's values, so a device
                        // found by product ID alone still carries the product key that login and
                        // binding read.
                        deviceInfo.productId = ProductInfo.TYPE_B36_COMBO.getStrProductID();
                        deviceInfo.productKey = ProductInfo.TYPE_B36_COMBO.getStrProductKey();

                        boolean isExistAdapter = false;
                        for (int i = 0; i < bleDeviceInfoArrayList.size(); i++) {
                            DeviceInfo info = bleDeviceInfoArrayList.get(i).getDeviceInfo();
                            //根据MAC地址判断当前搜索到的设备是否已经加载过
                            if (deviceInfo.mac.equals(info.mac)) {
                                //-- 已经加入到列表中了就更新设备信息, 不重复添加
                                bleDeviceInfoArrayList.set(i, new BLEDeviceInfo(discoveryType, deviceInfo));
                                bleDiscoverAdapter.notifyItemChanged(i);
                                isExistAdapter = true;
                                break;
                            }
                        }
                        if (!isExistAdapter) {
                            bleDeviceInfoArrayList.add(new BLEDeviceInfo(discoveryType, deviceInfo));
                            bleDiscoverAdapter.notifyDataSetChanged();
                        }

                    }
                }
            }
        });

    }

    /**
     * Stops the discovery that onResume starts, so returning to the screen runs a fresh scan into
     * a cleared list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //--停止发现设备
        LocalDeviceMgr.getInstance().stopDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //--注销网络变化广播
        unregisterReceiver(myNetReceiver);
        // Ends the provisioning, its 90 s timer and any delayed bind or retry of this screen.
        stopToogle();
        // The null token matches every pending runnable, so no delayed bind or retry runs after
        // the activity is destroyed.
        mhandler.removeCallbacksAndMessages(null);
    }

    //获取当前连接的wifi名称，Android 8.1 上通过网络信息获取
    public static String getWIFISSID(Activity mActivity) {
        // "unknown id" is returned only on Android 8.1, and only when no network is connected or
        // it has no extra info. On 8.1 the name comes from the active network's extra info; every
        // other version reads WifiInfo.
        String ssid = "unknown id";

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {

            WifiManager mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            WifiInfo info = mWifiManager.getConnectionInfo();

            // Below KitKat the SSID is returned unchanged; from KitKat on the quotes are stripped,
            // e.g. "\"HomeNet\"" becomes HomeNet.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return info.getSSID();
            } else {
                return info.getSSID().replace("\"", "");
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            ConnectivityManager connManager = (ConnectivityManager) mActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getExtraInfo() != null) {
                    return networkInfo.getExtraInfo().replace("\"", "");
                }
            }
        }
        return ssid;
    }

    private void hintRegister(String title, String tips) {
    }

}
