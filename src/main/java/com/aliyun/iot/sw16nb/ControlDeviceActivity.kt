/*
 * Drives the control screen for one switch device, whose id and name arrive in the launching
 * Intent, with a two-page ViewPager: a grid of button switches and a list of saved scenes. User
 * actions build command strings through CreateCmdHelper and hand them to the WIFISendDataHelper
 * singleton, and device replies come back as EventBus messages filtered by strNowDevIotID. The
 * per-device state held by DataAnalysisHelper is shared by the button adapter, the batch-control
 * code and the reply handlers, so a reply only has to refresh the adapter. onCreate must build the
 * UI before loading scenes and must register on EventBus before the first query is sent, and
 * onDestroy undoes the registrations and restores the saved control password into the shared
 * state.
 */
package com.aliyun.iot.sw16nb

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity
import com.aliyun.iot.sw16nb.adapter.MyPagerAdapter
import com.aliyun.iot.sw16nb.dao.FirmwareInfo
import com.aliyun.iot.sw16nb.dao.SceneInfoCache
import com.aliyun.iot.sw16nb.dao.SceneInfoDao
import com.aliyun.iot.sw16nb.data.CreateCmdHelper
import com.aliyun.iot.sw16nb.data.DataAnalysisHelper
import com.aliyun.iot.sw16nb.data.DeviceStateInfo
import com.aliyun.iot.sw16nb.data.WIFISendDataHelper
import com.aliyun.iot.sw16nb.https.HttpHelperByUser
import com.aliyun.iot.sw16nb.view.AreaAddWindowHint
import com.aliyun.iot.sw16nb.view.CheckPwdDialog
import com.elvitix.hlksw16nb.R
import com.smart.hlk_b50.adapter.BtnInfoAdapter
import com.smart.hlk_b50.adapter.SceneInfoAdapter
import com.zalleLia.data.DataMessageInfo
import com.zalleLia.data.WIFIMessageInfo

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_control_device.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import smartyigeer.util.BaseVolume

class ControlDeviceActivity : BaseActivity(), View.OnClickListener, BtnInfoAdapter.OnItemClickListener, SceneInfoAdapter.OnItemClickListener {
    // 操控按钮的适配器
    private lateinit var btnInfoAdapter: BtnInfoAdapter
    private lateinit var view1: View // 操控设备页面
    private lateinit var view2: View // 场景页面
    private var pagerList = ArrayList<View>() // ViewPager的集合
    private var strNowDevIotID = "" // 当前控制设备的MAC地址
    private var strNowDevIotIName = "" // 当前控制设备的名称
    private var sceneList = ArrayList<SceneInfoCache>() // 场景集合
    private lateinit var sceneInfoAdapter: SceneInfoAdapter// 场景的适配器
    /**
     * Starts at 2 but is always replaced in onCreate by the "from" extra, which falls back to 1
     * when missing; the firmware badge check runs only when it equals 2.
     */
    private var from: Int = 2
    /**
     * Holds the password as four hex characters, seeded in onCreate from the cached device state
     * and replaced by the password dialog before verification is sent.
     */
    private var strNewCheckPwd: String = ""//新的校验密码
    /**
     * Stays false until an "0E" reply arrives, so every "0C"/"1F" state reply sends another
     * set-time command until then.
     */
    private var haveCheckTime: Boolean = false//是否已经校准过时间
    private lateinit var strDeviceStateInfo: DeviceStateInfo // 当次请求回来的设备数据
    /**
     * Lets the date-mismatch prompt in updateTimeByResponse appear at most once per activity
     * instance.
     */
    private var calibrationTime: Boolean = true //校准设备时间
    /**
     * Guards reads of the lateinit firmwareInfo: it is set true only after a non-null result has
     * been stored, and reset on error.
     */
    var getFirmwareInfo = false
    lateinit var firmwareInfo: FirmwareInfo

