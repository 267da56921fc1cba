/*
 * Lets a user reset a forgotten password using an account that is either a mobile number or an
 * email address, a verification code and a new password. Before either request is sent,
 * getUserType classifies the text in edPhone and sets userType. getCode then asks for a code and
 * starts a 60-second countdown on the code button, while checkAndForgetPwd submits the new
 * password and, on success, returns result 888 with the account. A region picker opened with
 * request 999 switches the account field's hint, and onDestroy stops any pending countdown.
 */
package com.aliyun.iot.sw16nb.loginInfo

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.aliyun.iot.sw16nb.BaseActivity
import com.aliyun.iot.sw16nb.http.HttpUtl
import com.aliyun.iot.sw16nb.https.HttpHelperByUser
import com.elvitix.hlksw16nb.R

class AccountForgetActivity : BaseActivity(), View.OnClickListener {
    private var strPhone = ""
    private var strPwd = ""
    private var strCode = ""

    /**
     * Seconds left before another code can be requested; set to 60 by a successful code request
     * and lowered by one on each run of runnableGetCode.
     */
    var iTimeOut = 0

    //经过验证的账号类型
    private var userType: String? = null

    /**
     * Whether edPwd currently shows its text in clear; flipped by each tap on imgCheckPwd.
     */
    private var showPwd = false

    //  正则手机验证
    val REGEX_MOBILE =
        "^(0|86|17951)?(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])[0-9]{8}$"

