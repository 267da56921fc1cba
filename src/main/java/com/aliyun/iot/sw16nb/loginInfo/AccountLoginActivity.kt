/*
 * Runs a login screen that signs in either with phone and password or through WeChat
 * authorization, gated by an agreement checkbox whose state persists in shared preferences. Both
 * paths show a loading dialog and hand the work to the AccountLoginHelper singleton, which reports
 * back through the LoginHelperListener callbacks implemented here. Each success or failure
 * callback dismisses the dialog and calls clearLogin. WeChat login is two-stage: wake sends an
 * auth request, and the token arrives later as an EventBus WXLoginResultInfo event. The EventBus
 * subscription and the "DeleteActivity" receiver are set up in onCreate and released in onDestroy,
 * so the two must stay paired.
 */
package com.aliyun.iot.sw16nb.loginInfo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View

import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity
import com.aliyun.iot.sw16nb.BaseActivity
import com.aliyun.iot.sw16nb.data.AccountLoginHelper
import com.aliyun.iot.sw16nb.data.ResultWXTokenInfo
import com.elvitix.hlksw16nb.R
import com.elvitix.hlksw16nb.wxapi.AccountBindPhoneActivity
import com.zalleLia.data.WXLoginResultInfo
import com.tencent.mm.opensdk.modelmsg.SendAuth

