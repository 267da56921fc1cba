/*
 * Handles sign-up: the user picks a region, enters a phone number or email address, asks for a
 * verification code, then submits a password and the code. The region code shown in tvRegionCode
 * decides the rest. "86" means phone validation with REGEX_MOBILE, and any other code means email
 * validation with REGEX_EMAIL. getUserType stores the matching userType, which is sent with both
 * the code request and the registration call. A successful code request starts a countdown that
 * runnableGetCode drives through mHandler. A successful registration logs in at once with the same
 * credentials through AccountLoginHelper, whose listener callbacks update the loading dialog and
 * decide whether MainActivity opens.
 */
package com.aliyun.iot.sw16nb.loginInfo

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity
import com.aliyun.iot.sw16nb.BaseActivity
import com.aliyun.iot.sw16nb.data.AccountLoginHelper
import com.aliyun.iot.sw16nb.data.ResultWXTokenInfo
import com.aliyun.iot.sw16nb.http.HttpUtl
import com.aliyun.iot.sw16nb.https.HttpHelperByUser
import com.elvitix.hlksw16nb.R

/**
 * Serves as the click listener for every clickable view it registers and as the listener for
 * AccountLoginHelper's staged login.
 */
class AccountRegisterActivity : BaseActivity(), View.OnClickListener, AccountLoginHelper.LoginHelperListener {