    //    邮箱正则
    val REGEX_EMAIL = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_forget)

        findViewById<Button>(R.id.btnConfirm).setOnClickListener(this)
        findViewById<TextView>(R.id.tvGotoLogin).setOnClickListener(this)
        findViewById<TextView>(R.id.tvGetAuthCode).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgDelete).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llselectRegion).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgCheckPwd).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnConfirm -> checkAndForgetPwd()
            R.id.tvGetAuthCode -> {
                //        获取验证码
                strPhone = findViewById<EditText>(R.id.edPhone).text.toString()
                // The account must be non-empty and then match one of the two patterns, so
                // userType is current when getSmsCode receives it.
                if (strPhone.length == 0) {
                    showToast(getString(R.string.shuru_haoma))
                    return
                }
                //       确定账号类型
                if (!getUserType()) {
                    return
                }
                getCode(strPhone)
            }
            // Both the delete icon and the login link close the screen without setting a result.
            R.id.imgDelete, R.id.tvGotoLogin -> finish()
            R.id.llselectRegion -> {
                // Request code 999 is checked again in onActivityResult together with result 777.
                startActivityForResult(
                    Intent(
                        this@AccountForgetActivity,
                        SelectCountryListActivity::class.java
                    ), 999
                )
            }
            R.id.imgCheckPwd -> {
                // Hiding restores the password variation and the default typeface, while showing
                // uses the visible-password variation; in both branches the caret is put back at
                // the end of the text after the input type changes.
                if (showPwd) {
                    showPwd = false
                    findViewById<EditText>(R.id.edPwd).inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    findViewById<EditText>(R.id.edPwd).typeface = Typeface.DEFAULT
                    findViewById<ImageView>(R.id.imgCheckPwd).setImageResource(R.drawable.img_close_eyes)
                    findViewById<EditText>(R.id.edPwd).setSelection(findViewById<EditText>(R.id.edPwd).text.toString().length)
                } else {
                    showPwd = true
                    findViewById<EditText>(R.id.edPwd).inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    findViewById<ImageView>(R.id.imgCheckPwd).setImageResource(R.drawable.img_eyes)

                    findViewById<EditText>(R.id.edPwd).setSelection(findViewById<EditText>(R.id.edPwd).text.toString().length)
                }
            }


        }
    }

    //    访问服务器修改登录密码
    private fun checkAndForgetPwd() {
        // All three fields are read fresh on each confirm, so edits made after a code request are
        // the ones sent.
        strPhone = findViewById<EditText>(R.id.edPhone).text.toString()
        strPwd = findViewById<EditText>(R.id.edPwd).text.toString()
        strCode = findViewById<EditText>(R.id.edAuthCode).text.toString()


//        判断是否输入正确
        if (strPhone.length == 0) {
            showToast(getString(R.string.haoma_bukong))
            return
        }
        // Any password shorter than 8 characters is rejected, and an empty one is among them.
        if (strPwd.length == 0 || strPwd.length < 8) {
            showToast(getString(R.string.ba_shi))
            return
        }
//        确定账号类型
        if (!getUserType()) {
            return
        }
        // Sends the account, the new password, the typed code and the userType just chosen; the
        // last argument is passed as null.
        HttpUtl.getInstance().updateAppUserPwdToCode(this@AccountForgetActivity,
            strPhone, strPwd, strCode,
            userType, object : HttpHelperByUser.HttpHelperCallBack {
                override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                    showToast(getString(R.string.zhaohui_chenggong))
                    // Result 888 carries the account under "strPhone" back to the caller.
                    setResult(888, Intent().putExtra("strPhone", strPhone))
                    finish()
                }

                override fun onError(iCode: Int, strErrorInfo: String) {
                    showToast("${iCode}:${strErrorInfo}")
                }

            }, null
        )
    }

    //    确定邮箱还是手机
    private fun getUserType(): Boolean {
        // Only a match assigns userType. If neither pattern matches, a hint shows and false is
        // returned, so no request goes out.
        if (REGEX_MOBILE.toRegex().matches(strPhone)) {
            userType = "phone"
        } else if (REGEX_EMAIL.toRegex().matches(strPhone)) {
            userType = "email"
        } else {
            showToast(getString(R.string.zhanghao_cuowu))
            return false
        }
        return true
    }

    private fun getCode(strPhone: String) {
        HttpUtl.getInstance().getSmsCode(this@AccountForgetActivity, strPhone,
            "updatePwd", userType, object : HttpHelperByUser.HttpHelperCallBack {
                override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                    // Posting without delay runs the countdown at once, so the button shows 60S
                    // immediately.
                    iTimeOut = 60
                    mHandler.post(runnableGetCode)
                }

                override fun onError(iCode: Int, strErrorInfo: String) {
                    // An empty error message produces no toast.
                    if(strErrorInfo != ""){
                        showToast("${iCode}:${strErrorInfo}")
                    }
                }
            }
        )
    }

    /**
     * While iTimeOut is above zero, each run disables the code button, shows the remaining
     * seconds, lowers the count and reposts itself after 1000 ms. Starting from 60, runs 1 to 60
     * display 60S down to 1S. The 61st run finds 0 and restores the original text, colour, border
     * and clickability without reposting, which ends the loop.
     */
    val runnableGetCode = object : Runnable {
        override fun run() {
            if (iTimeOut > 0) {
                findViewById<TextView>(R.id.tvGetAuthCode).isClickable = false
                findViewById<TextView>(R.id.tvGetAuthCode).text =
                    "${getString(R.string.chonxin_huoqu)}(${iTimeOut}S)"
                findViewById<TextView>(R.id.tvGetAuthCode).setTextColor(resources.getColor(R.color.black_hui))
                findViewById<TextView>(R.id.tvGetAuthCode).setBackgroundResource(R.drawable.dialog_finddevice_border)
                iTimeOut--
                mHandler.postDelayed(this, 1000)
            } else {
                findViewById<TextView>(R.id.tvGetAuthCode).text =
                    "${getString(R.string.huoqu_yanzheng)}"
                findViewById<TextView>(R.id.tvGetAuthCode).isClickable = true
                findViewById<TextView>(R.id.tvGetAuthCode).setTextColor(resources.getColor(R.color.purple_500))
                findViewById<TextView>(R.id.tvGetAuthCode).setBackgroundResource(R.drawable.btn_border_blue)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 999 with result 777 carries a region, and data is then assumed to be non-null.
        if (requestCode == 999 && resultCode == 777) {
            findViewById<TextView>(R.id.tvRegion).text = "${data!!.getStringExtra("region")}"
            findViewById<TextView>(R.id.tvRegionCode).text = "${data!!.getStringExtra("regionCode")}"
        }
        // This runs after every result, including a cancel. Region code "86" gives the
        // phone-number hint, and any other value gives the email hint.
        if (findViewById<TextView>(R.id.tvRegionCode).text.equals("86")){
            findViewById<EditText>(R.id.edPhone).setHint(R.string.shuru_haoma)
        }else{
            findViewById<EditText>(R.id.edPhone).hint = getString(R.string.youxiang_hao)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the runnable stops a countdown still in progress from reposting itself after
        // the activity is gone.
        mHandler.removeCallbacks(runnableGetCode)
    }
}
