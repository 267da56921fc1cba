/*
 * Binds an account to a WeChat login: the user enters a phone number (region code 86) or an email
 * (any other region), asks for a verification code, then submits the bind. The region shown in
 * tvRegionCode drives the rest: the title, hint and icon, which regex getUserType applies, and so
 * the userType that both getCode and onBind send. onBind pads the input to 16 characters and
 * passes it to AccountLoginHelper with the WeChat token info from the launching intent. Results
 * come back through the LoginHelperListener callbacks, and the ALi success or failure broadcasts
 * DeleteActivity, finishes this screen and opens MainActivity.
 */
package com.elvitix.hlksw16nb.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.sw16nb.BaseActivity;
import com.aliyun.iot.sw16nb.data.AccountLoginHelper;
import com.aliyun.iot.sw16nb.data.ResultWXTokenInfo;
import com.aliyun.iot.sw16nb.http.HttpUtl;
import com.aliyun.iot.sw16nb.https.HttpHelperByUser;
import com.aliyun.iot.sw16nb.loginInfo.SelectCountryListActivity;
import com.elvitix.hlksw16nb.R;

public class AccountBindPhoneActivity extends BaseActivity implements AccountLoginHelper.LoginHelperListener, View.OnClickListener {
    private String strPhone;

    private String TAG = "AccountBindPhoneActivity";
    private EditText edPhone;  //编辑手机号
    private EditText edAuthCode; //验证码
    private Button btnBind; //绑定
    private TextView tvGetAuthCode; //获取验证码
    private ImageView imgDelete; //退出
    private LinearLayout llselectRegion; //选择地区
    private TextView hint,tvTitle,tvRegion, tvRegionCode;
    private ImageView imgPhoneIcon;

    private AccountLoginHelper.LoginHelperListener loginHelperListener;


    /**
     * Accepts an optional 0, 86 or 17951 prefix, then an 11-digit number whose first two digits
     * are 13 to 19. For example, 13800138000 and 8613800138000 both match, but 12800138000 does
     * not.
     */
    public static final String REGEX_MOBILE = "^(0|86|17951)?(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])[0-9]{8}$";
    public static final String REGEX_EMAIL = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";

    /**
     * Either "phone" or "email". Only getUserType writes it, after a successful match, and it
     * stays null until the first match.
     */
    private String userType;
    private String selectCountry, selectCountryCode,openid,unionid;
    private ResultWXTokenInfo resultWXTokenInfo;

    /**
     * Broadcast action sent just before this screen finishes in onLoginSuccessByALi or
     * onLoginFaultByALi.
     */
    public static final String DeleteActivity = "DeleteActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_binding_phone);

        tvTitle = findViewById(R.id.tvTitle);

        btnBind = findViewById(R.id.btnBind);
        btnBind.setOnClickListener(this);
        imgDelete = findViewById(R.id.imgDelete);
        imgDelete.setOnClickListener(this);
        edPhone = findViewById(R.id.edPhone);
        tvGetAuthCode = findViewById(R.id.tvGetAuthCode);
        tvGetAuthCode.setOnClickListener(this);
        llselectRegion = findViewById(R.id.llselectRegion);
        llselectRegion.setOnClickListener(this);
        edAuthCode = findViewById(R.id.edAuthCode);

        hint= findViewById(R.id.tvHint);
        imgPhoneIcon = findViewById(R.id.imgPhoneIcon);

        tvRegion = findViewById(R.id.tvRegion);
        // An empty saved value means no region was stored, so the layout's own region text is
        // kept.
        selectCountry = DemoApplication.getInstance().getValueBySharedPreferences("SELECT_AREA_INFO_areaName");
        if(!(selectCountry.equals(""))){
            tvRegion.setText(selectCountry);
        }

        tvRegionCode = findViewById(R.id.tvRegionCode);
        selectCountryCode = DemoApplication.getInstance().getValueBySharedPreferences("SELECT_AREA_INFO_code");
        if(!(selectCountryCode.equals(""))){
            tvRegionCode.setText(selectCountryCode);
        }
        // Any region code other than 86 switches the title, hint and icon to email entry;
        // onActivityResult repeats this check after a new region is picked.
        if (!tvRegionCode.getText().equals("86")){
            tvTitle.setText(R.string.bangding_youxiang2);
            edPhone.setHint(R.string.youxiang_hao);
            hint.setText(R.string.bangding_youxiang);
            imgPhoneIcon.setImageResource(R.drawable.img_email_icon);
        }

