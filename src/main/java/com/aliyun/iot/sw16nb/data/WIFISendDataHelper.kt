/*
 * Sends property commands to one device at a time: over the IoT SDK's local panel channel when the
 * control type is "CTR_TYPE_WIFI", and as hex through GlinkAgent for any other type.
 * initIotDevInfo sets that type, caches a PanelDevice per iotId and chains a connection check, a
 * local connect and an event subscription, passing each reported WIFI_Band value to
 * DemoApplication. StartSendData stores the target and payload in fields that sendData reads,
 * either once or from a Timer that resends and then posts a timeout event on EventBus. A WIFI
 * device must be initialised before sending, because sends look it up in the cache.
 */
package com.aliyun.iot.sw16nb.data

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.aliyun.alink.linksdk.tmp.device.panel.PanelDevice
import com.aliyun.alink.linksdk.tmp.device.panel.data.PanelMethodExtraData
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelCallback
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelEventCallback
import com.aliyun.alink.linksdk.tmp.utils.TmpEnum
import com.aliyun.iot.gicisky.service.GlinkAgent
import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.ilop.demo.page.bean.OTARequestPropertiesBean
import com.aliyun.iot.ilop.demo.page.bean.RequestPropertiesBean
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity
import com.google.gson.Gson
import com.elvitix.hlksw16nb.R
import com.zalleLia.data.WIFIMessageInfo

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * WIFI数据发送
 */
class WIFISendDataHelper {

    /**
     * Counts the sends made by the current timer run; StartSendData and every timer start reset it
     * to 0.
     */
    internal var iSendCount: Int = 0

    /**
     * Target id and payload of the pending send; sendData reads them, including from the timer
     * thread.
     */
    internal var strSendData: String = ""
    internal var strCtrIotID: String = ""
    private var strReceiveDataBuffer = ""

    /**
     * Only the exact value "CTR_TYPE_WIFI" selects the panel channel; the last initIotDevInfo call
     * sets it for all later sends.
     */
    private var NowCtrType = "CTR_TYPE_WIFI"

    /**
     * Keyed by iotId; entries are added once and never removed here.
     */
    private var panelDeviceMap: HashMap<String, PanelDevice> = HashMap()

    internal var iMaxSendCount = 3//最大发送次数,3次=30s

    /**
     * 定时发送的控制
     */
    internal var sendTimerInfo: Timer = Timer()

    /**
     * Used for the offline toast and the NETWORK_STATE broadcast, so it must be set before an
     * offline check runs.
     */
    internal var context: Context? = null

    private var gson: Gson? = null


    constructor(mContext: Context) {
        this.context = mContext

        gson = Gson()
    }


    /**
     * 初始化被控设备
     * WIFI设备则建立本地通道连接
     *
     */
    fun initIotDevInfo(strIotID: String, strNowCtrType: String){

        strReceiveDataBuffer = ""
        NowCtrType = strNowCtrType

        //有WIFI设备被控，则开始本地局域网控制
        if(NowCtrType == "CTR_TYPE_WIFI"){

            // Reuses the cached PanelDevice so a repeated init keeps the existing local connection
            // object.
            if(panelDeviceMap.get(strIotID) == null){
                val panelInfo = PanelDevice(strIotID)
                panelDeviceMap.put(strIotID,panelInfo)
            }

            //查询当前本地通道连接状态
            val panelDev = panelDeviceMap.get(strIotID)
            // A state of 1 means the local channel is already up, so nothing is done; any other
            // value starts the connect-then-subscribe chain.
            panelDev?.getLocalConnectionState(object : IPanelCallback {
                override fun onComplete(p0: Boolean, info: Any?) {
                    //info 的key 为localConnectionState 表示当前本地通道连接状态，1表示已经连接
                    Log.e("initIotDevInfo", "getLocalConnectionState.onComplete,p0=" + p0 + ",info=" + info)

                    if(JSONObject(info.toString()).optInt("localConnectionState") == 1){
                        Log.e("initIotDevInfo", panelDeviceMap.get(strIotID)?.iotId + ",本地连接已经建立过了，不再操作")
                    }
                    else{
                        //开始建立本地连接
                        startLocalConnectAction(strIotID)
                    }
                }
            })

        }


    }

