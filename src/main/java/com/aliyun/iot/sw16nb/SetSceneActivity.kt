/*
 * Screen that creates or edits a scene: a name plus on/off actions for buttons of one device,
 * identified by its iotId. onCreate reads the intent extras, and initUI builds the button list for
 * SelectBtnInfoAdapter, marking the buttons that the scene already uses. Save writes the adapter's
 * selected buttons as a JSON array through SceneInfoDao, and delete removes the row after a
 * confirmation dialog. Both post CMD_UPDATE_SCENE_ALL on EventBus and close the screen. A receiver
 * registered in onCreate and unregistered in onDestroy watches "DESTROY" broadcasts for this
 * device.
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
import android.widget.TextView

import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity
import com.aliyun.iot.sw16nb.dao.SceneInfoCache
import com.aliyun.iot.sw16nb.dao.SceneInfoDao
import com.aliyun.iot.sw16nb.data.DataAnalysisHelper
import com.aliyun.iot.sw16nb.data.DeviceStateInfo
import com.aliyun.iot.sw16nb.view.AreaAddWindowHint
import com.elvitix.hlksw16nb.R
import com.smart.hlk_b50.adapter.SelectBtnInfoAdapter
import com.zalleLia.data.DataMessageInfo

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

class SetSceneActivity : BaseActivity(), View.OnClickListener {
    private lateinit var selectBtnInfoAdapter: SelectBtnInfoAdapter
    /**
     * Set only when editing an existing scene. Its isInitialized state is how the activity tells
     * edit mode from new mode, and save assigns it after inserting a new row.
     */
    lateinit var sceneInfoCache:SceneInfoCache
    private var strIotID = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setscene)
        // When "newScenario" is true, or the extra is missing and defaults to false while a scene
        // is passed, the cast below needs a SceneInfoCache in "sceneInfo".
        if (!intent.getBooleanExtra("newScenario",false)){
            sceneInfoCache = intent.getSerializableExtra("sceneInfo")as SceneInfoCache
        }
        // A missing extra gives null, and toString turns it into the text "null" rather than
        // throwing.
        strIotID =  intent.getStringExtra("iotId").toString()
        initUI()
        reciverBand()
    }

    /**
     * 初始化ui
     */
    private fun initUI() {
        // The list is new but holds the same ButtonState objects the helper returned, so the flags
        // set here are set on those objects.
        var deviceList = ArrayList<DeviceStateInfo.ButtonState>()
        deviceList.addAll(DataAnalysisHelper.getInstance().getDevStateByMac(strIotID).buttonStateList)
        for (bean in deviceList){
            bean.isSelectScene = false
        }
        if (::sceneInfoCache.isInitialized){
            findViewById<EditText>(R.id.edName).setText(sceneInfoCache.name)
            // Each action holds a button number stored as a string and an open flag. The number is
            // used directly as the list index: {number "3", action true} selects deviceList[3] and
            // marks it open. A non-numeric number makes toInt throw.
            for (i in 0 until sceneInfoCache.actionArray.length()){
                val jsonObject = sceneInfoCache.actionArray.getJSONObject(i)
                val iNumber =jsonObject.optString(DeviceStateInfo.ButtonState.strSceneNumberKey).toInt()
                val blopen =jsonObject.optBoolean(DeviceStateInfo.ButtonState.strSceneActionKey)
                deviceList[iNumber].isSelectScene = true
                deviceList[iNumber].isOpenScene = blopen
            }
        }else{
            findViewById<TextView>(R.id.tvDelete).visibility=View.GONE
            // New mode expects at least 16 buttons; a shorter list throws
            // IndexOutOfBoundsException.
            for (i in 0 until 16){
                deviceList[i].isOpenScene = false
            }
        }
        selectBtnInfoAdapter = SelectBtnInfoAdapter(deviceList,mContext)
        findViewById<RecyclerView>(R.id.recyclerViewBtn).adapter = selectBtnInfoAdapter
        findViewById<RecyclerView>(R.id.recyclerViewBtn).layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        findViewById<TextView>(R.id.tvLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSave).setOnClickListener(this)
        findViewById<TextView>(R.id.tvDelete).setOnClickListener(this)
    }


    /**
     * 监听设备销毁广播
     */
    private fun reciverBand(){
        //注册广播
        val intentFilter = IntentFilter()
        intentFilter.addAction("DESTROY")
        registerReceiver(mBroadcastReceiver, intentFilter)

    }

    override fun onClick(v: View?) {
        when (v?.id){
            R.id.tvLeft->{
                finish()
            }
            R.id.tvSave->{
                // Spaces are stripped only for the emptiness check. The name is stored as typed
                // further down.
                val strName = findViewById<EditText>(R.id.edName).text.toString().replace(" ","")
                if (strName == ""){
                    showToast(getString(R.string.mingcheng_bukong))
                    return
                }

                val dao = SceneInfoDao(mContext)
                // A new scene is inserted with empty actions and read back by iotId and name to
                // get the stored row. When names repeat, the newest (last) match is the one just inserted.
                if (!::sceneInfoCache.isInitialized){
                    dao.insertSingleData(SceneInfoCache(strName,strIotID,""))
                    val list=dao.querySceneByIotIDName(strIotID,strName)
                    sceneInfoCache = list[list.size - 1]
                }

                // Only selected buttons are written, in list order. The number is saved as a
                // string to match how initUI parses it back.
                val jsonArray = JSONArray()
                for (i in 0 until selectBtnInfoAdapter.deviceList.size){
                    val buttonState = selectBtnInfoAdapter.deviceList[i]
                    if (buttonState.isSelectScene){
                        val jsonObject = JSONObject()
                        jsonObject.put(DeviceStateInfo.ButtonState.strSceneNumberKey,buttonState.iNumber.toString())
                        jsonObject.put(DeviceStateInfo.ButtonState.strSceneActionKey,buttonState.isOpenScene)
                        jsonArray.put(jsonObject)
                    }
                }
                sceneInfoCache.name = findViewById<EditText>(R.id.edName).text.toString()
                sceneInfoCache.strActionInfo = jsonArray.toString()
                // For a new scene this overwrites the empty action string inserted above.
                dao.updateData(sceneInfoCache)
                dao.closeDb()
                showToast(getString(R.string.baochun_chenggon))
                // The scene's deviceID goes with the event, so listeners can reload that device's
                // scenes.
                EventBus.getDefault().post(DataMessageInfo("CMD_UPDATE_SCENE_ALL",sceneInfoCache.deviceID))
                finish()
            }
            R.id.tvDelete->{
                // The delete button is hidden in new mode, so sceneInfoCache is initialized
                // whenever this runs.
                areaAddWindowHint.setMsgAndShow(getString(R.string.shanchu_changjing), object : AreaAddWindowHint.PeriodListener {
                    override fun refreshListener() {

                        val dao = SceneInfoDao(mContext)
                        dao.deleteData(sceneInfoCache)
                        dao.closeDb()
                        EventBus.getDefault().post(DataMessageInfo("CMD_UPDATE_SCENE_ALL",sceneInfoCache.deviceID))
                        finish()
                    }

                    override fun cancelListener() {
                    }
                },false)
            }
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mBroadcastReceiver)
    }


    private val mBroadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {

            if (intent.action.equals("DESTROY")){
                val nowCheckDevIotID = intent.getStringExtra("nowCheckDevIotID")
                // Only a broadcast naming this screen's device triggers the main activity's
                // add-device window.
                if (nowCheckDevIotID.equals(strIotID,false)){
                    MainActivity.getInstance().showAreaAddWindowAddDevice(context)
                }
            }
        }
    }

}
