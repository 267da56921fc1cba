/*
 * Shows the account's bound NB devices in a draggable list and handles adding, renaming, removing
 * and opening them. Device lists come from HttpUtl callbacks, and each refresh goes through
 * listByAccount, which fills devArrayList and a snapshot copy, outDevArrayList. Tapping a device
 * sends a password-check command and starts a round trip that ends in onReceiveMessageInfo;
 * nowCheckDevIotID, selectDevice and strNewCheckPwd carry the state between the tap and that
 * reply. EventBus delivers device messages on the main thread between onCreate and onDestroy, and
 * a signature-protected broadcast receiver takes scan results. A drag that finishes sends a new
 * sort order through setDray, which then reloads the list.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.adapter.recyclerviewhelp.CustomItemTouchCallback;
import com.aliyun.iot.ilop.demo.page.zxing.CaptureActivity;
import com.aliyun.iot.ilop.demo.view.LoadingDialog;
import com.aliyun.iot.sw16nb.ControlDeviceActivity;
import com.aliyun.iot.sw16nb.data.CreateCmdHelper;
import com.aliyun.iot.sw16nb.data.DataAnalysisHelper;
import com.aliyun.iot.sw16nb.data.DeviceStateInfo;
import com.aliyun.iot.sw16nb.data.NBDeviceInfo;
import com.aliyun.iot.sw16nb.data.WIFISendDataHelper;
import com.aliyun.iot.sw16nb.http.HttpUtl;
import com.aliyun.iot.sw16nb.https.HttpHelperByUser;
import com.aliyun.iot.sw16nb.view.AddCarAreaWindow;
import com.aliyun.iot.sw16nb.view.AddMenuWindowDialog;
import com.aliyun.iot.sw16nb.view.AreaAddWindow;
import com.aliyun.iot.sw16nb.view.AreaAddWindowAddDevice;
import com.aliyun.iot.sw16nb.view.AreaRandomNumberWindow;
import com.aliyun.iot.sw16nb.view.CheckPwdDialog;
import com.elvitix.hlksw16nb.R;
import com.smart.hlk_b50.adapter.NBDevInfoAdapter;
import com.zalleLia.data.DataMessageInfo;
import com.zalleLia.data.WIFIMessageInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment keeps one inflated view for its whole life, so UI setup and receiver registration
 * happen once even when the view is requested again.
 */
public class NBDevListFragment extends Fragment {
    private String TAG = NBDevListFragment.class.getSimpleName();
    private View rootView;
    private Handler mHandler = new Handler();
    private CustomItemTouchCallback customItemTouchCallback;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Backs the adapter and is reordered by drags; each refresh replaces its contents with the
     * server's list.
     */
    private ArrayList<NBDeviceInfo> devArrayList = new ArrayList<>();
    /**
     * Keeps the same entries in the order the server returned them; setDray reads the old sortNum
     * values from it by position.
     */
    private ArrayList<NBDeviceInfo> outDevArrayList = new ArrayList<>();
    private NBDevInfoAdapter nbDevInfoAdapter;

    private Class<?> cls;
    private String title;
    private RelativeLayout rlMenu;

    private FrameLayout mMyDevicePanelAdd;
    private LinearLayout mMyDevicePanel;
    private RecyclerView devRecyclerView;

    private LoadingDialog loading;
    /**
     * IMEI of the device the user last tapped; incoming EventBus messages for any other device are
     * ignored.
     */
    private String nowCheckDevIotID = "";
    private String deviceName;

    /**
     * Names must be made of CJK ideographs, ASCII letters, digits and the listed half- and
     * full-width punctuation, anchored to the end of the string by matches().
     */
    private String nameRule = "[\\u4e00-\\u9fa5_a-zA-Z0-9~!！@#\\$%^&*()（）_”“，.。<>?？:：{};；'\\\\[\\\\]\\\"\\-+=.]+$";
    private NBDeviceInfo selectDevice;

