/*
 * Application singleton that sets up the app's services at start and passes device traffic to the
 * rest of the app as EventBus events. In the main process it registers native page routes, the
 * scan plugin, a Room database, the cloud mobile channel listeners, the OkGo HTTP client, the
 * Glink agent and WeChat API registration; other processes stop after loading shared preferences.
 * Device data from both the cloud channel and Glink goes through checkDataBufferWIFI, which
 * rebuilds fixed-length hex frames per device and publishes each valid one. Bluetooth LE
 * connections live in a map keyed by device address, and each BLE callback becomes a MessageInfo
 * event. Small typed helpers read and write the single "SW16A" preferences file.
 */
package com.aliyun.iot.ilop.demo;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.arch.persistence.room.Room;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.openaccount.ConfigManager;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileConnectListener;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileDownstreamListener;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileConnectState;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.iot.aep.component.router.IUrlHandler;
import com.aliyun.iot.aep.component.scan.ScanManager;
import com.aliyun.iot.aep.routerexternal.RouterExternal;
import com.aliyun.iot.aep.sdk.IoTSmart;
import com.aliyun.iot.aep.sdk.framework.AApplication;
import com.aliyun.iot.aep.sdk.framework.bundle.BundleManager;
import com.aliyun.iot.aep.sdk.framework.bundle.PageConfigure;
import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.iot.gicisky.service.GlinkAgent;
import com.aliyun.iot.gicisky.service.GlinkNetListener;
import com.aliyun.iot.ilop.demo.page.AppDatabase.MyDataBase;
import com.aliyun.iot.ilop.demo.page.bean.ResultData;
import com.aliyun.iot.ilop.demo.page.bean.ResultStatus;
import com.aliyun.iot.ilop.demo.page.device.scan.BoneMobileScanPlugin;
import com.aliyun.iot.ilop.page.scan.ScanPageInitHelper;
import com.aliyun.iot.sw16nb.dao.BluetoothLeClass;
import com.aliyun.iot.sw16nb.dao.MessageInfo;
import com.aliyun.iot.sw16nb.data.CreateCmdType;
import com.aliyun.iot.sw16nb.data.DataAnalysisHelper;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.DBCookieStore;
import com.zalleLia.data.WIFIMessageInfo;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the Glink and BLE state listener: it passes itself to GlinkAgent and to each
 * BluetoothLeClass it creates, so all callbacks below run on this one object.
 */
public class DemoApplication extends AApplication implements GlinkNetListener,BluetoothLeClass.OnBLEConnectStateListener {

    /**
     * Set in onCreate before the process check, so getInstance returns this object in every
     * process and is null only before onCreate runs.
     */
    private static DemoApplication application;
    public static DemoApplication getInstance(){
        return application;
    }
    /**
     * Created by regToWx, which only the main process reaches; it stays null in other processes.
     */
    public IWXAPI iwxapi = null;
    /**
     * appid 在微信open申请的 应用appid
     */
    public static final String WX_APP_ID ="YOUR_WX_APP_ID";
    public static final String WX_APP_Secret ="YOUR_WX_APP_SECRET";


    /**
     * Leftover hex text per device ID after frame extraction, with one map for cloud data and one
     * for local data. checkDataBufferWIFI puts this text in front of the next chunk for that
     * device.
     */
    private HashMap<String,String> wifiDataBufferMap = new HashMap<>();
    private HashMap<String,String> localDataBufferMap = new HashMap<>();

    private SharedPreferences sharedPreferences = null;
    private static final String TAG = "DemoApplication";

    private BluetoothAdapter bluetoothAdapter;

    private boolean isScanning = false;

    /**
     * Open BLE connection objects keyed by device MAC address. An entry is added in
     * startConnectBLEDev and removed in onDisconnect, and the callbacks that look up an address
     * expect its entry to still be there.
     */
    private HashMap<String,BluetoothLeClass> bluetoothLeClassHashMap = new HashMap<>();