    private fun startLocalConnectAction(strIotID: String) {
        val panelDev = panelDeviceMap.get(strIotID)
        panelDev?.startLocalConnect(object : IPanelCallback {
            override fun onComplete(p0: Boolean, info: Any?) {
                Log.e("initIotDevInfo", "startLocalConnect.onComplete,p0=" + p0 + ",info=" + info)
                // A failed connect is only logged, so no subscription follows and no retry is
                // made.
                if (p0) {
                    Log.e("initIotDevInfo", "本地连接建立成功，开始订阅本地通道...")

                    startSubAllEvents(strIotID)

                }
            }
        })

    }

    /**
     * 订阅本地通道
     * @param strIotID
     */
    private fun startSubAllEvents(strIotID: String) {
        val panelDev = panelDeviceMap.get(strIotID)
        // The subscription is limited to the local channel by the extra data passed as the last
        // argument.
        panelDev?.subAllEvents(object : IPanelEventCallback {
            override fun onNotify(p0: String?, p1: String?, p2: Any?) {
                Log.e("initIotDevInfo", "subAllEvents.onNotify,"+p0+",onNofity,topic = $p1,data=$p2")

                val strData = p2.toString()
                //忽略分组消息，只处理带items的属性数据
                if (strData.contains("groupIdList")) {
                    return
                }
                if (!strData.contains("items")) {
                    return
                }

                // The device id is taken from the notification payload, not from strIotID, so
                // events are reported under whatever id the device sends.
                val tempInfo = JSONObject(strData)
                val strIotId = tempInfo.optString("iotId")
                // The WIFI_Band value is handed on with false as the last argument; a report of
                // other properties carries none and is skipped.
                val receivedValue =
                    tempInfo.optJSONObject("items")?.optJSONObject("WIFI_Band")?.optString("value") ?: return
                DemoApplication.getInstance().checkDataBufferWIFI(strIotId, receivedValue, false)
            }
        },object : IPanelCallback{
            override fun onComplete(p0: Boolean, p1: Any?) {
                Log.e("initIotDevInfo", "subAllEvents.onComplete,p0="+p0)
                if(p0){
                    //订阅本地通道成功，可以走本地控制啦
                    Log.e("initIotDevInfo", "本地通道订阅成功，可以走本地控制啦，哈哈哈！！！")
                }

            }
        }, PanelMethodExtraData(TmpEnum.ChannelStrategy.LOCAL_CHANNEL_ONLY))
    }

    /**
     * isTimeOut true starts the retry timer, whose first send runs at once; false sends a single
     * time and never posts a timeout event.
     */
    fun StartSendData(strIotID : String, strData: String,isTimeOut :Boolean) {

        // Cancels any retry still running for an earlier command before its target and payload are
        // overwritten.
        StopSend()

        strCtrIotID = strIotID

        strSendData = strData
        iSendCount = 0



        if(isTimeOut){
            startSendDataByTimer(true)
        }
        else{
            sendData()
        }


    }

    fun StopSend() {
        startSendDataByTimer(false)
    }

    private fun sendData() {

        //WIFI
        if(NowCtrType == "CTR_TYPE_WIFI"){

            val tempRequestBean = RequestPropertiesBean()
            tempRequestBean.iotId = strCtrIotID
            val tmp = RequestPropertiesBean.ItemsBean()
            // For WIFI devices the payload is written as the WIFI_AP_BSSID property, serialised by
            // Gson; the other branch sends the raw string.
            tmp.setWIFI_AP_BSSID(strSendData)
            tempRequestBean.items = tmp

            val sendDataStr = gson!!.toJson(tempRequestBean, RequestPropertiesBean::class.java)

            Log.e("WIFISendDataHelper", "WIFIDev_Iot：" + strCtrIotID + ",发送数据：" + strSendData)

            // With no cached PanelDevice for this id, nothing is sent, yet a running timer still
            // counts the attempt.
            val panelDev : PanelDevice? = panelDeviceMap.get(strCtrIotID)
            panelDev?.setProperties(sendDataStr, object : IPanelCallback {
                override fun onComplete(p0: Boolean, p1: Any?) {
                    Log.e("WIFISendDataHelper", "${panelDeviceMap.get(strCtrIotID)?.iotId}，发送数据，结果：${p0}")
                }
            })
        }
        else{
            //NB-WIFI设备，走NB通道
            Log.e("WIFISendDataHelper", "NBDev_IMEI：" + strCtrIotID + ",发送数据：" + strSendData)
            GlinkAgent.getInstance().sendHexDataByID(strSendData, strCtrIotID)
        }


    }

