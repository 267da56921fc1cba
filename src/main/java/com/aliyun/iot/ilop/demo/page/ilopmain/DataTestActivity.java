/*
 * Serial-style data test screen for one cloud device. The user types text or hex, or picks a saved
 * command, and each send is written as the WIFI_AP_BSSID property through a PanelDevice built for
 * the iotId passed in the intent. Incoming data for the same iotId arrives as a RETURN_MESSAGE
 * broadcast and is appended to a timestamped log, decoded from hex when the character radio button
 * is checked; eventCallback treats panel events the same way. Byte counts live in iSendLength and
 * iRecvLength, which the send path, the receiver and clearLog all share. Saved commands are read
 * from the app database on worker threads and handed to the main thread through handler, and a
 * java.util.Timer can repeat the current text at a fixed interval.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.alink.linksdk.tmp.device.panel.PanelDevice;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelCallback;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelEventCallback;
import com.aliyun.iot.aep.sdk.framework.AActivity;
import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.adapter.CmdListAdapter;
import com.aliyun.iot.ilop.demo.page.bean.RequestPropertiesBean;
import com.aliyun.iot.ilop.demo.page.bean.ResponsePropertiesBean;
import com.aliyun.iot.ilop.demo.page.bean.StatusBean;
import com.aliyun.iot.ilop.demo.page.bean.commandBean;
import com.aliyun.iot.ilop.demo.utils.CustomCmdDialog;
import com.aliyun.iot.ilop.demo.utils.XlinkUtils;
import com.aliyun.iot.ilop.demo.view.SimpleToolBar;
import com.google.gson.Gson;
import com.elvitix.hlksw16nb.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DataTestActivity  extends AActivity {

    private SimpleToolBar simpleToolBar;
    private ScrollView sc_bar;
    private TextView tv_log,tvSendLen,tvRecvLen;
    private EditText et_content;
    private CheckBox cb_isHex;
    private Button btn_CMD;
    private ListView cmd_Listview;
    private CmdListAdapter adapter;
    private RadioButton rbZiFu,rbShiLiu;
    private EditText edSpeed,edMaxNum;
    private Switch switchTimer;
    private PanelDevice panelDevice;
    private Gson gson;
    private String iotId;
    /**
     * Reused for every send: StartSendData overwrites its iotId and replaces its items each time,
     * so it only ever holds the latest payload.
     */
    private RequestPropertiesBean requestPropertiesBean = new RequestPropertiesBean();
    /**
     * 设备状态
     */
    private int status = 0;
    private static final String OFF_LINE_HINT = "设备离线，无法操作";
    private static final String TAG = "DataTestActivity";
    private ResponsePropertiesBean responsePropertiesBean;
    /**
     * 标题
     */
    private String title;
    private String strDeviceName;

    /**
     * Set by setFirstProperties and cleared by getEqPropsCallBack, so one successful write
     * triggers at most one full property read.
     */
    private boolean firstPropertiesFlag = false;//标记第一次获取属性
    private boolean leftOnLineFlag;
    private boolean rightOnLineFlag;

    /**
     * Log timestamps such as 14:03:07:042; a colon, not a dot, separates the milliseconds.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss:SSS");
    /**
     * Starts empty so the adapter built in initView has a list to show; handler replaces it with
     * each database read.
     */
    private ArrayList<commandBean> listCmd = new ArrayList<commandBean>();
    /**
     * Runs on the main thread. what == 0 means findCommand has read a fresh list (msg.obj); it
     * becomes listCmd here, together with the adapter, so clicks never read a list the rows do not show.
     */
    Handler handler=new Handler()
    {

        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0) {
                listCmd = (ArrayList<commandBean>) msg.obj;
                adapter.setCmds(listCmd);
            }
        }
    };
    /**
     * Remaining timer sends: -1 means no limit, a positive value counts down once per tick, and 0
     * stops the timer.
     */
    int iMaxNum=0;
    /**
     * Period in milliseconds passed to Timer.schedule.
     */
    long iSpeed=0;
    /**
     * Text captured when the timer switch is turned on; later edits to et_content do not change
     * what the timer sends.
     */
    String strWillSendData="";
    /**
     * Exists from the start so SendTimer can always cancel it first. A cancelled Timer cannot be
     * scheduled again, so SendTimer builds a new one for each run.
     */
    private Timer timerSend = new Timer();
    /**
     * Result codes read in onActivityResult: 98 carries a new title and 97 closes this screen;
     * both count only for request code 96.
     */
    public static int titleResultCode = 98;

    public static int finishResultCode = 97;
    private static int requestCode = 96;
    CustomCmdDialog cmdDialog;
    private IPanelCallback initCallback = (success, data) -> {
        if (!success) {
            ALog.e(TAG, "initSdk fail");
        }
        if (TextUtils.isEmpty(String.valueOf(data))) {
            ALog.e(TAG, "initCallback Object is null");
        }
    };

    /**
     * Parses the JSON reply into a StatusBean, keeps data.status in status, and re-applies the
     * current title.
     */
    private IPanelCallback statusCallback = (success, object) -> {
        StatusBean statusBean = gson.fromJson(String.valueOf(object), StatusBean.class);
        status = statusBean.getData().getStatus();
        simpleToolBar.setTitle(title);
    };

    /**
     * 属性回调
     */
    private IPanelCallback getEqPropsCallBack = (success, object) -> {
        firstPropertiesFlag = false;
        com.aliyun.alink.linksdk.tools.ALog.d(TAG, "getEqPropsCallBack" + String.valueOf(object));
    };


    /**
     * Logs the reply, and after a successful write also reads all properties, but only if
     * setFirstProperties has armed the flag.
     */
    private IPanelCallback setEqPropsCallBack = (success, object) -> {
        if (!TextUtils.isEmpty(String.valueOf(object))) {
            com.aliyun.alink.linksdk.tools.ALog.d(TAG, "setEqPropsCallBack" + String.valueOf(object));
        }
        if (success && firstPropertiesFlag) {
            //回调成功 请求所有属性
            getProperties();
        }
    };

    /**
     * 调用服务回调
     */
    private IPanelCallback invokeServiceCallBack = (success, object) -> {
        com.aliyun.alink.linksdk.tools.ALog.d(TAG, success + "invokeServiceCallBack" + String.valueOf(object));
    };

    /**
     * Drops events for other devices. For this iotId the JSON becomes a ResponsePropertiesBean,
     * whose WIFI_Band value refreshUi logs.
     */
    private IPanelEventCallback eventCallback = (devId, identifier, object) -> {
        com.aliyun.alink.linksdk.tools.ALog.d(TAG, "eventCallback_data:" + String.valueOf(object));
        if (devId.equals(iotId)) {
            responsePropertiesBean = gson.fromJson(String.valueOf(object), ResponsePropertiesBean.class);
            //进行界面刷新
            refreshUi(responsePropertiesBean);
        }
    };
    /**
     * Byte counts shown in tvSendLen and tvRecvLen; in hex mode two characters count as one byte.
     * Only clearLog resets them.
     */
    private int iSendLength=0,iRecvLength=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.data_test_activity);
        // Order matters here. initView creates the adapter that handler needs when the read
        // started in initData returns, and initData sets iotId and title before initToolBar and
        // initSdk use them.
        initView();
        initData();
        initToolBar();
        initSdk();
        // Registered last; onDestroy unregisters it, so each instance registers and unregisters
        // exactly once.
        reciverBand();
    }
    private void reciverBand()
    {
        // Only the RETURN_MESSAGE action is delivered, and mBroadcastReceiver checks it again.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RETURN_MESSAGE");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches require this screen's own request code 96: resultCode 97 closes the
        // screen, and 98 takes the new title from the "title" extra.
        if(requestCode == this.requestCode && resultCode == finishResultCode) {
            finish();
        }
        if (requestCode == this.requestCode && resultCode == titleResultCode) {
            title = data.getStringExtra("title");
            simpleToolBar.setTitle(title);
        }
    }

    private void initView() {
        rbZiFu = findViewById(R.id.rbZiFu);
        rbShiLiu = findViewById(R.id.rbShiLiu);
        // Character mode is the default, so typed text is sent as the hex of its bytes until the
        // hex button is chosen.
        rbZiFu.setChecked(true);
        rbShiLiu.setChecked(false);
        simpleToolBar = findViewById(R.id.lamps_toolbar);
        sc_bar = findViewById(R.id.sc_bar);
        tv_log = findViewById(R.id.tv_log);
        tvSendLen = findViewById(R.id.tvSendLen);
        tvRecvLen = findViewById(R.id.tvRecvLen);
        et_content = findViewById(R.id.et_content);
        cb_isHex = findViewById(R.id.cb_isHex);
        btn_CMD = findViewById(R.id.btn_Cmd);
        gson = new Gson();
        adapter = new CmdListAdapter(this,listCmd);
        cmd_Listview = findViewById(R.id.cmd_list);
        cmd_Listview.setAdapter(adapter);
        cmd_Listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Spaces are stripped, so a saved "AA BB" goes out as "AABB"; the text is then
                // handled by whichever mode is checked.
                String strWillSendData=listCmd.get(position).cmd;
                strWillSendData=strWillSendData.replace(" ","");
                {
                    StartSendData(strWillSendData);
                }

            }
        });
        cmd_Listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured before the dialog opens, so the delete removes the row that was
                // long-pressed.
                final commandBean info = listCmd.get(position) ;
                AlertDialog.Builder builder = new AlertDialog.Builder(DataTestActivity.this);
                builder.setTitle("提示");
                builder.setMessage("确定删除本条指令吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete and the reload both run off the main thread; findCommand then
                        // posts the new list back through handler.
                        Thread t=new Thread()
                        {

                            @Override
                            public void run() {
                                DemoApplication.myDataBase.getCmdDBDao().delete(info.id);
                                findCommand();
                            }
                        };
                        t.start();
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.create().show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        btn_CMD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens CustomCmdActivity; onRestart reloads the command list when this screen is
                // shown again.
                startActivity(new Intent(DataTestActivity.this,CustomCmdActivity.class));
            }
        });
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Character mode sends the text as typed. Hex mode first needs an even length
                // because each byte takes two digits, so "ABC" only shows a toast.
                if(rbZiFu.isChecked())
                {
                    StartSendData(et_content.getText().toString());
                }
                else
                {//填写16进制，判断是不是偶数个
                    if(et_content.getText().toString().length()%2!=0)
                    {
                        Toast.makeText(DataTestActivity.this,"请输入合法的16进制",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        StartSendData(et_content.getText().toString());
                    }
                }

            }
        });

        edSpeed=findViewById(R.id.edSpeed);
        edMaxNum=findViewById(R.id.edMaxNum);
        switchTimer=findViewById(R.id.switchTimer);
        switchTimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked)
                {
                    // Starts only when the interval is non-empty and non-zero, and the count and
                    // the text are non-empty. Timer.schedule rejects a zero period, and a count of
                    // 0 means unlimited in SendTimer.
                    String strSpeed=edSpeed.getText().toString();
                    String strMaxNum=edMaxNum.getText().toString();
                    String strWillSendData=et_content.getText().toString();
                    if(strSpeed!=null&&!strSpeed.equals("")&&Integer.parseInt(strSpeed)!=0&&strMaxNum!=null&&!strMaxNum.equals("")&&strWillSendData!=null&&!strWillSendData.equals(""))
                    {
                        int iMaxNum=Integer.parseInt(strMaxNum);
                        DataTestActivity.this.strWillSendData=strWillSendData;
                        Toast.makeText(DataTestActivity.this,"开启定时！",Toast.LENGTH_SHORT).show();
                        SendTimer(true,Long.parseLong(strSpeed),iMaxNum);
                    }
                    else
                    {
                        // Unchecking fires this listener again with false, which calls
                        // SendTimer(false, ...) and cancels any timer.
                        switchTimer.setChecked(false);
                    }
                }
                else
                {
                    SendTimer(false,0L,0);

                }
            }
        });
    }
    private void SendTimer(Boolean enble,Long speed,int maxNum)
    {
        // Any running timer is cancelled first, so switching on again never leaves two timers
        // sending.
        timerSend.cancel();
        if(enble)
        {
            iMaxNum=maxNum;
            // A user count of 0 becomes -1, the no-limit marker, so the 0 branch below only ends a
            // finite run.
            if(iMaxNum==0)iMaxNum=-1;
            iSpeed=speed;
            timerSend=new Timer();
            // Fires at once, then every iSpeed ms. With count 3 and interval 500, it sends at 0,
            // 500 and 1000 ms; at 1500 ms iMaxNum is 0, so the timer cancels and the switch is
            // unchecked.
            timerSend.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(iMaxNum==-1)
                    {
                        // Sends are posted to the UI thread because StartSendData updates views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StartSendData(strWillSendData);
                            }
                        });
                    }
                    else if(iMaxNum>0)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StartSendData(strWillSendData);
                            }
                        });
                        iMaxNum--;
                    }
                    else if(iMaxNum==0)
                    {
                        // Cancelling from inside its own task is allowed. The SendTimer(false,
                        // ...) call that follows from unchecking cancels again, and a repeated
                        // Timer.cancel has no effect.
                        timerSend.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switchTimer.setChecked(false);
                            }
                        });

                    }
                }
            }, 0,iSpeed);
        }
    }
    /**
     * 把字符串的字节转换成16进制字符串
     */
    public static StringBuilder parseAscii(String nativeStr) {
        // Uses the platform default charset. The & 0xFF turns a negative byte into 0..255 so %02X
        // always gives two digits: "AB" becomes "4142" and byte -1 becomes "FF".
        StringBuilder sb = new StringBuilder();
        byte[] bs = nativeStr.getBytes();
        for (int i = 0; i < bs.length; i++) {
            sb.append(String.format("%02X", bs[i] & 0xFF));
        }
        return sb;
    }

    /**
     * 整形转成16进制 递归调用
     */
    public static String toHex(int value) {
        // The high digits come from recursing on value / 16, then value % 16 is appended. For 255,
        // toHex(15) gives "F" and 255 % 16 = 15 gives "F", so the result is "FF"; 26 gives "1A".
        StringBuilder result = new StringBuilder();
        int hex;
        hex = value / 16;

        if (hex == 0) {
            return toHexUtil(value);
        }
        String hexHead = toHex(hex);
        hex = value % 16;
        result.append(hexHead).append(toHexUtil(hex));
        return result.toString();
    }

    /**
     * 16进制处理工具
     */
    private static String toHexUtil(int hex) {
        // Maps 10..15 to A..F; any other value is appended as its decimal text, so 0..9 become
        // single digits.
        String hexHead = "";
        switch (hex) {
            case 10:
                hexHead = hexHead + "A";
                break;
            case 11:
                hexHead = hexHead + "B";
                break;
            case 12:
                hexHead = hexHead + "C";
                break;
            case 13:
                hexHead = hexHead + "D";
                break;
            case 14:
                hexHead = hexHead + "E";
                break;
            case 15:
                hexHead = hexHead + "F";
                break;
            default:
                hexHead = hexHead + hex;
                break;
        }
        return hexHead;
    }

    /**
     * 初始化标题
     */
    private void initToolBar() {
        // The right title acts as the clear button through onRightClick, and back finishes the
        // activity.
        simpleToolBar.setTitle(title).setTitleColor(Color.WHITE)
                .setRightTitle("清空")
                .setBack(true)
                .setMenu(false)
                .isShowBottomLine(false)
                .setBackGround(0)
                .setOnToolBarClickListener(new SimpleToolBar.OnToolBarClickListener() {
                    @Override
                    public void onBackClick(View view) {
                        finish();
                    }

                    @Override
                    public void onTitleClick(View view) {

                    }

                    @Override
                    public void onMenuClick(View view) {
                    }

                    @Override
                    public void onRightClick(View view) {
                        clearLog();
                    }
                });
    }

    /**
     * Clears the log and both counters together, so the labels match the empty log.
     */
    private void clearLog() {
        tv_log.setText("");
        iSendLength=0;
        iRecvLength=0;
        tvSendLen.setText("发送："+iSendLength);
        tvRecvLen.setText("接收："+iRecvLength);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // iotId selects the device for PanelDevice, the broadcast filter and every send; the
        // device name becomes the title.
        iotId = getIntent().getStringExtra("iotId");
        strDeviceName = getIntent().getStringExtra("deviceName");
        title = strDeviceName;
        firstPropertiesFlag = false;
        findCommand();

    }
    /**
     * Reads the saved commands on a new thread so database access stays off the main thread, then
     * posts them as what 0 to handler, which swaps them into listCmd and the adapter.
     */
    private void findCommand() {
        Thread t=new Thread()
        {
            @Override
            public void run() {
                Message message=Message.obtain();
                message.obj=DemoApplication.myDataBase.getCmdDBDao().getCommand();
                message.what=0;
                handler.sendMessage(message);
            }
        };
        t.start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when the screen returns, so database changes made by other screens show up.
        findCommand();

    }

    /**
     * 初始化sdk
     */
    private void initSdk() {
        // Runs after initData, so iotId is already set; every later panel call goes through this
        // instance.
        panelDevice = new PanelDevice(iotId);
        panelDevice.init(this, initCallback);

    }


    /**
     * Arms one full property read after the next successful setProperties.
     */
    private void setFirstProperties() {
        firstPropertiesFlag = true;
    }

    /**
     * 获取设备设备运行状态
     */
    public void getEqStatus() {
        panelDevice.getStatus(statusCallback);

    }

    /**
     * 获取所有属性
     */
    public void getProperties() {
        com.aliyun.alink.linksdk.tools.ALog.d(TAG, "getProperties");
        panelDevice.getProperties(getEqPropsCallBack);
    }

    /**
     * 物模型服务调用
     *
     * @param paramsInfo
     */
    public void invokeService(String paramsInfo) {
        panelDevice.invokeService(paramsInfo, invokeServiceCallBack);
    }


    /**
     * 订阅所有事件
     */

    public void subAllEvents() {
        com.aliyun.alink.linksdk.tools.ALog.d(TAG, "subAllEvents");
        // Events go to eventCallback; this second callback only logs whether the subscription
        // succeeded.
        panelDevice.subAllEvents(eventCallback, ((success, object) -> {
            com.aliyun.alink.linksdk.tools.ALog.d(TAG, success + "subAllEvents==" + String.valueOf(object));
        }));
    }


    /**
     * 刷新界面
     *
     * @param responsePropertiesBean
     */
    private void refreshUi(ResponsePropertiesBean responsePropertiesBean) {
        // In character mode the WIFI_Band value is hex text, decoded to bytes and shown as a
        // String; in hex mode it is shown raw.
        if (rbZiFu.isChecked()) {
            String strGet = new String(XlinkUtils.hexStringToBytes(responsePropertiesBean.getItems().getWIFI_Band().getValue()));
            tv_log.setText(tv_log.getText().toString() + sf.format(new Date()) + "：云端，接收数据:" + strGet + "\r\n");
        } else {
            tv_log.setText(tv_log.getText().toString() + sf.format(new Date()) + "：云端，接收数据:" + responsePropertiesBean.getItems().getWIFI_Band().getValue() + "\r\n");
        }
        sc_bar.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * 设置设备属性
     *
     * @param requestPropertiesBean
     */
    public void setProperties(RequestPropertiesBean requestPropertiesBean) {
        // Serialised with Gson as the params JSON. The result is only logged, so a failed write
        // leaves the counters that StartSendData already raised.
        String params = gson.toJson(requestPropertiesBean, RequestPropertiesBean.class);
        com.aliyun.alink.linksdk.tools.ALog.d(TAG, "==params==" + params);

        panelDevice.setProperties(params, new IPanelCallback() {
            @Override
            public void onComplete(boolean success, Object object) {
                Log.e(TAG,panelDevice.getIotId()+"，发送数据，结果："+success);
            }
        });
    }

    private void StartSendData(String strWillSend) {
        //拼接参数
        String strWillSendFinial="";
        // Character mode adds the character count and converts the text to hex; hex mode adds half
        // the length and sends the text unchanged. For "AB", character mode adds 2 and sends
        // "4142"; hex input "4142" also adds 2 and sends "4142".
        if(rbZiFu.isChecked())
        {
            iSendLength+=strWillSend.length();
            strWillSendFinial = parseAscii(strWillSend).toString();
        }
        else
        {
            iSendLength+=strWillSend.length()/2;
            strWillSendFinial = strWillSend;
        }
        tvSendLen.setText("发送："+iSendLength);
        // The log shows the text as entered, not the hex payload.
        tv_log.setText(tv_log.getText().toString() + sf.format(new Date()) + "：云端，发送数据:" + strWillSend + "\r\n");
        sc_bar.fullScroll(ScrollView.FOCUS_DOWN);

        requestPropertiesBean.setIotId(iotId);
        RequestPropertiesBean.ItemsBean bean = new RequestPropertiesBean.ItemsBean();

        // The payload always travels as hex text in the WIFI_AP_BSSID property.
        bean.setWIFI_AP_BSSID(strWillSendFinial);

        requestPropertiesBean.setItems(bean);
        Log.e(TAG,iotId+"，发送数据："+strWillSend);
        setProperties(requestPropertiesBean);
    }


    /**
     * Always returns an empty string; the argument is not read.
     */
    public String queryColor(ResponsePropertiesBean properties) {
        return "";
    }

    /**
     * 0转1  1转0;
     */
    public int switchOpposite(int status) {
        // Any non-zero input gives 0; for example, 5 returns 0.
        return status == 0 ? 1 : 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the send timer before unregistering, so no further ticks run for a destroyed
        // activity.
        SendTimer(false,0L,0);
        unregisterReceiver(mBroadcastReceiver);

    }
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only data for this iotId is shown, and DEVICE_DATA is hex text. Character mode
            // decodes it and counts the resulting characters; hex mode counts two digits as one
            // byte.
            if (intent.getAction().equals("RETURN_MESSAGE")) {
                if (intent.getStringExtra("DEVICE_ID").equals(iotId)) {
                    String strGet=intent.getStringExtra("DEVICE_DATA");
                    if(rbZiFu.isChecked())
                    {
                        //将16进制字符串转换成字符
                        strGet = new String(XlinkUtils.hexStringToBytes(strGet));
                        iRecvLength+=strGet.length();
                        tv_log.setText(tv_log.getText().toString() + sf.format(new Date()) + "：云端，接收数据:" + strGet + "\r\n");
                    }
                    else
                    {
                        iRecvLength+=strGet.length()/2;
                        tv_log.setText(tv_log.getText().toString() + sf.format(new Date()) + "：云端，接收数据:" + strGet + "\r\n");

                    }
                    tvRecvLen.setText("接收："+iRecvLength);
                    sc_bar.fullScroll(ScrollView.FOCUS_DOWN);
                    // Limit is 20 * 1024 = 20480 combined units. The log and both counters are
                    // reset together, as the clear button does, so later data shows again.
                    if(iRecvLength+iSendLength>20*1024)
                    {
                        clearLog();
                    }
                }
            }
        }
    };

}
