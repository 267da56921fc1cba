/*
 * Shows and edits the settings of one device: its name, control password, memory switch, removal,
 * share list, NB signal strength, restart and firmware upgrade. onCreate reads the device name,
 * state, iotId and entry source from the Intent. Source 2 sends rename, removal, sharing and
 * upgrade checks through cloud IoT API requests; any other source sends rename and removal through
 * HttpUtl. Device commands are built by CreateCmdHelper and sent with WIFISendDataHelper, and
 * their replies come back as EventBus DataMessageInfo events, keyed by a code string, that update
 * the views. Removal ends the page with result 999, and restart or upgrade ends it with result
 * 888.
 */
package com.aliyun.iot.sw16nb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.HomeTabFragment;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.ilop.demo.view.LoadingDialog;
import com.aliyun.iot.sw16nb.dao.FirmwareInfo;
import com.aliyun.iot.sw16nb.data.CreateCmdHelper;
import com.aliyun.iot.sw16nb.data.DataAnalysisHelper;
import com.aliyun.iot.sw16nb.data.DeviceStateInfo;
import com.aliyun.iot.sw16nb.data.ShareInfo;
import com.aliyun.iot.sw16nb.data.WIFISendDataHelper;
import com.aliyun.iot.sw16nb.http.HttpUtl;
import com.aliyun.iot.sw16nb.https.HttpHelperByUser;
import com.aliyun.iot.sw16nb.view.AreaAddWindow;
import com.aliyun.iot.sw16nb.view.AreaAddWindowUpdatePwd;
import com.aliyun.iot.sw16nb.view.AreaDownloadFirmwareWindow;
import com.aliyun.iot.sw16nb.view.AreaOTAProgressWindow;
import com.aliyun.iot.sw16nb.view.AreaRandomNumberWindow;
import com.aliyun.iot.sw16nb.view.AreaWindowRestartDevice;
import com.aliyun.iot.sw16nb.view.CheckPwdDialog;
import com.elvitix.hlksw16nb.R;
import com.zalleLia.data.DataMessageInfo;
import com.zalleLia.data.WIFIMessageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import smartyigeer.util.BaseVolume;

/**
 * 设备的更多设置页面
 */
