/*
 * Sends account requests (registration, password recovery, SMS code request, login and logout)
 * plus a firmware-info lookup, each as an asynchronous OkGo HTTP call whose result goes to a
 * HttpHelperCallBack. The account calls take a fresh nonce, signature and timestamp from
 * HttpVolume.getHttpParameter and send them as headers. They show the activity's loading dialog
 * before sending and dismiss it in both OkGo callbacks. A body is parsed only when the HTTP status
 * is 200: a JSON Code of 1 goes to onSuccess, while any other Code, a parse failure or a non-200
 * status goes to onError. Login stores the returned tokens in HttpVolume, and logout then sends
 * the access token as a bearer header.
 */
package com.aliyun.iot.sw16nb.https;

import android.util.Log;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.sw16nb.BaseActivity;
import com.aliyun.iot.sw16nb.dao.FirmwareInfo;
import com.google.gson.Gson;
import com.elvitix.hlksw16nb.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelperByUser {
    private  String TAG = "HttpHelperByUser";
    /**
     * Single shared instance, created lazily by getInstance together with the shared Gson parser.
     */
    private static HttpHelperByUser helper;

    /**
     * gsonInfo is only assigned here, and loginUser parses with it, so the helper should be
     * obtained through this method rather than constructed directly.
     */
    public static HttpHelperByUser getInstance() {
        if (helper == null) {
            helper = new HttpHelperByUser();
            gsonInfo = new Gson();
        }
        return helper;
    }

    private static Gson gsonInfo;


    /**
     * onSuccess gets the server Code (0 for firmware info) and a payload. onError gets the server
     * Code, the HTTP status, or -1 for a network failure, with a message.
     */
    public interface HttpHelperCallBack {
        void onSuccess(int code, Object info);

        void onError(int code, String info);
    }


    /**
     * 注册用户
     *
     * @param baseActivity
     * @param phone
     * @param pwd
     * @param code
     */
    public void registerNewUser(BaseActivity baseActivity, String phone, String pwd, String code, HttpHelperCallBack callBack) {
        // The dialog is shown before sending, and both callbacks below dismiss it, so it closes
        // however the request ends.
        baseActivity.loadingDialog.show();
       // The array order is nonce, signature, timestamp, which the header indices below depend on.
       String [] signParams =  HttpVolume.getHttpParameter();

        // Tagging with the singleton groups every request from this helper under one OkGo tag, so
        // they can be cancelled together by that tag.
        OkGo.<String>post(HttpVolume.Register_User)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT)
                .headers("Nonce",signParams[0])
                .headers("Signature", signParams[1])
                .headers("TimeStamp",signParams[2])
                .params("Mobile", phone)
                .params("Password", pwd)
                .params("SmsCode", code)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        baseActivity.loadingDialog.dismiss();
                        // A non-200 status skips parsing and reports the HTTP status and its
                        // message.
                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.body());
                                Log.e(TAG,HttpVolume.Register_User + "，onSuccess，Info:" +object);
                                // optInt yields 0 when Code is missing, so such a body is reported
                                // through onError with code 0.
                                int code = object.optInt("Code");
                                String msg = object.optString("Message");
                                String data = object.optString("Data");

                                /**
                                 * Code	整数	1-成功，其他-失败
                                 * Message	字符串	失败时的信息提示
                                 */
                                if (code ==1){
                                    // On success the payload is the server Message string, not
                                    // Data.
                                    callBack.onSuccess(code,msg);
                                }else{
                                    callBack.onError(code,msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed body is reported with the HTTP status (200) and the
                                // parser's message, not with a server Code.
                                callBack.onError(response.code(), e.getMessage());
                            }
                        } else {
                            Log.e(TAG,HttpVolume.Register_User + "，response，code："+ response.code() + "，Info:" +response.message());
                            callBack.onError(response.code(), response.message());
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        baseActivity.loadingDialog.dismiss();
                        Log.e(TAG,HttpVolume.Register_User + "，onError，code："+ response.code() + "，Info:" +response.message());
                        // A code of -1 means the request failed without an HTTP status. The user
                        // gets the localized network-error text instead of the raw message.
                        if (response.code() == -1) {
                            callBack.onError(response.code(), DemoApplication.getInstance().getString(R.string.wangluo_yichang));
                        } else {
                            callBack.onError(response.code(), response.message());
                        }
                    }
                });
    }


    /**
     * 找回密码
     *
     * @param baseActivity
     * @param phone
     * @param code
     * @param pwd
     * @param pwd2
     * @param callBack
     */
    public void findUserPwd(BaseActivity baseActivity, String phone, String code, String pwd, String pwd2, HttpHelperCallBack callBack) {
        // Follows the same flow as registerNewUser; only the endpoint and form fields differ, and
        // the confirmation password is sent as a separate field.
        baseActivity.loadingDialog.show();

        String [] signParams =  HttpVolume.getHttpParameter();

        OkGo.<String>post(HttpVolume.Find_Pwd)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT)
               .headers("Nonce",signParams[0])
                .headers("Signature", signParams[1])
                .headers("TimeStamp",signParams[2])
                .params("Mobile", phone)
                .params("SmsCode", code)
                .params("Password", pwd)
                .params("ComfimPassword", pwd2)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        baseActivity.loadingDialog.dismiss();
                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.body());
                                Log.e(TAG,HttpVolume.Find_Pwd + "，onSuccess，Info:" +object);
                                int code = object.optInt("Code");
                                String msg = object.optString("Message");
                                String data = object.optString("Data");

                                /**
                                 * Code	整数	1-成功，其他-失败
                                 * Message	字符串	失败时的信息提示
                                 */
                                if (code ==1){
                                    callBack.onSuccess(code,msg);
                                }else{
                                    callBack.onError(code,msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callBack.onError(response.code(), e.getMessage());
                            }
                        } else {
                            Log.e(TAG,HttpVolume.Find_Pwd + "，response，code："+ response.code() + "，Info:" +response.message());
                            callBack.onError(response.code(), response.message());
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        baseActivity.loadingDialog.dismiss();
                        Log.e(TAG,HttpVolume.Find_Pwd + "，onError，code："+ response.code() + "，Info:" +response.message());
                        // Network failures are mapped to the localized text, as in the other
                        // account calls.
                        if (response.code() == -1) {
                            callBack.onError(response.code(), DemoApplication.getInstance().getString(R.string.wangluo_yichang));
                        } else {
                            callBack.onError(response.code(), response.message());
                        }
                    }
                });
    }


    /**
     * 获取验证码
     *
     * @param baseActivity
     * @param phone
     * @param isReg    true为注册用户，false为找回密码
     * @param callBack
     */
    public void getSmsCode(BaseActivity baseActivity, String phone, Boolean isReg, HttpHelperCallBack callBack) {
        // Same show/dismiss pairing as the other account requests.
        baseActivity.loadingDialog.show();

        // isReg is a Boolean that is unboxed here, so it must not be null. true sends "register"
        // and false sends "findpwd".
        String type = isReg ? "register" : "findpwd";
        String [] signParams =  HttpVolume.getHttpParameter();

        OkGo.<String>post(HttpVolume.Get_Code_SMS)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT)
                .headers("Nonce",signParams[0])
                .headers("Signature", signParams[1])
                .headers("TimeStamp",signParams[2])
                .params("Mobile", phone)
                .params("SmsType", type)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        baseActivity.loadingDialog.dismiss();
                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.body());
                                Log.e(TAG,HttpVolume.Get_Code_SMS + "，onSuccess，Info:" +object);
                                int code = object.optInt("Code");
                                String msg = object.optString("Message");
                                String data = object.optString("Data");

                                /**
                                 * Code	整数	1-成功，其他-失败
                                 * Message	字符串	失败时的信息提示
                                 */
                                if (code ==1){
                                    // The server Message is passed as the payload; Data is not
                                    // forwarded.
                                    callBack.onSuccess(code,msg);
                                }else{
                                    callBack.onError(code,msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callBack.onError(response.code(), e.getMessage());
                            }
                        } else {
                            Log.e(TAG,HttpVolume.Get_Code_SMS + "，response，code："+ response.code() + "，Info:" +response.message());
                            callBack.onError(response.code(), response.message());
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        baseActivity.loadingDialog.dismiss();
                        Log.e(TAG,HttpVolume.Get_Code_SMS + "，onError，code："+ response.code() + "，Info:" +response.message());
                        if (response.code() == -1) {
                            callBack.onError(response.code(), DemoApplication.getInstance().getString(R.string.wangluo_yichang));
                        } else {
                            callBack.onError(response.code(), response.message());
                        }
                    }
                });


    }

    /**
     * 登录用户
     *
     * @param phone
     * @param pwd
     * @param callBack
     */
    public void loginUser(Boolean loginViaNet,
                          BaseActivity baseActivity, String phone, String pwd, HttpHelperCallBack callBack) {
        // The dialog, with the login text, is shown only when loginViaNet is true. Both callbacks
        // still call dismiss whether or not it was shown.
        if (loginViaNet){
            baseActivity.loadingDialog.showAndMsg(DemoApplication.getInstance().getString(R.string.denglu_zhanghao));
        }

        String [] signParams =  HttpVolume.getHttpParameter();
        OkGo.<String>post(HttpVolume.Login_User)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT)
                .headers("Nonce",signParams[0])
                .headers("Signature", signParams[1])
                .headers("TimeStamp",signParams[2])
                .params("Mobile", phone)
                .params("Password", pwd)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        baseActivity.loadingDialog.dismiss();
                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.body());
                                Log.e(TAG,HttpVolume.Login_User + "，onSuccess");

                                // The JSONObject above is not read again; its constructor throws
                                // JSONException on malformed text, which reaches the catch before
                                // Gson maps the body.
                                ResultLoginUserInfo info = gsonInfo.fromJson(response.body(), ResultLoginUserInfo.class);

                                if (info.getCode() ==1){
                                    // Tokens are stored in HttpVolume before the caller is
                                    // notified, so the callback can make authenticated requests
                                    // straight away.
                                    HttpVolume.initAccessToken(info);
                                    callBack.onSuccess(info.getCode(),info);
                                }else{
                                    // The mapped Message may be null, in which case an empty
                                    // string is reported.
                                    String msg = "";
                                    if (info.getMessage() != null){
                                        msg = info.getMessage().toString();
                                    }
                                    callBack.onError(info.getCode(),msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callBack.onError(response.code(), e.getMessage());
                            }
                        } else {
                            Log.e(TAG,HttpVolume.Login_User + "，response，code："+ response.code() + "，Info:" +response.message());
                            callBack.onError(response.code(), response.message());

                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        baseActivity.loadingDialog.dismiss();
                        Log.e(TAG,HttpVolume.Login_User + "，onError，code："+ response.code() + "，Info:" +response.message());
                        // -1 gets the localized network-error text; other failures pass the
                        // library message.
                        if (response.code() == -1) {
                            String msg = DemoApplication.getInstance().getString(R.string.wangluo_yichang);
                            callBack.onError(response.code(), msg);
                        } else {
                            callBack.onError(response.code(), response.message());

                        }
                    }
                });
    }

    /**
     * 退出用户
     *
     * @param baseActivity
     * @param callBack
     */
    public void logoutUser(BaseActivity baseActivity, HttpHelperCallBack callBack) {
        // Only this method accepts a null activity, so every dialog use in it is guarded.
        if (baseActivity !=null){
            baseActivity.loadingDialog.show();
        }


        String [] signParams =  HttpVolume.getHttpParameter();

        OkGo.<String>post(HttpVolume.Logout_User)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT)
                .headers("Authorization","Bearer " + HttpVolume.Access_Token)
                .headers("Nonce",signParams[0])
                .headers("Signature", signParams[1])
                .headers("TimeStamp",signParams[2])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (baseActivity !=null){
                            baseActivity.loadingDialog.dismiss();
                        }
                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.body());
                                Log.e(TAG,HttpVolume.Logout_User + "，onSuccess，Info:" +object);
                                int code = object.optInt("Code");
                                String msg = object.optString("Message");
                                String data = object.optString("Data");

                                /**
                                 * Code	整数	1-成功，其他-失败
                                 * Message	字符串	失败时的信息提示
                                 */
                                if (code ==1){
                                    // As in the other account calls, Code 1 alone counts as
                                    // success.
                                    callBack.onSuccess(code,msg);
                                }else{
                                    callBack.onError(code,msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callBack.onError(response.code(), e.getMessage());
                            }
                        } else {
                            Log.e(TAG,HttpVolume.Logout_User + "，response，code："+ response.code() + "，Info:" +response.message());
                            callBack.onError(response.code(), response.message());

                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (baseActivity !=null){
                            baseActivity.loadingDialog.dismiss();
                        }
                        Log.e(TAG,HttpVolume.Logout_User + "，onError，code："+ response.code() + "，Info:" +response.message());
                        if (response.code() == -1) {
                            String msg = DemoApplication.getInstance().getString(R.string.wangluo_yichang);
                            callBack.onError(response.code(), msg);
                        } else {
                            callBack.onError(response.code(), response.message());

                        }
                    }
                });
    }



    /**
     * No signing headers and no loading dialog are used here, and baseActivity is not touched.
     */
    public void getFirmwareInfo(BaseActivity baseActivity, HttpHelperCallBack callBack) {

        OkGo.<String>get(HttpVolume.Get_Firmware_Info)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {

                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.body());
                                String data = object.optString("result");
                                // Boolean.valueOf is true only for the text "true" in any case, so
                                // a missing status counts as failure.
                                boolean status = Boolean.valueOf(object.optString("status"));

                                // The result object is mapped before status is checked, but it is
                                // delivered only on success.
                                FirmwareInfo info = new Gson().fromJson(data, FirmwareInfo.class);

                                if (status) {
                                    // Success is reported with code 0, unlike the account calls,
                                    // which pass 1.
                                    callBack.onSuccess(0,info);
                                } else {
                                    callBack.onError(response.code(), object.optString("msg"));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callBack.onError(response.code(), e.getMessage());
                            }
                        } else {
                            callBack.onError(response.code(), response.message());
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {

                        // Same -1 handling as the account calls, with no dialog to dismiss.
                        if (response.code() == -1) {
                            callBack.onError(response.code(), DemoApplication.getInstance().getString(R.string.wangluo_yichang));
                        } else {
                            callBack.onError(response.code(), response.message());
                        }
                    }
                });
    }




}
