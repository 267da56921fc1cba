/*
 * Lets the user edit one button of one device: its name, its work mode (PuTong, DianDong or
 * DingShi), the DianDong time and up to five timers. Each device change is sent as a command
 * through WIFISendDataHelper while loadingDialog is shown. Replies arrive as EventBus
 * DataMessageInfo events whose strCode picks the handler. Handlers read the updated values from
 * the shared DataAnalysisHelper state, keyed by device id and button index, rather than from the
 * message. The fields strWillSetModel, steDianDong and strNewCheckPwd remember what this screen
 * last asked for, so that later replies can be matched to it.
 */
package com.aliyun.iot.sw16nb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity
import com.aliyun.iot.sw16nb.dao.ButtonInfoDao
import com.aliyun.iot.sw16nb.data.CreateCmdHelper
import com.aliyun.iot.sw16nb.data.DataAnalysisHelper
import com.aliyun.iot.sw16nb.data.DeviceStateInfo
import com.aliyun.iot.sw16nb.data.WIFISendDataHelper
import com.aliyun.iot.sw16nb.view.CheckPwdDialog
import com.aliyun.iot.sw16nb.view.NumberEditText
import com.elvitix.hlksw16nb.R
import com.smart.hlk_b50.adapter.TimerInfoAdapter
import com.zalleLia.data.DataMessageInfo
import com.zalleLia.data.WIFIMessageInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

//设置按钮工作模式等
class SetValueActivity :BaseActivity(), View.OnClickListener, TimerInfoAdapter.OnItemClickListener {
    /**
     * Device id from the "iotId" extra. It keys every DataAnalysisHelper lookup and every command,
     * and events carrying any other id are dropped.
     */
    private var strNowDevIotID :String = ""
    /**
     * Zero-based button index, so the title adds one (index 0 shows as button 1). Replies whose
     * iParam differs are ignored by the per-button handlers.
     */
    private var iBtnNumber :Int = -1
    /**
     * Local sorted copy of the button's timers, handed to the adapter. Each "2E" reply rebuilds
     * it, and its size enforces the five-timer cap.
     */
    private var timerList = ArrayList<DeviceStateInfo.TimerDataInfo>()
    private lateinit var timerInfoAdapter :TimerInfoAdapter

    /**
     * Mode the user last asked for. A "27" reply refreshes the screen only when the device state
     * reports this same mode.
     */
    private var strWillSetModel :String = ""
    /**
     * Four hex digits built from the password dialog. Stored and persisted only after a "31" reply
     * arrives.
     */
    private var strNewCheckPwd :String = ""

