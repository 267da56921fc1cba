/*
 * Runs a staged app login: an HTTP login by phone and password or by a WeChat-style openid and
 * unionid, then a TCP connection through GlinkAgent, then an auth-code login through
 * LoginBusiness. Each start method resets the status, subscribes this object to EventBus,
 * remembers the login type and credentials, and sends the HTTP request. HTTP success keeps a token
 * in strResultCode and opens the TCP connection. The connection result comes back as a
 * WIFIMessageInfo event. On success the event handler saves the credentials to shared preferences,
 * sets bit 0x1 and calls checkAuthCode, which sets bit 0x10 on success. Every stage reports to the
 * one LoginHelperListener.
 */
package com.aliyun.iot.sw16nb.data

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.util.Log
import com.aliyun.iot.aep.sdk.login.ILoginCallback
import com.aliyun.iot.aep.sdk.login.LoginBusiness
import com.aliyun.iot.gicisky.service.GlinkAgent
import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.sw16nb.http.HttpUtl
import com.aliyun.iot.sw16nb.https.HttpHelperByUser
import com.elvitix.hlksw16nb.R
import com.zalleLia.data.WIFIMessageInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException

/**
 * Holds one login attempt at a time, so a new start call overwrites the listener, login type and
 * credentials of any earlier attempt.
 */
class AccountLoginHelper(con: Context) {
    private val TAG = AccountLoginHelper::class.java.simpleName
    lateinit var mContext: Context
    /**
     * Set by the HTTP success callbacks and read later by checkAuthCode, so it must be filled
     * before the connection event arrives.
     */
    private var strResultCode: String
    var iNowLoginStatus: Int = 0//0位不成功，1位Netty验证成功，0x10位ALi验证成功

    var loginHelperListener: LoginHelperListener? = null
    /**
     * Chooses which credentials onWifiMessageInfo saves; any value other than the phone type is
     * treated as the WX case.
     */
    private var strNowLoginType: String
    private var strUser: String
    private var strPwd: String
    var resultWXTokenInfo: ResultWXTokenInfo? = null

    companion object {
        private var accountLoginHelper: AccountLoginHelper? = null
        /**
         * Builds the shared instance on the first call, using the application object as its
         * context, and returns that same object afterwards.
         */
        fun getInstance(): AccountLoginHelper {
            if (accountLoginHelper == null) {
                accountLoginHelper = AccountLoginHelper(DemoApplication.getInstance())
            }
            return accountLoginHelper as AccountLoginHelper
        }
    }

    init {
        strResultCode = ""
        strNowLoginType = ""
        strUser = ""
        strPwd = ""
        mContext = con
    }