        openid = getIntent().getStringExtra("openid");
        unionid = getIntent().getStringExtra("unionid");
        // onBind hands this token info to reCheckAccountByWX; it is null if the launching intent
        // did not carry it.
        resultWXTokenInfo = (ResultWXTokenInfo) getIntent().getSerializableExtra("resultWXTokenInfo");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgDelete:
                finish();
                // The toast uses the application context, so it still shows after finish().
                Toast.makeText(DemoApplication.getInstance(), getString(R.string.quxiao_bangding), Toast.LENGTH_LONG).show();
                break;
            case R.id.tvGetAuthCode:
                strPhone = edPhone.getText().toString();
                if (strPhone.isEmpty()) {
                    showToast(getString(R.string.shuru_haoma));
                } else {
                    // getUserType runs first so that getCode sends the matching userType. If the
                    // input fails its regex, only the hint shows and no request is sent.
                    if (getUserType()) {
                        getCode(strPhone);
                    }
                }
                break;
            case R.id.btnBind:
               onBind();
                break;
            case R.id.llselectRegion:
                Intent intent = new Intent(this,SelectCountryListActivity.class);
                // onActivityResult matches request code 999 together with result code 777.
                startActivityForResult(intent,999);
                break;
            default:
                break;
        }

    }
    public void onBind(){
        String strAreaCode="";
        String strInput = edPhone.getText().toString();
        if (strInput.equals("")){
            // The message follows the region shown in tvRegionCode.
            strAreaCode = tvRegionCode.getText().toString();
            if(strAreaCode.equals("86")){
                Toast.makeText(this, getString(R.string.weixin_shouji), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(this, getString(R.string.youxiang_hao), Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (edAuthCode.getText().toString().equals("")){
            Toast.makeText(this, getString(R.string.qingshuru_yanzheng_ma), Toast.LENGTH_LONG).show();
            return;
        }
        strPhone = edPhone.getText().toString();
        int strPhoneLen = strPhone.length();
        String strZero="";

        // pad the account to 16 characters with trailing zeros
        for(int i=strPhoneLen; i<16; i++)
            strZero = strZero + "0";
        // For example, 13800138000 (11 characters) gets five zeros and becomes 1380013800000000,
        // while input of 16 or more characters is sent unchanged. getUserType below checks the
        // field text, not this padded copy, so the padding cannot make the regex fail.
        strPhone = strPhone + strZero;

        // This refreshes userType from the current field and region before the bind request; input
        // that fails the region's pattern only shows the hint.
        if (!getUserType()) {
            return;
        }

        // The dialog stays up through the login stages: the Http and Netty success callbacks swap
        // its message, and the final callbacks dismiss it.
        loadingDialog.showAndMsg(getString(R.string.zhengzai_bangding));

        // Sends the padded account, the code as typed and the userType just refreshed; the outcome
        // arrives through this activity's LoginHelperListener methods.
        AccountLoginHelper.Companion.getInstance().reCheckAccountByWX(resultWXTokenInfo, strPhone, edAuthCode.getText().toString(), userType, this);
    }



    /**
     * Requests a code with the "wxBind" purpose for the given number and the current userType. On
     * success it starts a 60-second countdown on the button through runnableGetCode; on error it
     * shows the code and message, unless the message is empty.
     */
    private void getCode(String phoneNumber) {
        HttpUtl.getInstance().getSmsCode(this, phoneNumber, "wxBind",userType, new HttpHelperByUser.HttpHelperCallBack() {
            @Override
            public void onSuccess(int code, Object data) {
                iTimeOut = 60;
                mHandler.post(runnableGetCode);
            }

            @Override
            public void onError(int code, String msg) {
                if(!msg.equals(""))
                    showToast(""+code+":"+msg);
            }
        });
    }


    @Override
    public void onLoginSuccessByHttp() {
        // Each intermediate stage dismisses the previous message and shows the next stage's, so
        // the user sees which step is running.
        loadingDialog.dismiss();
        loadingDialog.showAndMsg(getString(R.string.zhengzai_lianjie));
    }

    @Override
    public void onLoginSuccessByNetty() {
        loadingDialog.dismiss();
        loadingDialog.showAndMsg(getString(R.string.zhengzai_yanzheng));
    }

    @Override
    public void onLoginSuccessByALi() {
        loadingDialog.dismiss();
        // Login state is cleared here, as on every failure path, before other screens are told to
        // close and MainActivity is opened.
        AccountLoginHelper.Companion.getInstance().clearLogin();

        sendBroadcast(new Intent(AccountBindPhoneActivity.DeleteActivity));
        this.finish();

        startActivity(new Intent(mContext, MainActivity.class));
    }

    @Override
    public void onLoginFaultByHttp(String msg) {
        // Http and Netty failures leave this screen open so the user can retry; only the ALi
        // failure moves on to MainActivity.
        loadingDialog.dismiss();
        AccountLoginHelper.Companion.getInstance().clearLogin();
        showToast(getString(R.string.denglu_shibai) + msg);
    }

    @Override
    public void onLoginFaultByNetty(String msg) {
        loadingDialog.dismiss();
        AccountLoginHelper.Companion.getInstance().clearLogin();
        showToast(getString(R.string.liangjie_shibai) + msg);
    }

    @Override
    public void onLoginFaultByALi(String msg) {
        loadingDialog.dismiss();
        AccountLoginHelper.Companion.getInstance().clearLogin();
        showToast(getString(R.string.wifi_shouxian) + msg);

        sendBroadcast(new Intent(AccountBindPhoneActivity.DeleteActivity));
        this.finish();

        startActivity(new Intent(mContext, MainActivity.class));
    }

    @Override
    public void onLackByWXPhone(ResultWXTokenInfo resultWXTokenInfo1) {

    }

    /**
     * Seconds left before a code can be requested again. getCode's success callback sets it to 60,
     * and each countdown tick lowers it by one.
     */
    int iTimeOut = 0;
    /**
     * Each run while iTimeOut is positive disables the button, shows the seconds left, decrements
     * and reposts itself after 1000 ms. Starting from 60, this shows 60S down to 1S over 60 ticks;
     * the run at 0 then restores the enabled button and stops reposting.
     */
    Runnable runnableGetCode = new Runnable() {
        @Override
        public void run() {
            if (iTimeOut > 0) {
                tvGetAuthCode.setEnabled(false);
                tvGetAuthCode.setText(getString(R.string.chonxin_huoqu)+"(" + iTimeOut + "S)");
                tvGetAuthCode.setTextColor(getResources().getColor(R.color.black_hui));
                tvGetAuthCode.setBackgroundResource(R.drawable.dialog_finddevice_border);
                iTimeOut--;
                mHandler.postDelayed(this, 1000);
            }
            else {
                tvGetAuthCode.setText(getString(R.string.huoqu_yanzheng));
                tvGetAuthCode.setEnabled(true);

                tvGetAuthCode.setTextColor(getResources().getColor(R.color.purple_500));
                tvGetAuthCode.setBackgroundResource(R.drawable.btn_border_blue);
            }
        }
    };

    /**
     * Sets userType only when the input matches the regex for the current region. Otherwise it
     * only shows a hint, leaves userType unchanged and returns false.
     */
    private boolean getUserType() {
        if (tvRegionCode.getText().toString().equals("86")){
            if (edPhone.getText().toString().matches(REGEX_MOBILE)){
                userType="phone";
            }else {
                showToast(getString(R.string.shuru_haoma));
                return false;
            }
        }else {
            if (edPhone.getText().toString().matches(REGEX_EMAIL)){
                userType="email";
            }else {
                showToast(getString(R.string.youxiang_hao));
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 777 from request 999 updates the region. The layout switch below runs on
        // every result, so cancelling the picker just reapplies the current region's layout.
        if (requestCode==999 && resultCode==777){
            tvRegion.setText(data.getStringExtra("region"));
            tvRegionCode.setText(data.getStringExtra("regionCode"));
        }
        if (!tvRegionCode.getText().equals("86")){
            tvTitle.setText(R.string.bangding_youxiang2);
            edPhone.setHint(R.string.youxiang_hao);
            hint.setText(R.string.bangding_youxiang);
            imgPhoneIcon.setImageResource(R.drawable.img_email_icon);
        }else {
            tvTitle.setText(R.string.bangding_shouji);
            edPhone.setHint(R.string.shuru_haoma);
            hint.setText(R.string.weixin_denglu_tishi);
            imgPhoneIcon.setImageResource(R.drawable.img_phone_icon);
        }
    }
}