    /**
     * Built by initDataBase in the main process only.
     */
    public static MyDataBase myDataBase;
    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // Loaded before the process check so that the preference helpers work in every process.
        sharedPreferences = this.getSharedPreferences("SW16A", Context.MODE_PRIVATE);


        //针对多进程优化
        if (!getPackageName().equals(ThreadTools.getProcessName(this, android.os.Process.myPid()))) {
            // Secondary processes stop here and skip SDK, routing, channel, network, Glink and
            // WeChat setup.
            return;
        }

        ConfigManager.getInstance().setBundleName("com.elvitix.hlksw16nb");

        // A navigation entry is registered only when both its code and URL are non-empty. Each one
        // is copied and registered twice: as a code-to-URL mapping, and as a native page served by
        // a NativeUrlHandler that holds that copy.
        BundleManager.init(this, (application, configure) -> {
                if (configure == null) return;
                if (configure.navigationConfigures == null) return;
                ArrayList<PageConfigure.NavigationConfigure> navigationConfigureList = new ArrayList<>();
                for (PageConfigure.NavigationConfigure navigationConfigure : configure.navigationConfigures) {
                    if (TextUtils.isEmpty(navigationConfigure.navigationCode)) continue;
                    if (TextUtils.isEmpty(navigationConfigure.navigationIntentUrl)) continue;

                    PageConfigure.NavigationConfigure nav = new PageConfigure.NavigationConfigure();
                    nav.navigationCode = navigationConfigure.navigationCode;
                    nav.navigationIntentUrl = navigationConfigure.navigationIntentUrl;
                    nav.navigationIntentAction = navigationConfigure.navigationIntentAction;
                    nav.navigationIntentCategory = navigationConfigure.navigationIntentCategory;
                    navigationConfigureList.add(nav);
                    ArrayList<String> navUrls = new ArrayList<>();
                    navUrls.add(nav.navigationIntentUrl);
                    ALog.d("BundleManager", "register-native-page: " + navigationConfigure.navigationCode + ", " + navigationConfigure.navigationIntentUrl);
                    RouterExternal.getInstance().registerNativeCodeUrl(nav.navigationCode, nav.navigationIntentUrl);
                    // Each entry registers only its own URL with its own handler.
                    RouterExternal.getInstance().registerNativePages(navUrls, new NativeUrlHandler(nav));
                }
        });

        ScanManager.getInstance().registerPlugin("boneMobile", new BoneMobileScanPlugin());