import kotlinx.android.synthetic.main.activity_account_login.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountLoginActivity : BaseActivity(), View.OnClickListener,
    AccountLoginHelper.LoginHelperListener {

    /**
     * Holds the WeChat token taken from the EventBus event or from onLackByWXPhone; it is what
     * startLoginByWX receives.
     */
    var resultWXTokenInfo: ResultWXTokenInfo? = null

    /**
     * Any broadcast with action "DeleteActivity" closes this screen, so other screens can dismiss
     * it without holding a reference.
     */
    var broadcastDeleteActivity: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_login)

        // Prefills the fields from the launching intent; a missing extra becomes an empty string,
        // not null.
        strPhone = intent.getStringExtra("strPhone") ?: ""
        strPwd = intent.getStringExtra("strPwd") ?: ""
        edPhone.setText(strPhone)
        edPwd.setText(strPwd)

        imgWeixin.setOnClickListener(this)
        btnLogin.setOnClickListener(this)
        tvServerInfo.setOnClickListener(this)
        tvRegister.setOnClickListener(this)
        imgDelete.setOnClickListener(this)
        tvForgetPwd.setOnClickListener(this)
        cbSureServer.setOnClickListener(this)
        imgCheckPwd.setOnClickListener(this)

        // The click branch for cbSureServer stores the state as the string "true" or "false", so
        // only an exact "true" restores a checked box.
        if (DemoApplication.getInstance().getValueBySharedPreferences("STR_CTR_PWD_HEX_cbSureServer").equals("true")) {
            cbSureServer.isChecked = true
        }

        //注册eventbus
        EventBus.getDefault().register(this)

        // Must stay matched with unregisterReceiver in onDestroy, which throws if the receiver was
        // never registered.
        val filter = IntentFilter("DeleteActivity")
        registerReceiver(broadcastDeleteActivity, filter)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnLogin -> {
                // Login by password and by WeChat are both refused until the agreement box is
                // checked.
                if (!cbSureServer.isChecked) {
                    showToast(getString(R.string.yuedu_xieyi))
                    return
                }
                checkAndLogin()
            }
            R.id.tvServerInfo -> {
                // 需要勾选同意《用户服务及隐私协议》
                cbSureServer.isChecked = true

                startActivity(Intent(mContext, ServerInfoActivity().javaClass))
            }
            R.id.tvRegister -> {
                // Request code 999 pairs with the branch in onActivityResult that reads the
                // registered phone back.
                startActivityForResult(
                    Intent(mContext, AccountRegisterActivity().javaClass),
                    999
                )
            }
            R.id.imgWeixin -> {
                if (!cbSureServer.isChecked) {
                    showToast(getString(R.string.yuedu_xieyi))
                    return
                }

                wake()
            }
            R.id.cbSureServer -> {
                // The click has already toggled the box, so the new state is saved.
                DemoApplication.getInstance()
                    .saveValueBySharedPreferences("STR_CTR_PWD_HEX_cbSureServer", "" + cbSureServer.isChecked)
            }
            R.id.tvForgetPwd -> {
                startActivityForResult(
                    Intent(mContext, AccountForgetActivity().javaClass),
                    888
                )
            }
            R.id.imgCheckPwd -> {
                // Setting the password variation makes TextView fall back to a monospace face, so
                // the masked branch restores Typeface.DEFAULT; both branches then move the cursor
                // to the end of the text.
                if (showPwd) {
                    showPwd = false
                    edPwd.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    edPwd.typeface = Typeface.DEFAULT
                    imgCheckPwd.setImageResource(R.drawable.img_close_eyes)
                    edPwd.setSelection(edPwd.text.toString().length)
                } else {
                    showPwd = true
                    edPwd.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    imgCheckPwd.setImageResource(R.drawable.img_eyes)
                    edPwd.setSelection(edPwd.text.toString().length)
                }
            }
            R.id.imgDelete -> {
                finish()
            }
        }
    }


    private var showPwd = false
    private var strPhone = ""
    private var strPwd = ""
    /**
     * 检查登录信息，然后登录
     */
    private fun checkAndLogin() {
        // The field values replace strPhone and strPwd; if either is empty, nothing is sent.
        strPhone = edPhone.text.toString()
        strPwd = edPwd.text.toString()
        if (strPhone.isEmpty() || strPwd.isEmpty()) {
            showToast(getString(R.string.shouji_mima))
            return
        }
        //发起登录
        loadingDialog.showAndMsg(getString(R.string.zhengzai_denglu))
        AccountLoginHelper.getInstance().startLoginByAccountPwd(strPhone, strPwd, this)

        // The phone is saved as soon as the request starts, before the outcome is known, so a
        // failed attempt still stores it.
        DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_strPhone", strPhone)
    }

    /**
     * 唤出微信
     */
    private fun wake() {
        val req = SendAuth.Req()
        // The snsapi_userinfo scope asks WeChat for user-info authorization, and state is echoed
        // back in the response; if iwxapi is null, result is null and is only logged.
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_demo_test"
        val result = DemoApplication.getInstance().iwxapi?.sendReq(req)
        Log.e("wake", "DemoApplication.getInstance().iwxapi?.sendReq(req):$result")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The register screen (999) and the forget-password screen (888) return the phone under
        // "strPhone" with a result code equal to the request code; any other pairing is ignored.
        if (requestCode == 999 && resultCode == 999) {
            strPhone = data!!.getStringExtra("strPhone").toString()
            edPhone.setText(strPhone)
        } else if (requestCode == 888 && resultCode == 888) {
            strPhone = data!!.getStringExtra("strPhone").toString()
            edPhone.setText(strPhone)
        } else if (requestCode == 777 && resultCode == 777) {
            // A 777 result opens the registration screen with code 999, so its phone result lands
            // in the first branch.
            startActivityForResult(
                Intent(mContext, AccountRegisterActivity().javaClass),
                999
            )
        }
    }

    /**
     * Delivered on the main thread because it touches the dialog; only the
     * ACCOUNT_LOGIN_SUCCESS_OTHER_WX code is acted on, with its payload cast to ResultWXTokenInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(wxLoginResultInfo: WXLoginResultInfo) {
        if (wxLoginResultInfo.iCode == WXLoginResultInfo.I_TYPE_ACCOUNT_LOGIN_SUCCESS_OTHER_WX) {
            Log.e("onReceiveMessageInfo", "微信，授权登录成功!!!")
            resultWXTokenInfo = wxLoginResultInfo.anyInfo as ResultWXTokenInfo
            val openid = resultWXTokenInfo?.openid
            val unionid = resultWXTokenInfo?.unionid

            loadingDialog.showAndMsg(getString(R.string.zhengzai_denglu))
            AccountLoginHelper.getInstance().startLoginByWX(resultWXTokenInfo!!, this)
        }
    }


    /**
     * The intermediate callbacks only change the dialog text; the dialog stays up until a success
     * or failure callback.
     */
    override fun onLoginSuccessByHttp() {
        loadingDialog.showAndMsg(getString(R.string.zhengzai_lianjie))
    }

    override fun onLoginSuccessByNetty() {
        loadingDialog.showAndMsg(getString(R.string.zhengzai_yanzheng))
    }

    /**
     * Clears the helper before leaving, then replaces this screen with MainActivity.
     */
    override fun onLoginSuccessByALi() {
        loadingDialog.dismiss()
        //关闭AccountLoginHelper
        AccountLoginHelper.getInstance().clearLogin()

        finish()
        startActivity(Intent(mContext, MainActivity::class.java))
    }

    /**
     * The WeChat account has no phone yet, so the token is forwarded to the phone-binding screen
     * both as separate ids and as the whole object.
     */
    override fun onLackByWXPhone(resultWXTokenInfo: ResultWXTokenInfo) {
        loadingDialog.dismiss()
        //关闭AccountLoginHelper
        AccountLoginHelper.getInstance().clearLogin()

        this.resultWXTokenInfo = resultWXTokenInfo
        startActivity(
            Intent(mContext, AccountBindPhoneActivity().javaClass)
                .putExtra("openid", resultWXTokenInfo.openid)
                .putExtra("unionid", resultWXTokenInfo.unionid)
                .putExtra("resultWXTokenInfo", resultWXTokenInfo)
        )
    }

    override fun onLoginFaultByHttp(strError: String) {
        loadingDialog.dismiss()
        //关闭AccountLoginHelper
        AccountLoginHelper.getInstance().clearLogin()

        showToast(getString(R.string.denglu_shibai) + strError)
    }

    override fun onLoginFaultByNetty(strError: String) {
        loadingDialog.dismiss()
        //关闭AccountLoginHelper
        AccountLoginHelper.getInstance().clearLogin()

        showToast(getString(R.string.liangjie_shibai) + strError)
    }

    /**
     * Unlike the other failures, this one still moves on to MainActivity after the toast.
     */
    override fun onLoginFaultByALi(strError: String) {
        loadingDialog.dismiss()
        //关闭AccountLoginHelper
        AccountLoginHelper.getInstance().clearLogin()

        showToast(getString(R.string.wifi_shouxian)+ strError)

        finish()
        startActivity(Intent(mContext, MainActivity::class.java))
    }


    /**
     * Releases both registrations made in onCreate, so this destroyed screen no longer receives
     * events or broadcasts.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        unregisterReceiver(broadcastDeleteActivity)
    }
}