    /**
     * True only between saving a DianDong time and the next "14" reply, so that reply shows one
     * success toast. Refreshes caused by queries leave it false and show no toast.
     */
    private var steDianDong :Boolean = false
    /**
     * The order matters: initUI builds the adapter, and EventBus is registered before updateModel
     * can send a query, so the reply can reach this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setvalue)
        strNowDevIotID = intent.getStringExtra("iotId").toString()
        iBtnNumber = intent.getIntExtra("iBtnNumber", -1)
        initUI()

        //注册EventBus
        EventBus.getDefault().register(this)
        //刷新模式
        updateModel(DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).
                buttonStateList.get(iBtnNumber).strWorkModel)
        //注册广播
        reciverBand()
    }


    /**
     * Fills the title, name field and timer list from the cached device state. No device command
     * is sent here.
     */
    private fun initUI(){
        findViewById<TextView>(R.id.tvTitleName).text = getString(R.string.an_niu) + (iBtnNumber + 1)
        //按钮名称
        findViewById<EditText>(R.id.edName).setText(DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)
                .buttonStateList.get(iBtnNumber).strBtnName)
        //定时列表
        timerList.addAll(DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)
                .buttonStateList.get(iBtnNumber).timerDataInfoList)
        // Sorted the same way as on every "2E" refresh, so the order stays stable between the
        // first load and later updates.
        timerList.sort()
        timerInfoAdapter = TimerInfoAdapter(timerList, mContext, this)
        findViewById<RecyclerView>(R.id.recyclerViewTimer).adapter = timerInfoAdapter
        findViewById<RecyclerView>(R.id.recyclerViewTimer).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Shows the count against the five-slot limit; for example, three timers read "(3/5)".
        findViewById<TextView>(R.id.tvTimerTitle).text = getString(R.string.dingshi_shezhi_2) + "(" +
                timerList.size + "/5)"
        findViewById<TextView>(R.id.tvLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSaveBtnName).setOnClickListener(this)

        findViewById<RelativeLayout>(R.id.rlModelMoRen).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlModelDianDong).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlModelDingShi).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSaveDianDong).setOnClickListener(this)
        findViewById<TextView>(R.id.txAddTimer).setOnClickListener(this)
    }

    /**
     * The same receiver is registered twice, once per filter. The single unregisterReceiver call
     * in onDestroy removes both registrations.
     */
    private fun reciverBand(){
        //注册销毁 关闭页面广播
        val filter = IntentFilter()
        filter.addAction("DESTROY")
        registerReceiver(mBroadcastReceiver, filter)
        //注册网络状态广播
        val filter1 = IntentFilter()
        filter1.addAction("NETWORK_STATE")
        registerReceiver(mBroadcastReceiver, filter1)
    }

    //点击事件
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvLeft ->{
                finish()
            }
            // Renaming never talks to the device. It updates the shared state, writes the row
            // through ButtonInfoDao and tells other screens over EventBus. An empty name is
            // ignored silently.
            R.id.tvSaveBtnName ->{
                val strName = findViewById<EditText>(R.id.edName).text.toString()
                if(strName == ""){
                    return
                }
                DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)
                        .buttonStateList.get(iBtnNumber).strBtnName = strName
                // A DAO is opened for this one update and closed right after it.
                val buttonInfoDao = ButtonInfoDao(mContext)
                buttonInfoDao.updateData(DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)
                        .buttonStateList.get(iBtnNumber))
                buttonInfoDao.closeDb()
                showToast(getString(R.string.caozuo_chenggong))
                //发送EventBus消息
                val info = DataMessageInfo("CMD_UPDATE_BTN_NAME", strNowDevIotID)
                info.iParam = iBtnNumber
                info.strParam = strName
                EventBus.getDefault().post(info)
            }

            // The three mode rows follow the same steps: show loading, remember the requested
            // mode, then send. The tick marks move only when a matching "27" reply arrives while
            // loading is still showing.
            R.id.rlModelMoRen ->{
                loadingDialog.show()
                strWillSetModel = DeviceStateInfo.ButtonState.IWorkModel_PuTong
                val cmdSetBtnModel = CreateCmdHelper.getCmdSetBtnModel(DeviceStateInfo.ButtonState.IWorkModel_PuTong, iBtnNumber, strNowDevIotID)
                WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdSetBtnModel, true)
            }
            R.id.rlModelDianDong ->{
                loadingDialog.show()
                strWillSetModel = DeviceStateInfo.ButtonState.IWorkModel_DianDong
                val cmdSetBtnModel = CreateCmdHelper.getCmdSetBtnModel(DeviceStateInfo.ButtonState.IWorkModel_DianDong, iBtnNumber, strNowDevIotID)
                WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdSetBtnModel, true)
            }
            R.id.rlModelDingShi ->{
                loadingDialog.show()
                strWillSetModel = DeviceStateInfo.ButtonState.IWorkModel_DingShi
                val cmdSetBtnModel = CreateCmdHelper.getCmdSetBtnModel(DeviceStateInfo.ButtonState.IWorkModel_DingShi, iBtnNumber, strNowDevIotID)
                WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, cmdSetBtnModel, true)
            }

            // The time is typed in seconds and accepted from 0.1 to 65.5, then sent in
            // milliseconds; for example, 2.5 becomes 2500.
            R.id.tvSaveDianDong ->{
                val strValue = findViewById<NumberEditText>(R.id.edDianDong).text.toString()
                if(strValue == ""){
                    return
                }
                val iValue = strValue.toFloat()
                if(iValue < 0.1 || iValue > 65.5){
                    showToast(getString(R.string.quzhi_fanwei))
                    return
                }
                loadingDialog.show()
                // Set before sending, so the "14" reply for this save shows the success toast.
                steDianDong = true
                val strSetValue =  CreateCmdHelper.getCmdSetDianDongTime((iValue * 1000).toInt(), iBtnNumber, strNowDevIotID)
                WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, strSetValue, true)
            }
            // At most five timers. A new timer takes the smallest free number, and the editor
            // always returns with request code 999.
            R.id.txAddTimer ->{
                if(timerList.size == 5){
                    showToast(getString(R.string.dingshi_yiman))
                    return
                }
                val intent = Intent(mContext, AddTimerActivity::class.java)
                    .putExtra("iotId", strNowDevIotID)
                    .putExtra("iBtnNumber", iBtnNumber)
                    .putExtra("isNew", true)
                    .putExtra("timerInfo", DeviceStateInfo.TimerDataInfo(getNewTimerID()))
                startActivityForResult(intent, 999)
            }
        }
    }

    /**
     * Clears all three tick marks, then marks one mode and shows only that mode's panel. An
     * unknown mode string leaves nothing ticked, keeps the panels as they were and sends nothing.
     */
    private fun updateModel(strWorkModel :String){
        findViewById<ImageView>(R.id.imgMoRenSelect).visibility = View.GONE
        findViewById<ImageView>(R.id.imgDianDongSelect).visibility = View.GONE
        findViewById<ImageView>(R.id.imgDingShiSelect).visibility = View.GONE

        var strCmd = ""
        if(strWorkModel == DeviceStateInfo.ButtonState.IWorkModel_PuTong){
            // Only the PuTong mode dismisses loading here. For the other two, loading stays up
            // until the query reply's handler ("14" or "2E") dismisses it.
            loadingDialog.dismiss()
            findViewById<ImageView>(R.id.imgMoRenSelect).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llDianDong).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llDingShi).visibility = View.GONE
        }else if(strWorkModel == DeviceStateInfo.ButtonState.IWorkModel_DianDong){
            findViewById<ImageView>(R.id.imgDianDongSelect).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llDianDong).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llDingShi).visibility = View.GONE

            // The DianDong and DingShi modes ask the device for that mode's current data, using
            // type "15" and "2D" respectively.
            strCmd = CreateCmdHelper.getCmdQueryDataByTypeNumber("15", iBtnNumber, strNowDevIotID)
        }else if(strWorkModel == DeviceStateInfo.ButtonState.IWorkModel_DingShi) {
            findViewById<ImageView>(R.id.imgDingShiSelect).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llDianDong).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llDingShi).visibility = View.VISIBLE

            strCmd = CreateCmdHelper.getCmdQueryDataByTypeNumber("2D", iBtnNumber, strNowDevIotID)
        }
        if(strCmd != ""){
            //查询当前模式的数据
            WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, strCmd, true)
        }
    }


    /**
     * The timers are queried again after the editor closes, whatever resultCode it returns, so
     * cancelled edits also cause a refresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 999){
            //刷新定时器列表
            val strCmd = CreateCmdHelper.getCmdQueryDataByTypeNumber("2D", iBtnNumber, strNowDevIotID)
            WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, strCmd, true)
        }
    }

    //指令发送失败 则返回错误提示
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWifiMessageInfo(wifiMsg: WIFIMessageInfo) {
        // Only send-result events for this device are handled. They hide loading and show the
        // device id with strParam.
        when(wifiMsg.iCode){
            WIFIMessageInfo.i_WIFI_SEND_DATA_RESULT ->{
                if(wifiMsg.strIotID.equals(strNowDevIotID)){
                    loadingDialog.dismiss()
                    showToast(wifiMsg.strIotID + ":::" + wifiMsg.strParam)
                }
            }
        }
    }

    /**
     * Every branch first requires this device's id. Most also require this button's index, and
     * several act only while loadingDialog is showing, so replies to other screens' requests are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(msg: DataMessageInfo){
        if(!msg.strIotID.equals(strNowDevIotID)){
            return
        }
        when(msg.strCode){
            //按钮点动时间
            "14" ->{
                // Reached both after a save and after the query sent by updateModel. The value
                // shown is read from the shared state, not from the message.
                if(msg.iParam != iBtnNumber){
                    return
                }
                loadingDialog.dismiss()
                val iValueMsCount = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)
                        .buttonStateList.get(msg.iParam).iDianDongTime
                // Milliseconds are shown as seconds with one decimal, e.g. 1500 shows "1.5", with a
                // point whatever the phone's locale, so that saving reads it back with toFloat().
                findViewById<NumberEditText>(R.id.edDianDong).setText(String.format(Locale.ROOT, "%.1f", iValueMsCount / 1000.0f))

                if(steDianDong){
                    showToast(getString(R.string.caozuo_chenggong))
                    steDianDong = false
                }
            }
            "24" ->{
                // The "24" and "22" replies count only while this screen is waiting on loading.
                // Each one triggers a fresh "2D" query so the timer list matches the device.
                if(msg.iParam != iBtnNumber) return
                if(!loadingDialog.isShowing) return
                loadingDialog.dismiss()

                val strCmd = CreateCmdHelper.getCmdQueryDataByTypeNumber("2D", iBtnNumber, strNowDevIotID)
                WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, strCmd, true)

            }
            "22" ->{
                if(msg.iParam != iBtnNumber) return
                if(!loadingDialog.isShowing) return
                loadingDialog.dismiss()

                val strCmd = CreateCmdHelper.getCmdQueryDataByTypeNumber("2D", iBtnNumber, strNowDevIotID)
                WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, strCmd, true)
            }
            //查看定时器列表
            "2E" -> {
                // Rebuilds the list in place and then hands it to the adapter. The title count is
                // updated to match.
                if(msg.iParam != iBtnNumber) return
                loadingDialog.dismiss()

                timerList.clear()
                timerList.addAll(DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)
                        .buttonStateList.get(iBtnNumber).timerDataInfoList)
                timerList.sort()
                timerInfoAdapter.updateList(timerList)
                findViewById<TextView>(R.id.tvTimerTitle).text = getString(R.string.dingshi_shezhi_2) + "(" + timerList.size + "/5)"
            }
            //刷新工作模式
            "27" ->{
                // A reply reporting any mode other than the requested one is ignored and leaves
                // loading up. Loading then closes only through another event, such as
                // NETWORK_STATE or a send result.
                val strGetModel = DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID)
                        .buttonStateList.get(iBtnNumber).strWorkModel
                if(strGetModel != strWillSetModel){
                    return
                }
                //刷新
                if(loadingDialog.isShowing){
                    updateModel(strGetModel)
                }
            }
            //验证设备密码
            "2F" -> {
                // The password prompt opens only while a request from this screen is pending.
                // Cancelling it sends nothing.
                if(!loadingDialog.isShowing) return
                loadingDialog.dismiss()
                CheckPwdDialog(this, R.style.dialog_style, object : CheckPwdDialog.onClickListener {
                    override fun onCancel() {

                    }
                    override fun onClick(pwd: String) {
                        // Each two-digit decimal pair becomes two hex digits; for example, "1234"
                        // gives 12 → "0C" and 34 → "22", so the result is "0C22". This needs at
                        // least four decimal digits.
                        val pwd1Hex = String.format("%02X", pwd.substring(0, 2).toInt())
                        val pwd2Hex = String.format("%02X", pwd.substring(2, 4).toInt())
                        strNewCheckPwd = pwd1Hex + pwd2Hex
                        //发起指令
                        val strCheckPwdCmd = CreateCmdHelper.getCmdCheckPwdByPwd(strNewCheckPwd, strNowDevIotID)
                        WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, strCheckPwdCmd, true)
                        // Loading is shown again so that the "31" handler, which checks isShowing,
                        // accepts the reply.
                        loadingDialog.show()
                    }
                }, getString(R.string.siwei_mima), getString(R.string.mima_biancheng)).show()
            }
            //密码校验成功 保存密码
            "31" ->{
                if(loadingDialog.isShowing){
                    showToast(getString(R.string.jiaoyan_mima_chenggong))
                    loadingDialog.dismiss()
                    // The confirmed password is kept in the shared state and saved under a key per
                    // device id, so it is used again on later launches.
                    DataAnalysisHelper.getInstance().getDevStateByMac(strNowDevIotID).strCtrPwdHex = strNewCheckPwd
                    DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + strNowDevIotID, strNewCheckPwd)
                }
            }
        }
    }

    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action){
                "DESTROY" ->{
                    // Acts only when the broadcast names the device this screen is editing.
                    if(intent.getStringExtra("nowCheckDevIotID").equals(strNowDevIotID)){
                        MainActivity.getInstance().showAreaAddWindowAddDevice(context)
                    }
                }
                "NETWORK_STATE" ->{
                    // A network-state broadcast only clears any pending wait. It resends nothing.
                    if(loadingDialog.isShowing){
                        loadingDialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Opens the same editor as adding a timer, but with isNew false and the existing timer. The
     * list is refreshed through onActivityResult.
     */
    override fun onSelectEditTimerClick(view: View, position: Int) {
        startActivityForResult(Intent(mContext, AddTimerActivity::class.java)
            .putExtra("iotId", strNowDevIotID)
            .putExtra("iBtnNumber", iBtnNumber)
            .putExtra("isNew", false)
            .putExtra("timerInfo", timerList[position])
            ,999)
    }

    /**
     * The list entry is flipped in place before the device confirms, and the whole timer is sent.
     * A later "2E" refresh replaces the list with the device's state.
     */
    override fun onSelectSwitchEnableClick(view: View, position: Int, isWillSwitch: Boolean) {
        loadingDialog.show()
        val info = timerList[position]
        info.isEnable = isWillSwitch
        val strCmd = CreateCmdHelper.getCmdSetTimerInfo(info, iBtnNumber, strNowDevIotID)
        WIFISendDataHelper.getInstance().StartSendData(strNowDevIotID, strCmd, true)
    }

    //取最小的未被占用的定时器编号
    private fun getNewTimerID() :Int{
        // Scans numbers 0 to 4 for one no timer uses; for example, with {0, 1, 3} taken it returns
        // 2. It returns -1 only when all five are taken.
        for(i in 0..4){
            var bHaveNumber = false
            for (info in timerList){
                if(info.iNumber == i){
                    bHaveNumber = true
                    break
                }
            }
            if(!bHaveNumber){
                return i
            }
        }
        return -1
    }


    /**
     * Undoes both registrations made in onCreate, so no events or broadcasts reach the finished
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        unregisterReceiver(mBroadcastReceiver)
    }
}
