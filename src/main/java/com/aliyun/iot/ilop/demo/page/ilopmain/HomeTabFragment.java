/*
 * Shows the account's bound Wi-Fi devices in a RecyclerView backed by devList. The list is
 * refreshed from the cloud in every onResume through listByAccount, then reordered by the order
 * saved after a drag. Tapping a row opens the control screen for an online device; the edit action
 * offers rename, unbind and a data test, and each cloud change goes through sendCloud and, on
 * success, patches devList in place. EventBus messages update a device's online state or drop a
 * device that was unbound elsewhere. The static instance lets other screens look up a device's
 * name and ownership in devList.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.adapter.RecyclerViewAdapter;
import com.aliyun.iot.ilop.demo.page.adapter.recyclerviewhelp.CustomItemTouchCallback;
import com.aliyun.iot.ilop.demo.page.bean.DeviceInfoBean;
import com.aliyun.iot.ilop.demo.page.device.adddevice.SmartLinkActivity;
import com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder.NetworkConfigActivity;
import com.aliyun.iot.ilop.demo.page.zxing.CaptureActivity;
import com.aliyun.iot.ilop.demo.view.LoadingDialog;
import com.aliyun.iot.sw16nb.ControlDeviceActivity;
import com.aliyun.iot.sw16nb.data.DataAnalysisHelper;
import com.aliyun.iot.sw16nb.data.WIFISendDataHelper;
import com.aliyun.iot.sw16nb.view.AddMenuWindowDialog;
import com.aliyun.iot.sw16nb.view.AreaAddWindow;
import com.aliyun.iot.sw16nb.view.AreaRandomNumberWindow;
import com.elvitix.hlksw16nb.R;
import com.zalleLia.data.WIFIMessageInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi device tab: the devices bound to the account in the cloud. The last created instance is
 * kept for the screens that ask it for a device's name and ownership.
 */
public class HomeTabFragment extends Fragment {
    private String TAG = HomeTabFragment.class.getSimpleName();
    /**
     * Set in onCreate and not cleared anywhere here, so getInstance returns null before the first
     * onCreate and the last created instance after that, even once it is destroyed.
     */
    private static HomeTabFragment homeTabFragment;

    private View rootView;
    /**
     * Created with the fragment, so the Runnables posted from cloud callbacks run on the thread
     * that created it; that is where devList and the views are changed.
     */
    private Handler mHandler = new Handler();
    private CustomItemTouchCallback customItemTouchCallback;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Held by the adapter by reference, so it is changed in place, never replaced.
     */
    private List<DeviceInfoBean> devList = new ArrayList<>();
    private RecyclerViewAdapter recyclerViewAdapter;

    private RelativeLayout rlMenu;
    private FrameLayout mMyDevicePanelAdd;
    private RecyclerView devRecyclerView;

    private LoadingDialog loading;
    /**
     * iotId of the row last tapped for control; the same value is handed to WIFISendDataHelper and
     * MainActivity.
     */
    private String nowCheckDevIotID = "";

    /**
     * Characters a new nickname may use (Chinese characters, letters, digits, underscore and the
     * listed punctuation); String.matches tests the whole name, so a single character outside the
     * class refuses it.
     */
    private String nameRule = "[\\u4e00-\\u9fa5_a-zA-Z0-9~!！@#\\$%^&*()（）_”“，.。<>?？:：{};；'\\\\[\\\\]\\\"\\-+=.]+$";

    /**
     * Only the first list load shows the loading dialog; dismissFirstLoading clears this flag on
     * the first answer, success or failure, so later refreshes on resume run without it.
     */
    private boolean pleaseLater = true;

    /**
     * 拖拽后的设备顺序（iotId，逗号分隔）。The cloud keeps no order, so it is kept on the phone.
     */
    private static final String SORT_KEY = "WIFI_DEV_SORT";

