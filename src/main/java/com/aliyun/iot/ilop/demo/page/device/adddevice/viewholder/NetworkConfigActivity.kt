/*
 * Walks a user through putting a BLE switch onto Wi‑Fi. Scanning runs only while Wi‑Fi, Bluetooth
 * and GPS are all on; matching devices arrive over EventBus and fill the list, and tapping one
 * opens the credentials dialog. After that the device is reached either over raw BLE (connect,
 * find the service and characteristics, enable notify, request MTU, write a WiFi_Config JSON
 * command) or through the provisioning SDK, followed by a token fetch, a bind request and a rename
 * prompt. One runnable posted on mhandler is the watchdog: startProcessTimer arms or disarms it,
 * and if it fires, onNetworkConfigFail tears down and offers a retry. nowSelectBLEDev, SSID/PWD
 * and the discovered UUIDs are shared state that later steps read with !!.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice.viewholder

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.aliyun.alink.business.devicecenter.api.add.AddDeviceBiz
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo
import com.aliyun.alink.business.devicecenter.api.add.IAddDeviceListener
import com.aliyun.alink.business.devicecenter.api.add.LinkType
import com.aliyun.alink.business.devicecenter.api.add.ProvisionStatus
import com.aliyun.alink.business.devicecenter.api.add.RegionInfo
import com.aliyun.alink.business.devicecenter.api.config.ProvisionConfigCenter
import com.aliyun.alink.business.devicecenter.api.config.ProvisionConfigParams
import com.aliyun.alink.business.devicecenter.api.discovery.GetTokenParams
import com.aliyun.alink.business.devicecenter.api.discovery.GetTokenResult
import com.aliyun.alink.business.devicecenter.api.discovery.IOnTokenGetListerner
import com.aliyun.alink.business.devicecenter.api.discovery.LocalDeviceMgr
import com.aliyun.alink.business.devicecenter.base.DCErrorCode
import com.aliyun.alink.linksdk.tmp.service.DevService
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder
import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.ilop.demo.page.adapter.ScanDeviceListAdapter
import com.aliyun.iot.ilop.demo.page.device.adddevice.ProductInfo
import com.aliyun.iot.ilop.demo.page.zxing.CaptureActivity
import com.aliyun.iot.ilop.demo.view.LoadingDialog
import com.aliyun.iot.sw16nb.BaseActivity
import com.aliyun.iot.sw16nb.NewBLE.ClientManager
import com.aliyun.iot.sw16nb.dao.MessageInfo
import com.aliyun.iot.sw16nb.data.DiscoverBLEDevInfo
import com.aliyun.iot.sw16nb.util.Utils
import com.aliyun.iot.sw16nb.util.WifiSwitch_Interface
import com.aliyun.iot.sw16nb.util.WifiSwitch_Presenter
import com.aliyun.iot.sw16nb.view.AreaAddWindow
import com.aliyun.iot.sw16nb.view.AreaAddWindowNetworkConfig
import com.aliyun.iot.sw16nb.view.ConfigNetWorkDialog
import com.aliyun.iot.sw16nb.view.WaveView
import com.elvitix.hlksw16nb.R
import com.inuker.bluetooth.library.Code
import com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS
import com.inuker.bluetooth.library.connect.options.BleConnectOptions
import com.inuker.bluetooth.library.connect.response.BleConnectResponse
import com.inuker.bluetooth.library.connect.response.BleMtuResponse
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.inuker.bluetooth.library.model.BleGattProfile
import com.inuker.bluetooth.library.utils.BluetoothLog

import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.text.Charsets

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements WifiSwitch_Interface so that WifiSwitch_Presenter can report Wi‑Fi on/off changes
 * through wifiSwitchState.
 */
class NetworkConfigActivity : BaseActivity() , WifiSwitch_Interface{

