/*
 * Edits or creates one scheduled on/off timer for a single switch channel of a device, sends the
 * save or delete command, and waits for the device's reply before closing. The intent supplies the
 * device id, the channel number, whether the timer is new, and the timer object itself. The hour
 * and minute pickers, the on/off switch and the seven day toggles all write into that one timer
 * object. Save and delete set iOperation and show the loading dialog. Replies arriving through
 * EventBus close the screen only when the code, device, channel, timer number and pending
 * operation all match.
 */
package com.aliyun.iot.sw16nb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.sw16nb.data.CreateCmdHelper;
import com.aliyun.iot.sw16nb.data.DataAnalysisHelper;
import com.aliyun.iot.sw16nb.data.DeviceStateInfo;
import com.aliyun.iot.sw16nb.data.WIFISendDataHelper;
import com.aliyun.iot.sw16nb.view.AreaAddWindowHint;
import com.aliyun.iot.sw16nb.view.CheckPwdDialog;
import com.aliyun.iot.sw16nb.view.TimeSelectView;
import com.elvitix.hlksw16nb.R;
import com.zalleLia.data.DataMessageInfo;
import com.zalleLia.data.WIFIMessageInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddTimerActivity extends BaseActivity implements View.OnClickListener{

    private TimeSelectView hour_pv,mintu_pv;
    /**
     * Hour labels "00" to "23", filled by initTimeView and matched against the timer's stored hour
     * string.
     */
    private List<String> data = new ArrayList<>();
    /**
     * Minute labels "00" to "59" for the minute picker.
     */
    private List<String> seconds = new ArrayList<>();

    /**
     * Shared timer object: the pickers, the switch and saveTimerInfo all change it directly, and
     * its number is what device replies are matched against.
     */
    private DeviceStateInfo.TimerDataInfo nowTimerDataInfo;

    private String strNowDevIotID = "";      //当前操作的iotID
    /**
     * Switch channel the timer belongs to; -1 when the extra is absent. Replies carrying another
     * channel in their int parameter are ignored.
     */
    private int iBtnNumber = -1;
    private boolean isNewTimerInfo = false; //是否是新建定时器

    private ImageView imgSwitch = null;
    /**
     * Index i here and in tvWeekViewList is the same day. The ImageView tag holds that day's
     * selected state as a Boolean, read back by selectWeekListener and saveTimerInfo.
     */
    private List<ImageView> imgWeekViewList = new ArrayList<>();
    private List<TextView> tvWeekViewList = new ArrayList<>();
    private String strNewCheckPwd = "";  //新设置的密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addtimer);

        strNowDevIotID  = getIntent().getStringExtra("iotId");//获取iotID
        iBtnNumber = getIntent().getIntExtra("iBtnNumber",-1);//获取开关ID
        isNewTimerInfo = getIntent().getBooleanExtra("isNew",false); //是否是新建定时器
        // initView and initTimeView dereference this without a null check, so the starting intent
        // must carry a timerInfo extra.
        nowTimerDataInfo = (DeviceStateInfo.TimerDataInfo) getIntent().getSerializableExtra("timerInfo");//获取定时器信息

        initView();
        initTimeView();

        //1、注册订阅者
        EventBus.getDefault().register(this);
        //注册广播
        reciverBand();
    }


    private void initView(){
        findViewById(R.id.img_left).setOnClickListener(this);
        findViewById(R.id.imgSwitch).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnDelete).setOnClickListener(this);

        // A new timer has nothing on the device to delete, so the delete button is hidden.
        if(isNewTimerInfo)
            findViewById(R.id.btnDelete).setVisibility(View.GONE);

        imgSwitch = (ImageView) findViewById(R.id.imgSwitch);

        imgWeekViewList.add((ImageView)findViewById(R.id.img1));
        imgWeekViewList.add((ImageView)findViewById(R.id.img2));
        imgWeekViewList.add((ImageView)findViewById(R.id.img3));
        imgWeekViewList.add((ImageView)findViewById(R.id.img4));
        imgWeekViewList.add((ImageView)findViewById(R.id.img5));
        imgWeekViewList.add((ImageView)findViewById(R.id.img6));
        imgWeekViewList.add((ImageView)findViewById(R.id.img7));

        tvWeekViewList.add((TextView)findViewById(R.id.tv1));
        tvWeekViewList.add((TextView)findViewById(R.id.tv2));
        tvWeekViewList.add((TextView)findViewById(R.id.tv3));
        tvWeekViewList.add((TextView)findViewById(R.id.tv4));
        tvWeekViewList.add((TextView)findViewById(R.id.tv5));
        tvWeekViewList.add((TextView)findViewById(R.id.tv6));
        tvWeekViewList.add((TextView)findViewById(R.id.tv7));

        //设置开关状态
        if(nowTimerDataInfo.isOpen())
            imgSwitch.setImageResource(R.drawable.img_switch_open);
        else
            imgSwitch.setImageResource(R.drawable.img_switch_close);

        //设置当前重复日期
        String strWeekBinary = nowTimerDataInfo.getStrWeekBinary();
        // Day i is read from character 6 - i, so the rightmost character is day 0: for "0000001"
        // only the first day shows as selected. The string needs at least 7 characters or
        // substring throws.
        for(int i = 0; i < 7;i++) {
            // The listener sits on the text views, and selectWeekListener uses their tags to find
            // the day.
            tvWeekViewList.get(i).setOnClickListener(selectWeekListener);
            if (strWeekBinary.substring(6 - i, 7 - i).equals("1")) {
                imgWeekViewList.get(i).setImageResource(R.drawable.step_select);
                tvWeekViewList.get(i).setTextColor(getResources().getColor(R.color.white));
                imgWeekViewList.get(i).setTag(true);
            }else {
                imgWeekViewList.get(i).setImageResource(R.drawable.step_no_select);
                tvWeekViewList.get(i).setTextColor(getResources().getColor(R.color.purple_500));
                imgWeekViewList.get(i).setTag(false);
            }
        }
    }

    private void initTimeView(){
        //小时
        data.clear();
        seconds.clear();
        for (int i = 0; i < 24; i++) {
            //把i格式化成2位数字
            String hour = i + "";
            // Zero padding makes the labels comparable with the two-character strings stored in
            // the timer, e.g. 7 becomes "07".
            hour = String.format("%02d", i);
            data.add(hour);
        }
        //分钟
        for (int i = 0; i < 60; i++) {
            String minte = i + "";
            minte = String.format("%02d", i);
            seconds.add(minte);
        }

        hour_pv = (TimeSelectView) findViewById(R.id.hour_pv);
        mintu_pv = (TimeSelectView) findViewById(R.id.mintu_pv);
        hour_pv.setData(data);
        mintu_pv.setData(seconds);
        hour_pv.setOnSelectListener(new TimeSelectView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                // Each pick writes straight into the timer, so saving never has to read the
                // pickers back.
                nowTimerDataInfo.setStrHour(text);
            }
        });
        mintu_pv.setOnSelectListener(new TimeSelectView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                nowTimerDataInfo.setStrMin(text);
            }
        });

        //设定时间的位置
        for(int i = 0; i < data.size();i++){
            // Preselects the stored hour. If the stored value matches no label, setSelected is not
            // called at all.
            if(data.get(i).equals(nowTimerDataInfo.getStrHour())){
                hour_pv.setSelected(i);
                break;
            }
        }

        for(int i = 0; i < seconds.size();i++){
            if(seconds.get(i).equals(nowTimerDataInfo.getStrMin())){
                mintu_pv.setSelected(i);
                break;
            }
        }
    }


    /**
     * Both actions go to the same mBroadcastReceiver, which onDestroy unregisters.
     */
    private  void reciverBand(){
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DESTROY");
        registerReceiver(mBroadcastReceiver, intentFilter);

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("NETWORK_STATE");
        registerReceiver(mBroadcastReceiver, intentFilter1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_left:
                finish();
                break;
            case R.id.imgSwitch:
                // Only flips the local state and icon; nothing reaches the device until Save.
                if(nowTimerDataInfo.isOpen()) {
                    imgSwitch.setImageResource(R.drawable.img_switch_close);
                    nowTimerDataInfo.setOpen(false);
                }else{
                    imgSwitch.setImageResource(R.drawable.img_switch_open);
                    nowTimerDataInfo.setOpen(true);
                }
                break;
            case R.id.btnSave:
                saveTimerInfo();
                break;
            case R.id.btnDelete:
                areaAddWindowHint.setMsgAndShow("确定要删除该定时？", new AreaAddWindowHint.PeriodListener() {
                    @Override
                    public void refreshListener() {
                        //发送控制命令
                        iOperation = 2;
                        // iOperation is set to 2 before sending so that only a code 29 reply can
                        // complete the wait.
                        loadingDialog.show();
                        String cmd1 =CreateCmdHelper.Companion.getCmdDeleteTimer(nowTimerDataInfo.getINumber(),iBtnNumber,strNowDevIotID);
                        WIFISendDataHelper.Companion.getInstance().StartSendData(strNowDevIotID,cmd1,true);
                    }
                    @Override
                    public void cancelListener() {
                    }
                },false);
                break;
        }
    }


    private View.OnClickListener selectWeekListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked text view's tag must parse to 1..7, and subtracting 1 gives the list
            // index: tag "3" toggles index 2.
            int iWEEK = Integer.parseInt(v.getTag().toString()) - 1;
            if(Boolean.valueOf(imgWeekViewList.get(iWEEK).getTag().toString())) {
                imgWeekViewList.get(iWEEK).setTag(false);
                imgWeekViewList.get(iWEEK).setImageResource(R.drawable.step_no_select);
                tvWeekViewList.get(iWEEK).setTextColor(getResources().getColor(R.color.purple_500));
            }else{
                imgWeekViewList.get(iWEEK).setTag(true);
                imgWeekViewList.get(iWEEK).setImageResource(R.drawable.step_select);
                tvWeekViewList.get(iWEEK).setTextColor(getResources().getColor(R.color.white));
            }
        }
    };

    /**
     * Pending operation. Replies act only when they match it, and it goes back to 0 once a reply
     * matches.
     */
    private int iOperation = 0; //1 保存定时器  2 删除定时器
    private void saveTimerInfo(){

        String strSelectWeek = "";
        // Built from day 6 down to day 0, the mirror of the read in initView, so day 0 ends up as
        // the last character: only day 0 selected gives "0000001".
        for(int i = 6; i >= 0 ; i--){
            if(Boolean.valueOf(imgWeekViewList.get(i).getTag().toString()))
                strSelectWeek+= "1";
            else
                strSelectWeek += "0";
        }
        // At least one day is required; otherwise nothing is sent and the dialog stays closed.
        if(strSelectWeek.equals("0000000")){
            showToast(getString(R.string.chongfu_riqi));
            return;
        }

        nowTimerDataInfo.setStrWeekBinary(strSelectWeek);

        //发送命令保存定时任务
        iOperation = 1;
        loadingDialog.show();
        String cmd = CreateCmdHelper.Companion.getCmdSetTimerInfo(nowTimerDataInfo,iBtnNumber,strNowDevIotID);
        WIFISendDataHelper.Companion.getInstance().StartSendData(strNowDevIotID,cmd,true);
    }


    //反馈的WIFI信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiMessageInfo(WIFIMessageInfo msg){
        int iCode = msg.getICode();
        // Results for other devices are ignored. Any result for this device ends the wait and
        // shows the id and parameter.
        if(iCode == WIFIMessageInfo.i_WIFI_SEND_DATA_RESULT && msg.getStrIotID().equals(strNowDevIotID)){
            loadingDialog.dismiss();
            showToast(msg.getStrIotID() + ":::" +msg.getStrParam());
        }
    }

    //接收反馈的数据
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessageInfo(DataMessageInfo msg){
        // Replies for other devices are dropped before any code is checked.
        if(!msg.getStrIotID().equals(strNowDevIotID))
            return;

        if(msg.getStrCode().equals("22")){//设置当前开关定时开启
            // The channel must match before the timer number is parsed.
            if(msg.getIParam() != iBtnNumber)
                return;
            // The parameter is hex: "0A" gives timer 10, which is then compared with the edited
            // timer's number.
            int iTimerNumber = Integer.parseInt((msg.getStrParam()),16);

            if(iOperation == 1 ) {
                // Code 22 completes a save only when the timer was saved as on, and code 24
                // handles the off case. The dialog check drops replies that arrive after the wait
                // has ended.
                if(nowTimerDataInfo.isOpen() && loadingDialog.isShowing()){
                    if(iTimerNumber == nowTimerDataInfo.getINumber()) {
                        loadingDialog.dismiss();
                        iOperation = 0;
                        showToast(getString(R.string.caozuo_chenggong));
                        // The caller receives result code -999 as the screen closes.
                        setResult(-999);
                        finish();
                    }
                }
            }
        }else if(msg.getStrCode().equals("24")){//设置当前开关定时关闭
            if(msg.getIParam() != iBtnNumber)
                return;
            int iTimerNumber = Integer.parseInt((msg.getStrParam()),16);
            if(iOperation == 1 ) {
                if(!nowTimerDataInfo.isOpen() && loadingDialog.isShowing()){
                    if(iTimerNumber == nowTimerDataInfo.getINumber()) {
                        loadingDialog.dismiss();
                        iOperation = 0;
                        showToast(getString(R.string.caozuo_chenggong));
                        setResult(-999);
                        finish();
                    }
                }
            }

        }else if(msg.getStrCode().equals("29")){//删除定时器
            if(msg.getIParam() != iBtnNumber)
                return;
            int iTimerNumber = Integer.parseInt((msg.getStrParam()),16);
            // Completes only a pending delete for this exact timer number.
            if(iOperation == 2 ) {
                if(loadingDialog.isShowing() && iTimerNumber == nowTimerDataInfo.getINumber()) {
                      loadingDialog.dismiss();
                      iOperation = 0;
                      showToast(getString(R.string.caozuo_chenggong));
                      setResult(-999);
                      finish();
                }
            }

        }else if(msg.getStrCode().equals("2F")){//需要校验密码
            // Prompts only while a command is pending.
            if(!loadingDialog.isShowing())
                return;
            new CheckPwdDialog(this,R.style.dialog_style, new CheckPwdDialog.onClickListener() {
                @Override
                public void onClick(String text) {
                    loadingDialog.show();
                    // Each pair of entered digits is read as a decimal value and written as two
                    // hex digits: "1234" gives "0C" and "22", sent as "0C22". Input shorter than
                    // four digit characters throws.
                    String chex1 = String.format("%02X",Integer.parseInt(text.substring(0,2)));
                    String chex2 = String.format("%02X",Integer.parseInt(text.substring(2,4)));
                    String strCmd = chex1 + chex2;
                    // Kept so the code 31 handler can store it once the device accepts it.
                    strNewCheckPwd = strCmd;
                    String cmd = CreateCmdHelper.Companion.getCmdCheckPwdByPwd(strNewCheckPwd,strNowDevIotID);
                    WIFISendDataHelper.Companion.getInstance().StartSendData(strNowDevIotID,cmd,true);
                }
                @Override
                public void onCancel() {
                }
            }, getString(R.string.siwei_mima), getString(R.string.mima_biancheng)).show();

        }else if(msg.getStrCode().equals("31")){ //密码校验成功
            if(!loadingDialog.isShowing())
                return;
            loadingDialog.dismiss();
            // Stored per device under a key with the iotId appended, then also set on the device's
            // state object.
            DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_" + strNowDevIotID, strNewCheckPwd);
            DataAnalysisHelper.Companion.getInstance().getDevStateByMac(strNowDevIotID).setStrCtrPwdHex(strNewCheckPwd); //该模块对应密码存放的十六进制

            showToast(getString(R.string.jiaoyan_mima_chenggong));
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strStateChage = intent.getAction();
            if(strStateChage.equals("DESTROY")){   //该设备已经删除
                String nowCheckDevIotID = intent.getStringExtra("nowCheckDevIotID");
                // Reacts only when the removed device is the one this screen edits.
                if(nowCheckDevIotID.equals(strNowDevIotID)) {
                    MainActivity activity = MainActivity.getInstance();
                    activity.showAreaAddWindowAddDevice(context);
                }
            }else if(strStateChage.equals("NETWORK_STATE")) {
                // A network state broadcast ends any pending wait.
                if(loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //2、取消订阅者
        EventBus.getDefault().unregister(this);
        // Pairs with reciverBand; the EventBus registration from onCreate is released just above.
        unregisterReceiver(mBroadcastReceiver);
    }
}