        /**
         * 初始化扫码UI
         */
        ScanPageInitHelper.initPageScanRouterConfig();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.detectFileUriExposure();
        }

        initDataBase();


        //初始化云端数据通道
        bindChannel();
        //初始化OKGO框架
        initOkGo();
        // The listener is registered before initService, so the Glink callbacks below are in place
        // before the service starts.
        GlinkAgent.getInstance().registerListener(this, this);

        GlinkAgent.getInstance().initService();

        regToWx();

    }

    // 注册到微信
    private void regToWx() {
        // 通过 WXAPIFactory 工厂，获取IWXAPI的实例
        iwxapi = WXAPIFactory.createWXAPI(this,
                // 应用的 APP_ID
                WX_APP_ID,
                // 设置是否检查签名
                true);

        /**
         将应用的APP_ID 注册到微信
         */
        iwxapi.registerApp(WX_APP_ID);

        //建议动态监听微信启动广播进行注册到微信
        registerReceiver(new BroadcastReceiver() {

            // Registers the app ID again each time the refresh broadcast arrives. The receiver is
            // registered on the application, so it lasts for the life of the process.
            @Override
            public void onReceive(Context context, Intent intent) {

                // 将该app注册到微信
                iwxapi.registerApp(WX_APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Builds a country from the five SELECT_AREA_INFO_ preference keys and hands it to IoTSmart.
     * Keys that were never saved, or were cleared by deleteCountryInfo, come through as empty
     * strings. The callback only logs whether the SDK says a restart is needed.
     */
    public void registerByCountry() {
        IoTSmart.Country country = new IoTSmart.Country();
        country.areaName = getValueBySharedPreferences("SELECT_AREA_INFO_areaName");
        country.code = getValueBySharedPreferences("SELECT_AREA_INFO_code");
        country.domainAbbreviation = getValueBySharedPreferences("SELECT_AREA_INFO_domainAbbreviation");
        country.isoCode = getValueBySharedPreferences("SELECT_AREA_INFO_isoCode");
        country.pinyin = getValueBySharedPreferences("SELECT_AREA_INFO_pinyin");

        // 设置国家地区信息
        IoTSmart.setCountry(country, type -> {
            if(type){
                Log.e("registerByCountry","registerByCountry,需要重启APP！！！");
            }else {
                Log.e("registerByCountry","registerByCountry,不需要重启！！！");
            }
        });
    }


    /**
     * 清除保存的国家地区信息
     */
    public void deleteCountryInfo() {
        // Writes empty strings instead of removing the keys, so getValueBySharedPreferences
        // returns the same empty default whether a key was cleared or never set.
        saveValueBySharedPreferences("SELECT_AREA_INFO_areaName", "");
        saveValueBySharedPreferences("SELECT_AREA_INFO_domainAbbreviation", "");
        saveValueBySharedPreferences("SELECT_AREA_INFO_code", "");
        saveValueBySharedPreferences("SELECT_AREA_INFO_isoCode", "");
        saveValueBySharedPreferences("SELECT_AREA_INFO_pinyin", "");
    }


    /**
     * 初始化sdk
     */
    public void initSDK() {
        // Initializes the SDK, then chooses the language from the current locale. Any language
        // code containing "en" selects en-US; every other one, for example "zh" or "fr", selects
        // zh-CN.
        SDKInitHelper.init(this);
        //设置语言环境
        if (getResources().getConfiguration().locale.getLanguage().contains("en")) {
            IoTSmart.setLanguage("en-US");
        } else {
            IoTSmart.setLanguage("zh-CN");
        }
    }

    /**
     * OKGO框架初始化
     */
    private void initOkGo() {
        // Every request gets a 5000 ms connect, read and write timeout. Cookies persist in a
        // database-backed store, responses are never cached, and the retry count is set to 2.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //持久化cookie
        builder.cookieJar(new CookieJarImpl(new DBCookieStore(this)));
        //超时时间设置
        builder.readTimeout(5000, TimeUnit.MILLISECONDS);    //全局的读取超时时间
        builder.writeTimeout(5000, TimeUnit.MILLISECONDS);    //全局的写入超时时间
        builder.connectTimeout(5000, TimeUnit.MILLISECONDS);  //全局的连接超时时间
        OkGo.getInstance().init(this)                           //必须调用初始化
                .setOkHttpClient(builder.build())
                .setCacheMode(CacheMode.NO_CACHE)           //全局统一缓存模式，不使用缓存
                .setCacheTime(-1)     //全局统一缓存时间
                 .setRetryCount(2);//全局统一超时重连次数

    }

    /**
     * 初始化数据库
     */
    private void initDataBase(){
        // Creates testDemo.db in the app's private storage; Room opens the file only on first
        // access, not here.
        myDataBase = Room.databaseBuilder(getApplicationContext(), MyDataBase.class,"testDemo.db").build();
    }

    /**
     * 绑定云端数据反馈通道
     */
    public void bindChannel() {
        /**
         * 注册通道层下行数据监听
         */
        MobileChannel.getInstance().registerDownstreamListener(false, new IMobileDownstreamListener() {
            @Override
            public boolean shouldHandle(String topic) {
                // Accepts every topic, so onCommand sees all downstream messages and sorts them by
                // their content.
                return true; //返回true接收数据，false不接收
            }

            @Override
            public void onCommand(String topic, String cmd) {
                //此处cmd为String类型
                ALog.e(TAG, "数据下行记录，Topic = " + topic + ", data=" + cmd);

                // Branches match by substring and are checked in order, so a message containing
                // WIFI_Band counts as band data even if it also contains status. The band value is
                // upper-cased and added to the cloud buffer for its iotId.
                if(cmd.indexOf("WIFI_Band") >= 0){
                    ResultData resultData = JSON.parseObject(cmd.toString(), ResultData.class);

                    String iotId = resultData.getIotId();
                    String value = resultData.getItems().getWIFI_Band().getValue().toUpperCase();
                    checkDataBufferWIFI(iotId,value,true);
                } else if(cmd.indexOf("status") >= 0){
                    ResultStatus resultStatus = JSON.parseObject(cmd.toString(), ResultStatus.class);
                    String iotId = resultStatus.getIotId();
                    int status = resultStatus.getStatus().getValue();
                    // Uses the same event code and integer parameter as onDevStateChange,
                    // so subscribers get online state from both the cloud channel and Glink in one
                    // form.
                    WIFIMessageInfo messageInfo = new WIFIMessageInfo(WIFIMessageInfo.i_WIFI_CONNECT_STATE,iotId);
                    messageInfo.setIParam(status);
                    EventBus.getDefault().post(messageInfo);
                } else if(cmd.indexOf("\"operation\":\"Bind\"") >= 0){
                    try {
                        JSONObject jsonObject = new JSONObject(cmd);
                        jsonObject.optJSONObject("value").optString("iotId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if(cmd.indexOf("\"operation\":\"Unbind\"") >= 0){
                    try {
                        JSONObject jsonObject = new JSONObject(cmd);
                        JSONObject valueObject = jsonObject.optJSONObject("value");
                        String iotId = valueObject.optString("iotId");
                        // Unbind is posted as i_WIFI_BIND_STATE with the boolean parameter false.
                        WIFIMessageInfo info = new WIFIMessageInfo(WIFIMessageInfo.i_WIFI_BIND_STATE, iotId);
                        info.setBlParam(false);
                        EventBus.getDefault().post(info);
                        ALog.e(TAG,"解绑设备 "+ valueObject.optString("operation"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        /**
         * 注册通道层连接状态变化监听
         */
        MobileChannel.getInstance().registerConnectListener(true, new IMobileConnectListener() {
            // Only logs the new channel state; no event is posted.
            @Override
            public void onConnectStateChange(MobileConnectState state) {
                //通道连接状态变化通知
                ALog.e(TAG, "通道状态变化，state=" + state);
            }
        });
    }


    /**
     * Appends strCmd to the device's pending text, read from the cloud buffer when blIsWan is true
     * and from the local buffer otherwise. It then pulls out frames and stores what is left back
     * in that same buffer. A missing entry starts as an empty string, and any remainder shorter
     * than 56 characters waits for the next chunk.
     */
    public void checkDataBufferWIFI(String strDevID,String strCmd,Boolean blIsWan){

        String strMsg = localDataBufferMap.get(strDevID);
        String strFrom = "本地";
        if(blIsWan){
            strMsg = wifiDataBufferMap.get(strDevID);
            strFrom = "云端";
        }

        if(strMsg == null){
            strMsg = "";
        }

        strMsg = strMsg + strCmd;
        // 帧格式：CC 开头、DD 结尾，共 56 个十六进制字符
        while (strMsg.length() >= 56){
            // A frame is accepted only if it starts with CC, has DD at characters 54 to 56, and
            // the two characters at 52 to 54 equal makeChecksum of characters 4 to 48. On any
            // failure it drops exactly two characters (one hex byte) and tests again, so the
            // parser lines up on a later CC. Example: a 60-character buffer that starts with a
            // valid frame emits the first 56 and keeps the last 4; a buffer starting 00CC drops 00
            // and tests again from CC.
            if(strMsg.substring(0,2).equalsIgnoreCase("CC")){
                if(strMsg.substring(54,56).equalsIgnoreCase("DD")){
                    String strCheckData = strMsg.substring(52,54);
                    String strOldCheckData = CreateCmdType.makeChecksum(strMsg.substring(4,48));
                    if(strOldCheckData.equalsIgnoreCase(strCheckData)){
                        String strData = strMsg.substring(0,56).toUpperCase();
                        Log.e(TAG,"Dev_ID："+strDevID+",接收“"+strFrom+"”有效数据:"+strData);

                        // Each valid frame goes out three ways: as an EventBus i_WIFI_RECEIVE_DATA
                        // event, as a RETURN_MESSAGE broadcast with DEVICE_ID and DEVICE_DATA
                        // extras, and to DataAnalysisHelper under this device ID.
                        WIFIMessageInfo messageInfo = new WIFIMessageInfo(WIFIMessageInfo.i_WIFI_RECEIVE_DATA,strDevID);
                        messageInfo.setStrParam(strData);
                        EventBus.getDefault().post(messageInfo);
                        sendBroadcast(new Intent("RETURN_MESSAGE").putExtra("DEVICE_ID",strDevID).putExtra("DEVICE_DATA",strData));
                        DataAnalysisHelper.Companion.getInstance().analysisDataByIotID(strDevID,strData);
                        // Removes the whole frame so the loop goes on with any characters after
                        // it.
                        strMsg = strMsg.substring(56);
                    }else {
                        strMsg = strMsg.substring(2);
                    }
                }else {
                    strMsg = strMsg.substring(2);
                }
            }else {
                strMsg = strMsg.substring(2);
            }
        }

        // Writes back to the buffer it read from, replacing the old text for this device.
        if(blIsWan){
            wifiDataBufferMap.put(strDevID,strMsg);
        }else {
            localDataBufferMap.put(strDevID,strMsg);
        }
    }



    public void saveBooleanBySharedPreferences(String key,Boolean value){
        // commit writes synchronously on the calling thread; the other save and remove helpers do
        // the same.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A missing key reads as false. getValueBySharedPreferences and getIntegerBySharedPreferences
     * likewise default to an empty string and 0.
     */
    public Boolean getBooleanBySharedPreferences(String key){
        return sharedPreferences.getBoolean(key, false);
    }


    public void saveValueBySharedPreferences(String key,String value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void removeValueBySharedPreferences(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public String getValueBySharedPreferences(String key){
        return sharedPreferences.getString(key, "");
    }

    public Integer getIntegerBySharedPreferences(String key){
        return sharedPreferences.getInt(key, 0);
    }

    /**
     * Integer overload of saveValueBySharedPreferences. The value is stored with putInt, so read
     * it back with getIntegerBySharedPreferences, not the String getter.
     */
    public void  saveValueBySharedPreferences(String key,Integer value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key,value);
        editor.commit();
    }

    @Override
    public void onInitServer() {
        ALog.e(TAG,"Glink,onInitServer！！！！");
    }

    @Override
    public void onConnected() {
        ALog.e(TAG,"Glink,onConnected！！！！");
        // i_NETTY_CONNECT_STATE carries the Glink state: true on connect, false on close with
        // "code:message" as its string.
        WIFIMessageInfo info = new WIFIMessageInfo(WIFIMessageInfo.i_NETTY_CONNECT_STATE);
        info.setBlParam(true);
        EventBus.getDefault().post(info);
    }

    @Override
    public void onClose(int i, String s) {
        ALog.e(TAG,"Glink,onClose！！！！code："+i+",error："+s);
        WIFIMessageInfo info = new WIFIMessageInfo(WIFIMessageInfo.i_NETTY_CONNECT_STATE);
        info.setBlParam(false);
        info.setStrParam(i +":"+s);
        EventBus.getDefault().post(info);
    }

    @Override
    public void onHexMessageByWan(String s, String s1) {
        // Glink passes the data first and the device ID second, so the arguments are swapped to
        // match checkDataBufferWIFI. Glink WAN data shares the cloud buffer with band data from
        // the mobile channel.
        checkDataBufferWIFI(s1,s,true);
    }

    @Override
    public void onDevStateChange(int i, String s) {
        ALog.e(TAG,"Glink,onDevStateChange！！！！isOnline："+i+",strDevID："+s);
        // Passes the online value on unchanged as the int parameter, keyed by device ID.
        WIFIMessageInfo info = new WIFIMessageInfo(WIFIMessageInfo.i_WIFI_CONNECT_STATE,s);
        info.setIParam(i);
        EventBus.getDefault().post(info);


    }

    /**
     * 蓝牙模块
     * @param mBluetoothAdapter
     */
    public void initBLEClass(BluetoothAdapter mBluetoothAdapter){
        // Must run before any scan or connect, because those methods use bluetoothAdapter
        // directly. Clearing the map only forgets earlier connection objects; it does not
        // disconnect them.
        this.bluetoothAdapter = mBluetoothAdapter;
        bluetoothLeClassHashMap.clear();
    }

    public void startConnectBLEDev(BluetoothDevice bluetoothDevice){
        // An address already in the map is reported as code 0 with int parameter 2, the same value
        // onServiceDiscover posts, and no second connection is made.
        if(bluetoothLeClassHashMap.get(bluetoothDevice.getAddress()) != null){
            MessageInfo messageInfo = new MessageInfo(0,bluetoothDevice.getAddress());
            messageInfo.setIParam(2);
            EventBus.getDefault().post(messageInfo);
            return;
        }

        // The new object gets this application as both context and state listener. It is stored
        // before connect so the callbacks below can find it by address, and it starts with its
        // auto-reconnect count at 0.
        BluetoothLeClass bluetoothLeClass = new BluetoothLeClass(this,this,bluetoothAdapter);
        bluetoothLeClassHashMap.put(bluetoothDevice.getAddress(),bluetoothLeClass);

        bluetoothLeClassHashMap.get(bluetoothDevice.getAddress()).iAutoReConnectCount = 0;
        bluetoothLeClassHashMap.get(bluetoothDevice.getAddress()).connect(bluetoothDevice);
    }

    public void startScanBLEDev(){
        isScanning = true;
        Log.e(TAG,"startScanBLEDev: 开始搜索...");
        // Stopping first restarts an active scan with the same callback instead of starting it
        // twice.
        bluetoothAdapter.stopLeScan(leScanCallback);
        bluetoothAdapter.startLeScan(leScanCallback);
    }
    public void stopScanBLEDev(){
        isScanning = false;
        bluetoothAdapter.stopLeScan(leScanCallback);
        Log.e(TAG,"startScanBLEDev: 停止搜索...");
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Advertisements from devices with no name are ignored. Every other one is posted as a
            // code 24576 event with the device, RSSI and raw scan record, once per callback, so
            // the same address can arrive many times.
            if(device.getName() == null || device.getName().length() == 0){
                return;
            }

            MessageInfo messageInfo = new MessageInfo(24576,device.getAddress());
            messageInfo.setObjects(device);
            messageInfo.setIParam(rssi);
            messageInfo.setByteArray(scanRecord);
            EventBus.getDefault().post(messageInfo);
        }
    };

    @Override
    public void onConnectting(String address) {
        // Connection progress is posted as code 0 with int parameter 1 while connecting, 2 once
        // services are found, and 3 with the reason on disconnect.
        MessageInfo messageInfo = new MessageInfo(0,address);
        messageInfo.setIParam(1);
        EventBus.getDefault().post(messageInfo);
    }

    @Override
    public void onConnected(String address) {
        // Looks up the connection object by address, so the entry added in startConnectBLEDev must
        // still be in the map.
        bluetoothLeClassHashMap.get(address).startGatService();
    }

    @Override
    public void onDisconnect(String address, String reason) {
        // Removing the entry lets a later startConnectBLEDev for this address create a fresh
        // connection instead of reporting the device as already connected.
        bluetoothLeClassHashMap.remove(address);
        MessageInfo messageInfo = new MessageInfo(0,address);
        messageInfo.setIParam(3);
        messageInfo.setStrParam(reason);
        EventBus.getDefault().post(messageInfo);
    }

    @Override
    public void onServiceDiscover(String address) {
        MessageInfo messageInfo = new MessageInfo(0,address);
        messageInfo.setIParam(2);
        EventBus.getDefault().post(messageInfo);
    }

    @Override
    public void OnCharacteristicRecv(String address, String strValue) {
        // Any received value stops the pending send in that device's sendDataHelper before the
        // value is posted as a code 8192 event.
        bluetoothLeClassHashMap.get(address).sendDataHelper.StopSend();
        MessageInfo messageInfo = new MessageInfo(8192,address);
        messageInfo.setStrParam(strValue);
        EventBus.getDefault().post(messageInfo);
    }

    @Override
    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int nStatus) {
        // Posts only the address; the characteristic and status are not passed on.
        MessageInfo messageInfo = new MessageInfo(12288,address);
        EventBus.getDefault().post(messageInfo);
    }

    @Override
    public void OnCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int nStatus, String strCmd) {
        MessageInfo messageInfo = new MessageInfo(16384,address);
        // Status 0 is GATT success, so the boolean parameter is true only for a successful write;
        // the written command goes in the string parameter.
        messageInfo.setBlParam(nStatus == 0);
        messageInfo.setStrParam(strCmd);
        EventBus.getDefault().post(messageInfo);
    }


    @Override
    public void onChangeMTUListener(String address, Boolean result, int mtu) {
        // Posts the MTU change result and the reported MTU size as a code 20480 event.
        MessageInfo messageInfo = new MessageInfo(20480,address);
        messageInfo.setBlParam(result);
        messageInfo.setIParam(mtu);
        EventBus.getDefault().post(messageInfo);
    }


    /**
     * Opens the page for one navigation entry. It builds an intent from the requested URL plus the
     * entry's optional action and category, then starts it from whatever context the router
     * supplies.
     */
    private static final class NativeUrlHandler implements IUrlHandler {
        private final String TAG = "NativeUrlHandler";
        private final PageConfigure.NavigationConfigure navigationConfigure;

        NativeUrlHandler(PageConfigure.NavigationConfigure navigationConfigure) {
            this.navigationConfigure = navigationConfigure;
        }

        @Override
        public void onUrlHandle(Context context, String s, Bundle bundle, boolean startForResult, int reqCode) {
            ALog.d(TAG, "onUrlHandle: url: " + s);
            // A null context, or a null or empty URL, ends the call without navigating.
            if (context == null) return;
            if (s == null) return;
            if (s.isEmpty()) return;
            Intent intent = new Intent();
            intent.setData(Uri.parse(s));
            if (this.navigationConfigure.navigationIntentAction != null) {
                intent.setAction(this.navigationConfigure.navigationIntentAction);
            }
            if (this.navigationConfigure.navigationIntentCategory != null) {
                intent.addCategory(this.navigationConfigure.navigationIntentCategory);
            }

            // 8.0 以上强制限制 packageName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Limits the intent to this app's package so that only its own activities can
                // match.
                intent.setPackage(context.getPackageName());
            }

            ALog.d(TAG, "startActivity(): url: " + this.navigationConfigure.navigationIntentUrl + ", startActForResult: " + startForResult + ", reqCode: " + reqCode);
            startActivity(context, intent, bundle, startForResult, reqCode);
        }

        /**
         * Adds the bundle to the intent's extras, then chooses how to start. A for-result request
         * starts only from an Activity and is dropped for any other context. An Application
         * context needs FLAG_ACTIVITY_NEW_TASK because it has no task of its own. Activity and
         * Service contexts start the intent directly, and any other context type starts nothing.
         */
        private void startActivity(Context context, Intent intent, Bundle bundle, boolean startForResult, int reqCode) {
            if (context == null) return;

            if (intent == null) return;

            if (bundle != null) intent.putExtras(bundle);
            if (startForResult) {
                if (!(context instanceof Activity)) return;
                Activity act = (Activity) context;
                act.startActivityForResult(intent, reqCode);
                return;
            } else {
                if (context instanceof Application) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                } else if (context instanceof Activity || context instanceof Service) {
                    context.startActivity(intent);
                    return;
                }
            }
        }
    }

}