    // 处理设备通讯状态消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWifiMessageInfo(wifiMsg: WIFIMessageInfo) {
        // Every branch ignores messages for other devices by comparing strIotID with the current
        // device id.
        if (wifiMsg.iCode == WIFIMessageInfo.i_WIFI_CONNECT_STATE) {
            if (wifiMsg.strIotID.equals(strNowDevIotID)) {
                // 设备上下线
                loadingDialog.dismiss()
                val strInfo = getString(if (wifiMsg.iParam == 1) R.string.shebei_shangxian else R.string.shebei_lixian)
                showToast(strInfo)
            }
        } else if (wifiMsg.iCode == WIFIMessageInfo.i_WIFI_BIND_STATE) {
            if (wifiMsg.strIotID.equals(strNowDevIotID)) {
                wifiMsg.blParam
            }
        } else if (wifiMsg.iCode == WIFIMessageInfo.i_WIFI_RECEIVE_DATA) {
            if (wifiMsg.strIotID.equals(strNowDevIotID)) {
                // Incoming data for this device stops the helper's pending send for it.
                WIFISendDataHelper.getInstance().StopSend()
            }
        } else if (wifiMsg.iCode == WIFIMessageInfo.i_WIFI_SEND_DATA_RESULT){
            if (wifiMsg.strIotID.equals(strNowDevIotID)) {
                loadingDialog.dismiss()
                showToast(wifiMsg.strIotID + ":::" + wifiMsg.strParam)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(msg: DataMessageInfo) {
        val strCode = msg.strCode
        // Replies for any other device are dropped before the code is examined.
        if (!msg.strIotID.equals(strNowDevIotID)) {
            return
        }
        when (strCode) {
            "10", "27", "33" -> {
                loadingDialog.dismiss()
                btnInfoAdapter.notifyDataSetChanged()
            }
            "0C", "1F" -> {
                loadingDialog.dismiss()
                btnInfoAdapter.notifyDataSetChanged()
                // First assignment of this lateinit field, read by the firmware check below.
                strDeviceStateInfo= DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)

                // The red dot is updated only after requestFirmwareInfo has succeeded and only for
                // from == 2; otherwise it keeps its previous visibility.
                if (getFirmwareInfo && from==2){
                    if (BaseVolume.canOTAUpdate(strDeviceStateInfo, firmwareInfo.file_name)){
                        imgRedCircle.visibility = View.VISIBLE
                    }else{
                        imgRedCircle.visibility = View.GONE
                    }
                }

                updateTimeByResponse()//更新时间
                // Time is pushed to the device on each state reply until an "0E" reply sets
                // haveCheckTime.
                if (!haveCheckTime) {
                    //设置时间
                    val cmdSetNowTime = CreateCmdHelper.getCmdSetNowTime(strNowDevIotID)
                    WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdSetNowTime, true)
                }
            }

            "0E" -> {//获取所有定时数据
                loadingDialog.dismiss()
                updateTimeByResponse()//更新时间
                haveCheckTime = true
            }
            "2F" -> {//自定义验证秘钥
                // The password dialog opens only while the loading dialog is still showing, which
                // limits it to replies that arrive while a request is pending.
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                    CheckPwdDialog(this@ControlDeviceActivity, R.style.dialog_style, object : CheckPwdDialog.onClickListener {
                        override fun onClick(pwd: String) {
                            // Each pair of decimal digits becomes one hex byte, e.g. "1234" gives
                            // "12"→12→"0C" and "34"→34→"22", so the result is "0C22"; input
                            // shorter than four characters or with non-digits throws from
                            // substring or toInt.
                            var pwd1Hex = String.format("%02X", pwd.substring(0, 2).toInt())
                            var pwd2Hex = String.format("%02X", pwd.substring(2, 4).toInt())
                            strNewCheckPwd = pwd1Hex + pwd2Hex

                            //校验密码
                            val cmdCheckPwdByPwd = CreateCmdHelper.getCmdCheckPwdByPwd(strNewCheckPwd, strNowDevIotID)
                            WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdCheckPwdByPwd, true)
                            loadingDialog.show()
                        }

                        override fun onCancel() {}
                    }, getString(R.string.siwei_mima), getString(R.string.mima_biancheng)).show()
                }
            }
            "31" -> {//校验成功
                // As with "2F", the success branch acts only while a request is pending.
                if (loadingDialog.isShowing) {
                    showToast(getString(R.string.jiaoyan_mima_chenggong))
                    loadingDialog.dismiss()

                    //校验密码成功，保存数据
                    val strDevStateByIOID = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)
                    // The verified password is written both to the shared device state and to
                    // SharedPreferences under a per-device key, which onDestroy reads back.
                    strDevStateByIOID.strCtrPwdHex = strNewCheckPwd
                    DemoApplication.getInstance()
                            .saveValueBySharedPreferences("STR_CTR_PWD_HEX_$strNowDevIotID", strNewCheckPwd)
                }
            }
            "30" -> {//校验失败
                loadingDialog.dismiss()
                showToast(getString(R.string.jiaoyan_cuowu))
            }
            "CMD_UPDATE_BTN_NAME" -> {//按键名称更新
                val iParam = msg.iParam
                loadingDialog.dismiss()
                // iParam carries the index of the renamed button, so only that grid cell is
                // rebound.
                btnInfoAdapter.notifyItemChanged(iParam)
            }
            "CMD_UPDATE_SCENE_ALL" -> {
                // 场景数据更新
                loadingDialog.dismiss()
                initSceneData()
            }
        }
    }

    /**
     * One receiver serves three broadcast actions, each registered through its own filter in
     * reciverBand.
     */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == "changeNowDevIotIName") {
                tvTitleName.text = intent.getStringExtra("NowDevIotIName")
            }
            if (action == "DESTROY") {
                // The extra may be null; the nullable equals then returns false, so no dialog is
                // shown.
                val nowCheckDevIotID: String? = intent.getStringExtra("nowCheckDevIotID")
                if (nowCheckDevIotID.equals(strNowDevIotID)) {
                    MainActivity.getInstance().showAreaAddWindowAddDevice(context)
                }
            }
            if (action == "NETWORK_STATE") {
                // A network-state broadcast only clears a pending loading dialog.
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control_device)
        // Stores this instance for the companion getInstance.
        controlDeviceActivity = this
        // A missing extra becomes the text "null" through toString rather than a Kotlin null.
        strNowDevIotID = intent.getStringExtra("iotId").toString()
        strNowDevIotIName = intent.getStringExtra("deviceName").toString()
        from = intent.getIntExtra("from", 1)
        // getDevStateByMac is expected to return a state for this id here, since its password
        // field is read directly.
        strNewCheckPwd= DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).strCtrPwdHex
        // initUI must run first because initSceneData notifies the lateinit sceneInfoAdapter that
        // initUI creates.
        initUI()
        initSceneData()
        // Registering before the first query is sent ensures its reply can reach
        // onReceiveMessageInfo.
        EventBus.getDefault().register(this)
        // 首先获取所有的开关状态
        loadingDialog.show()
        val cmdGetALlSwitch = CreateCmdHelper.getCmdQueryDataByTypeNumber("1E", -1, strNowDevIotID)
        WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdGetALlSwitch, true)
        reciverBand()
    }

    @SuppressLint("InflateParams", "UseCompatLoadingForDrawables")
    private fun initUI() {
        tvTitleName.text = strNowDevIotIName
        // 获取自定义布局界面
        val layoutInflater = this.layoutInflater
        view1 = layoutInflater.inflate(R.layout.view_pager_1, null)
        view2 = layoutInflater.inflate(R.layout.view_pager_2, null)
        // 添加到集合中
        pagerList.add(view1)
        pagerList.add(view2)
        // 适配器
        viewPager.adapter = MyPagerAdapter(pagerList)
        //设置默认打开的页面
        viewPager.currentItem = 0
        //viewpage切换监听
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // position is the leftmost visible page, so the tab styles switch to the scene tab
                // only once page 1 is fully settled.
                if (position == 0) {
                    //操控设备
                    tvCtr.setTextColor(resources.getColor(R.color.purple_500))
                    tvCtr.background = resources.getDrawable(R.drawable.bg_edittext_focus)
                    //场景
                    tvScene.setTextColor(resources.getColor(R.color.white))
                    tvScene.background = resources.getDrawable(R.drawable.bg_radius_gray2)
                } else {
                    //操控设备
                    tvCtr.setTextColor(resources.getColor(R.color.white))
                    tvCtr.background = resources.getDrawable(R.drawable.bg_radius_gray2)
                    //场景
                    tvScene.setTextColor(resources.getColor(R.color.purple_500))
                    tvScene.background = resources.getDrawable(R.drawable.bg_edittext_focus)

                }
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        // 配置操控设备页面的相关信息
        btnInfoAdapter = BtnInfoAdapter(DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).buttonStateList,
                mContext, this)
        view1.findViewById<RecyclerView>(R.id.recyclerViewBtn).adapter = btnInfoAdapter
        // Two columns of switch buttons.
        val layoutManager = GridLayoutManager(this, 2)
        view1.findViewById<RecyclerView>(R.id.recyclerViewBtn).layoutManager = layoutManager
        // 配置场景页面的相关信息
        sceneInfoAdapter = SceneInfoAdapter(sceneList, mContext, this)
        view2.findViewById<RecyclerView>(R.id.recyclerViewScene).adapter = sceneInfoAdapter
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        view2.findViewById<RecyclerView>(R.id.recyclerViewScene).layoutManager = linearLayoutManager


        imgMore.setOnClickListener(this)
        tvLeft.setOnClickListener(this)
        imgTimeSync.setOnClickListener(this)
        tvCtr.setOnClickListener(this)
        tvScene.setOnClickListener(this)

        // 操控设备页面中的相关控制（全开、全关、批量控制）
        view1.findViewById<TextView>(R.id.tvAllOpen).setOnClickListener(this)
        view1.findViewById<TextView>(R.id.tvAllClose).setOnClickListener(this)
        view1.findViewById<TextView>(R.id.tvAllSelect).setOnClickListener(this)
        // Every listed view routes to onClick, which dispatches on the view id.
        view2.findViewById<ImageView>(R.id.imgAddScene).setOnClickListener(this)
    }

    /**
     * Three filters are registered for the same receiver, one action each; onDestroy unregisters
     * the receiver once.
     */
    private fun reciverBand() {
        val intentFilterChangeIOID = IntentFilter()
        intentFilterChangeIOID.addAction("changeNowDevIotIName")
        registerReceiver(mBroadcastReceiver, intentFilterChangeIOID)

        val intentFilterClose = IntentFilter()
        intentFilterClose.addAction("DESTROY")
        registerReceiver(mBroadcastReceiver, intentFilterClose)

        val intentFilterNetWork = IntentFilter()
        intentFilterNetWork.addAction("NETWORK_STATE")
        registerReceiver(mBroadcastReceiver, intentFilterNetWork)
    }

    // 初始化场景数据
    private fun initSceneData() {
        // The list is cleared and refilled in place because the scene adapter holds this same list
        // object.
        sceneList.clear()
        val sceneInfoDao = SceneInfoDao(mContext)
        sceneList.addAll(sceneInfoDao.queryAllScene(strNowDevIotID))
        // With no saved scenes for this device, one default scene is inserted, and the table is
        // queried again so the list holds the stored row rather than the local object.
        if (sceneList.size == 0) {
            for (i in 1..1) {
                val sceneItemInfo = SceneInfoCache("" + getString(R.string.hui_jia), strNowDevIotID, "")
                sceneInfoDao.insertSingleData(sceneItemInfo)
            }
            sceneList.addAll(sceneInfoDao.queryAllScene(strNowDevIotID))
        }
        // The DAO is opened per call and closed here, after both queries.
        sceneInfoDao.closeDb()
        // 更新场景数据
        sceneInfoAdapter.notifyDataSetChanged()
    }

    // 点击事件
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgMore -> {
                //更多
                val intent = Intent(mContext, SetEvenMoreActivity().javaClass)
                        .putExtra("strNowDevIotIName", strNowDevIotIName)
                        .putExtra("iotId", strNowDevIotID)
                // Request code 999 is sent here, while onActivityResult checks result codes.
                startActivityForResult(intent.putExtra("strDeviceStateInfo", DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID))
                        .putExtra("from", from), 999)
            }
            R.id.tvScene -> {
                //场景
                viewPager.currentItem = 1
            }
            R.id.tvCtr -> {
                //操控
                viewPager.currentItem = 0
            }
            R.id.imgAddScene -> {
                //添加场景
                startActivity(Intent(mContext, SetSceneActivity().javaClass)
                        .putExtra("iotId", strNowDevIotID)
                        .putExtra("deviceName", strNowDevIotIName)
                        .putExtra("newScenario", true)
                )
            }
            R.id.imgTimeSync -> {
                //同步时间
                loadingDialog.show()
                val cmdsetNowTime = CreateCmdHelper.getCmdSetNowTime(strNowDevIotID)
                WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdsetNowTime, true)
            }
            R.id.tvLeft -> {
                finish()
            }
            R.id.tvAllOpen -> {
                // The label of tvAllSelect doubles as the batch-mode flag: it equals
                // quxiao_piliang only while batch mode is on, and then the button applies to the
                // selected switches instead of sending the all-on query.
                if (findViewById<TextView>(R.id.tvAllSelect).text.equals(getString(R.string.quxiao_piliang))) {
                    onBatchControl(true)
                } else {
                    loadingDialog.show()
                    // The "0A" and "0B" commands are built with -1 as the number argument, as are
                    // the other type-only queries in this class.
                    val cmdAllOpen = CreateCmdHelper.getCmdQueryDataByTypeNumber("0A", -1, strNowDevIotID)
                    WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdAllOpen, true)
                }
            }
            R.id.tvAllClose -> {
                if (findViewById<TextView>(R.id.tvAllSelect).text.equals(getString(R.string.quxiao_piliang))) {
                    onBatchControl(false)
                } else {
                    loadingDialog.show()
                    val cmdAllClose = CreateCmdHelper.getCmdQueryDataByTypeNumber("0B", -1, strNowDevIotID)
                    WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdAllClose, true)
                }
            }
            R.id.tvAllSelect -> {
                // 切换批量控制
                btnInfoAdapter.isShowAllCtr = !btnInfoAdapter.isShowAllCtr
                btnInfoAdapter.notifyDataSetChanged()
                if (btnInfoAdapter.isShowAllCtr) {
                    // 批量控制模式
                    findViewById<TextView>(R.id.tvAllSelect).text = getString(R.string.quxiao_piliang)
                    findViewById<TextView>(R.id.tvAllOpen).text = getString(R.string.pilian_kai)
                    findViewById<TextView>(R.id.tvAllOpen).setTextColor(resources.getColor(R.color.purple_500))
                    findViewById<TextView>(R.id.tvAllClose).text = getString(R.string.pilian_guan)
                    findViewById<TextView>(R.id.tvAllClose).setTextColor(resources.getColor(R.color.purple_500))
                } else {
                    // 显示批量控制
                    findViewById<TextView>(R.id.tvAllSelect).text = getString(R.string.piliang_kongzhi)
                    findViewById<TextView>(R.id.tvAllOpen).text = getString(R.string.quan_kai)
                    findViewById<TextView>(R.id.tvAllOpen).setTextColor(resources.getColor(R.color.black))
                    findViewById<TextView>(R.id.tvAllClose).text = getString(R.string.quan_guan)
                    findViewById<TextView>(R.id.tvAllClose).setTextColor(resources.getColor(R.color.black))
                }
            }
        }

    }

    // 点击设备选择器的某个按钮
    override fun onClickItemDev(view: View, position: Int, isWillSwitch: Boolean, isWillSelect: Boolean) {
        // In batch mode a tap only changes the selection locally; outside it a single-switch
        // command is sent at once, without the loading dialog.
        if (btnInfoAdapter.isShowAllCtr) {
            val buttonState = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).buttonStateList[position]
            buttonState.isSelect = isWillSelect
            btnInfoAdapter.notifyItemChanged(position)
        } else {
            val cmdOnlyCtrSwitch = CreateCmdHelper.getCmdCtrBtnSwitchOnly(isWillSwitch, position, strNowDevIotID)
            WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdOnlyCtrSwitch, true)
        }

    }

    // 无论处于何状态，都选择某个开关
    override fun onSelectNewDevClick(view: View, position: Int, isWillSelect: Boolean) {
        // Selection is changed in the shared state whatever mode is active, and only that cell is
        // rebound.
        val buttonState = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).buttonStateList[position]
        buttonState.isSelect = isWillSelect
        btnInfoAdapter.notifyItemChanged(position)
    }

    // 选中编辑某个开关
    override fun onSelectEditDevClick(view: View, position: Int) {
        startActivity(Intent(mContext, SetValueActivity().javaClass)
                .putExtra("iotId", strNowDevIotID)
                .putExtra("iBtnNumber", position))
    }

    // 编辑模式下，开关选中状态下，打开、关闭某个开关
    override fun onSwitchDevClick(view: View, position: Int, isWillSwitch: Boolean) {
        var cmd: String
        loadingDialog.show()
        // The batch path applies only when the tapped switch is itself selected; otherwise just
        // that switch is commanded.
        val select = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).buttonStateList[position].isSelect
        if (btnInfoAdapter.isShowAllCtr && select) {
            // Starts from the current states and overwrites only the selected ones, e.g. states
            // [on, off, off, on] with buttons 1 and 2 selected and isWillSwitch true give [on, on,
            // on, on]; buttonStateList must have at least as many entries as this array.
            val allSwitchState = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).getAllSwitchState()
            // 批量控制时执行
            for (i in allSwitchState.indices) {
                val isCheck = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).buttonStateList[i].isSelect
                if (isCheck) {
                    allSwitchState[i] = isWillSwitch
                }
            }
            cmd = CreateCmdHelper.getCmdCtrBtnSwitchAll(allSwitchState, position, strNowDevIotID)
        } else {
            // 非批量控制时执行
            cmd = CreateCmdHelper.getCmdCtrBtnSwitchOnly(isWillSwitch, position, strNowDevIotID)
        }
        WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmd, true)
    }

    // 批量控制执行
    fun onBatchControl(isWillSwitch: Boolean) {
        // Ends as the index of the last selected switch, e.g. selections 1 and 4 leave 4, and
        // stays -1 when nothing is selected or batch mode is off.
        var position = -1 // 最后一个选中的小开关
        var cmd = ""
        loadingDialog.show()
        if (btnInfoAdapter.isShowAllCtr) {
            val allSwitchState = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).getAllSwitchState()
            // 批量控制时执行
            for (i in allSwitchState.indices) {
                val isCheck = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).buttonStateList[i].isSelect
                if (isCheck) {
                    allSwitchState[i] = isWillSwitch
                    position = i
                }
            }
            cmd = CreateCmdHelper.getCmdCtrBtnSwitchAll(allSwitchState, position, strNowDevIotID)
        }
        // With no selection the pending dialog is closed and no command is sent.
        if (position == -1) {
            loadingDialog.dismiss()
            showToast(getString(R.string.meiyou_xuanzhon_shebei))
            return
        }
        WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmd, true)
    }

    // 编辑场景
    override fun onEditSceneClick(view: View, position: Int) {
        startActivity(Intent(mContext, SetSceneActivity().javaClass)
                .putExtra("sceneInfo", sceneList[position])
                .putExtra("iotId", strNowDevIotID)
        )

    }

    // 删除场景
    override fun onDeleteSceneClick(view: View, position: Int) {
        areaAddWindowHint.setMsgAndShow(getString(R.string.shanchu_changjing),
                object : AreaAddWindowHint.PeriodListener {
                    override fun refreshListener() {
                        val sceneInfoDao = SceneInfoDao(mContext)
                        // The scene is deleted from the database first, then removed from the list
                        // by the index captured when the delete was tapped.
                        sceneInfoDao.deleteData(sceneList[position])
                        sceneInfoDao.closeDb()
                        sceneList.removeAt(position)
                        sceneInfoAdapter.notifyDataSetChanged()
                    }

                    override fun cancelListener() {

                    }

                }, false, getString(R.string.qu_xiao), getString(R.string.shan_chu))
    }

    // 执行场景（场景)
    override fun onRunSceneInfoClick(view: View, position: Int) {
        loadingDialog.show()
        val sceneItemInfo = sceneList[position]
        val actionArray = sceneItemInfo.actionArray
        // An empty action list sends nothing and closes the loading dialog.
        if (actionArray.length() == 0) {
            loadingDialog.dismiss()
            return
        }
        val allSwitchState = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).getAllSwitchState()
        for (i in 0 until actionArray.length()) {
            val jsonObject = actionArray.getJSONObject(i)
            // Each action stores a button number as a string and an on/off flag; the number is
            // parsed and used as an index, so a non-numeric value throws and an out-of-range one
            // fails the array write.
            val btnNumber = jsonObject.optString(DeviceStateInfo.ButtonState.strSceneNumberKey)
            val isOpen = jsonObject.optBoolean(DeviceStateInfo.ButtonState.strSceneActionKey)
            allSwitchState[btnNumber.toInt()] = isOpen
        }
        showToast(getString(R.string.chufa_changjing) + sceneList[position].name)
        // The scene's list index is passed as the position argument, and the command is sent with
        // false as the third argument, unlike the user-triggered sends above.
        val cmdCtrBtnSwitchAll = CreateCmdHelper.getCmdCtrBtnSwitchAll(allSwitchState, position, strNowDevIotID)
        WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdCtrBtnSwitchAll, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only result codes are checked, and for 999 and 888 a non-null data Intent is required by
        // the !! operator.
        if (resultCode == 999){
            tvTitleName.text = data!!.getStringExtra("name")
            // The detail screen can request that this screen close as well.
            if (data.getBooleanExtra("destruction", false)) {
                finish()
            }
        }
        if (resultCode == 888) {
            if (data!!.getBooleanExtra("restart", false)) {
                finish()
            }
        }
    }

    private fun updateTimeByResponse() {
        val strDevStateInfo = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)
        // strTimeInfo is expected to begin with a "yyyy/MM/dd" date, because its first ten
        // characters are compared with the phone date below.
        tvTimeInfo.text = strDevStateInfo.strTimeInfo

        // Schedules the next time query 3 seconds past the device's next minute boundary, e.g.
        // iSecond 45 gives 60 − 45 + 3 = 18 seconds.
        var time =60 -strDevStateInfo.iSecond+3
        // Removing the pending callback first keeps at most one scheduled query, whichever reply
        // arrived last.
        mHandler.removeCallbacks(countTimeUpdateRunnable)
        mHandler.postDelayed(countTimeUpdateRunnable, time * 1000L)
        val sdf=SimpleDateFormat("yyyy/MM/dd")
        var phoneTime=sdf.format(Date(System.currentTimeMillis()))
        var deviceTime=strDevStateInfo.strTimeInfo.substring(0,10)
        if (phoneTime.equals(deviceTime)){
            Log.e("updateTimeByResponse", "手机系统日期和设备日期一致" )
        }else {
            // The mismatch prompt is shown once; later mismatches only refresh the displayed time.
            if (calibrationTime){
                // Confirming sends the same set-time command as imgTimeSync.
                areaAddWindowHint.setMsgAndShow(getString(R.string.shifou_jiaozhun), object : AreaAddWindowHint.PeriodListener {
                    override fun refreshListener() {
                        loadingDialog.show()
                        //设置时间
                        val cmdSetNowTime = CreateCmdHelper.getCmdSetNowTime(strNowDevIotID)
                        WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdSetNowTime, true)
                        Log.e("updateTimeByResponse", "手机系统日期和设备日期不一致，并更改" )
                    }
                    override fun cancelListener() {}
                }, false, getString(R.string.qu_xiao), getString(R.string.jiao_zhun))
                calibrationTime=false
            }
        }
    }

    /**
     * Sends one time query per run; it is scheduled again only by updateTimeByResponse.
     */
    private val countTimeUpdateRunnable: Runnable = object : Runnable {
        override fun run() {
            // 开始定时同步时间
            val cmdQueryTime = CreateCmdHelper.getCmdQueryDataByTypeNumber("12", -1, strNowDevIotID)
            WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdQueryTime, false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scheduled query stops it from running after the screen is gone.
        mHandler.removeCallbacks(countTimeUpdateRunnable)
        unregisterReceiver(mBroadcastReceiver)
        EventBus.getDefault().unregister(this)
        // The saved password is read back into the shared state and written through
        // setDevStateByMac, replacing any in-memory value with what SharedPreferences holds.
        val strDevStateByIOID = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)
        val strSaveCtrPwdHex = DemoApplication.getInstance().getValueBySharedPreferences("STR_CTR_PWD_HEX_$strNowDevIotID")
        strDevStateByIOID.strCtrPwdHex = strSaveCtrPwdHex
        DataAnalysisHelper.getInstance().setDevStateByMac(strDevStateByIOID)
    }

    companion object{
        /**
         * Set only in onCreate; getInstance throws UninitializedPropertyAccessException if no
         * instance has been created.
         */
        private lateinit var controlDeviceActivity: ControlDeviceActivity
        fun getInstance():ControlDeviceActivity{
            return controlDeviceActivity
        }
    }

    fun requestFirmwareInfo(){
        // Called from onResume, so firmware information is requested again each time the screen
        // returns to the foreground.
        HttpHelperByUser.getInstance().getFirmwareInfo(this, object: HttpHelperByUser.HttpHelperCallBack { // 获取固件升级信息
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                if (strResultInfo != null) {
                    // A null result leaves both the flag and the lateinit field unchanged.
                    firmwareInfo = strResultInfo as FirmwareInfo
                    getFirmwareInfo=true
                }
                Log.e("ControlDeviceActivity", "onSuccess: ")
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                getFirmwareInfo=false
                Log.e("ControlDeviceActivity", "onError: ")
            }
        })
    }

    override fun onResume() {
        super.onResume()
        requestFirmwareInfo()
    }
}