    public static HomeTabFragment getInstance() {
        return homeTabFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so events are received for the fragment's whole
        // life, not only while its tab is visible.
        homeTabFragment = this;
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once and kept; later onCreateView calls return the same tree, so
        // initUI and its listeners are set up only once per fragment.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.home_tab_fragment_layout, null);
            initUI();
        }
        return rootView;
    }

    private void initUI() {
        rlMenu = rootView.findViewById(R.id.rlHomeMenu);
        // Empty-state panel, shown by showEmptyPanel while devList has no entries.
        mMyDevicePanelAdd = rootView.findViewById(R.id.home_device_panel_add);
        devRecyclerView = rootView.findViewById(R.id.homeDevRecyclerView);

        // One dialog shared by the first list load and by every sendCloud call.
        loading = new LoadingDialog(getContext(), R.style.dialog_style);

        // The small and the large add button open the same overlay menu; bringToFront keeps the
        // menu above the device list.
        rootView.findViewById(R.id.home_add_btn).setOnClickListener(v -> {
            rlMenu.setVisibility(View.VISIBLE);
            rlMenu.bringToFront();
        });
        rootView.findViewById(R.id.home_add_big_btn).setOnClickListener(v -> {
            rlMenu.setVisibility(View.VISIBLE);
            rlMenu.bringToFront();
        });
        // A tap on the overlay itself closes it; each menu button also hides it before starting
        // its screen.
        rlMenu.setOnClickListener(v -> rlMenu.setVisibility(View.GONE));

        // 蓝牙配网
        rootView.findViewById(R.id.home_menu_ble_btn).setOnClickListener(v -> {
            rlMenu.setVisibility(View.GONE);
            startActivity(new Intent(getContext(), NetworkConfigActivity.class));
        });
        // Combo配网
        rootView.findViewById(R.id.home_menu_combo_btn).setOnClickListener(v -> {
            rlMenu.setVisibility(View.GONE);
            startActivity(new Intent(getContext(), SmartLinkActivity.class));
        });
        // 扫一扫: started from the activity, so MainActivity.onActivityResult sees request code 1
        // and opens BindAndUseActivity for a device code.
        rootView.findViewById(R.id.home_menu_scan_btn).setOnClickListener(v -> {
            rlMenu.setVisibility(View.GONE);
            Intent intent = new Intent(getContext(), CaptureActivity.class);
            intent.putExtra("FROM", 2);
            getActivity().startActivityForResult(intent, 1);
        });

        recyclerViewAdapter = new RecyclerViewAdapter(devList, new RecyclerViewAdapter.OnSelectDevDataListener() {
            @Override
            public void onControlDevClick(int iPostion) {
                // A negative position from the adapter is ignored, as in onEditDevClick.
                if (iPostion < 0) {
                    return;
                }
                DeviceInfoBean deviceInfo = devList.get(iPostion);
                // The device is made current for WIFISendDataHelper and MainActivity before the
                // status check, so an offline device is still recorded as current even though its
                // control screen does not open.
                nowCheckDevIotID = deviceInfo.getIotId();
                WIFISendDataHelper.Companion.getInstance().initIotDevInfo(nowCheckDevIotID, "CTR_TYPE_WIFI");
                MainActivity.setStrNowCtrDevName(getShowName(deviceInfo));
                MainActivity.setStrNowCtrDevIotID(nowCheckDevIotID);
                // Status 1 counts as online here; any other value shows a tip and stops.
                if (deviceInfo.getStatus() != 1) {
                    shortTips(getString(R.string.shebei_buzai));
                    return;
                }
                Intent intent = new Intent(getActivity(), ControlDeviceActivity.class);
                intent.putExtra("iotId", nowCheckDevIotID);
                intent.putExtra("deviceName", getShowName(deviceInfo));
                intent.putExtra("from", 2);
                startActivity(intent);
            }

            @Override
            public void onEditDevClick(int iPostion) {
                if (iPostion < 0) {
                    return;
                }
                deviceSelectMenu(devList.get(iPostion));
            }

            @Override
            public void onSortDevClick(int iPostion, boolean bSort) {
                // Turns dragging on or off as the adapter asks. customItemTouchCallback is created
                // only after the adapter, but this runs on a later tap, by which time the field is
                // set.
                customItemTouchCallback.setDrag(bSort);
            }
        });
        devRecyclerView.setAdapter(recyclerViewAdapter);
        devRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        rlMenu.setVisibility(View.GONE);

        // Created with dragging off (false). When a drag ends, dragging is switched off again and
        // saveSort stores devList's current order.
        customItemTouchCallback = new CustomItemTouchCallback(recyclerViewAdapter, false, new CustomItemTouchCallback.OnMoveListener() {
            @Override
            public void onMoveOver(int lastPosition) {
                customItemTouchCallback.setDrag(false);
                saveSort();
            }
        });
        itemTouchHelper = new ItemTouchHelper(customItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(devRecyclerView);
    }

    /**
     * 查询绑定的设备列表。The cloud answers on its own thread; the list changes on the main thread.
     */
    public void listByAccount() {
        if (pleaseLater) {
            loading.show();
        }
        Map<String, Object> params = new HashMap<>();
        // A single request for page 1 with room for 100 bindings; no further pages are requested.
        params.put("pageNo", 1);
        params.put("pageSize", 100);
        new IoTAPIClientFactory().getClient().send(cloudRequest("/uc/listBindingByAccount", params), new IoTCallback() {
            @Override
            public void onFailure(IoTRequest ioTRequest, final Exception e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failure still ends the first-load dialog and rechecks the empty panel
                        // against whatever devList already holds.
                        dismissFirstLoading();
                        shortTips(e.getMessage());
                        showEmptyPanel();
                    }
                });
            }

            @Override
            public void onResponse(IoTRequest ioTRequest, IoTResponse response) {
                // The reply is parsed here on the callback thread into a fresh list; devList is
                // only replaced inside the posted Runnable, so the adapter never sees a
                // half-filled list.
                final int code = response.getCode();
                final String localizeMsg = response.getLocalizedMsg();
                final List<DeviceInfoBean> deviceInfoList = new ArrayList<>();
                if (code == 200) {
                    // A 200 reply with no data array leaves the new list empty, which then clears
                    // devList and shows the empty panel.
                    JSONArray jsonArray = ((JSONObject) response.getData()).optJSONArray("data");
                    if (jsonArray != null) {
                        deviceInfoList.addAll(JSON.parseArray(jsonArray.toString(), DeviceInfoBean.class));
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissFirstLoading();
                        // On an error code devList is left as it was and only the message is
                        // shown.
                        if (code != 200) {
                            shortTips(localizeMsg);
                        } else {
                            devList.clear();
                            devList.addAll(deviceInfoList);
                            // The sort runs before the notify, so the rows appear in the saved
                            // order straight away.
                            applySort();
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                        showEmptyPanel();
                    }
                });
            }
        });
    }

    private void dismissFirstLoading() {
        if (pleaseLater) {
            loading.dismiss();
            pleaseLater = false;
        }
    }

    private void showEmptyPanel() {
        if (devList.size() > 0) {
            mMyDevicePanelAdd.setVisibility(View.GONE);
        } else {
            mMyDevicePanelAdd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 拖拽排序：保存当前顺序
     */
    private void saveSort() {
        // Writes each iotId followed by a comma: devices A, B, C give "A,B,C,". applySort drops
        // the empty pieces when it reads the value back.
        StringBuilder sb = new StringBuilder();
        for (DeviceInfoBean deviceInfo : devList) {
            sb.append(deviceInfo.getIotId()).append(",");
        }
        DemoApplication.getInstance().saveValueBySharedPreferences(SORT_KEY, sb.toString());
    }

    /**
     * Puts the devices in the saved order. Devices not in it (newly bound) keep the cloud's order
     * after the sorted ones.
     */
    private void applySort() {
        final List<String> sortList = new ArrayList<>();
        // An empty saved value splits into one empty string, which this check drops. That leaves
        // sortList empty, every device gets index 0, and the cloud order stays.
        for (String strIotId : DemoApplication.getInstance().getValueBySharedPreferences(SORT_KEY).split(",")) {
            if (!strIotId.equals("")) {
                sortList.add(strIotId);
            }
        }
        // Example: with the saved value "A,B," and cloud order C, B, A, the indices are C=2 (not
        // saved, so sortList.size()), B=1 and A=0, giving A, B, C. Collections.sort is stable, so
        // several unsaved devices, all at index 2, keep their cloud order.
        Collections.sort(devList, new Comparator<DeviceInfoBean>() {
            @Override
            public int compare(DeviceInfoBean o1, DeviceInfoBean o2) {
                return sortIndex(sortList, o1) - sortIndex(sortList, o2);
            }
        });
    }

    /**
     * Position in the saved order, or sortList.size() when the device is absent, so unsaved
     * devices sort after every saved one.
     */
    private int sortIndex(List<String> sortList, DeviceInfoBean deviceInfo) {
        int index = sortList.indexOf(deviceInfo.getIotId());
        return index < 0 ? sortList.size() : index;
    }

    /**
     * 列表和控制页显示的名称：昵称，没有昵称时用设备名
     */
    private String getShowName(DeviceInfoBean deviceInfo) {
        return TextUtils.isEmpty(deviceInfo.getNickName()) ? deviceInfo.getDeviceName() : deviceInfo.getNickName();
    }

    private void deviceSelectMenu(final DeviceInfoBean deviceInfo) {
        List<String> strList = new ArrayList<>();
        strList.add(getString(R.string.chong_mingming));
        strList.add(getString(R.string.shanchu_shebei));
        strList.add(getString(R.string.shuju_ceshi));
        AddMenuWindowDialog addMenuWindowDialog = new AddMenuWindowDialog(getContext(), R.style.Dialogstyle, strList, getString(R.string.shebei_bianji));
        addMenuWindowDialog.setListener(new AddMenuWindowDialog.PeriodListener() {
            @Override
            public void refreshListener(int position) {
                // Menu positions follow the order in which the items were added: 0 renames, 1
                // unbinds, and any other index opens DataTestActivity for this device.
                if (position == 0) {
                    reSetName(deviceInfo.getIotId(), getShowName(deviceInfo));
                } else if (position == 1) {
                    removeDeviceByIotID(deviceInfo.getIotId());
                } else {
                    Intent intent = new Intent(getActivity(), DataTestActivity.class);
                    intent.putExtra("iotId", deviceInfo.getIotId());
                    intent.putExtra("deviceName", getShowName(deviceInfo));
                    startActivity(intent);
                }
            }
        });
        addMenuWindowDialog.show();
    }

    private void reSetName(final String strIotID, final String strName) {
        AreaAddWindow addVanameDialog = new AreaAddWindow(getContext(), R.style.Dialogstyle, getString(R.string.chong_mingming), new AreaAddWindow.PeriodListener() {
            @Override
            public void refreshListener(final String strNewName) {
                // An unchanged name closes without a request or a tip. An empty name, or one
                // failing nameRule, is refused before any cloud call.
                if (strNewName.equals(strName)) {
                    return;
                }
                if (strNewName.equals("")) {
                    shortTips(getString(R.string.xin_mingcheng));
                    return;
                }
                if (!strNewName.matches(nameRule)) {
                    shortTips(getString(R.string.mingcheng_bu_hefa));
                    return;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("iotId", strIotID);
                params.put("nickName", strNewName);
                // The local row's nickname is patched only after the cloud accepts the change, and
                // only that one row is redrawn; the list is not reloaded.
                sendCloud("/uc/setDeviceNickName", params, new Runnable() {
                    @Override
                    public void run() {
                        for (int s = 0; s < devList.size(); s++) {
                            if (devList.get(s).getIotId().equals(strIotID)) {
                                devList.get(s).setNickName(strNewName);
                                recyclerViewAdapter.notifyItemChanged(s);
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void closeListener() {

            }
        }, strName, false);
        addVanameDialog.show();
    }

    private void removeDeviceByIotID(final String strIotID) {
        // The unbind goes out only from this dialog's confirm callback; cancelling it does
        // nothing.
        AreaRandomNumberWindow addVanumDialog = new AreaRandomNumberWindow(getContext(), R.style.Dialogstyle, new AreaRandomNumberWindow.PeriodListener() {
            @Override
            public void refreshListener() {
                Map<String, Object> params = new HashMap<>();
                params.put("iotId", strIotID);
                sendCloud("/uc/unbindAccountAndDev", params, new Runnable() {
                    @Override
                    public void run() {
                        // After a successful unbind the row leaves devList, the value saved under
                        // STR_CTR_PWD_HEX_ plus the iotId is blanked, and DataAnalysisHelper drops
                        // its buffer for that device. A failed call leaves all three as they were.
                        removeFromList(strIotID);
                        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + strIotID, "");
                        DataAnalysisHelper.Companion.getInstance().removeDevBufferByIotID(strIotID);
                    }
                });
            }

            @Override
            public void cancelListener() {

            }
        }, getString(R.string.shanchu_gaishebei));
        addVanumDialog.show();
    }

    /** A cloud API call of this screen: HTTPS, version 1.0.2, signed in as the account (iotAuth). */
    private static IoTRequest cloudRequest(String path, Map<String, Object> params) {
        return new IoTRequestBuilder()
                .setPath(path)
                .setScheme(Scheme.HTTPS)
                .setApiVersion("1.0.2")
                .setAuthType("iotAuth")
                .setParams(params)
                .build();
    }

    /** Sends one cloud call with the loading dialog up; a failure or a code other than 200 is shown, else onOk runs. */
    private void sendCloud(String path, Map<String, Object> params, final Runnable onOk) {
        loading.show();
        new IoTAPIClientFactory().getClient().send(cloudRequest(path, params), new IoTCallback() {
            @Override
            public void onFailure(IoTRequest ioTRequest, final Exception e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        shortTips(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(IoTRequest ioTRequest, IoTResponse response) {
                // Code and message are read on the callback thread; only these plain values pass
                // to the Runnable, which is the only part that touches the dialog and the list.
                final int code = response.getCode();
                final String localizeMsg = response.getLocalizedMsg();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        if (code != 200) {
                            shortTips(localizeMsg);
                            return;
                        }
                        onOk.run();
                    }
                });
            }
        });
    }

    private void removeFromList(String strIotID) {
        for (int s = 0; s < devList.size(); s++) {
            if (devList.get(s).getIotId().equals(strIotID)) {
                // Removing by index together with notifyItemRemoved updates only that row. Only
                // the first match is removed, and an unknown iotId changes nothing but still
                // rechecks the empty panel.
                devList.remove(s);
                recyclerViewAdapter.notifyItemRemoved(s);
                break;
            }
        }
        showEmptyPanel();
    }

    /**
     * 根据iotId获取设备名（deviceName），没有该设备时为空
     */
    public String getDeviceNameByIotID(String strIotID) {
        // Searches devList as last loaded, so a device not yet fetched or already removed gives
        // the empty string. This returns the deviceName, not the nickname shown in the list.
        for (DeviceInfoBean deviceInfo : devList) {
            if (deviceInfo.getIotId().equals(strIotID)) {
                return deviceInfo.getDeviceName();
            }
        }
        return "";
    }

    /**
     * 根据iotId获取绑定关系：1为管理员（拥有者），其他为被分享者
     */
    public int getDeviceNameByOwned(String strIotID) {
        // Returns 0 when the iotId is not in devList, the same answer a device that is not owned
        // gets under the rule above.
        for (DeviceInfoBean deviceInfo : devList) {
            if (deviceInfo.getIotId().equals(strIotID)) {
                return deviceInfo.getOwned();
            }
        }
        return 0;
    }

    public void shortTips(String content) {
        Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the add menu so that it is closed when the screen comes back.
        rlMenu.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list each time the fragment resumes, for example after returning from an add
        // or control screen.
        listByAccount();
    }

    /**
     * i_WIFI_CONNECT_STATE: a device went on- or offline. i_WIFI_BIND_STATE: the cloud unbound a
     * device from this account; it leaves the list, and the screens open for it are told through
     * the "DESTROY" broadcast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiMessageInfo(WIFIMessageInfo messageInfo) {
        // For a connect-state message the device's status becomes getIParam, which
        // onControlDevClick treats as online only when it is 1; an iotId not in the list is
        // ignored.
        if (messageInfo.getICode() == WIFIMessageInfo.i_WIFI_CONNECT_STATE) {
            String strID = messageInfo.getStrIotID();
            for (int s = 0; s < devList.size(); s++) {
                if (devList.get(s).getIotId().equals(strID)) {
                    devList.get(s).setStatus(messageInfo.getIParam());
                    recyclerViewAdapter.notifyItemChanged(s);
                    break;
                }
            }
        } else if (messageInfo.getICode() == WIFIMessageInfo.i_WIFI_BIND_STATE) {
            String strID = messageInfo.getStrIotID();
            removeFromList(strID);
            // The broadcast goes out after the row has been removed, and carries the iotId in the
            // extra nowCheckDevIotID.
            Intent intent = new Intent("DESTROY");
            intent.putExtra("nowCheckDevIotID", strID);
            getContext().sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate and ends event delivery once the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }
}
