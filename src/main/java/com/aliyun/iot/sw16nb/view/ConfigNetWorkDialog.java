/*
 * Shows a bottom-sheet dialog that first collects a Wi-Fi SSID and password, then switches to a
 * progress view that tracks three steps: finding the device, connecting to the network and
 * initializing the device. The caller opens it with showDialog and learns of taps and entered
 * credentials through ConfigNetWorkListener. It moves the steps forward by calling onFindDevice,
 * onConnectionWIFI and onDeviceInitialization in that order, or ends them with
 * onConfigNetWorkFail. A one-second Timer drives the percentage shown and reports a timeout. Its
 * UI updates are posted through the Handler given to the constructor, which the step and timer
 * code needs together with the Context.
 */
package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.elvitix.hlksw16nb.R;

import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

public class ConfigNetWorkDialog extends Dialog {
    private View mContentLayout;
    /**
     * Any value of zero or below means no custom layout, so getContentLayoutId falls back to
     * DEFAULT_CONTENT_LAYOUT.
     */
    private int mContentLayoutId = -1;
    private int mGravity = Gravity.BOTTOM;
    private boolean mUseRadius = true;
    /**
     * Negative sizes mean the per-gravity default chosen in configWindowLayoutParams applies;
     * MATCH_PARENT and WRAP_CONTENT are themselves negative, so only explicit sizes of zero or
     * more override it.
     */
    private int mWindowWidth = -1;
    private int mWindowHeight = -1;
    private static final int DEFAULT_CONTENT_LAYOUT = R.layout.layout_dialog_default;
    private Context mContext;
    private ImageView imgCheckPwd;
    private LinearLayout llEditNetView;
    private LinearLayout llWaitConfigView;
    private EditText editTextSSID;
    private EditText editTextPwd;
    private String strPwd;
    private String strSSID;
    private CircularProgressView progress_circular;
    private ConfigNetWorkListener configNetWorkListener;
    private TextView tvCancel , tvProgress;
    private Handler mHandler;
    /**
     * Created up front so startTimer can cancel it unconditionally, even before any countdown has
     * run.
     */
    private Timer timerWait = new Timer();

    /**
     * Countdown value from 0 to 100, written on the timer thread and read in the UI-thread posts.
     */
    private int iProgress = 0;
    /**
     * Last completed step: 0 after reset, 1 device found, 2 network connected, 3 device
     * initialized.
     */
    public int procedure = 0;
    private ImageView imgGetToken , imgInitDevice , imgFindDevice;
    private GifImageView gifFindDevice , gifConnection , gifInitialization;

    public ConfigNetWorkDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Only this constructor stores the Context and Handler, which the step methods use to load
     * drawables and the timer uses to post UI updates.
     */
    public ConfigNetWorkDialog(Context context, Handler handler) {
        super(context);
        this.mContext = context;
        this.mHandler = handler;
    }

    protected ConfigNetWorkDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private int getContentLayoutId() {
        // Example: the default -1, or 0, yields DEFAULT_CONTENT_LAYOUT; a positive resource id is
        // returned unchanged.
        return mContentLayoutId <= 0 ? DEFAULT_CONTENT_LAYOUT : mContentLayoutId;
    }

    protected void setContentLayout(int resId) {
        this.mContentLayoutId = resId;
    }

    protected void setContentLayout(View contentView) {
        this.mContentLayout = contentView;
    }

    protected void setWindowGravity(int gravity) {
        this.mGravity = gravity;
    }

    protected void setUseRadius(boolean useRadius) {
        this.mUseRadius = useRadius;
    }

    protected void setWindowWidth(int width) {
        this.mWindowWidth = width;
    }

    protected void setWindowHeight(int height) {
        this.mWindowHeight = height;
    }