    /**
     * Whether the password is currently shown as plain text; imgCheckPwd flips it.
     */
    private var showPwd = false
    /**
     * Copied from edPhone when a code is requested or on registration; getUserType checks this
     * field, not the EditText, so it must be refreshed before each check.
     */
    private var strPhone = ""
    private var strPwd = ""
    private var strCode = ""
    /**
     * Takes an optional 0, 86 or 17951 prefix, then 11 digits starting 13 to 19, e.g. 13812345678
     * or 8613812345678.
     */
    val REGEX_MOBILE = "^(0|86|17951)?(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])[0-9]{8}$"
    /**
     * Local part of alphanumeric runs, each optionally followed by one separator character, then
     * one or more domain labels and a final part of at least two letters.
     */
    val REGEX_EMAIL = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"
    /**
     * Set only by getUserType, to "phone" or "email"; null until a check passes.
     */
    private var userType: String? = null
    private var selectCountryCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_register)
        findViewById<Button>(R.id.btnRegister).setOnClickListener(this)
        findViewById<TextView>(R.id.tvServerInfo).setOnClickListener(this)
        findViewById<TextView>(R.id.tvGetAuthCode).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgDelete).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llselectRegion).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgCheckPwd).setOnClickListener(this)
        // Restores the region last stored under these preference keys; an empty value keeps the
        // layout's own text.
        selectCountry = DemoApplication.getInstance().getValueBySharedPreferences("SELECT_AREA_INFO_areaName")
        if (selectCountry != "") {
            findViewById<TextView>(R.id.tvRegion).text = selectCountry
        }
        selectCountryCode=DemoApplication.getInstance().getValueBySharedPreferences("SELECT_AREA_INFO_code")
        if (selectCountryCode!=""){
            findViewById<TextView>(R.id.tvRegionCode).text=selectCountryCode
        }
        // Any region code other than 86 switches the field to email mode; with no else branch, 86
        // keeps the layout's own hint and icon.
        if (!findViewById<TextView>(R.id.tvRegionCode).text.equals("86")) {
            findViewById<EditText>(R.id.edPhone).hint = this.getString(R.string.youxiang_hao)
            findViewById<ImageView>(R.id.imgPhoneIcon).setImageResource(R.drawable.img_email_icon)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgDelete -> {
                finish()
            }
            R.id.tvServerInfo -> {
                // Opening the terms screen also ticks the agreement checkbox.
                findViewById<CheckBox>(R.id.cbSureServer).isChecked = true
                startActivity(Intent(mContext, ServerInfoActivity()::class.java))
            }
            R.id.tvGetAuthCode -> {
                strPhone = findViewById<EditText>(R.id.edPhone).text.toString()
                if (strPhone.length == 0) {
                    showToast(this.getString(R.string.shuru_haoma))
                    return
                }
                // getUserType shows its own toast on a bad number or address, so no further
                // message is needed here.
                if (!getUserType()) {
                    return
                }
                getCode(strPhone)
            }
            R.id.imgCheckPwd -> {
                if (showPwd) {
                    showPwd = false
                    // Back to masked input with the default typeface, and the cursor is placed
                    // after the last character so typing continues there.
                    findViewById<EditText>(R.id.edPwd).inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    findViewById<EditText>(R.id.edPwd).typeface = Typeface.DEFAULT
                    findViewById<ImageView>(R.id.imgCheckPwd).setImageResource(R.drawable.img_close_eyes)
                    findViewById<EditText>(R.id.edPwd).setSelection(findViewById<EditText>(R.id.edPwd).text.toString().length)
                } else {
                    showPwd = true
                    findViewById<EditText>(R.id.edPwd).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    findViewById<ImageView>(R.id.imgCheckPwd).setImageResource(R.drawable.img_eyes)
                    findViewById<EditText>(R.id.edPwd).setSelection(findViewById<EditText>(R.id.edPwd).text.toString().length)
                }
            }
            R.id.btnRegister -> {
                if (!findViewById<CheckBox>(R.id.cbSureServer).isChecked) {
                    showToast(this.getString(R.string.yuedu_xieyi))
                    return
                }
                checkAndRegister()
            }
            R.id.llselectRegion -> {
                // Request code 999 must match the check in onActivityResult.
                startActivityForResult(Intent(this, SelectCountryListActivity::class.java), 999)
            }
        }
    }

    private var selectCountry: String? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result 777 carries region extras; any other return still falls through and
        // refreshes the phone or email mode below.
        if (requestCode == 999 && resultCode == 777) {
            findViewById<TextView>(R.id.tvRegion).setText(data!!.getStringExtra("region").toString());
            findViewById<TextView>(R.id.tvRegionCode).setText(data.getStringExtra("regionCode").toString());
        }
        // Unlike onCreate, both branches are handled here, so switching back to 86 restores the
        // phone hint and icon.
        if (!findViewById<TextView>(R.id.tvRegionCode).text.equals("86")) {
            findViewById<EditText>(R.id.edPhone).hint = this.getString(R.string.youxiang_hao)
            findViewById<ImageView>(R.id.imgPhoneIcon).setImageResource(R.drawable.img_email_icon)
        } else {
            findViewById<EditText>(R.id.edPhone).hint = this.getString(R.string.shuru_haoma)
            findViewById<ImageView>(R.id.imgPhoneIcon).setImageResource(R.drawable.img_phone_icon)
        }
    }

    /**
     * Seconds left before another code can be requested; runnableGetCode counts it down to 0.
     */
    var iTimeOut: Int = 0
    private fun getCode(strPhone: String) {
        // Sends the number or address with the "register" purpose and the userType that
        // getUserType has just set.
        HttpUtl.getInstance().getSmsCode(this, strPhone, "register",
            userType,
            object : HttpHelperByUser.HttpHelperCallBack {
                override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                    iTimeOut = 60
                    mHandler.post(runnableGetCode)
                }
                override fun onError(iCode: Int, strErrorInfo: String?) {
                    // Empty error messages give no toast.
                    if (strErrorInfo != "") {
                        showToast(strErrorInfo.toString())
                    }
                }
            })
    }

    /**
     * Each run updates the button and reposts itself 1000 ms later. Starting from 60, the label
     * shows 60S down to 1S. The run that finds iTimeOut at 0 makes the button clickable again and
     * restores its text, colour and border.
     */
    val runnableGetCode = object : Runnable {
        override fun run() {
            if (iTimeOut > 0) {
                // Blocks further taps while the countdown runs, so the code cannot be requested
                // again.
                findViewById<TextView>(R.id.tvGetAuthCode).isClickable = false
                findViewById<TextView>(R.id.tvGetAuthCode).text = getString(R.string.chonxin_huoqu) + "(" + iTimeOut + "S)"
                findViewById<TextView>(R.id.tvGetAuthCode).setTextColor(resources.getColor(R.color.black_hui))
                findViewById<TextView>(R.id.tvGetAuthCode).setBackgroundResource(R.drawable.dialog_finddevice_border)
                iTimeOut--
                mHandler.postDelayed(this, 1000)
            } else {
                findViewById<TextView>(R.id.tvGetAuthCode).text = getString(R.string.huoqu_yanzheng)
                findViewById<TextView>(R.id.tvGetAuthCode).isClickable = true
                findViewById<TextView>(R.id.tvGetAuthCode).setTextColor(resources.getColor(R.color.purple_500))
                findViewById<TextView>(R.id.tvGetAuthCode).setBackgroundResource(R.drawable.btn_border_blue)
            }
        }
    }

    /**
     * Reads all three fields again on each attempt; the verification code is passed on as entered.
     */
    private fun checkAndRegister() {
        strPhone = findViewById<EditText>(R.id.edPhone).text.toString()
        strPwd = findViewById<EditText>(R.id.edPwd).text.toString()
        strCode = findViewById<EditText>(R.id.edAuthCode).text.toString()
        if (strPhone.length == 0) {
            showToast(this.getString(R.string.haoma_bukong))
            return
        }
        // Passwords need at least 8 characters; a 7-character password stops here with the ba_shi
        // toast.
        if (strPwd.length == 0 || strPwd.length < 8) {
            showToast(this.getString(R.string.ba_shi))
            return
        }
        // Checks the account again against the current region, so the userType sent matches the
        // region shown.
        if (!getUserType()) {
            return
        }
        HttpUtl.getInstance().registerUserInfoToCode(this, strPhone, strPwd, strCode, userType,
            object : HttpHelperByUser.HttpHelperCallBack {
                override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                    // checkAndLogin reuses the strPhone and strPwd that were just registered.
                    checkAndLogin()
                    showToast(getString(R.string.zhuce_chenggong))
                }

                override fun onError(iCode: Int, strErrorInfo: String?) {
                    showToast(strErrorInfo.toString())
                }
            })
    }

    private fun getUserType(): Boolean {
        if (findViewById<TextView>(R.id.tvRegionCode).text.equals("86")) {
            if (!this.strPhone.matches(REGEX_MOBILE.toRegex())) {
                showToast(this.getString(R.string.shuru_haoma))
                return false
            }
            userType = "phone"
        } else {
            if (!this.strPhone.matches(REGEX_EMAIL.toRegex())) {
                showToast(this.getString(R.string.youxiang_hao))
                return false
            }
            userType = "email"
        }
        return true
    }

    private fun checkAndLogin() {
        // The dialog stays up through every login stage; the stage callbacks below change its
        // message, and it is dismissed only in the final or failure callbacks.
        loadingDialog.showAndMsg(getString(R.string.zhengzai_denglu))
        AccountLoginHelper.getInstance().startLoginByAccountPwd(strPhone, strPwd, this)
        // Stores the account under this preference key once login starts, whatever the outcome.
        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_strPhone", strPhone)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending countdown step from running after the activity is destroyed.
        mHandler.removeCallbacks(runnableGetCode)
    }

    /**
     * HTTP stage finished; the message moves on to the next stage.
     */
    override fun onLoginSuccessByHttp() {
        loadingDialog.showAndMsg(getString(R.string.zhengzai_lianjie))
    }

    override fun onLoginSuccessByNetty() {
        loadingDialog.showAndMsg(getString(R.string.zhengzai_yanzheng))
    }

    /**
     * Final stage passed: clears the helper's login state and replaces this screen with
     * MainActivity.
     */
    override fun onLoginSuccessByALi() {
        loadingDialog.dismiss()
        AccountLoginHelper.getInstance().clearLogin()
        finish()
        startActivity(Intent(mContext, MainActivity::class.java))
    }

    /**
     * Each failure dismisses the dialog and resets the helper, then shows the error after a
     * stage-specific prefix.
     */
    override fun onLoginFaultByHttp(strError: String) {
        loadingDialog.dismiss()
        AccountLoginHelper.getInstance().clearLogin()
        showToast(getString(R.string.denglu_shibai) + strError)
    }


    override fun onLoginFaultByNetty(strError: String) {
        loadingDialog.dismiss()
        AccountLoginHelper.getInstance().clearLogin()
        showToast(getString(R.string.liangjie_shibai) + strError)
    }


    /**
     * Unlike the other failures, this one still closes registration and opens MainActivity after
     * the toast.
     */
    override fun onLoginFaultByALi(strError: String) {
        loadingDialog.dismiss()
        AccountLoginHelper.getInstance().clearLogin()
        showToast(getString(R.string.wifi_shouxian) + strError)
        finish()
        startActivity(Intent(mContext, MainActivity::class.java))
    }


    override fun onLackByWXPhone(resultWXTokenInfo: ResultWXTokenInfo) {

    }
}