    /**
     * True until the first list response arrives, so only the first load shows the loading dialog
     * and later silent refreshes (resume, after sorting) do not.
     */
    private boolean pleaseLater = true;
    /**
     * Hex form of the control password being tried; on a "31" reply it is saved under the current
     * device's IMEI.
     */
    private String strNewCheckPwd = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so both handlers below get events for the
        // fragment's whole life, including while its view is hidden.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is cached, so a second call returns the same view without inflating again or
        // registering the receiver a second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.nbdevlist_fragment_layout, null);
            initUI();
            reciverBand();
        }
        return rootView;
    }

    private void initUI() {
        View addBtn = rootView.findViewById(R.id.ilop_main_add_btn);
        View addBigBtn = rootView.findViewById(R.id.ilop_main_add_big_btn);
        Button scanBtn = rootView.findViewById(R.id.ilop_main_menu_scan_btn);
        Button addDeviceBtn = rootView.findViewById(R.id.ilop_main_menu_add_device_btn);
        rlMenu = rootView.findViewById(R.id.rlMenu);
        mMyDevicePanel = rootView.findViewById(R.id.my_device_panel);
        mMyDevicePanelAdd = rootView.findViewById(R.id.my_device_panel_add);
        devRecyclerView = rootView.findViewById(R.id.devRecyclerView);

        loading = new LoadingDialog(getContext(), R.style.dialog_style);

        // Pops up the add menu; bringToFront keeps it above the device list, and tapping the menu
        // background hides it again.
        addBtn.setOnClickListener(v -> {
            rlMenu.setVisibility(View.VISIBLE);
            rlMenu.bringToFront();
        });

        rlMenu.setOnClickListener(v -> {
            rlMenu.setVisibility(View.GONE);
        });

        // Opens the scanner with FROM = 3 and request code 1; the scanned value comes back through
        // the SCAN_NB broadcast handled by mBroadcastReceiver.
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cls = CaptureActivity.class;
                String btnText = ((Button) v).getText().toString();
                title = btnText;
                Intent intent = new Intent(getContext(), cls);
                intent.putExtra("FROM", 3);
                startActivityForResult(intent, 1);
            }
        });

        addBigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlMenu.setVisibility(View.GONE);
                showEditIMEIDialog("", true);
            }
        });

        addDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlMenu.setVisibility(View.GONE);
                showEditIMEIDialog("", true);
            }
        });

        // The adapter holds the same devArrayList instance, so clearing and refilling that list
        // followed by notifyDataSetChanged is enough to redraw.
        nbDevInfoAdapter = new NBDevInfoAdapter(devArrayList, getContext(), new NBDevInfoAdapter.OnItemClickListener() {
            @Override
            public void onSortDevClick(int id, boolean sort) {
                // Turns dragging on or off in the touch callback; a finished move turns it off
                // again in onMoveOver.
                customItemTouchCallback.setDrag(sort);
            }

            @Override
            public void onLongSelectDevClick(View view, int position) {
                // deviceSelectMenu only shows a dialog, so selectDevice is set before the user
                // picks rename, which reads selectDevice.getId().
                deviceSelectMenu(devArrayList.get(position));
                selectDevice = devArrayList.get(position);
            }

            @Override
            public void onSelectDevClick(View view, int position) {
                // The selection and the global current-device values are written before the online
                // check, so they change even when the tap ends with the "not present" toast.
                selectDevice = devArrayList.get(position);
                nowCheckDevIotID = devArrayList.get(position).getStrIMEI();
                deviceName = devArrayList.get(position).getStrName();
                WIFISendDataHelper.Companion.getInstance().initIotDevInfo(nowCheckDevIotID, "CTR_TYPE_NB");
                MainActivity.setStrNowCtrDevName(devArrayList.get(position).getNameInfo());
                MainActivity.setStrNowCtrDevIotID(nowCheckDevIotID);
                // Only a device whose state is 1 is opened; the state is kept current by
                // i_WIFI_CONNECT_STATE messages in onWifiMessageInfo.
                if (devArrayList.get(position).getIState() != 1) {
                    showToast(getString(R.string.shebei_buzai));
                    return;
                }
                // A password cached in the device's state object lets the check go out without
                // asking; an empty one opens the password dialog instead.
                strNewCheckPwd = DataAnalysisHelper.Companion.getInstance().getDevStateByMac(nowCheckDevIotID).getStrCtrPwdHex();
                if (strNewCheckPwd.equals("")) {
                    editCtrPwdDialog(getString(R.string.siwei_mima));
                } else {
                    // The loading dialog stays up until onWifiMessageInfo or onReceiveMessageInfo
                    // dismisses it, and onReceiveMessageInfo only reacts to "2F" and "31" while it
                    // is showing.
                    loading.show();
                    String cmdCheckPwd = CreateCmdHelper.Companion.getCmdCheckPwdByPwd(strNewCheckPwd, nowCheckDevIotID);
                    WIFISendDataHelper.Companion.getInstance().StartSendData(nowCheckDevIotID, cmdCheckPwd, true);
                }

            }
        });

        devRecyclerView.setAdapter(nbDevInfoAdapter);
        devRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        rlMenu.setVisibility(View.GONE);

        // onMoveOver runs after a drop: dragging is switched off and setDray posts the new order.
        customItemTouchCallback = new CustomItemTouchCallback(nbDevInfoAdapter, false, new CustomItemTouchCallback.OnMoveListener() {
            @Override
            public void onMoveOver(int lastPosition) {
                customItemTouchCallback.setDrag(false);
                setDray();
            }
        });

        itemTouchHelper = new ItemTouchHelper(customItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(devRecyclerView);

        // A long press on the header opens an IMEI input that sends "0" plus the entered text to
        // addDeviceToServer and shows the raw result code and payload; empty input does nothing.
        rootView.findViewById(R.id.rl_va_head).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AreaAddWindow addVanameDialog = new AreaAddWindow(getContext(), R.style.Dialogstyle, getString(R.string.shebei_IMEI), new AreaAddWindow.PeriodListener() {
                    @Override
                    public void refreshListener(String vaName) {
                        if (vaName.equals("")) {
                            return;
                        }
                        loading.show();
                        HttpUtl.getInstance().addDeviceToServer(null, "0" + vaName, new HttpHelperByUser.HttpHelperCallBack() {
                            @Override
                            public void onSuccess(int i, Object o) {
                                loading.dismiss();
                                showToast(i + ":" + o);
                            }

                            @Override
                            public void onError(int code, String strError) {
                                loading.dismiss();
                                showToast(code + ":" + strError);
                            }
                        });
                    }

                    @Override
                    public void closeListener() {

                    }
                }, "", false);

                addVanameDialog.show();

                return true;
            }
        });
    }

    /**
     * Listens for SCAN and SCAN_NB, though only SCAN_NB is acted on in onReceive.
     */
    private void reciverBand() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SCAN");
        filter.addAction("SCAN_NB");
        // Only senders holding the app's signature permission (CaptureActivity) reach this receiver.
        getContext().registerReceiver(mBroadcastReceiver, filter, "com.elvitix.hlksw16nb.permission.SCAN_RESULT", null);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The first 15 characters of the scanned text, with "0" in front, are bound; a shorter
            // string makes substring throw.
            if (action.equals("SCAN" + "_NB")) {
                String strScan = intent.getStringExtra("scan");
                HttpUtl.getInstance().setSubDevice(null, "0" + strScan.substring(0, 15), new HttpHelperByUser.HttpHelperCallBack() {
                    @Override
                    public void onSuccess(int i, Object o) {
                        // On success a dialog offers to reload the list and switch MainActivity to
                        // tab 1.
                        addDeviceSucceed();
                    }

                    @Override
                    public void onError(int i, String s) {
                        showToast(i + ":" + s);
                    }
                });
            }
        }
    };

    /**
     * 查询绑定的设备列表
     */
    private void listByAccount() {
        if (pleaseLater) {
            loading.show();
        }
        HttpUtl.getInstance().getBindDeviceList(null, new HttpHelperByUser.HttpHelperCallBack() {
            @Override
            public void onSuccess(int i, Object o) {
                if (pleaseLater) {
                    loading.dismiss();
                    pleaseLater = false;
                }
                // The callback returns an untyped Object; this cast assumes getBindDeviceList
                // hands back a List of NBDeviceInfo.
                List<NBDeviceInfo> deviceInfoList = (List<NBDeviceInfo>) o;

                // Both lists are cleared and refilled from the same response, so outDevArrayList
                // matches devArrayList position for position after each refresh.
                devArrayList.clear();
                outDevArrayList.clear();

                devArrayList.addAll(deviceInfoList);
                outDevArrayList.addAll(deviceInfoList);
                // Stores each entry's server id as its current position; the loop only logs the
                // order otherwise.
                for (int s = 0; s < devArrayList.size(); s++) {
                    devArrayList.get(s).setINowPosition(devArrayList.get(s).getId());
                    Log.e(TAG, "setDray: 排序前的IMEI=" + devArrayList.get(s).getStrIMEI() + "    id=" + devArrayList.get(s).getId() + "    sortNum=" + devArrayList.get(s).getSortNum());
                }
                nbDevInfoAdapter.notifyDataSetChanged();
                // The large add panel is shown only when the list is empty; the error branch below
                // applies the same rule to whatever list is still held.
                if (devArrayList.size() > 0) {
                    mMyDevicePanelAdd.setVisibility(View.GONE);
                } else {
                    mMyDevicePanelAdd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int code, String strError) {
                if (pleaseLater) {
                    loading.dismiss();
                    pleaseLater = false;
                }
                showToast(code + ":" + strError);
                if (devArrayList.size() > 0) {
                    mMyDevicePanelAdd.setVisibility(View.GONE);
                } else {
                    mMyDevicePanelAdd.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showToast(String string) {
        Toast.makeText(getContext(), string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both add buttons open this dialog with an empty id and isGateWay true; the entered device
     * text, prefixed with "0", is bound, and a successful bind reloads the list.
     */
    private void showEditIMEIDialog(String gateWayIOTID, Boolean isGateWay) {
        AddCarAreaWindow addCarAreaWindow = new AddCarAreaWindow(getContext(), R.style.dialog_style, getString(R.string.shebei_IMEI2), new AddCarAreaWindow.PeriodListener() {
            @Override
            public void refreshListener(String strName, String deviceInfo) {
                loading.show();
                HttpUtl.getInstance().setSubDevice(null, "0" + deviceInfo, new HttpHelperByUser.HttpHelperCallBack() {
                    @Override
                    public void onSuccess(int inputCode, Object o) {
                        loading.dismiss();
                        listByAccount();
                    }

                    @Override
                    public void onError(int inputCode, String strError) {
                        loading.dismiss();
                        showToast(inputCode + ":" + strError);
                    }
                });
            }
        }, gateWayIOTID, isGateWay);
        addCarAreaWindow.show();
    }

    /**
     * Shown after a scan bind succeeds; confirming reloads the list and selects MainActivity's tab
     * 1, and cancelling does nothing.
     */
    private void addDeviceSucceed() {
        AreaAddWindowAddDevice addVanameDialog = new AreaAddWindowAddDevice(getContext(), R.style.Dialogstyle, getString(R.string.NB_shebei_tianjia_chenggong), new AreaAddWindowAddDevice.PeriodListener() {
            @Override
            public void refreshListener() {
                listByAccount();
                MainActivity.getInstance().selectTabHost(1);
            }

            @Override
            public void cancelListener() {

            }
        }, true, "", "");
        addVanameDialog.show();
    }

    /**
     * Menu position 0 renames the device; any other position starts removal.
     */
    private void deviceSelectMenu(NBDeviceInfo deviceInfo) {
        List<String> strList = new ArrayList<>();
        strList.add(getString(R.string.chong_mingming));
        strList.add(getString(R.string.shanchu_shebei));
        AddMenuWindowDialog addMenuWindowDialog = new AddMenuWindowDialog(getContext(), R.style.Dialogstyle, strList, getString(R.string.shebei_bianji));
        addMenuWindowDialog.setListener(new AddMenuWindowDialog.PeriodListener() {
            @Override
            public void refreshListener(int position) {
                if (position == 0) {
                    reSetName(deviceInfo.getStrIMEI(), deviceInfo.getNameInfo());
                } else {
                    removeDeviceByIotID(deviceInfo.getStrIMEI());
                }
            }
        });
        addMenuWindowDialog.show();
    }

    /**
     * Checks are made in order: an unchanged name returns quietly, an empty name and then a name
     * failing nameRule show a tip and return.
     */
    private void reSetName(final String strIMEI, final String strName) {
        AreaAddWindow addVanameDialog = new AreaAddWindow(getContext(), R.style.Dialogstyle, getString(R.string.chong_mingming), new AreaAddWindow.PeriodListener() {
            @Override
            public void refreshListener(String strNewName) {
                if (strNewName.equals(strName)) {
                    return;
                }
                if (strNewName.equals("")) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            shortTips(getString(R.string.xin_mingcheng));
                        }
                    });
                    return;
                }
                if (!strNewName.matches(nameRule)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            shortTips(getString(R.string.mingcheng_bu_hefa));
                        }
                    });
                    return;
                }
                loading.show();
                // The server call uses selectDevice's id, while the local update below finds the
                // entry by strIMEI; both come from the same long-pressed item.
                HttpUtl.getInstance().updateMacName(null, selectDevice.getId(), strNewName, new HttpHelperByUser.HttpHelperCallBack() {
                    @Override
                    public void onSuccess(int i, Object o) {
                        loading.dismiss();
                        // Only the first entry with a matching IMEI is renamed, and
                        // outDevArrayList is not touched.
                        for (int s = 0; s < devArrayList.size(); s++) {
                            if (devArrayList.get(s).getStrIMEI().equals(strIMEI)) {
                                devArrayList.get(s).setStrName(strNewName);
                                break;
                            }
                        }
                        nbDevInfoAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int i, String s) {
                        loading.dismiss();
                        showToast(i + ":" + s);
                    }
                });
            }

            @Override
            public void closeListener() {

            }
        }, strName, false);
        addVanameDialog.show();
    }

    /**
     * The unbind runs only after the confirmation dialog's refreshListener fires; cancelling
     * leaves everything unchanged.
     */
    private void removeDeviceByIotID(final String strIMEI) {
        AreaRandomNumberWindow addVanumDialog = new AreaRandomNumberWindow(getContext(), R.style.Dialogstyle, new AreaRandomNumberWindow.PeriodListener() {
            @Override
            public void refreshListener() {
                loading.show();
                HttpUtl.getInstance().unBindDevice(null, strIMEI, new HttpHelperByUser.HttpHelperCallBack() {
                    @Override
                    public void onSuccess(int i, Object o) {
                        loading.dismiss();
                        // On success the first entry matching the IMEI is removed from
                        // devArrayList only, and the add panel appears once the list is empty.
                        for (int s = 0; s < devArrayList.size(); s++) {
                            if (devArrayList.get(s).getStrIMEI().equals(strIMEI)) {
                                devArrayList.remove(s);
                                break;
                            }
                        }
                        nbDevInfoAdapter.notifyDataSetChanged();
                        if (devArrayList.size() > 0) {
                            mMyDevicePanelAdd.setVisibility(View.GONE);
                            Log.e(TAG, "1nowCheckDevIotID" + nowCheckDevIotID);
                        } else {
                            mMyDevicePanelAdd.setVisibility(View.VISIBLE);
                        }
                        // Clears the saved control password and the cached device buffer, so
                        // binding the device again will ask for the password anew.
                        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + strIMEI, "");
                        DataAnalysisHelper.Companion.getInstance().removeDevBufferByIotID(strIMEI);
                    }

                    @Override
                    public void onError(int i, String s) {
                        loading.dismiss();
                        showToast(i + ":" + s);
                    }
                });
            }

            @Override
            public void cancelListener() {

            }
        }, getString(R.string.shanchu_gaishebei));
        addVanumDialog.show();
    }

    public void shortTips(String content) {
        Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the add menu so it is closed when the fragment comes back.
        rlMenu.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the device list each time the fragment resumes, silently after the first load
        // because pleaseLater is false by then.
        listByAccount();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiMessageInfo(WIFIMessageInfo messageInfo) {
        // A send result for the current device ends the wait by dismissing the loading dialog and
        // shows the id and parameter.
        if (messageInfo.getICode() == WIFIMessageInfo.i_WIFI_SEND_DATA_RESULT) {
            if (messageInfo.getStrIotID().equals(nowCheckDevIotID)) {
                loading.dismiss();
                shortTips(messageInfo.getStrIotID() + ":::" + messageInfo.getStrParam());
            }
        } else if (messageInfo.getICode() == WIFIMessageInfo.i_WIFI_BIND_STATE) {

        } else if (messageInfo.getICode() == WIFIMessageInfo.i_WIFI_CONNECT_STATE) {
            // Connection-state messages update the first matching device's state and redraw only
            // that row, which decides whether a later tap is allowed.
            String strID = messageInfo.getStrIotID();
            for (int s = 0; s < devArrayList.size(); s++) {
                if (devArrayList.get(s).getStrIMEI().equals(strID)) {
                    devArrayList.get(s).setIState(messageInfo.getIParam());
                    nbDevInfoAdapter.notifyItemChanged(s);
                    break;
                }
            }
        } else if (messageInfo.getICode() == WIFIMessageInfo.i_WIFI_RECEIVE_DATA) {
            // Any data received from the current device stops WIFISendDataHelper's sending, which
            // was started with its third argument set to true.
            if (messageInfo.getStrIotID().equals(nowCheckDevIotID)) {
                WIFISendDataHelper.Companion.getInstance().StopSend();
            }
        }
    }

    /**
     * The dialog text must begin with four digits: each pair is read as a decimal number and
     * written as two hex digits, e.g. "1234" gives 12 → "0C" and 34 → "22", so strNewCheckPwd
     * becomes "0C22". Shorter or non-numeric input makes substring or parseInt throw.
     */
    private void editCtrPwdDialog(final String strHint) {
        CheckPwdDialog dialog = new CheckPwdDialog(getContext(), R.style.dialog_style, new CheckPwdDialog.onClickListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onClick(String text) {
                loading.show();
                int first = Integer.parseInt(text.substring(0, 2));
                int two = Integer.parseInt(text.substring(2, 4));
                strNewCheckPwd = String.format("%02X", first) + String.format("%02X", two);
                String cmdCheckPwd = CreateCmdHelper.Companion.getCmdCheckPwdByPwd(strNewCheckPwd, nowCheckDevIotID);
                WIFISendDataHelper.Companion.getInstance().StartSendData(nowCheckDevIotID, cmdCheckPwd, true);
            }
        }, strHint, getString(R.string.mima_tishi));
        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessageInfo(DataMessageInfo dataMessageInfo) {
        // Replies from any device other than the one being opened are dropped.
        if (!dataMessageInfo.getStrIotID().equals(nowCheckDevIotID)) {
            return;
        }
        // "2F" counts only while a check is pending: sending stops, an error tip shows and the
        // password dialog opens again with the retry hint.
        if (dataMessageInfo.getStrCode().equals("2F") && loading.isShowing()) {
            loading.dismiss();
            WIFISendDataHelper.Companion.getInstance().StopSend();
            shortTips(getString(R.string.mima_cuowu));
            editCtrPwdDialog(getString(R.string.cuowu_tishi));
        } else if (dataMessageInfo.getStrCode().equals("31")) {
            if (!loading.isShowing()) {
                return;
            }
            loading.dismiss();
            WIFISendDataHelper.Companion.getInstance().StopSend();
            DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + nowCheckDevIotID, strNewCheckPwd);
            DeviceStateInfo deviceStateInfo = DataAnalysisHelper.Companion.getInstance().getDevStateByMac(nowCheckDevIotID);
            deviceStateInfo.setStrCtrPwdHex(strNewCheckPwd);
            // Copies the server id of the tapped device into its state object before storing it
            // back through setDevStateByMac.
            deviceStateInfo.setId(selectDevice.getId());
            DataAnalysisHelper.Companion.getInstance().setDevStateByMac(deviceStateInfo);
            Intent intent = new Intent(getActivity(), ControlDeviceActivity.class);
            intent.putExtra("iotId", nowCheckDevIotID);
            intent.putExtra("deviceName", deviceName);
            intent.putExtra("from", 3);
            startActivity(intent);
        }
    }

    /**
     * 拖拽排序/更新服务端
     */
    private void setDray() {
        // Each id in the new order gets the sortNum that sat at the same position before the drag;
        // if server order A(sortNum 1), B(sortNum 2) becomes B, A, the request is B→1, A→2.
        JSONArray jsonArray = new JSONArray();
        for (int s = 0; s < devArrayList.size(); s++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", devArrayList.get(s).getId());
                // Reads outDevArrayList by the index of devArrayList, so it depends on both lists
                // having the same length.
                jsonObject.put("sortNum", outDevArrayList.get(s).getSortNum());
                jsonArray.put(jsonObject);
                Log.e(TAG, "setDray: 排序后的IMEI=" + devArrayList.get(s).getStrIMEI() + "    id=" + devArrayList.get(s).getId() + "    sortNum=" + devArrayList.get(s).getSortNum());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The list is reloaded whether the update succeeds or fails, so the shown order always
        // comes back to the server's order.
        HttpUtl.getInstance().updateSortNum(jsonArray, new HttpHelperByUser.HttpHelperCallBack() {
            @Override
            public void onSuccess(int i, Object o) {
                listByAccount();
            }

            @Override
            public void onError(int i, String s) {
                listByAccount();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations from onCreate and reciverBand, which happen once per fragment
        // instance.
        getContext().unregisterReceiver(mBroadcastReceiver);
        EventBus.getDefault().unregister(this);
    }
}