    internal val TAG = "NetworkConfigActivity"
    private val DisConnectInfo = "disConnect"
    private lateinit var mBluetoothAdapter:BluetoothAdapter
    internal var loading: LoadingDialog? = null
    internal lateinit var  configNetWorkDialog:ConfigNetWorkDialog
    private var wifiSwitch_presenter : WifiSwitch_Presenter? = null
    private lateinit var  scanDeviceListAdapter: ScanDeviceListAdapter
    /**
     * Backs the scan list adapter. Entries are unique by strMac, and the list is cleared when a
     * scan starts and when any of the three switches turns off.
     */
    private val bleDeviceInfoArrayList = ArrayList<DiscoverBLEDevInfo>()
    /**
     * Set when the user taps a list row. Connect retries, profile lookup, MTU request, sub‑device
     * login and bind all dereference it with !!, so it must be set before any of them run.
     */
    internal var nowSelectBLEDev: DiscoverBLEDevInfo? = null
    /**
     * Holds the running toggle-provision timer, or null when none is scheduled.
     */
    private var toggTimer: Timer? = null
    /**
     * Read when building the WiFi_Config command and when saving credentials after a successful
     * bind.
     */
    internal var  SSID = ""
    internal var PWD = ""
    private var wifiManager : WifiManager? = null
    /**
     * Decremented at the start of both bind requests.
     */
    internal var  iFirstBind = 0
    protected lateinit var areaAddWindowNetworkConfig: AreaAddWindowNetworkConfig
    internal var mLocationManager: LocationManager? = null
    /**
     * These three flags mirror the system switches; checkEnableBLEGPSWIFI scans only when all
     * three are true.
     */
    var isOpenBLE = false
    var isOpenGPS= false
    var isOenWIFI = false
    /**
     * Counts failed connect responses in connectBLEDevice and is reset to 0 only when it gives up.
     */
    private var connectionFails = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_config)
        // The dialog gets networkConfigListener here. That property is initialised at
        // construction, so it is already non-null when onCreate runs.
        configNetWorkDialog = ConfigNetWorkDialog(mContext,mHandler)
        configNetWorkDialog.setConfigNetWorkListener(networkConfigListener)
        areaAddWindowNetworkConfig = AreaAddWindowNetworkConfig(mContext, R.style.dialog_style)
        mBluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter//获取BluetoothAdapter
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager//获取WifiManager
        loading = LoadingDialog(this, R.style.dialog_style)
        // initBLEDev registers with EventBus before initView can start a scan, so no early scan
        // results are missed.
        initBLEDev()
        initView()
    }

    private fun initView(){
        findViewById<ImageView>(R.id.tvBack).setOnClickListener { finish() }
        // Only asks the adapter to turn on; the outcome arrives later through bluetoothReceiver.
        findViewById<LinearLayout>(R.id.llOPenBluetooth).setOnClickListener { mBluetoothAdapter.enable() }
        findViewById<LinearLayout>(R.id.llOpenLocation).setOnClickListener {
            val intent = Intent()
            intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent) }
        findViewById<LinearLayout>(R.id.llOpenWIFI).setOnClickListener { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
        findViewById<ImageView>(R.id.imgScanQR).setOnClickListener {
            val intent = Intent(this, CaptureActivity::class.java)
            intent.putExtra("FROM", 1)
            startActivity(intent)
        }

        scanDeviceListAdapter = ScanDeviceListAdapter(this, bleDeviceInfoArrayList, object :ScanDeviceListAdapter.OnSelectDevDataListener{
            override fun onSelectDevClick(i: Int) {
                // The adapter index maps straight into bleDeviceInfoArrayList, because the adapter
                // was built on that same list.
                nowSelectBLEDev = bleDeviceInfoArrayList[i]
                configNetWorkDialog.showDialog(Utils.getWIFISSID(mContext))
            }
        })

        findViewById<RecyclerView>(R.id.recyclerScan).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerScan).adapter = scanDeviceListAdapter
        findViewById<RecyclerView>(R.id.recyclerScan).itemAnimator = DefaultItemAnimator()

        // The initial switch states are read once here; after that the receiver, the GPS observer
        // and the Wi‑Fi presenter keep them current. The adapter must already exist, because the
        // stop path calls notifyDataSetChanged on it.
        isOpenBLE = mBluetoothAdapter.isEnabled()
        isOenWIFI = wifiManager!!.isWifiEnabled()
        isOpenGPS = mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        checkEnableBLEGPSWIFI()

        // From here on, Wi‑Fi changes come back through wifiSwitchState.
        wifiSwitch_presenter = WifiSwitch_Presenter(this,this)

        //注册 Intent
        contentResolver.registerContentObserver(Settings.Secure
                .getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor)
        // The receiver registered here is unregistered in onDestroy.
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(bluetoothReceiver, filter)

    }

    /**
     * Each of these three helpers hides its "turn on" prompt row when the switch is on and shows
     * it when off.
     */
    private fun oPenLocation(open:Boolean){
        if(open){
            findViewById<LinearLayout>(R.id.llOpenLocation).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.llOpenLocation).visibility = View.VISIBLE
        }
    }

    private fun oPenBluetooth(open:Boolean){

        if(open){
            findViewById<LinearLayout>(R.id.llOPenBluetooth).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.llOPenBluetooth).visibility = View.VISIBLE
        }
    }

    private fun oPenWIFI(open:Boolean){

        if(open){
            findViewById<LinearLayout>(R.id.llOpenWIFI).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.llOpenWIFI).visibility = View.VISIBLE
        }
    }

    //开启手机蓝牙和位置后，进行扫描

    internal fun checkEnableBLEGPSWIFI(){

        oPenWIFI(isOenWIFI)
        oPenBluetooth(isOpenBLE)
        oPenLocation(isOpenGPS)

        // Example: Bluetooth and Wi‑Fi on but GPS off takes the else branch, which clears the
        // list, stops scanning and leaves the location row visible.
        if (isOenWIFI && isOpenBLE && isOpenGPS) {
            scanDevice()
        } else {
            permissionsListeningStopScan()
        }
    }

    /**
     * Fires for every adapter state broadcast, including transitional ones. isEnabled is true only
     * once the adapter is fully on, so a turning-on event still counts as off.
     */
    var bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            oPenBluetooth(mBluetoothAdapter.isEnabled)
            Log.e(TAG, "蓝牙开关有变化")
            isOpenBLE = mBluetoothAdapter.isEnabled
            checkEnableBLEGPSWIFI()
        }
    }
    /**
     * 监听GPS开关
     */
    private val mGpsMonitor: ContentObserver = GpsMonitorObserver(this, Handler())

    /**
     * States other than the two handled leave isOenWIFI unchanged but still re-run the check.
     */
    override fun wifiSwitchState(state: Int) {
        when (state) {
        //1是开启
            WifiSwitch_Interface.WIFI_STATE_ENABLED -> {
                isOenWIFI = true
            }
        //3是关闭
            WifiSwitch_Interface.WIFI_STATE_DISABLED -> isOenWIFI = false
        }
        checkEnableBLEGPSWIFI()
    }


    /**
     * Built with this activity during instance initialisation, before onCreate hands it to the
     * credentials dialog.
     */
    private val networkConfigListener = NetworkConfigListener(this)

    /**
     * Clears the list and refreshes the adapter before stopping, so stale devices are not tapped
     * while a switch is off.
     */
    private fun permissionsListeningStopScan(){
        bleDeviceInfoArrayList.clear()
        scanDeviceListAdapter.notifyDataSetChanged()
        stopScanDevice()
    }

    /**
     * Runs after a successful bind. It saves the credentials and asks for a device name. Closing
     * the prompt renames the device to "SW16A", and an empty name shows a toast without sending a
     * request.
     */
    internal fun changNumeWindouw(iotId: String) {
        /**
         * 成功的保存上一次的密码
         */
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_ACCOUNT_NUMBER_$SSID", SSID)
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_ACCOUNT_NUMBER_$SSID", PWD)

        val areaAddWindowCN = AreaAddWindow(this@NetworkConfigActivity, R.style.Dialogstyle, getString(R.string.shebei_qiming), object : AreaAddWindow.PeriodListener {

            override fun closeListener() {
                //直接关闭默认SW16A
                onChangeName(iotId, "SW16A")
            }

            override fun refreshListener(strNewName: String) {

                if (strNewName == "") {
                    Toast.makeText(this@NetworkConfigActivity, getString(R.string.mingcheng_bukong), Toast.LENGTH_SHORT).show()
                    return
                }else{
                    onChangeName(iotId, strNewName)
                }


            }
        }, "SW16A", true)
        areaAddWindowCN.show()
    }

    /**
     * Shows the loading dialog, then posts the iotId and new nickname to /uc/setDeviceNickName
     * over HTTPS with iotAuth. OnChangeNameCallback handles the reply.
     */
    private fun onChangeName(iotId:String,strNewName:String){

        if (loading != null) {
            loading!!.show()
        }
        val params = HashMap<String, Any?>()
        params["groupId"] = null
        params["iotId"] = iotId
        params["nickName"] = strNewName
        val request = IoTRequestBuilder()
                .setPath("/uc/setDeviceNickName")
                .setScheme(Scheme.HTTPS)
                .setApiVersion("1.0.2")
                .setAuthType("iotAuth")
                .setParams(params)
                .build()

        val ioTAPIClient = IoTAPIClientFactory().getClient()
        // 修改设备名的回调
        ioTAPIClient.send(request, OnChangeNameCallback(this))

    }

    /**
     * Created on the main thread during construction, so runProcess runs on the main looper.
     * onDestroy clears all of its callbacks.
     */
    var mhandler: Handler = Handler()

    /**
     * Refreshes the SSID shown in the dialog, for example after the user returns from the Wi‑Fi
     * settings screen.
     */
    override fun onResume() {
        super.onResume()
        configNetWorkDialog.updateWIFIInfo(Utils.getWIFISSID(mContext))
    }

    /**
     * Stops scanning, disarms the watchdog and stops SDK provisioning before unregistering the
     * receiver, the observer and EventBus, so no late callback reaches a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (wifiSwitch_presenter != null) {
            wifiSwitch_presenter!!.onDestroy()
        }
        stopScanDevice()
        startProcessTimer(false, 0)
        stopToogle()
        mhandler.removeCallbacksAndMessages(null)
        unregisterReceiver(bluetoothReceiver)
        //取消 Intent（位置开关在系统设置里打开，页面停止时也要继续监听）
        contentResolver.unregisterContentObserver(mGpsMonitor)
        EventBus.getDefault().unregister(this)
    }

    /**
     * 子设备登录
     */
    fun startSubDevLogin(){
        var  strProductKey = ProductInfo.TYPE_B36_COMBO.strProductKey
        DevService.breezeSubDevLogin(strProductKey, nowSelectBLEDev!!.strMac, StartSubDevLoginListener(this))
    }

    /**
     * The failure dialog title is chosen from the dialog's procedure, while the content always
     * uses the same failure hint string.
     */
    private var windowTitle: String = ""
    private var windowContent: String = DemoApplication.getInstance().getString(R.string.peiwang_shibai_tishi)


    /**
     * (后台计时)配网过程计时，用于记录配网设备过程中的超时操作
     * 传递进来 true i为该事件的最大时长
     * 传递进来false 则stop掉该事件
     *
     * @param flag 是否需要后台计时
     * @param i    最大时长
     */
    internal fun startProcessTimer(flag: Boolean, i: Int) {
        mhandler.removeCallbacks(runProcess)
        if (flag) {
            mhandler.postDelayed(runProcess, i * 1000L)
        }
    }

    private val runProcess = Runnable { onNetworkConfigFail() }

    /**
     * Disarms the watchdog first so it cannot fire again, then disconnects BLE and closes the
     * progress dialog. Procedure 0, 1 or 2 picks the title; any other value keeps the previous
     * windowTitle, which starts empty. Retry reopens the credentials dialog, and cancel restarts
     * the scan.
     */
    internal fun onNetworkConfigFail() {
        startProcessTimer(false, 0)
        if (nowSelectBLEDev != null) {
            ClientManager.getClient().disconnect(nowSelectBLEDev!!.bluetoothDevice.address)
        }
        configNetWorkDialog.dismiss()
        if (configNetWorkDialog.procedure == 0) {
            windowTitle = getString(R.string.faxian_shebei_shibai)
        }
        if (configNetWorkDialog.procedure == 1) {
            windowTitle = getString(R.string.lianjie_luyou_shibai)
        }
        if (configNetWorkDialog.procedure == 2) {
            windowTitle = getString(R.string.shebei_chushihua_shibai)
        }

        // Guards against stacking a second failure dialog when the watchdog and a callback both
        // report failure.
        if (areaAddWindowNetworkConfig.isShowing) {
            Log.e(TAG, "onNetworkConfigFail: 连接失败弹窗已存在")
        }else{
            areaAddWindowNetworkConfig.setMsgAndShow(windowTitle, windowContent, object : AreaAddWindowNetworkConfig.PeriodListener {
                override fun refreshListener() {
                    configNetWorkDialog.showDialog(Utils.getWIFISSID(mContext))
                }

                override fun cancelListener() {
                    DemoApplication.getInstance().startScanBLEDev()
                }

            }, false,getString(R.string.qu_xiao) ,getString(R.string.chong_shi) )
        }

    }

    //蓝牙透传服务及读写特征UUID
    private val UUID_BY_SERVER = "0000ff00-0000-1000-8000-00805f9b34fb"
    /**
     * These are matched against the discovered UUID strings case-insensitively in getProFileInfo.
     */
    private val UUID_BY_READ = "0000ff01-0000-1000-8000-00805f9b34fb"
    private val  UUID_BY_WRITE = "0000ff02-0000-1000-8000-00805f9b34fb"
    /**
     * Filled by getProFileInfo and used for notify and write on the selected device.
     */
    internal var mService: UUID? = null
    internal var mCharacterRead: UUID? = null
    private var mCharacterWrite: UUID? = null
    var receiveDN = ""

    /**
     * EventBus is registered once per activity instance here and unregistered in onDestroy.
     */
    private fun initBLEDev() {
        // 初始化 Bluetooth adapter
        mBluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val instance = DemoApplication.getInstance()
        instance.initBLEClass(mBluetoothAdapter)
        EventBus.getDefault().register(this)
    }

    /**
     * 扫描蓝牙设备
     */
    private fun scanDevice() {
        // Clearing first means each scan starts from an empty list, so devices that stopped
        // advertising disappear.
        findViewById<WaveView>(R.id.waveView).startAnim()
        bleDeviceInfoArrayList.clear()
        scanDeviceListAdapter.notifyDataSetChanged()
        DemoApplication.getInstance().startScanBLEDev()
    }

    internal fun stopScanDevice() {
        DemoApplication.getInstance().stopScanBLEDev()

    }

    /**
     * Delivered on the main thread, so the list and adapter are touched safely. Only messages with
     * this iCode carry a scanned BluetoothDevice plus its advertisement bytes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(msg: MessageInfo) {
        if (msg.iCode == 24576) {
            val device = msg.getObjects() as BluetoothDevice
            // name can be null; comparing the nullable contains result with true treats a null
            // name as no match.
            if (device.name == "FY" || device.name?.contains("SW16A") == true) {

                val deviceInfo = DiscoverBLEDevInfo(device, Utils.bytesToHexString(msg.byteArray))
                // Skips devices that are not old-style and already report a configured network.
                // Old-style devices are listed either way.
                if(!deviceInfo.isOldDevice() && deviceInfo.isConfigNetWorked()) {
                    return
                }

                // A linear MAC comparison removes duplicates, since the same device is reported
                // repeatedly during a scan.
                var findDev = false
                for (item in bleDeviceInfoArrayList) {
                    if (item.strMac == deviceInfo.strMac) {
                        findDev = true
                    }
                }
                if (!findDev) {
                    Log.e(TAG, "onReceiveMessageInfo,搜索到有效的设备：$deviceInfo")
                    bleDeviceInfoArrayList.add(deviceInfo)
                    scanDeviceListAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Connects with up to 3 library retries, a 20 s connect timeout and 10 s service discovery. If
     * a response fails, it sleeps 2 s and reconnects the selected device. Starting from 0,
     * failures 1–3 reconnect, and the 4th calls onNetworkConfigFail and resets the counter.
     */
    fun connectBLEDevice(bleDev: BluetoothDevice?) {
        val mBluetoothClient = ClientManager.getClient()
        val options = BleConnectOptions.Builder()
                .setConnectRetry(3)   // 连接如果失败重试3次
                .setConnectTimeout(20000)   // 连接超时20s
                .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                .setServiceDiscoverTimeout(10000)  // 发现服务超时10s
                .build()
        mBluetoothClient.connect(bleDev!!.address, options, object : BleConnectResponse {
            override fun onResponse(code: Int, profile: BleGattProfile?) {
                val msg = String.format("profile:\n%s", profile)
                BluetoothLog.v(msg)
                if (code == REQUEST_SUCCESS) {
                    //进入连接成功，获取服务，读取，写入特征
                    Log.e(TAG, "连接成功，获取并绑定通道！")
                    // On success the profile is assumed non-null and is scanned for the
                    // transparent service.
                    getProFileInfo(profile!!)
                } else {
                    connectionFails += 1
                    if(connectionFails<4){
                        Log.e(TAG, "connectBLEDevice: 暂停前")
                        Thread.sleep(2000)
                        Log.e(TAG, "connectBLEDevice: 暂停后")
                        connectBLEDevice(nowSelectBLEDev!!.bluetoothDevice)
                    }else{
                        onNetworkConfigFail()
                        connectionFails = 0
                    }
                }
            }
        })
    }

    /**
     * Clears both characteristic UUIDs, then takes the first service matching UUID_BY_SERVER and
     * picks its write and read characteristics. All three must be found, or the flow fails.
     * Otherwise notifications are enabled on the read characteristic, and the replies go to
     * mNotifyRsp.
     */
    private fun getProFileInfo(profile: BleGattProfile) {
        val service = profile.getServices()
        var isOnServer = false
        var isOnWrite = false
        var isOnNotify = false
        mCharacterWrite = null
        mCharacterRead = null
        base@ for (mServer in service) {
            if (mServer.uuid.toString().equals(UUID_BY_SERVER, ignoreCase = true)) {
                mService = mServer.uuid
                isOnServer = true
                for (character in mServer.characters) {
                    if (character.uuid.toString().equals(UUID_BY_WRITE, ignoreCase = true)) {
                        mCharacterWrite = character.uuid
                        isOnWrite = true
                    } else if (character.uuid.toString().equals(UUID_BY_READ, ignoreCase = true)) {
                        mCharacterRead =character.uuid
                        isOnNotify = true
                    }
                }
                // Stops at the first matching service, so a later duplicate service is never
                // examined.
                break@base
            }
        }

        if (!isOnServer) {
            Log.e(TAG, "未找到透传Server")
        }
        if (!isOnNotify) {
            Log.e(TAG, "未找到读取通道")
        }
        if (!isOnWrite) {
            Log.e(TAG, "未找到写入通道")
        }

        if (!(isOnServer && isOnWrite && isOnNotify)) {
            onNetworkConfigFail()
            return
        } else {
            //开启读取通道的监听
            Log.e(TAG, "getProFileInfo  蓝牙MAC地址=" + nowSelectBLEDev!!.bluetoothDevice.address + "       服务UUID=" +
                    mService + "         写UUID=" + mCharacterRead)
            ClientManager.getClient().notify(nowSelectBLEDev!!.bluetoothDevice.address, mService, mCharacterRead, mNotifyRsp)
        }
    }

    /**
     * Built with this activity at construction and passed to notify in getProFileInfo.
     */
    private val mNotifyRsp = NotifyResponseCallback(this)

    /**
     * Only logs the write outcome; progress and failure are driven by the watchdog and the notify
     * callback.
     */
    private val mWriteRsp = object : BleWriteResponse {
        override fun onResponse(code: Int) {
            if (code == REQUEST_SUCCESS) {
                Log.e(TAG, "数据发送成功！")
            } else {
                Log.e(TAG, "数据发送失败！code：" + Code.toString(code))
            }
        }
    }

    /**
     * 请求MTU，成功后通过蓝牙发送WiFi配网指令
     */
    fun setMTUBySize() {
        ClientManager.getClient().requestMtu(nowSelectBLEDev!!.bluetoothDevice.address, 517, object : BleMtuResponse {
            override fun onResponse(code: Int, data: Int?) {
                val msg: String
                if (code == REQUEST_SUCCESS) {
                    Log.e(TAG, "request mtu success,!!!!!!!!! MTU = $data!!!!!!!!")
                    msg = "request mtu success,MTU = $data"
                    configNetWorkDialog.onFindDevice()
                    startProcessTimer(true, 50)
                    // Example: SSID home and PWD 1234 produce
                    // {"cmd":"WiFi_Config","params":{"ssid":"home","pwd":"1234"}}, which is
                    // written as UTF‑8 bytes.
                    val strCmd = "{\"cmd\":\"WiFi_Config\",\"params\":{\"ssid\":\"$SSID\",\"pwd\":\"$PWD\"}}"
                    Log.e(TAG, "发送蓝牙配网的指令")
                    ClientManager.getClient().write(nowSelectBLEDev!!.bluetoothDevice.address, mService, mCharacterWrite,
                            strCmd.toByteArray(Charsets.UTF_8), mWriteRsp)
                } else {
                    msg = "request mtu failed,MTU = $data"
                }
                sendBroadcast(Intent("BROADCAST_SET_MTU_RESULT").putExtra("BROADCAST_SET_MTU_RESULT", msg))
            }
        })
    }

    internal fun timeOut() {
        Log.e("timeOut", "toogle time out")
        stopToogle()
    }

    /**
     * 通过时间窗口方式绑定设备
     *
     * @param strPK
     * @param strDN
     */
    internal fun bindDeviceInternal(strPK: String, strDN: String) {
        iFirstBind--
        val iAfterFirstBind = iFirstBind
        val strBindPath = "/awss/time/window/user/bind"
        val strBindAPiVersion = "1.0.8"
        var params = HashMap<String, Any>()
        params.put("productKey", strPK)
        params.put("deviceName", strDN)
        val ioTRequestBind = IoTRequestBuilder()
                .setPath(strBindPath)
                .setApiVersion(strBindAPiVersion)
                .setAuthType("iotAuth")
                .setParams(params)
                .build()
        IoTAPIClientFactory().client.send(ioTRequestBind, object : IoTCallback {
            override fun onFailure(ioTRequest: IoTRequest?, e: Exception?) {
                Log.e("wifiConnect", "绑定设备失败：$strPK $strDN $e")
                configNetWorkDialog.onConfigNetWorkFail()
                startProcessTimer(true, 20)
            }

            override fun onResponse(request: IoTRequest?, ioTResponse: IoTResponse?) {
                Log.e("wifiConnect", "绑定设备成功")
                // The response data's string form is taken as the iotId; a null response or data
                // throws here.
                val iotId = ioTResponse!!.data!!.toString()
                nowSelectBLEDev!!.strIotId = iotId

                //绑定完成设备，确保在服务器里面，可以调用修改设备名修改名字
                configNetWorkDialog.dismiss()
                startProcessTimer(false, 0)
                changNumeWindouw(nowSelectBLEDev!!.strIotId!!)
            }
        })
    }

    /**
     * 连接wifi，开始配网
     */
    internal fun wifiConnect(iotId:String,strMac: String, strPK: String, strDN: String) {
        Log.e("wifiConnect", "wifiConnect mac->$strMac")
        Log.e("wifiConnect", "comboDeviceStartDistributionNetwork")

        configNetWorkDialog.onFindDevice()
        startProcessTimer(true, 50)

        //需要配置的设备信息
        var deviceInfo = buildDeviceInfo(strMac)
        // 连接设备热点后退出配网时不主动恢复WiFi
        var provisionConfigParams = ProvisionConfigParams()
        provisionConfigParams.ignoreSoftAPRecoverWiFi = true
        provisionConfigParams.enableGlobalCloudToken = true
        ProvisionConfigCenter.getInstance().setProvisionConfiguration(provisionConfigParams)

        //调用配网sdk，开始配网
        AddDeviceBiz.getInstance().setDevice(deviceInfo)
        AddDeviceBiz.getInstance().startAddDevice(this, WifiConnectListener(this, deviceInfo, strPK, strDN))
    }



    /**
     * Cancels the local timer and stops any SDK provisioning in progress; it is safe to call when
     * nothing is running.
     */
    internal fun stopToogle() {
        stopToogleTimer()
        AddDeviceBiz.getInstance().stopAddDevice()
    }

    /**
     * Restarts the window: the old timer is cancelled, the SDK gets a 90 s toggle window, and a
     * matching 90 s timer is started.
     */
    internal fun toggleProvision(ssid: String, password: String) {
        stopToogleTimer()
        AddDeviceBiz.getInstance().toggleProvision(ssid, password, 90)
        startToogleTimer()
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is nulled and startToogleTimer
     * always creates a new one.
     */
    private fun stopToogleTimer() {
        if (null != toggTimer) {
            toggTimer!!.cancel()
            toggTimer = null
        }
    }

    private fun startToogleTimer() {
        toggTimer = Timer()
        // 90*1000 = 90000 ms, the same 90 s passed to toggleProvision.
        toggTimer!!.schedule(StartToggleTimerTask(this), (90*1000).toLong())
    }

    /**
     * Describes the device for the SDK: a fixed devType, the ALI_BLE link type, the given MAC and
     * a region with shortRegionId 0.
     */
    private fun buildDeviceInfo(mac: String): DeviceInfo {
        var deviceInfo = DeviceInfo()
        deviceInfo.devType = "ble_subtype_3"
        deviceInfo.mac = mac
        deviceInfo.linkType = LinkType.ALI_BLE.getName()
        var regionInfo = RegionInfo()
        regionInfo.shortRegionId = 0
        deviceInfo.regionInfo = regionInfo
        return deviceInfo
    }

    /**
     * Disarms the watchdog (false ignores the 50), so the token timeout governs from here. The
     * remaining time is 100 minus the dialog progress. Example: progress 35 gives 65, a 65000 ms
     * timeout, polled every 5000 ms. The result goes to GetDeviceTokenCallback.
     */
    internal fun getDeviceToken(strPK: String, strDN: String) {
        configNetWorkDialog.onConnectionWIFI()
        startProcessTimer(false, 50)
        var iTimeOut = 100 - configNetWorkDialog.getiProgress() //剩余时间为100-已用时间
        Log.e("getDeviceToken", "进入最后一步，先获取token，最大时长：$iTimeOut ..........")
        var getTokenParams = GetTokenParams()
        getTokenParams.productKey = strPK
        getTokenParams.deviceName = strDN
        getTokenParams.timeout = iTimeOut * 1000
        getTokenParams.interval = 5000
        LocalDeviceMgr.getInstance().getDeviceToken(mContext, getTokenParams, GetDeviceTokenCallback(this))
    }

    /**
     * Same as the time-window bind but includes the device token and posts to
     * /awss/token/user/bind; BindDeviceWithTokenCallback handles the outcome.
     */
    internal fun bindDeviceInternal(strPK: String, strDN: String, strToken: String) {
        iFirstBind--
        val iAfterFirstBind = iFirstBind
        val strBindPath = "/awss/token/user/bind"
        val strBindAPiVersion = "1.0.8"
        var params = java.util.HashMap<String, Any>()
        params.put("productKey", strPK)
        params.put("deviceName", strDN)
        params.put("token", strToken)

        val ioTRequestBind = IoTRequestBuilder()
                .setPath(strBindPath)
                .setApiVersion(strBindAPiVersion)
                .setAuthType("iotAuth")
                .setParams(params)
                .build()

        IoTAPIClientFactory().client.send(ioTRequestBind, BindDeviceWithTokenCallback(this, strPK, strDN, strToken))
    }


}