    /**
     * 发送OTA指令
     *
     * @param iotId
     * @param sendData
     */
    fun sendOTAData(iotId: String,sendData: String) {

        //WIFI
        if(NowCtrType == "CTR_TYPE_WIFI"){

            // Unlike StartSendData, this sends once, with no timer, and does not change
            // strCtrIotID or strSendData.
            val tempRequestBean = OTARequestPropertiesBean()
            tempRequestBean.iotId = iotId
            val tmp = OTARequestPropertiesBean.ItemsBean()
            tmp.setOTA_URL(sendData)
            tempRequestBean.items = tmp

            val sendDataStr = gson!!.toJson(tempRequestBean, OTARequestPropertiesBean::class.java)

            Log.e("WIFISendDataHelper", "WIFIDev_Iot：" + iotId + ",发送数据：" + sendData)

            val panelDev : PanelDevice? = panelDeviceMap.get(iotId)
            panelDev?.setProperties(sendDataStr, object : IPanelCallback {
                override fun onComplete(p0: Boolean, p1: Any?) {
                    Log.e("WIFISendDataHelper", "${panelDeviceMap.get(iotId)?.iotId}，发送数据，结果：${p0}")
                }
            })
        }
        else{
            //NB-WIFI设备，走NB通道
            Log.e("WIFISendDataHelper", "NBDev_IMEI：" + iotId + ",发送数据：" + sendData)
            GlinkAgent.getInstance().sendHexDataByID(sendData, iotId)
        }


    }

    /**
     * 根据Timer控制发送
     * @param isSendTimer
     */
    internal fun startSendDataByTimer(isSendTimer : Boolean) {

        // Runs before the network check, so any running retry stops even when the method then
        // returns early.
        sendTimerInfo.cancel()

        val mainActivity = MainActivity.getInstance()
        val state = mainActivity.networkState
        // The offline check comes before the isSendTimer check, so StopSend also shows the toast
        // and sends the broadcast while offline.
        if (!state) {
            // The retry timer's thread has no Looper, so the toast is shown from the main one.
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, DemoApplication.getInstance().getString(R.string.jiancha_wangluo), Toast.LENGTH_LONG).show() }

            val intent = Intent()
            intent.action = "NETWORK_STATE"
            // Setting the package keeps the broadcast inside this app.
            intent.setPackage(context!!.packageName)
            context!!.sendBroadcast(intent)
            return
        }

        if(!isSendTimer){
            return
        }

        iSendCount = 0
        iMaxSendCount = 3
        // A cancelled java.util.Timer cannot schedule again, so each run needs a new one.
        sendTimerInfo = Timer()
        sendTimerInfo.schedule(object: TimerTask(){
            override fun run() {

                // With a period of 10000 ms and a maximum of 3, sends go out at 0, 10 and 20 s,
                // and the tick at 30 s posts the timeout.
                if (iSendCount >= iMaxSendCount) {
                    Log.e("WIFISendDataHelper",strCtrIotID + "，数据发送超时！CtrType:"+NowCtrType)

                    var wifiMessageInfo = WIFIMessageInfo(WIFIMessageInfo.i_WIFI_SEND_DATA_RESULT,strCtrIotID)
                    wifiMessageInfo.strParam = "数据,发送超时！"
                    EventBus.getDefault().post(wifiMessageInfo)
                    // Cancels the timer from inside its own task, so this run is the last.
                    startSendDataByTimer(false)
                }
                else{
                    iSendCount++
                    sendData()
                }
            }

        },0,
            10000L
        )
    }

    companion object {
        private var wifiSendDataHelper: WIFISendDataHelper? = null

        /**
         * Created on first call with the application object as context; every caller then shares
         * the cache, the control type and the timer.
         */
        fun getInstance(): WIFISendDataHelper {
            if (wifiSendDataHelper == null) {
                wifiSendDataHelper = WIFISendDataHelper(DemoApplication.getInstance())
            }
            return wifiSendDataHelper!!
        }
    }

}