public class SetEvenMoreActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the most recently created page so code with no reference to it can reach it through
     * getInstance; it is assigned in onCreate, and the OTA result dialogs below use it as their
     * context.
     */
    private static SetEvenMoreActivity setEvenMoreActivity;
    private String TAG = SetEvenMoreActivity.class.getSimpleName();
    private String strNowDevIotIName = "";//当前设备的名称
    private RelativeLayout rlChangeName;//修改名称用的布局
    private TextView tvName;//显示当前设备名称的文本框
    private RelativeLayout rlChangePWD;//修改密码用的布局
    private ImageView imgSwitchKeep;//记忆开关
    /**
     * Hex form of the new control password, kept until the device's 2B reply arrives and it is
     * stored.
     */
    public String strNowUpdatePwd = "";
    public String strNowDevIotID = "";//当前的设备的ID
    /**
     * Set when a password change is sent from changePWD so that a 2B reply is acted on only for
     * that change; cleared when the reply is handled.
     */
    public boolean isChangePWD = false;//是否修改过密码
    private LoadingDialog loading;
    private TextView tvDeviceID;
    private TextView tvVersionInfo;//显示版本号的文本框
    private TextView tvShareManagement;//分享管理
    /**
     * Device state snapshot from the Intent, replaced from DataAnalysisHelper whenever a 1F or 3F
     * reply arrives.
     */
    private DeviceStateInfo strDeviceStateInfo;//当前设备的信息
    private TextView tvDelete;
    /**
     * Hex password entered in the second-round check dialog, saved when the 31 reply arrives.
     */
    private String strNewCheckPwd = "";
    private TextView tvLeft;//返回页面
    /**
     * Entry source from the Intent, default 1; the value 2 selects the cloud API paths and shows
     * sharing and upgrade state.
     */
    private int from = 1;//进入当前页面的来源
    private RelativeLayout rlNBSignal;//NB信号强度用得布局
    private TextView tvNBSignal;//NB信号强度文本框
    /**
     * Computed once in initUI from the device version; it gates the signal and restart rows, the
     * signal query in onResume and the handling of 3E and 3D replies.
     */
    private boolean signalVersion = false;//是否支持NB版本
    private TextView tvRestartDevice;//重启设备
    private AreaWindowRestartDevice OTASucceedDialog;//OTA升级成功弹窗
    private AreaWindowRestartDevice OTAFailDialog;//OTA升级失败弹窗
    private RelativeLayout rlSendOTA;
    private ImageView imgRedCircleRobot;//OTA云端是否有最新固件的图标
    /**
     * Copied from ControlDeviceActivity in initUI; while it is null no upgrade can be offered or
     * checked.
     */
    private FirmwareInfo firmwareInf;//最新的固件信息
    private AreaOTAProgressWindow areaOTAProgressWindow;//显示OTA升级进度的弹窗
    /**
     * Created only when an upgrade is confirmed; while it is null, 3C progress replies are
     * ignored.
     */
    private Handler handlerDownload;
    /**
     * Watchdog task that sends a 1E query when no progress reply has arrived within three minutes.
     */
    private Runnable runnableDownload;
    private ImageView imgType;//显示什么类型的设备
    /**
     * Sent back in the result Intent after a successful removal.
     */
    private boolean destruction = false;//是否移除了设备

    public static SetEvenMoreActivity getInstance() {
        return setEvenMoreActivity;
    }

    /**
     * Extras are read before initUI because the views are filled from them, and strDeviceStateInfo
     * must not be null since initUI dereferences it. EventBus registration comes after initUI
     * because the subscribers update views created there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_even_more);
        setEvenMoreActivity = this;
        strNowDevIotIName = getIntent().getStringExtra("strNowDevIotIName");
        strDeviceStateInfo = (DeviceStateInfo) getIntent().getSerializableExtra("strDeviceStateInfo");
        strNowDevIotID = getIntent().getStringExtra("iotId");
        from = getIntent().getIntExtra("from", 1);
        initUI();
        EventBus.getDefault().register(this);
        reciverBand();
    }

    /**
     * Binds views and click listeners, then decides from the device state and entry source which
     * rows appear and whether the upgrade row can be tapped.
     */
    private void initUI() {
        tvLeft = findViewById(R.id.tvLeft);
        tvLeft.setOnClickListener(this);
        rlChangeName = findViewById(R.id.rlChangeName);
        rlChangeName.setOnClickListener(this);
        tvName = findViewById(R.id.tvName);
        tvName.setText(strNowDevIotIName);
        rlChangePWD = findViewById(R.id.rlChangePWD);
        rlChangePWD.setOnClickListener(this);
        imgSwitchKeep = findViewById(R.id.imgSwitchKeep);
        imgSwitchKeep.setOnClickListener(this);
        tvDeviceID = findViewById(R.id.tvDeviceID);
        tvVersionInfo = findViewById(R.id.tvVersionInfo);
        tvShareManagement = findViewById(R.id.tvShareManagement);
        tvShareManagement.setOnClickListener(this);
        tvDelete = findViewById(R.id.tvDelete);
        tvDelete.setOnClickListener(this);
        imgType = findViewById(R.id.imgType);
        //NB信号强度的布局
        rlNBSignal = findViewById(R.id.rlNBSignal);
        tvNBSignal = findViewById(R.id.tvNBSignal);
        tvRestartDevice = findViewById(R.id.tvRestartDevice);
        tvRestartDevice.setOnClickListener(this);

        rlSendOTA = findViewById(R.id.rlSendOTA);
        rlSendOTA.setOnClickListener(this);
        imgRedCircleRobot = findViewById(R.id.imgRedCircleRobot);
        //判断当前版本是否支持NB，默认设置为false
        if (strDeviceStateInfo.getIVersionCode() >= 1) {
            if (strDeviceStateInfo.getIVersionCode() > 1) {
                signalVersion = true;
            } else {
                if (strDeviceStateInfo.getIVersionNormal() >= 0) {
                    if (strDeviceStateInfo.getIVersionNormal() > 0) {
                        signalVersion = true;
                    } else {
                        if (strDeviceStateInfo.getIVersionSecond() >= 16) {
                            signalVersion = true;
                        }
                    }
                }
            }
        }
        if (signalVersion) {
            rlNBSignal.setVisibility(View.VISIBLE);
            tvRestartDevice.setVisibility(View.VISIBLE);
        } else {
            rlNBSignal.setVisibility(View.GONE);
            tvRestartDevice.setVisibility(View.GONE);
        }
        loading = new LoadingDialog(this, R.style.dialog_style);
        // For source 2 the displayed ID comes from the home list, and an owned value other than 1
        // hides both share management and password change.
        if (from == 2) {
            tvShareManagement.setVisibility(View.VISIBLE);
            tvDeviceID.setText(HomeTabFragment.getInstance().getDeviceNameByIotID(strNowDevIotID));
            if (HomeTabFragment.getInstance().getDeviceNameByOwned(strNowDevIotID) != 1) {
                tvShareManagement.setVisibility(View.GONE);
                rlChangePWD.setVisibility(View.GONE);
            }
        } else {
            tvShareManagement.setVisibility(View.GONE);
            // The NB path shows the stored iotId without its first character, e.g. a 16-character
            // id shows its last 15.
            tvDeviceID.setText(strDeviceStateInfo.getStrIotID().substring(1, strDeviceStateInfo.getStrIotID().length()));
        }
        changeSwitchUI();
        // Reads the firmware record held by the control page, so that page's instance must exist
        // when this page opens.
        firmwareInf = ControlDeviceActivity.Companion.getInstance().firmwareInfo;
        if (from == 2) {
            if (firmwareInf != null) {
                //显示该设备是否可以OTA升级,隐藏或者显示图标红点
                if (BaseVolume.INSTANCE.canOTAUpdate(strDeviceStateInfo, firmwareInf.getFile_name())) {
                    imgRedCircleRobot.setVisibility(View.VISIBLE);
                    // Only the first nine characters of the version string are shown, so it must
                    // be at least nine characters long.
                    tvVersionInfo.setText(getString(R.string.ke_shenji) + "  " + strDeviceStateInfo.getVersionInfo().substring(0, 9));
                    rlSendOTA.setEnabled(true);
                } else {
                    imgRedCircleRobot.setVisibility(View.GONE);
                    Log.e(TAG, "initUI: 固件版本" + strDeviceStateInfo.getVersionInfo());
                    tvVersionInfo.setText(strDeviceStateInfo.getVersionInfo().substring(0, 9));
                    rlSendOTA.setEnabled(false);
                }
            }
        } else {
            // Sources other than 2 never offer an upgrade: no red dot and a disabled row.
            imgRedCircleRobot.setVisibility(View.GONE);
            Log.e(TAG, "initUI: 固件版本" + strDeviceStateInfo.getVersionInfo());
            tvVersionInfo.setText(strDeviceStateInfo.getVersionInfo().substring(0, 9));
            rlSendOTA.setEnabled(false);
        }
        // Created once and reused for every upgrade attempt; whether it is showing is what the
        // reply handlers and OTAFailure use to tell that an upgrade is in progress.
        areaOTAProgressWindow = new AreaOTAProgressWindow(this, R.style.Dialogstyle);
    }

    /**
     * One receiver is registered under two filters; the single unregisterReceiver call in
     * onDestroy removes both registrations.
     */
    private void reciverBand() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DESTROY");
        registerReceiver(mBroadcastReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("NETWORK_STATE");
        registerReceiver(mBroadcastReceiver, intentFilter2);
    }

    /**
     * Dispatches taps by view id; most branches open a dialog or send a device command whose reply
     * is handled in onReceiveMessageInfo.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlChangeName://修改名称
            {
                if (from == 2) {
                    reSetName(strDeviceStateInfo);
                } else {
                    NBReSetName(strNowDevIotIName);
                }
            }
            break;
            case R.id.rlChangePWD: {
                changePWD();
            }
            break;
            case R.id.imgSwitchKeep://切换记忆开关的状态
            {
                // The loading dialog stays up until a 1F or 3F reply or a NETWORK_STATE broadcast
                // dismisses it.
                loading.show();
                // Sends the inverse of the current keep state; the switch image changes only after
                // the device reply refreshes the state.
                String strCode = CreateCmdHelper.Companion.getCmdCtrResetKeepState(
                        !strDeviceStateInfo.isKeepState(), strNowDevIotID);
                WIFISendDataHelper.Companion.getInstance().StartSendData(strNowDevIotID, strCode, true);
            }
            break;
            case R.id.tvLeft: {
                finish();
            }
            break;
            case R.id.tvDelete: {
                // Source 2 unbinds through the cloud API by iotId; any other source unbinds
                // through the NB service by the iotId stored in the device state.
                if (from == 2) {
                    removeDeviceByIotID(strNowDevIotID);
                } else {
                    NBRemoveDeviceByIotID(strDeviceStateInfo.getStrIotID());
                }

            }
            break;
            case R.id.tvShareManagement: {
                ShareManage();
            }
            break;
            case R.id.tvRestartDevice: {
                onRestartDevice();
            }
            break;
            case R.id.rlSendOTA: {
                // An upgrade is offered only when firmware is known and characters 2 to 7 of the
                // device version differ from characters 7 to 12 of the firmware file name; equal
                // slices do nothing.
                if (firmwareInf != null) {
                    if (!strDeviceStateInfo.getVersionInfo().substring(2, 8).equals(firmwareInf.getFile_name().substring(7, 13))) {
                        // The size text divides the file size by 1024 and rounds it, e.g. 204800
                        // becomes 200KB.
                        OTAUpgrade(firmwareInf.getFile_name().substring(7, 13), Math.round(firmwareInf.getFile_size() / 1024) + "KB");
                    }
                }
            }
            break;
        }
    }

    /**
     * Opens a name dialog prefilled with the current name and, on confirm, sets the device
     * nickname through the cloud API.
     */
    private void reSetName(final DeviceStateInfo deviceInfoBean) {
        AreaAddWindow addWindow = new AreaAddWindow(SetEvenMoreActivity.this, R.style.Dialogstyle, getString(R.string.chong_mingming), new AreaAddWindow.PeriodListener() {
            @Override
            public void refreshListener(final String strNewName) {
                // An unchanged name and an empty name are both rejected with a toast before any
                // request is built.
                if (strNewName.equals(strNowDevIotIName)) {
                    showToast(getString(R.string.xin_mingcheng));
                    return;
                }
                if (strNewName.equals("")) {
                    showToast(getString(R.string.mingcheng_bukong));
                    return;
                } else {
                    //修改设备昵称
                    Map<String, Object> params = new HashMap<>();
                    // groupId is sent as null; only iotId and nickName carry values.
                    params.put("groupId", null);
                    params.put("iotId", deviceInfoBean.getStrIotID());
                    params.put("nickName", strNewName);
                    final IoTRequest request = new IoTRequestBuilder().setPath("/uc/setDeviceNickName")
                            .setScheme(Scheme.HTTPS).setApiVersion("1.0.2").setAuthType("iotAuth").setParams(params).build();
                    new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
                        @Override
                        public void onFailure(IoTRequest ioTRequest, Exception e) {
                            showToast(e.getMessage());
                        }

                        @Override
                        public void onResponse(IoTRequest request, IoTResponse response) {
                            final int code = response.getCode();
                            final String localizeMsg = response.getLocalizedMsg();
                            // Any code other than 200 shows the server's localized message, and
                            // the displayed name stays as it was.
                            if (code != 200) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(localizeMsg);
                                    }
                                });
                            } else {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success the label and field take the new name, and it
                                        // is broadcast under the action changeNowDevIotIName with
                                        // extra NowDevIotIName.
                                        showToast(getString(R.string.xiugai_chenggong));
                                        tvName.setText(strNewName);
                                        strNowDevIotIName = strNewName;
                                        Intent intent = new Intent("changeNowDevIotIName");
                                        intent.putExtra("NowDevIotIName", strNowDevIotIName);
                                        sendBroadcast(intent);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void closeListener() {

            }
        }, strNowDevIotIName, false);
        addWindow.show();
    }

    /**
     * @param strName 当前的名称
     */
    private void NBReSetName(final String strName) {
        AreaAddWindow addWindow = new AreaAddWindow(SetEvenMoreActivity.this, R.style.Dialogstyle, getString(R.string.chong_mingming), new AreaAddWindow.PeriodListener() {
            @Override
            public void refreshListener(final String strNewName) {
                // Same dialog as reSetName, but an unchanged name returns silently here, with no
                // toast.
                if (strNewName.equals(strName)) {
                    return;
                }
                // An empty name shows a toast and sends nothing.
                if (strNewName.equals("")) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.xin_mingcheng));
                        }
                    });
                    return;
                } else {
                    // The name is saved through HttpUtl with the numeric id from the device state,
                    // not the iotId.
                    HttpUtl.getInstance().updateMacName(null, strDeviceStateInfo.getId(), strNewName, new HttpHelperByUser.HttpHelperCallBack() {
                        @Override
                        public void onSuccess(int code, Object object) {
                            // On success the same label update and changeNowDevIotIName broadcast
                            // as in reSetName follow.
                            tvName.setText(strNewName);
                            strNowDevIotIName = strNewName;
                            Intent intent = new Intent("changeNowDevIotIName");
                            intent.putExtra("NowDevIotIName", strNowDevIotIName);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // Errors are shown as code:message.
                            showToast(code + ":" + msg);
                        }
                    });
                }
            }

            @Override
            public void closeListener() {

            }
        }, strName, false);
        addWindow.show();
    }


    /**
     * Prefills the password dialog with the device's current control password, turning its stored
     * hex form into four decimal digits, then sends the new password as a device command.
     */
    private void changePWD() {
        String strCode = DataAnalysisHelper.Companion.getInstance().getDevStateByMac(strDeviceStateInfo.getStrIotID()).getStrCtrPwdHex();
        // Each two-hex-digit byte becomes two decimal digits, e.g. stored 0C22 gives 12 and 34, so
        // the dialog shows 1234. The stored hex must be at least four characters, and each byte
        // gives two digits only while it is below 100.
        String strPwd = String.format("%02d%02d", Integer.parseInt(strCode.substring(0, 2), 16), Integer.parseInt(strCode.substring(2, 4), 16));
        if (strPwd.length() < 4) {
            if (strPwd.length() == 2) {
                strPwd = "00" + strPwd;
            }
            if (strPwd.length() == 3) {
                strPwd = "0" + strPwd;
            }
        }
        AreaAddWindowUpdatePwd addWindow = new AreaAddWindowUpdatePwd(this, R.style.dialog_style, new AreaAddWindowUpdatePwd.PeriodListener() {
            @Override
            public void refreshListener(String strNewUpdatePwd) {
                // isChangePWD marks the change as pending so that the 2B reply handler stores the
                // new value.
                loading.show();
                isChangePWD = true;
                // The reverse conversion, two decimal digits per byte: 1234 becomes 0C22. The hex
                // form is kept for the 2B reply, while the command itself is built from the
                // decimal string.
                strNowUpdatePwd = String.format("%02X", Integer.parseInt(strNewUpdatePwd.substring(0, 2)));
                strNowUpdatePwd += String.format("%02X", Integer.parseInt(strNewUpdatePwd.substring(2, 4)));
                String Code = CreateCmdHelper.Companion.getCmdSetCtrPwd(strNewUpdatePwd, strDeviceStateInfo.getStrIotID());
                WIFISendDataHelper.Companion.getInstance().StartSendData(strDeviceStateInfo.getStrIotID(), Code, true);
            }

        }, strPwd);
        addWindow.show();
    }

    /**
     * Sends a 3E signal query on every resume when the device supports it; the value is shown when
     * the reply arrives.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (signalVersion) {
            String Code = CreateCmdHelper.Companion.getCmdQueryDataByTypeNumber("3E", -1, strNowDevIotID);
            WIFISendDataHelper.Companion.getInstance().StartSendData(strNowDevIotID, Code, true);
        }
    }

    /**
     * 改变开关按钮的显示的状态
     */
    public void changeSwitchUI() {
        if (strDeviceStateInfo.isKeepState()) {
            imgSwitchKeep.setImageResource(R.drawable.img_switch_open);
        } else {
            imgSwitchKeep.setImageResource(R.drawable.img_switch_close);
        }
    }

    /**
     * Fetches the device's binding list from /uc/listBindingByDev and opens
     * ShareManagerInfoActivity with the list, nickname, displayed device ID and iotId.
     */
    private void ShareManage() {
        Map<String, Object> params = new HashMap<>();
        params.put("iotId", strNowDevIotID);
        IoTRequest request = new IoTRequestBuilder()
                .setPath("/uc/listBindingByDev")
                .setApiVersion("1.0.2")
                .setAuthType("iotAuth")
                .setParams(params)
                .build();

        new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest ioTRequest, Exception e) {
                showToast(e.getMessage());

            }

            @Override
            public void onResponse(IoTRequest request, final IoTResponse response) {
                int code = response.getCode();
                final String localizeMsg = response.getLocalizedMsg();
                if (code != 200) {
                    showToast(localizeMsg);
                } else {
                    // The response data must be a JSONObject holding a data array, which fastjson
                    // turns into ShareInfo items; a missing array ends in the JSONException branch
                    // and no page opens.
                    JSONObject jsonObject = (JSONObject) response.getData();
                    try {
                        List<ShareInfo> shareList = JSON.parseArray(jsonObject.getJSONArray("data").toString(), ShareInfo.class);
                        final Intent intent = new Intent(SetEvenMoreActivity.this, ShareManagerInfoActivity.class);
                        // Copied into an ArrayList so it can be put as an Intent extra.
                        ArrayList<ShareInfo> listS = new ArrayList<>();
                        listS.addAll(shareList);
                        intent.putExtra("shareList", listS);
                        intent.putExtra("nickName", strNowDevIotIName);
                        intent.putExtra("deviceID", HomeTabFragment.getInstance().getDeviceNameByIotID(strNowDevIotID));
                        intent.putExtra("deviceIotID", strNowDevIotID);
                        // The page opens either way; with one binding or fewer, a toast is also
                        // shown.
                        if (shareList.size() > 1) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(intent);
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(intent);
                                    showToast(getString(R.string.meiyou_banding));
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 重启当前设备
     */
    private void onRestartDevice() {
        // Asks for confirmation and then sends the 3D command; the device's 3D reply closes this
        // page with result 888.
        AreaWindowRestartDevice restartDevice = new AreaWindowRestartDevice(SetEvenMoreActivity.this, R.style.Dialogstyle, getString(R.string.chongqi_shebei_tishi), new AreaWindowRestartDevice.PeriodListener() {
            @Override
            public void refreshListener() {
                String str = CreateCmdHelper.Companion.getCmdQueryDataByTypeNumber("3D",
                        -1, strNowDevIotID);
                WIFISendDataHelper.Companion.getInstance().StartSendData(strNowDevIotID, str, true);
            }

            @Override
            public void cancelListener() {

            }
        }, false, "", "");
        restartDevice.show();
    }

    /**
     * 删除设备
     */
    private void removeDeviceByIotID(final String strIotID) {
        // Removal goes through the random-number confirmation window before removeDevice runs.
        AreaRandomNumberWindow randomNumber = new AreaRandomNumberWindow(this, R.style.Dialogstyle, new AreaRandomNumberWindow.PeriodListener() {
            @Override
            public void refreshListener() {
                removeDevice(strIotID);
            }

            @Override
            public void cancelListener() {

            }
        }, getString(R.string.shanchu_gaishebei));
        randomNumber.show();
    }

    /**
     * Unbinds the account from the device through /uc/unbindAccountAndDev; a code other than 200
     * only shows the server message.
     */
    private void removeDevice(final String StrIotID) {
        Map<String, Object> params = new HashMap<>();
        params.put("iotId", StrIotID);

        final IoTRequest request = new IoTRequestBuilder()
                .setPath("/uc/unbindAccountAndDev")
                .setScheme(Scheme.HTTPS)
                .setApiVersion("1.0.2")
                .setAuthType("iotAuth")
                .setParams(params)
                .build();

        new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest ioTRequest, Exception e) {
                showToast(e.getMessage());
            }

            @Override
            public void onResponse(IoTRequest request, IoTResponse response) {
                final int code = response.getCode();
                final String localizeMsg = response.getLocalizedMsg();

                if (code != 200) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(localizeMsg);
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On success the saved control password for this device is blanked and
                            // its buffered state dropped, and then the page returns result 999
                            // with destruction true and the current name.
                            DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + StrIotID, "");
                            DataAnalysisHelper.Companion.getInstance().removeDevBufferByIotID(StrIotID);
                            destruction = true;
                            Intent intent = new Intent();
                            intent.putExtra("destruction", destruction);
                            intent.putExtra("name", strNowDevIotIName);
                            setResult(999, intent);
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Confirms, then unbinds through HttpUtl by the given id; success runs the same cleanup and
     * result 999 as removeDevice, keyed by the iotId in the device state.
     */
    private void NBRemoveDeviceByIotID(final String strIMEI) {
        AreaRandomNumberWindow randomNumber = new AreaRandomNumberWindow(this, R.style.Dialogstyle, new AreaRandomNumberWindow.PeriodListener() {
            @Override
            public void refreshListener() {
                HttpUtl.getInstance().unBindDevice(null, strIMEI, new HttpHelperByUser.HttpHelperCallBack() {
                    @Override
                    public void onSuccess(int code, Object object) {
                        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + strDeviceStateInfo.getStrIotID(), "");
                        DataAnalysisHelper.Companion.getInstance().removeDevBufferByIotID(strDeviceStateInfo.getStrIotID());
                        destruction = true;
                        Intent intent = new Intent();
                        intent.putExtra("destruction", destruction);
                        intent.putExtra("name", strNowDevIotIName);
                        setResult(999, intent);
                        finish();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        showToast(code + ":" + msg);
                    }
                });
            }

            @Override
            public void cancelListener() {
            }
        }, getString(R.string.shanchu_gaishebei));
        randomNumber.show();
    }


    /**
     * OTA升级确认弹窗
     *
     * @param strVersion 最新固件的版本
     * @param strSize    最新固件的大小
     */
    private void OTAUpgrade(final String strVersion, String strSize) {
        // Confirming sends the device a firmware download address, built from the sw16.firmware
        // system property or its default plus the firmware type id, then arms the watchdog and
        // shows the progress dialog reset to its start.
        AreaDownloadFirmwareWindow firmwareWindow = new AreaDownloadFirmwareWindow(SetEvenMoreActivity.this, R.style.Dialogstyle, strVersion, strSize, new AreaDownloadFirmwareWindow.PeriodListener() {
            @Override
            public void refreshListener() {
                WIFISendDataHelper.Companion.getInstance().sendOTAData(strNowDevIotID, System.getProperty("sw16.firmware", "http://firmware.example:9191") + "/photoServer/apiv2/downloadFirmware?typeId=" + firmwareInf.getType_id());
                // A new Handler and Runnable are created on each confirm; the 3C handler and
                // onDestroy cancel them through these fields.
                handlerDownload = new Handler();
                runnableDownload = new Runnable() {
                    @Override
                    public void run() {
                        String strCode = CreateCmdHelper.Companion.getCmdQueryDataByTypeNumber("1E", -1, strNowDevIotID);
                        WIFISendDataHelper.Companion.getInstance().StartSendData(strNowDevIotID, strCode, true);
                    }
                };
                // The watchdog fires after 180000 ms; each 3C reply pushes it back another three
                // minutes.
                handlerDownload.postDelayed(runnableDownload, 3 * 60 * 1000);
                areaOTAProgressWindow.show();
                areaOTAProgressWindow.initialize();
            }

            @Override
            public void cancelListener() {

            }
        });
        firmwareWindow.show();
    }

    /**
     * OTA升级失败的提示框
     */
    private void OTAFailure() {
        // Does nothing unless the progress dialog is showing, and dismisses that dialog first, so
        // later failure signals are ignored until another upgrade starts. Confirming the failure
        // dialog returns result 888 with restart true.
        if (areaOTAProgressWindow.isShowing()) {
            areaOTAProgressWindow.dismiss();
            OTAFailDialog = new AreaWindowRestartDevice(getInstance(), R.style.Dialogstyle, getString(R.string.gujian_shengji_chaoshi), new AreaWindowRestartDevice.PeriodListener() {
                @Override
                public void refreshListener() {
                    Intent intent = new Intent();
                    intent.putExtra("restart", true);
                    setResult(888, intent);
                    finish();
                }

                @Override
                public void cancelListener() {

                }
            }, true, "", "");
            OTAFailDialog.show();
        }
    }

    /**
     * Handles device replies on the main thread; messages for any other device are dropped, and
     * each case is keyed by the reply code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessageInfo(DataMessageInfo msgBaseInfo) {
        String strCodeNumber = msgBaseInfo.getStrCode();
        if (!msgBaseInfo.getStrIotID().equals(strDeviceStateInfo.getStrIotID())) {
            return;
        }
        switch (strCodeNumber) {
            case "3C": {//OTA升级过程的反馈
                // Progress is the byte at characters 4 and 5 of the data, read as hex, e.g. 03
                // gives 3.
                String strProgress = msgBaseInfo.getStrData().substring(4, 6);
                int iProgress = Integer.parseInt(strProgress, 16);
                // Without a started upgrade there is no watchdog, and progress replies are
                // ignored.
                if (handlerDownload == null) {
                    return;
                }
                if (areaOTAProgressWindow.isShowing()) {
                    // Each reply restarts the three-minute watchdog; once progress exceeds 4 it is
                    // cancelled instead.
                    handlerDownload.removeCallbacks(runnableDownload);
                    handlerDownload.postDelayed(runnableDownload, 3 * 60 * 1000);
                    if (iProgress > 4) {
                        handlerDownload.removeCallbacks(runnableDownload);
                    }
                    Log.e(TAG, "onReceiveMessageInfo: OTA升级的回复" + msgBaseInfo.getStrData());
                    // Steps 1 to 5 map to (step − 1) × 25 percent: 1 gives 0, 3 gives 50 and 5
                    // gives 100. A step of 6 or more resets the bar and reports failure.
                    if (iProgress < 6) {
                        areaOTAProgressWindow.changeUI((iProgress - 1) * 25);
                        // At step 5 the success dialog appears after 2000 ms, and only if the
                        // progress dialog is still up; its confirm returns result 888 with restart
                        // true.
                        if (iProgress == 5) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (areaOTAProgressWindow.isShowing()) {
                                        areaOTAProgressWindow.dismiss();
                                        OTASucceedDialog = new AreaWindowRestartDevice(getInstance(), R.style.Dialogstyle, getString(R.string.shengji_chenggong_tuihui), new AreaWindowRestartDevice.PeriodListener() {
                                            @Override
                                            public void refreshListener() {
                                                Intent intent = new Intent();
                                                intent.putExtra("restart", true);
                                                setResult(888, intent);
                                                finish();
                                            }

                                            @Override
                                            public void cancelListener() {

                                            }
                                        }, true, "", "");
                                        OTASucceedDialog.show();
                                    }
                                }
                            }, 2000);
                        }
                    } else {
                        areaOTAProgressWindow.changeUI(0);
                        OTAFailure();
                    }
                }
            }
            break;
            case "1F":
            case "3F"://刷新设备状态和记忆开关
            {
                // Reloads the state from DataAnalysisHelper so the switch shows the keep value the
                // device reported.
                strDeviceStateInfo = DataAnalysisHelper.Companion.getInstance().getDevStateByMac(strNowDevIotID);
                loading.dismiss();
                changeSwitchUI();
            }
            break;
            case "2B": //改变当前的密码
            {
                // Acted on only after a change sent from changePWD; the new hex password goes into
                // both the in-memory state and shared preferences.
                if (isChangePWD) {
                    loading.dismiss();
                    isChangePWD = false;
                    showToast(getString(R.string.caozuo_chenggong));
                    DataAnalysisHelper.Companion.getInstance().getDevStateByMac(strNowDevIotID).setStrCtrPwdHex(strNowUpdatePwd);
                    DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + strNowDevIotID, strNowUpdatePwd);
                }
            }
            break;
            case "2F": { //第一次输入的密码正确，进入第二轮修改密码
                // Handled only while the loading dialog is up, that is, while this page is waiting
                // for a reply.
                if (!loading.isShowing()) {
                    return;
                }
                loading.dismiss();
                CheckPwdDialog dialog = new CheckPwdDialog(SetEvenMoreActivity.this, R.style.dialog_style, new CheckPwdDialog.onClickListener() {
                    @Override
                    public void onClick(String strCode) {
                        loading.show();
                        // Same conversion as in changePWD, four decimal digits to four hex
                        // characters: 0509 stays 0509, and 9999 becomes 6363.
                        String strCode16Update = String.format("%02X", Integer.parseInt(strCode.substring(0, 2)));
                        strCode16Update += String.format("%02X", Integer.parseInt(strCode.substring(2, 4)));
                        strNewCheckPwd = strCode16Update;
                        String Code = CreateCmdHelper.Companion.getCmdCheckPwdByPwd(strNewCheckPwd, strNowDevIotID);
                        WIFISendDataHelper.Companion.getInstance().StartSendData(strNowDevIotID, Code, true);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, getString(R.string.siwei_mima), getString(R.string.mima_biancheng));
                dialog.show();
            }
            break;
            case "31": {//密码通过后第二次修改密码
                // Also needs the loading dialog to be showing; it then stores strNewCheckPwd both
                // in shared preferences and in the device state.
                if (!loading.isShowing()) {
                    return;
                }
                loading.dismiss();
                DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + strNowDevIotID, strNewCheckPwd);
                DataAnalysisHelper.Companion.getInstance().getDevStateByMac(strNowDevIotID).setStrCtrPwdHex(strNewCheckPwd);
                showToast(getString(R.string.xiugai_mima_chenggong));
            }
            break;
            case "3E": {//返回如当前信号强度
                if (signalVersion) {
                    //信号强度消息的回复
                    int nbData = msgBaseInfo.getNBSignal();
                    // A reading of 99 leaves the previous text in place.
                    if (nbData == 99) {
                        return;
                    }
                    // Converted as 2 × reading − 113, e.g. 20 gives −73dBm and 0 gives −113dBm.
                    int realData = 2 * nbData - 113;
                    tvNBSignal.setText(realData + "dBm");
                }
            }
            break;
            case "3D": {//重启设备
                // A 3D reply ends the page with result 888 and restart true.
                if (signalVersion) {
                    Intent intent = new Intent();
                    intent.putExtra("restart", true);
                    setResult(888, intent);
                    finish();
                }
            }
            break;
            case "0C": {//固件版本与最新固件不一致时提示升级失败
                // For source 2 with known firmware, a device version that still differs from the
                // firmware name, compared by the same slices as the upgrade tap, reports failure;
                // OTAFailure ignores it unless an upgrade is showing.
                if (from == 2) {
                    if (firmwareInf != null) {
                        if (!DataAnalysisHelper.Companion.getInstance().getDevStateByMac(strNowDevIotID).getVersionInfo().substring(2, 8).equals(firmwareInf.getFile_name().substring(7, 13))) {
                            OTAFailure();
                        }
                    }
                }
            }
            break;
        }
    }


    /**
     * A send-data result event for this device while an upgrade is showing is treated as an
     * upgrade failure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiMessageInfo(WIFIMessageInfo info) {
        int iCode = info.getICode();
        switch (iCode) {
            case WIFIMessageInfo.i_WIFI_SEND_DATA_RESULT: {
                if (info.getStrIotID().equals(strNowDevIotID) && areaOTAProgressWindow.isShowing()) {
                    OTAFailure();
                }
            }
            break;
        }
    }

    /**
     * DESTROY with a matching nowCheckDevIotID extra, which must be present, asks MainActivity to
     * show its add-device window; NETWORK_STATE dismisses the loading dialog if it is showing.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("DESTROY")) {
                if (intent.getStringExtra("nowCheckDevIotID").equals(strNowDevIotID)) {
                    MainActivity.getInstance().showAreaAddWindowAddDevice(context);
                }
            }
            if (action.equals("NETWORK_STATE")) {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
            }
        }
    };


    /**
     * Unregisters EventBus and the receiver, and cancels any pending watchdog so it cannot send a
     * query after the page is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mBroadcastReceiver);
        if (handlerDownload != null) {
            handlerDownload.removeCallbacks(runnableDownload);
        }
    }
}