    /**
     * After reset and EventBus registration, success continues through GlinkAgent and
     * onWifiMessageInfo, and failure ends at onLoginFaultByHttp.
     */
    fun startLoginByAccountPwd(strUser: String, strPwd: String, loginListener: LoginHelperListener) {
        this.iNowLoginStatus = 0
        EventBus.getDefault().register(this)
        this.strNowLoginType = "SHARED_LOGIN_TYPE_PHONE"
        this.strUser = strUser
        this.strPwd = strPwd
        this.loginHelperListener = loginListener

        HttpUtl.getInstance().loginUserInfo(null, strUser, strPwd, object : HttpHelperByUser.HttpHelperCallBack {
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                this@AccountLoginHelper.loginHelperListener?.onLoginSuccessByHttp()
                // The whole result object, turned into a string, becomes the code that
                // checkAuthCode later passes to authCodeLogin.
                strResultCode = strResultInfo.toString()
                GlinkAgent.getInstance().startTcpConnect(strUser)
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                // Blanking the saved login type and password leaves no stored credentials from the
                // failed attempt.
                DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_LAST_LOGIN_TYPE", "")
                DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_USER_PWD", "")
                // Codes 122 and 107 get the code followed by a localized string, for example "107"
                // plus the yonghu_bucunzai text; any other code gives "code:info".
                if (iCode == 122) {
                    loginHelperListener?.onLoginFaultByHttp("${iCode}${DemoApplication.getInstance().getString(R.string.yonghuming_mima)}")
                } else if (iCode == 107) {
                    loginHelperListener?.onLoginFaultByHttp("${iCode}${DemoApplication.getInstance().getString(R.string.yonghu_bucunzai)}")
                } else {
                    loginHelperListener?.onLoginFaultByHttp("$iCode:$strErrorInfo")
                }
            }
        }, null)
    }

    fun startLoginByWX(resultWXTokenInfo: ResultWXTokenInfo, loginListener: LoginHelperListener) {
        this.iNowLoginStatus = 0
        EventBus.getDefault().register(this)
        this.strNowLoginType = "SHARED_LOGIN_TYPE_WX"
        this.resultWXTokenInfo = resultWXTokenInfo
        this.loginHelperListener = loginListener

        // The null arguments are passed through to HttpUtl unchanged.
        HttpUtl.getInstance().loginWXIDInfo(null, resultWXTokenInfo.getOpenid(), resultWXTokenInfo.getUnionid(), null, object : HttpHelperByUser.HttpHelperCallBack {
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                this@AccountLoginHelper.loginHelperListener?.onLoginSuccessByHttp()
                // The success result is cast to a Message whose obj is a Bundle; missing keys give
                // empty strings.
                var bundle = (strResultInfo as Message).obj as Bundle
                var userName = bundle.getString("userName", "")
                strResultCode = bundle.getString("strToken", "")
                GlinkAgent.getInstance().startTcpConnect(userName)
                // Saves the first eight characters of the returned userName with "-WX" appended.
                DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_strPhone", userName.substring(0, 8) + "-WX")
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_LAST_LOGIN_TYPE", "")
                DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_USER_PWD", "")
                // Code 138 hands the token info to onLackByWXPhone; reCheckAccountByWX accepts
                // that same info together with a phone number and a code.
                if (iCode == 138){
                    loginHelperListener?.onLackByWXPhone(resultWXTokenInfo)
                }else {
                    loginHelperListener?.onLoginFaultByHttp("$iCode:$strErrorInfo")
                }
            }
        }, null)
    }

    /**
     * Binds the WeChat ids to a phone number and code, then continues exactly like startLoginByWX
     * once the HTTP call succeeds.
     */
    fun reCheckAccountByWX(resultWXTokenInfo: ResultWXTokenInfo, strPhone: String, strCode: String, userType: String?, loginListener: LoginHelperListener) {
        this.iNowLoginStatus = 0
        EventBus.getDefault().register(this)
        this.strNowLoginType = "SHARED_LOGIN_TYPE_WX"
        this.resultWXTokenInfo = resultWXTokenInfo
        this.loginHelperListener = loginListener

        HttpUtl.getInstance().getWXBindUserId(null, resultWXTokenInfo.getOpenid(), resultWXTokenInfo.getUnionid(), strPhone, strCode, userType, object : HttpHelperByUser.HttpHelperCallBack {
            override fun onSuccess(iCode: Int, strResultInfo: Any) {
                Log.e("AccountBindPhone", "onSuccess: "+iCode )
                this@AccountLoginHelper.loginHelperListener?.onLoginSuccessByHttp()
                var bundle = (strResultInfo as Message).obj as Bundle
                var userName = bundle.getString("userName", "")
                strResultCode = bundle.getString("strToken", "")
                GlinkAgent.getInstance().startTcpConnect(userName)
                // Here the saved value is built from the given phone number, not from the returned
                // userName.
                DemoApplication.getInstance().saveValueBySharedPreferences("STR_CTR_PWD_HEX_strPhone", strPhone.substring(0, 8) + "-WX")
            }

            // This error path reports the failure without clearing the saved login preferences,
            // unlike the other two start methods.
            override fun onError(iCode: Int, strErrorInfo: String) {
                Log.e("AccountBindPhone", "onError"+iCode+"信息"+strErrorInfo )
                loginHelperListener?.onLoginFaultByHttp("onError"+iCode+"信息"+strErrorInfo )
            }
        }, null)
    }

    /**
     * The last stage, reached only after a successful TCP connection event; it uses the token kept
     * from the HTTP step.
     */
    private fun checkAuthCode() {
        Log.e(TAG, "checkAuthCode,ALi验证Code...")
        LoginBusiness.authCodeLogin(strResultCode, object : ILoginCallback {
            override fun onLoginSuccess() {
                Log.e(TAG, "authCodeLogin,onLoginSuccess,验证通过！")
                // With the connection bit already set, status goes from 0x1 to 0x11 once both
                // stages pass.
                iNowLoginStatus =  iNowLoginStatus or 0x10
                loginHelperListener?.onLoginSuccessByALi()
            }

            override fun onLoginFailed(errCode: Int, errMsg: String?) {
                Log.e(TAG, "authCodeLogin,onLoginFailed: $errCode, str: $errMsg")
                loginHelperListener?.onLoginFaultByALi("onLoginFailed,code: $errCode, str: $errMsg")
            }
        })
    }

    /**
     * Each stage has its own success and failure callback, so a caller can follow progress through
     * HTTP, Netty and ALi in turn.
     */
    interface LoginHelperListener {
        fun onLoginSuccessByHttp()
        fun onLoginFaultByHttp(strError: String)
        fun onLoginSuccessByNetty()
        fun onLoginFaultByNetty(strError: String)
        fun onLoginSuccessByALi()
        fun onLoginFaultByALi(strError: String)
        fun onLackByWXPhone(resultWXTokenInfo: ResultWXTokenInfo)
    }

    /**
     * Receives events on the main thread while this object is registered, that is, between a start
     * method and clearLogin.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = false,priority = 0)
    @Throws(IllegalAccessException::class, JSONException::class)
    fun onWifiMessageInfo(wifiMsg: WIFIMessageInfo) {
        // Events with any other code are ignored.
        if (wifiMsg.iCode == WIFIMessageInfo.i_NETTY_CONNECT_STATE) {
            if (wifiMsg.blParam) {
                Log.e(TAG, "onWifiMessageInfo,netty,登录成功！")
                // Credentials are saved only now, after both the HTTP and TCP steps have
                // succeeded.
                if (strNowLoginType.equals("SHARED_LOGIN_TYPE_PHONE")) {
                    DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_LAST_LOGIN_TYPE", "SHARED_LOGIN_TYPE_PHONE")
                    DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_USER_PHONE", strUser)
                    DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_USER_PWD", strPwd)
                } else {
                    DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_LAST_LOGIN_TYPE", "SHARED_LOGIN_TYPE_WX")
                    DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_WX_USERINFO", "${resultWXTokenInfo?.getJSONObjectInfo()}")
                }
                // Sets the connection bit before checkAuthCode can set 0x10, so a status of 0x10
                // without 0x1 cannot come from this flow.
                iNowLoginStatus = iNowLoginStatus or 0x1
                loginHelperListener?.onLoginSuccessByNetty()
                checkAuthCode()
            } else {
                Log.e(TAG, "onWifiMessageInfo,netty error:" + wifiMsg.strParam)
                // A failed connection clears the saved type and password, the same as an HTTP
                // failure.
                DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_LAST_LOGIN_TYPE", "")
                DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_USER_PWD", "")
                loginHelperListener?.onLoginFaultByNetty(wifiMsg.strParam)
            }
        }
    }

    /**
     * Stops event delivery; a start method registers again for the next attempt.
     */
    fun clearLogin(){
        EventBus.getDefault().unregister(this)
    }
}