    /**
     * Runs only from onCreate, so the gravity, radius and size setters take effect only if called
     * before the dialog is first shown.
     */
    private void configWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = mGravity;
            configWindowBackground(window);
            configWindowLayoutParams(window, params);
            configWindowAnimations(window);
        }
    }

    private void configWindowLayoutParams(Window window, WindowManager.LayoutParams params) {
        params.gravity = mGravity;
        // Side-anchored windows fill the height, top and bottom sheets fill the width, and
        // centered or other gravities wrap both; with the default BOTTOM and no size set, width is
        // MATCH_PARENT and height WRAP_CONTENT.
        switch (mGravity) {
            case Gravity.LEFT:
            case Gravity.RIGHT: {
                params.width = getWidthParams(WindowManager.LayoutParams.WRAP_CONTENT);
                params.height = getHeightParams(WindowManager.LayoutParams.MATCH_PARENT);
                break;
            }
            case Gravity.CENTER: {
                params.width = getWidthParams(WindowManager.LayoutParams.WRAP_CONTENT);
                params.height = getHeightParams(WindowManager.LayoutParams.WRAP_CONTENT);
                break;
            }
            case Gravity.BOTTOM:
            case Gravity.TOP: {
                params.width = getWidthParams(WindowManager.LayoutParams.MATCH_PARENT);
                params.height = getHeightParams(WindowManager.LayoutParams.WRAP_CONTENT);
                break;
            }
            default: {
                params.width = getWidthParams(WindowManager.LayoutParams.WRAP_CONTENT);
                params.height = getHeightParams(WindowManager.LayoutParams.WRAP_CONTENT);
                break;
            }
        }
        window.setAttributes(params);
    }

    private int getWidthParams(int defaultWidth) {
        return mWindowWidth >= 0 ? mWindowWidth : defaultWidth;
    }

    private int getHeightParams(int defaultHeight) {
        return mWindowHeight >= 0 ? mWindowHeight : defaultHeight;
    }

    private void configWindowAnimations(Window window) {
        switch (mGravity) {
            case Gravity.LEFT: {
                window.setWindowAnimations(R.style.LeftDialogAnimation);
                break;
            }
            case Gravity.RIGHT: {
                window.setWindowAnimations(R.style.RightDialogAnimation);
                break;
            }
            case Gravity.TOP: {
                window.setWindowAnimations(R.style.TopDialogAnimation);
                break;
            }
            // A centered dialog keeps the window's existing animation, while BOTTOM and any
            // unlisted gravity fall to the bottom slide style.
            case Gravity.CENTER: {
                break;
            }
            default: {
                window.setWindowAnimations(R.style.BottomDialogAnimation);
                break;
            }
        }
    }

    private void configWindowBackground(Window window) {
        // Without rounded corners, one plain background serves every gravity.
        if (!mUseRadius) {
            window.setBackgroundDrawableResource(R.drawable.background_normal);
            return;
        }
        switch (mGravity) {
            case Gravity.LEFT: {
                window.setBackgroundDrawableResource(R.drawable.background_left);
                break;
            }
            case Gravity.RIGHT: {
                window.setBackgroundDrawableResource(R.drawable.background_right);
                break;
            }
            case Gravity.TOP: {
                window.setBackgroundDrawableResource(R.drawable.background_top);
                break;
            }
            case Gravity.CENTER: {
                window.setBackgroundDrawableResource(R.drawable.background_center);
                break;
            }
            default: {
                window.setBackgroundDrawableResource(R.drawable.background_bottom);
                break;
            }
        }
    }

    public void setCanceledOnTouchOut(boolean isTouchOut, boolean isBackCancel) {
        setCanceledOnTouchOutside(isTouchOut);
        setCancelable(isBackCancel);
    }

    public void setConfigNetWorkListener(ConfigNetWorkListener configNetWorkListener) {
        this.configNetWorkListener = configNetWorkListener;
    }

    /**
     * Stores the SSID even before the views exist, so initUI can copy it into the field later.
     */
    public void updateWIFIInfo(String strSSID) {
        this.strSSID = strSSID;
        if (editTextSSID != null) {
            editTextSSID.setText(strSSID);
            // Prefills the password saved under WIFI_ACCOUNT_NUMBER_ plus the SSID and leaves the
            // field as is when nothing non-empty is stored; editTextPwd is expected to exist
            // whenever editTextSSID does.
            if (!DemoApplication.getInstance().getValueBySharedPreferences("WIFI_ACCOUNT_NUMBER_"+strSSID).equals(""))
                editTextPwd.setText(DemoApplication.getInstance().getValueBySharedPreferences("WIFI_ACCOUNT_NUMBER_"+strSSID));
        }
    }

    /**
     * The step methods touch views found in initUI, so the dialog must have been created first;
     * each marks one step done and starts the next step's animation.
     */
    public void onFindDevice(){
        procedure = 1;
        //寻找设备已经完成
        imgFindDevice.setVisibility(View.VISIBLE);
        gifFindDevice.setVisibility(View.GONE);

        // The connection step's static icon is hidden while its GIF plays.
        imgGetToken.setVisibility(View.GONE);
        gifConnection.setVisibility(View.VISIBLE);
    }

    public void onConnectionWIFI(){
        procedure = 2;
        //链接网络完成,设备初始化
        Drawable img_config_ok = ContextCompat.getDrawable(mContext, R.drawable.img_config_ok);
        // Marks the connection step done by swapping its wait icon for the OK icon.
        imgGetToken.setImageDrawable(img_config_ok);

        gifConnection.setVisibility(View.GONE);
        imgGetToken.setVisibility(View.VISIBLE);

        imgInitDevice.setVisibility(View.GONE);
        gifInitialization.setVisibility(View.VISIBLE);
    }

    public void onDeviceInitialization(){
        procedure = 3;
        //设备初始化成功
        Drawable img_config_ok = ContextCompat.getDrawable(mContext, R.drawable.img_config_ok);
        imgInitDevice.setImageDrawable(img_config_ok);
        imgInitDevice.setVisibility(View.VISIBLE);

        gifInitialization.setVisibility(View.GONE);
    }

    //绑定失败：停止进度计时和当前步骤（设备初始化）的动画
    public void onConfigNetWorkFail(){
        startTimer(false);
        gifInitialization.setVisibility(View.GONE);
        imgInitDevice.setVisibility(View.VISIBLE);
    }

    public boolean isConfigDoing() {
        // True from the moment next() switches to the progress view until showDialog brings back
        // the input view.
        return llWaitConfigView.getVisibility() == View.VISIBLE ? true:false;
    }

    /**
     * On the first call llEditNetView is still null, so the reset block is skipped and show()
     * triggers onCreate to build the views; later calls reset the input view, the 0% progress and
     * all three step icons.
     */
    public void showDialog(String strSSID) {
        updateWIFIInfo(strSSID);
        if (llEditNetView != null) {
            llEditNetView.setVisibility(View.VISIBLE);
            tvCancel.setVisibility(View.VISIBLE);
            llWaitConfigView.setVisibility(View.GONE);
            progress_circular.setProgress(0, 1000);
            tvProgress.setText("0%");

            // Only the find-device GIF animates after a reset; the other two steps show the wait
            // icon.
            procedure = 0;
            imgFindDevice.setVisibility(View.GONE);
            gifFindDevice.setVisibility(View.VISIBLE); //"寻找设备"

            imgGetToken.setVisibility(View.VISIBLE);
            Drawable img_config_wait = ContextCompat.getDrawable(mContext, R.drawable.img_config_wait);
            imgGetToken.setImageDrawable(img_config_wait);
            gifConnection.setVisibility(View.GONE);  //连接网络

            imgInitDevice.setVisibility(View.VISIBLE); //"初始化设备"
            img_config_wait = ContextCompat.getDrawable(mContext, R.drawable.img_config_wait);
            imgInitDevice.setImageDrawable(img_config_wait);

            gifInitialization.setVisibility(View.GONE);
        }
        show();

        // Repeated after show() because on the first call the password field exists only once
        // onCreate has run.
        if (!DemoApplication.getInstance().getValueBySharedPreferences("WIFI_ACCOUNT_NUMBER_"+strSSID).equals(""))
            editTextPwd.setText(DemoApplication.getInstance().getValueBySharedPreferences("WIFI_ACCOUNT_NUMBER_"+strSSID));
    }

    public String getStrSSID() {
        return strSSID;
    }

    public String getStrPwd() {
        return strPwd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_net_work_bottom);
        // Neither an outside touch nor Back closes the dialog, so leaving it goes through the
        // cancel text and the listener.
        setCanceledOnTouchOut(false, false);
        configWindow();
        initUI();

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                //当Dialog消失的时候，停掉所有倒计时任务
                startTimer(false);
            }
        });
    }

    /**
     * Tracks whether the password is shown as plain text; it starts true, so the first tap on the
     * eye icon masks it.
     */
    private boolean showPwd = true;

    /**
     * 初始化UI
     */
    private void initUI(){
        llEditNetView = (LinearLayout)findViewById(R.id.llEditNetView);
        editTextSSID = (EditText)findViewById(R.id.edSSID);
        editTextPwd = (EditText)findViewById(R.id.edPWD);
        editTextSSID.setText(strSSID);

        imgCheckPwd = (ImageView)findViewById(R.id.imgCheckPwd);

        llWaitConfigView = (LinearLayout)findViewById(R.id.llWaitConfigView);
        progress_circular = (CircularProgressView)findViewById(R.id.progress_circular);
        tvProgress = (TextView)findViewById(R.id.tvProgress);
        tvCancel = (TextView)findViewById(R.id.tvCancel);

        imgGetToken = (ImageView)findViewById(R.id.imgGetToken);
        imgInitDevice = (ImageView)findViewById(R.id.imgInitDevice);
        imgFindDevice = (ImageView)findViewById(R.id.imgFindDevice);

        gifFindDevice = (GifImageView)findViewById(R.id.gifFindDevice);
        gifConnection = (GifImageView)findViewById(R.id.gifConnection);
        gifInitialization = (GifImageView)findViewById(R.id.gifInitialization);

        // Only reports the tap; closing the dialog is left to the listener.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(configNetWorkListener != null)
                    configNetWorkListener.onCancel();
            }
        });

        findViewById(R.id.imgChangeWifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (configNetWorkListener != null) configNetWorkListener.onChangeWifi();
            }
        });

        findViewById(R.id.imgCheckPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showPwd){
                    showPwd = false;
                    editTextPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // A password input type switches the field to a monospace font, so the default
                    // typeface is put back.
                    editTextPwd.setTypeface(Typeface.DEFAULT);
                    imgCheckPwd.setImageResource(R.drawable.img_close_eyes);
                }else{
                    showPwd = true;
                    editTextPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    imgCheckPwd.setImageResource(R.drawable.img_eyes);
                }
            }
        });

        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfigNetWorkDialog.this.next();
            }
        });
    }

    /**
     * Does nothing unless both SSID and password are non-empty; otherwise it switches to the
     * progress view, passes the credentials to the listener, starts the countdown and hides the
     * keyboard.
     */
    public void next(){
        strSSID = editTextSSID.getText().toString();
        strPwd = editTextPwd.getText().toString();
        if (strSSID != null && !strSSID.equalsIgnoreCase("")){
            if (strPwd != null && !strPwd.equalsIgnoreCase("")){
                llEditNetView.setVisibility(View.GONE);
                tvCancel.setVisibility(View.VISIBLE);
                llWaitConfigView.setVisibility(View.VISIBLE);
                progress_circular.setProgress(0, 1000);
                tvProgress.setText("0%");

                // The credentials also stay in strSSID and strPwd for the getters.
                if (configNetWorkListener != null) configNetWorkListener.onNext(strSSID, strPwd);
                startTimer(true);

                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        }
    }

    public int getiProgress() {
        return iProgress;
    }

    /**
     * 每一秒进度加一，到100后通知超时
     */
    private void startTimer(boolean onOff) {
        //每次执行先把之前的定时任务关掉
        timerWait.cancel();

        // A cancelled java.util.Timer cannot accept new tasks, so each start needs a fresh Timer
        // and a count reset to 0; with false the method only stops the count.
        if (onOff) {
            iProgress = 0;
            timerWait = new Timer();
            timerWait.schedule(new TimerTask() {
                @Override
                public void run() {  //该方法在定时器线程里执行
                    // The first run is immediate, so 1% shows at once and 100% about 99 seconds
                    // in; iProgress then stays at 100, so every later tick calls onTimeOut again
                    // from the timer thread until the timer is cancelled.
                    if (iProgress < 100) {
                        iProgress++;
                        // Views may only change on the UI thread, so updates go through the
                        // Handler; the post reads iProgress when it runs, not when it was queued.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvProgress.setText(iProgress + "%");
                                progress_circular.setProgress(iProgress);
                            }
                        });
                    }
                    else if (configNetWorkListener != null) configNetWorkListener.onTimeOut();
                }
            }, 0, 1000);
        }
    }

    /**
     * onTimeOut is called on the timer thread, not the UI thread.
     */
    public interface ConfigNetWorkListener {
        void onCancel();
        void onChangeWifi();
        void onNext(String strSSID, String strPwd);
        void onTimeOut();
    }
}
