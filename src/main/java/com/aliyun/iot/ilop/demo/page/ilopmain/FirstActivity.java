/*
 * Gates app start behind a privacy-policy prompt, runtime permissions, a stored country or area,
 * and a silent login with the last saved login type. Control runs from onCreate through a delayed
 * timer task to the policy dialogs, then checkPermission, then gotoNextActivity; onActivityResult
 * re-enters this chain when the permission or area screen returns. The stored IS_FIRST_POLICY
 * preference is shared state that each step re-reads, and it decides whether the dialogs and the
 * permission screen appear. Login progress comes back through the LoginHelperListener callbacks,
 * which end this activity by opening MainActivity or the account login screen.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.sw16nb.data.AccountLoginHelper;
import com.aliyun.iot.sw16nb.data.ResultWXTokenInfo;
import com.aliyun.iot.sw16nb.loginInfo.AccountLoginActivity;
import com.aliyun.iot.sw16nb.loginInfo.SelectCountryListActivity;
import com.aliyun.iot.sw16nb.view.AreaAddWindowPermission;
import com.aliyun.iot.sw16nb.view.AreaAddWindowPermissionSecond;
import com.google.gson.Gson;
import com.elvitix.hlksw16nb.R;

import java.util.Timer;
import java.util.TimerTask;

public class FirstActivity extends Activity implements AccountLoginHelper.LoginHelperListener {
    private PermissionsChecker mPermissionsChecker; // 权限检测器
    /**
     * Local copy of the stored policy flag: 0 until a policy dialog is accepted, 1 afterwards, and
     * set back to 0 when the second dialog is refused.
     */
    private int IS_FIRST_POLICY = 0;
    /**
     * The same array goes to lacksPermissions and to PermissionsActivity, so a missing entry is
     * both detected and requested.
     */
    static final String[] PERMISSIONS = new String[]{
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT
    };

    private final String TAG = FirstActivity.class.getSimpleName();
    private boolean logOut = false; //判断退出登录标记
    private final Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only matters in the last branch of gotoNextActivity, where it decides whether the login
        // screen is prefilled with the last phone number.
        logOut = getIntent().getBooleanExtra("logOut", false);    //判断退出登录标记
        mPermissionsChecker = new PermissionsChecker(this);
        //本地获取第一次检查政策值
        IS_FIRST_POLICY = DemoApplication.getInstance().getIntegerBySharedPreferences("IS_FIRST_POLICY");

        // TimerTask runs off the main thread, so the dialogs are shown through runOnUiThread, 500
        // ms after onCreate. onDestroy cancels the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (IS_FIRST_POLICY == 0) {//第一次检查分区隐私政策，之后直接检查系统权限
                            // On accept, 1 is stored before checkPermission because
                            // checkPermission re-reads the preference; with 0 still stored and a
                            // permission missing, it would skip the permission screen.
                            new AreaAddWindowPermission(FirstActivity.this, R.style.dialog_style, getString(R.string.shouci_yuedu), new AreaAddWindowPermission.PeriodListener() {
                                @Override
                                public void cancelListener() {
                                    onSecondInquiry();
                                }

                                @Override
                                public void refreshListener() {
                                    DemoApplication.getInstance().initSDK();
                                    DemoApplication.getInstance().saveValueBySharedPreferences("IS_FIRST_POLICY", 1);
                                    checkPermission();
                                }
                            }, "", false, getString(R.string.bu_tonyi), getString(R.string.ton_yi)).show();
                        } else {
                            checkPermission();
                        }
                    }
                });
            }
        }, 500);

    }

    /**
     * 第二次询问是否同意弹框
     */
    private void onSecondInquiry() {
        // Refusing here writes 0 and closes the activity, so the next launch shows the first
        // dialog again; accepting follows the same steps as the first dialog.
        new AreaAddWindowPermissionSecond(FirstActivity.this, R.style.dialog_style, getString(R.string.zaici_yuedu), new AreaAddWindowPermission.PeriodListener() {
            @Override
            public void cancelListener() {
                DemoApplication.getInstance().saveValueBySharedPreferences("IS_FIRST_POLICY", 0);
                finish();
            }

            @Override
            public void refreshListener() {
                DemoApplication.getInstance().initSDK();
                DemoApplication.getInstance().saveValueBySharedPreferences("IS_FIRST_POLICY", 1);
                checkPermission();
            }
        }, "", false, getString(R.string.henx_liqu), getString(R.string.tonyi_shouquan)).show();
    }


    private void checkPermission() {
        // Re-read because a dialog may have changed the stored value since onCreate loaded it.
        IS_FIRST_POLICY = DemoApplication.getInstance().getIntegerBySharedPreferences("IS_FIRST_POLICY");
        // 缺少权限时, 进入权限配置页面
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            if (IS_FIRST_POLICY != 0) {//不是第一次检查权限，直接检查系统权限
                startPermissionsActivity();
            } else {
                // With the policy still at 0, missing permissions are not requested and the SDK is
                // not initialized on this path.
                gotoNextActivity();
            }
        } else {
            // This branch and the return from the permission screen call initSDK. The paths that
            // accept the policy call it before coming here.
            DemoApplication.getInstance().initSDK();
            gotoNextActivity();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the check so one setting of it causes only one recheck.
        if (isRecheckPermission) {
            isRecheckPermission = false;
            checkPermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling drops the task if the 500 ms have not yet passed, so no dialog is built on a
        // destroyed activity.
        timer.cancel();
    }

    private void startPermissionsActivity() {
        // The permission screen's result comes back to onActivityResult under REQUEST_CODE (0).
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    private static final int REQUEST_CODE = 0; // 请求码

    private boolean isRecheckPermission = false;
    private boolean isCheckLogin = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 from the permission screen ends the app. Any other result of it
        // reaches the else branch, where isCheckLogin lets gotoNextActivity run only once per
        // instance. The return from area selection (999) is handled below only.
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            Toast.makeText(this, "缺少主要权限, 无法运行！", Toast.LENGTH_SHORT).show();
            finish();
        } else if (requestCode == REQUEST_CODE) {
            if (isCheckLogin) {
                isCheckLogin = false;
                DemoApplication.getInstance().initSDK();
                gotoNextActivity();
            }
        }

        // The area is read back from preferences instead of the result Intent; an empty name means
        // no area was picked, so the app closes instead of looping back to the picker.
        if (requestCode == 999) {
            String strArea = DemoApplication.getInstance().getValueBySharedPreferences("SELECT_AREA_INFO_areaName");
            if (strArea.equals("")) {
                finish();
            } else {
                gotoNextActivity();
            }
        }
    }

    /**
     * Kept as fields so onSkipActivity can prefill the phone number on the login screen after a
     * failed login.
     */
    private String strUser = "";
    private String strPwd = "";

    /**
     * Needs a stored area first; without one it opens the country picker and resumes from
     * onActivityResult with code 999.
     */
    private void gotoNextActivity() {
        String strArea = DemoApplication.getInstance().getValueBySharedPreferences("SELECT_AREA_INFO_areaName");
        if (strArea.equals("")) {

            startActivityForResult(new Intent(FirstActivity.this, SelectCountryListActivity.class), 999);

        } else {
            // Registration by the selected country happens before any login attempt on every
            // branch below.
            DemoApplication.getInstance().registerByCountry();

            //获取最后一次登录类型静默登录
            String strKey = DemoApplication.getInstance().getValueBySharedPreferences("SHARED_LAST_LOGIN_TYPE");
            // The type match ignores case. Example: type SHARED_LOGIN_TYPE_PHONE with a saved
            // phone and password starts a background login whose outcome arrives in the callbacks
            // below; if either value is empty, the login screen opens with whatever was saved.
            if (strKey.equalsIgnoreCase("SHARED_LOGIN_TYPE_PHONE")) {
                strUser = DemoApplication.getInstance().getValueBySharedPreferences("SHARED_USER_PHONE");
                strPwd = DemoApplication.getInstance().getValueBySharedPreferences("SHARED_USER_PWD");
                if (strUser.equals("") || strPwd.equals("")) {
                    startActivity(new Intent(this, AccountLoginActivity.class).putExtra("strPhone", strUser).putExtra("strPwd", strPwd));
                    finish();
                } else {
                    Log.e(TAG, "gotoNextActivity: 正在手机号登录...");
                    AccountLoginHelper.Companion.getInstance().startLoginByAccountPwd(strUser, strPwd, this);
                }
            } else if (strKey.equalsIgnoreCase("SHARED_LOGIN_TYPE_WX")) {//微信直接登录
                String strWXToken = DemoApplication.getInstance().getValueBySharedPreferences("SHARED_WX_USERINFO");
                // The saved WeChat JSON is parsed with Gson and the result is handed to the helper
                // with no check on it.
                ResultWXTokenInfo info = new Gson().fromJson(strWXToken, ResultWXTokenInfo.class);
                Log.e(TAG, "gotoNextActivity: 正在微信登录...");
                AccountLoginHelper.Companion.getInstance().startLoginByWX(info, this);
            } else {
                if (logOut) { //logOut标记用户本地账号点击退出登录，自动填充最后一次登录的手机号
                    strUser = DemoApplication.getInstance().getValueBySharedPreferences("STR_CTR_PWD_HEX_strPhone");
                }
                // No recognised login type: strUser is still empty here unless logOut filled it
                // above.
                startActivity(new Intent(this, AccountLoginActivity.class).putExtra("strPhone", strUser).putExtra("strPwd", ""));
                finish();
            }
        }
    }

    /**
     * Http登录成功回调
     */
    @Override
    public void onLoginSuccessByHttp() {
        Log.e(TAG, "onLoginSuccessByHttp,正在连接...");
    }

    /**
     * Netty连接成功回调
     */
    @Override
    public void onLoginSuccessByNetty() {
        Log.e(TAG, "onLoginSuccessByNetty,正在验证...");
    }

    /**
     * Final success stage: the helper's login data is cleared before switching to MainActivity and
     * closing this screen.
     */
    @Override
    public void onLoginSuccessByALi() {
        Log.e(TAG, "onLoginSuccessByALi,验证通过啦！！！");
        AccountLoginHelper.Companion.getInstance().clearLogin();
        startActivity(new Intent(FirstActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Http登录失败回调，释放登录数据并跳转登录界面
     */
    @Override
    public void onLoginFaultByHttp(String strCause) {
        Log.e(TAG, "登录失败：" + strCause);
        Toast.makeText(this, getString(R.string.denglu_shibai) + strCause, Toast.LENGTH_SHORT).show();

        // Back on the login screen, the phone number is prefilled from strUser and the password is
        // left empty.
        onSkipActivity();
    }

    /**
     * A Netty connection failure is treated like an HTTP failure: a message, then the login
     * screen.
     */
    @Override
    public void onLoginFaultByNetty(String strCause) {
        Log.e(TAG, "netty连接失败：" + strCause);
        Toast.makeText(this, getString(R.string.liangjie_shibai) + strCause, Toast.LENGTH_SHORT).show();
        onSkipActivity();
    }

    @Override
    public void onLoginFaultByALi(String strErr) {
        //阿里登录失败，还是跳主页，释放一下登录数据
        AccountLoginHelper.Companion.getInstance().clearLogin();
        // Unlike the HTTP and Netty failures, this path still opens MainActivity.
        Toast.makeText(this, getString(R.string.wifi_shouxian) + strErr, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(FirstActivity.this, MainActivity.class));
        finish();
    }

    /**
     * A WeChat login with no bound phone number falls back to the phone login screen.
     */
    @Override
    public void onLackByWXPhone(ResultWXTokenInfo info) {
        Log.e(TAG, "微信登录，未绑定手机号！");
        Toast.makeText(this, "微信登录，未绑定手机号！", Toast.LENGTH_SHORT).show();
        onSkipActivity();
    }

    /**
     * 跳转到手机号登录界面
     */
    public void onSkipActivity() {
        // The login data is cleared before leaving, as on the ALi success and failure paths.
        AccountLoginHelper.Companion.getInstance().clearLogin();
        //跳转登录
        startActivity(new Intent(this, AccountLoginActivity.class).putExtra("strPhone", strUser).putExtra("strPwd", ""));
        finish();
    }
}
