/*
 * Sends the app's account and device requests and turns each JSON reply into a call on a
 * HttpHelperCallBack: usually onSuccess(1, payload), or onError with -1 or a server code and a
 * message. Each public method builds an HttpParams set and sends it with HttpUtil.get;
 * updateSortNum instead sends a JSON body with HttpUtil.post. When a BaseActivity is given, most
 * methods show its loadingDialog before the request and dismiss it in both callbacks.
 * loginUserInfo, loginWXIDInfo and getWXBindUserId store the returned token in
 * BaseServiceData.strUserLoginToken, and the device and account calls read it from there, so one
 * of those logins has to succeed first. getHttpParameter and getSha1 build the nonce, timestamp
 * and signature that loginWXIDInfo sends.
 */
package com.aliyun.iot.sw16nb.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.aliyun.iot.gicisky.service.BaseServiceData;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.sw16nb.BaseActivity;
import com.aliyun.iot.sw16nb.data.NBDeviceInfo;
import com.aliyun.iot.sw16nb.https.HttpHelperByUser;
import com.elvitix.hlksw16nb.R;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtl {
    /**
     * Only getSmsCode, updateSortNum and getHttpParameter log under this tag; the other methods
     * pass their own literal tag strings.
     */
    private static String TAG = "HttpUtl";
    /**
     * Created lazily by getInstance. An instance has no fields of its own, so the only state the
     * calls share is the static token in BaseServiceData.
     */
    private static HttpUtl httpUtl;

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static HttpUtl getInstance() {

        if (httpUtl == null) {
            httpUtl = new HttpUtl();
        }
        return httpUtl;

    }

    /**
     * Registers an account with a password. userName must be non-null because its length is read.
     * It is padded to 16 characters and sent as userID, together with password and productid. On
     * status true the callback gets onSuccess(1, ""). Otherwise onError gets the server's result
     * code, and the message is the yonghu_yicunzai string for code 105 or the server msg for any
     * other code.
     */
    public void registerUserInfo(
            final BaseActivity baseActivity,
            String userName,
            String passWord,
            HttpHelperByUser.HttpHelperCallBack httpHelper) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();

        final String url = ProtocolHttpUtl.getRegisterUserUrl();

        Log.e("HttpUtl", "registerUserInfo，url===" + url);
        int userNameLength = userName.length();
        String userNameB = "";
        // Appends one '0' for each character the name is short of 16. A 3-character name gets 13
        // zeros and becomes 16 characters long. A name of 16 or more characters gets no zeros and
        // is not truncated.
        for (int i = userNameLength; i < 16; i++) {
            userNameB += "0";
        }

        final HttpParams httpParams = new HttpParams();
        httpParams.put("userID", userName + userNameB);
        httpParams.put("password", passWord);
        httpParams.put("productid", "YOUR_PRODUCT_ID");

        // The request completes asynchronously, so the loadingDialog shown above is dismissed
        // inside both onSuccess and onError. Code placed after this call runs before any reply
        // arrives.
        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();

                // Only an HTTP 200 reply is parsed; any other code reaching onSuccess produces no
                // callback.
                if (response.code() == 200) {

                    String s = response.body();
                    Log.e("HTTPUtl", "registerUserInfo请求成功！" + s);
                    try {
                        JSONObject object = new JSONObject(s);
                        boolean status = object.optBoolean("status");
                        String msg = object.optString("msg");
                        if (status) {
                            httpHelper.onSuccess(1, "");

                        } else {
                            int result = object.optInt("result");
                            String str = "";
                            // Result 105 is the only code given a local string resource here;
                            // every other code keeps the server's msg text.
                            if (result == 105) {
                                str = DemoApplication.getInstance().getString(R.string.yonghu_yicunzai);
                            } else {
                                str = msg;
                            }
                            httpHelper.onError(result, str);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                httpHelper.onError(-1, response.getException().toString());
            }


        });
    }


    /**
     * Logs in with the padded userID and userPswd. On status true, the reply's result field is the
     * token itself, as text. It is stored in BaseServiceData.strUserLoginToken and also passed to
     * onSuccess. On status false, the result field is a numeric code, passed to onError with the
     * server msg.
     */
    public void loginUserInfo(final BaseActivity baseActivity,
                              final String userName,
                              String passWord,
                              HttpHelperByUser.HttpHelperCallBack httpHelper,
                              Handler mHandler) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();
        final String url = ProtocolHttpUtl.getLoginUserUrl();

        Log.e("HttpUtl", "loginUserInfo，url===" + url);

        int userNameLength = userName.length();
        String userNameB = "";
        for (int i = userNameLength; i < 16; i++) {
            userNameB += "0";
        }


        final HttpParams httpParams = new HttpParams();
        httpParams.put("userID", userName + userNameB);
        httpParams.put("userPswd", passWord);

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                String s = response.body();

                Log.e("HTTPUtl", "loginUserInfo请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean status = object.optBoolean("status");
                    String msg = object.optString("msg");

                    // This read comes before status is checked. On success the field holds the
                    // token text, so optInt gives 0 unless that text is numeric, and only the
                    // failure branch uses this number.
                    int result = object.optInt("result");
                    if (status) {
                        String strToken = object.optString("result");

                        Message message = new Message();
                        message.what = ProtocolHttpUtl.HTTP_RESPONSE_LOGIN_OK;

                        Bundle bundle = new Bundle();
                        bundle.putString("userName", userName);
                        bundle.putString("strToken", strToken);
                        message.obj = bundle;
                        // Every token-bearing call in this class reads this field, such as
                        // getBindDeviceList and setSubDevice. Each successful login overwrites the
                        // previous token.
                        BaseServiceData.strUserLoginToken = strToken;
                        httpHelper.onSuccess(1, strToken);

                    } else {
                        httpHelper.onError(result, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Sets a new password for the padded user name, sent under the key uid rather than userID.
     * Every status false reply becomes onError(-1) with the yonghu_bucunzai string, whatever msg
     * the server returned. A body that is not valid JSON is reported with the parse exception's
     * message.
     */
    public void updateAppUserPwd(final BaseActivity baseActivity, final String userName,
                                 String passWord, HttpHelperByUser.HttpHelperCallBack httpHelper,
                                 Handler mHandler) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();
        String url = ProtocolHttpUtl.getUpdateAppUserPwd();

        Log.e("HttpUtl", "updateAppUserPwd，url===" + url);

        int userNameLength = userName.length();
        String userNameB = "";
        for (int i = userNameLength; i < 16; i++) {
            userNameB += "0";
        }


        HttpParams httpParams = new HttpParams();
        // This endpoint takes the id under uid, as updateAppUserPwdToCode does; the login and
        // registration calls use userID.
        httpParams.put("uid", userName + userNameB);
        httpParams.put("userPswd", passWord);

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                String s = response.body();

                Log.e("HTTPUtl", "updateAppUserPwd " + "请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean status = object.optBoolean("status");
                    String msg = object.optString("msg");

                    if (status) {
                        httpHelper.onSuccess(1, "");
                    } else {
                        httpHelper.onError(-1, DemoApplication.getInstance().getString(R.string.yonghu_bucunzai));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    httpHelper.onError(-1, e.getMessage());
                }
            }
        });


    }

    /**
     * Fetches the devices bound to the current token's user. On status true, each element of the
     * result array becomes an NBDeviceInfo, and the whole list is passed to onSuccess(1, list); an
     * empty array gives an empty list. On status false the server msg goes to onError(-1). A
     * missing result array or bad JSON lands in the catch, which reports onError(-1) with the
     * exception's message.
     */
    public void getBindDeviceList(final BaseActivity baseActivity, HttpHelperByUser.HttpHelperCallBack httpHelper) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();
        String url = ProtocolHttpUtl.getBindDeviceListUrl();

        Log.e("HttpUtl", "getBindDeviceList，url===" + url);

        final HttpParams httpParams = new HttpParams();
        // The token comes from the last successful login. If no login has run, whatever value the
        // static field holds is sent.
        httpParams.put("userToken", BaseServiceData.strUserLoginToken);
        httpParams.put("productid", "YOUR_PRODUCT_ID");

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {

                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                String s = response.body();

                Log.e("HTTPUtl", "getBindDeviceList请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    String msg = object.optString("msg");

                    boolean status = object.optBoolean("status");
                    if (status) {
                        JSONArray jsonArray = object.optJSONArray("result");
                        List<NBDeviceInfo> deviceInfoList = new ArrayList<>();
                        // Any field missing from an entry falls back to a default: mac and macName
                        // to "", and id, sortNum and status to 0. A partial entry therefore still
                        // yields a device object.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String macName = jsonObject.optString("macName", "");
                            String mac = jsonObject.optString("mac", "");
                            int id = jsonObject.optInt("id");
                            int sortNum = jsonObject.optInt("sortNum");
                            // The status of each entry becomes the device's IState; it is separate
                            // from the top-level status flag checked above.
                            int state = jsonObject.optInt("status");
                            NBDeviceInfo deviceInfo = new NBDeviceInfo(mac);
                            deviceInfo.setIState(state);
                            deviceInfo.setStrName(macName);
                            deviceInfo.setId(id);
                            deviceInfo.setSortNum(sortNum);

                            deviceInfoList.add(deviceInfo);
                        }
                        httpHelper.onSuccess(1, deviceInfoList);

                    } else {
                        httpHelper.onError(-1, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    httpHelper.onError(-1, e.getMessage());
                }
            }
        });


    }

    /**
     * Binds a device to the logged-in user. The id is upper-cased only in the request; onSuccess
     * receives subDeviceId exactly as the caller passed it.
     */
    public void setSubDevice(final BaseActivity baseActivity, final String subDeviceId, final HttpHelperByUser.HttpHelperCallBack httpHelper) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();
        String url = ProtocolHttpUtl.subDeviceUrl();
        Log.e("HttpUtl", "setSubDevice，url===" + url);
        HttpParams httpParams = new HttpParams();
        httpParams.put("userToken", BaseServiceData.strUserLoginToken);
        httpParams.put("deviceID", subDeviceId.toUpperCase());
        httpParams.put("productid", "YOUR_PRODUCT_ID");

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                String s = response.body();
                Log.e("HTTPUtl", "setSubDevice请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean status = object.optBoolean("status");
                    String msg = object.optString("msg");

                    if (status) {
                        //绑定成功
                        httpHelper.onSuccess(1, subDeviceId);
                    } else {
                        int result = object.optInt("result");
                        // A refused reply whose result is 113 is handled exactly like status true,
                        // so the caller gets onSuccess(1, subDeviceId). Any other result code goes
                        // to onError with the server msg.
                        if (result == 113) {
                            httpHelper.onSuccess(1, subDeviceId);
                        } else {
                            httpHelper.onError(result, msg);
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    httpHelper.onError(-1, e.getMessage());
                }
            }
        });
    }

    /**
     * Renames a device identified by its upper-cased MAC, sending the current token and productid.
     * On success, onSuccess receives deviceMac as passed in, not upper-cased. On failure, onError
     * receives the server's result code and msg.
     */
    public void setDevName(final BaseActivity baseActivity, final String deviceMac, String deviceName, final HttpHelperByUser.HttpHelperCallBack httpHelper) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();
        final String url = ProtocolHttpUtl.getEditmacName();
        Log.e("HttpUtl", "setDevName，url===" + url);
        HttpParams httpParams = new HttpParams();
        httpParams.put("userToken", BaseServiceData.strUserLoginToken);
        httpParams.put("mac", deviceMac.toUpperCase());
        httpParams.put("macName", deviceName);
        httpParams.put("productid", "YOUR_PRODUCT_ID");

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                String s = response.body();

                Log.e("HTTPUtl", "setDevName " + "请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean status = object.optBoolean("status");
                    String msg = object.optString("msg");

                    if (status) {
                        httpHelper.onSuccess(1, deviceMac);
                    } else {
                        int result = object.optInt("result");
                        httpHelper.onError(result, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    httpHelper.onError(-1, e.getMessage());
                }
            }
        });

    }

    /**
     * Removes a device binding for the current token, sending devMac under deviceID exactly as
     * given. On success, onSuccess receives devMac. Every status false reply reports code -1 with
     * the server msg, not the server's result code.
     */
    public void unBindDevice(final BaseActivity baseActivity, final String devMac, final HttpHelperByUser.HttpHelperCallBack httpHelper) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();
        final String url = ProtocolHttpUtl.unBindDeviceUrl();
        Log.e("HttpUtl", "unBindDevice，url===" + url);
        HttpParams httpParams = new HttpParams();
        httpParams.put("userToken", BaseServiceData.strUserLoginToken);
        httpParams.put("deviceID", devMac);
        httpParams.put("productid", "YOUR_PRODUCT_ID");

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                String s = response.body();

                Log.e("HTTPUtl", "unBindDevice" + "请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean status = object.optBoolean("status");
                    String msg = object.optString("msg");

                    if (status) {
                        httpHelper.onSuccess(1, devMac);
                    } else {
                        httpHelper.onError(-1, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    httpHelper.onError(-1, e.getMessage());
                }
            }
        });

    }

    /**
     * 添加设备到服务器数据库中
     */
    public void addDeviceToServer(BaseActivity baseActivity, final String deviceId, HttpHelperByUser.HttpHelperCallBack httpHelper) {
        // This reply is judged by a success field rather than status, and the product value goes
        // under pid rather than productid. The method does not show the loading dialog itself.
        final String url = ProtocolHttpUtl.getAddDeviceToDB();
        Log.e("HttpUtl", "addDeviceToServer，url===" + url);
        HttpParams httpParams = new HttpParams();
        httpParams.put("mac", deviceId);
        httpParams.put("userToken", BaseServiceData.strUserLoginToken);
        // authCode is sent as a fixed literal, whatever device is being added.
        httpParams.put("authCode", "888888");
        httpParams.put("pid", "YOUR_PRODUCT_ID");
        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                String s = response.body();

                Log.e("HTTPUtl", "addDeviceToServer" + "请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    // optBoolean returns false when the success key is absent, so a reply that
                    // carries only status is reported through onError.
                    boolean success = object.optBoolean("success");
                    String msg = object.optString("msg");
                    if (success) {
                        httpHelper.onSuccess(1, deviceId);
                    } else {
                        httpHelper.onError(-1, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Logs in with openid and unionid, signed with the nonce, signature and timestamp from
     * getHttpParameter. On status true, the result object supplies token and userID, and the token
     * is stored in BaseServiceData.strUserLoginToken. onSuccess then receives a Message whose what
     * is HTTP_RESPONSE_LOGIN_OK and whose obj is a Bundle with the keys userName and strToken.
     */
    public void loginWXIDInfo(final BaseActivity baseActivity, final String openId,
                              final String unionid, final String userID,
                              final HttpHelperByUser.HttpHelperCallBack httpHelper, Handler mHandler) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();
        String url = ProtocolHttpUtl.getLoginWXUrl();

        // The three puts below rely on the order getHttpParameter returns: index 0 is the nonce, 1
        // the signature and 2 the timestamp.
        String[] strings = getHttpParameter();

        Log.e("HttpUtl", "loginWXIDInfo，url===" + url);

        HttpParams httpParams = new HttpParams();
        httpParams.put("openid", openId);
        httpParams.put("unionid", unionid);
        httpParams.put("nonce", strings[0]);
        httpParams.put("signature", strings[1]);
        httpParams.put("timestamp", strings[2]);
        // userID is optional here: with null, the request carries only the id and signing
        // parameters.
        if (userID != null)
            httpParams.put("userID", userID);
        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                String s = response.body();

                Log.e("HTTPUtl", "loginWXIDInfo" + "请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean status = object.optBoolean("status");
                    String msg = object.optString("msg");

                    // On success result is a JSON object, read separately below with
                    // optJSONObject. This int serves only as the error code when status is false,
                    // and it is 0 if the field is not a number.
                    int result = object.optInt("result");
                    if (status) {


                        // The Bundle's userName comes from this server reply, not from a caller
                        // argument, because the request may have no userID.
                        JSONObject jsonObject = object.optJSONObject("result");
                        String strToken = jsonObject.optString("token");
                        String userAccount = jsonObject.optString("userID");
                        Message message = new Message();
                        message.what = ProtocolHttpUtl.HTTP_RESPONSE_LOGIN_OK;

                        Bundle bundle = new Bundle();
                        bundle.putString("userName", userAccount);
                        bundle.putString("strToken", strToken);
                        message.obj = bundle;
                        BaseServiceData.strUserLoginToken = strToken;
                        httpHelper.onSuccess(1, message);

                    } else {
                        httpHelper.onError(result, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests an SMS code for the padded userName. baseActivity is used without a null check in
     * this method and both callbacks, so callers must pass one. sendType and userType are sent as
     * given.
     */
    public void getSmsCode(BaseActivity baseActivity, String userName, String sendType, String userType, HttpHelperByUser.HttpHelperCallBack httpHelperCallBack) {
        baseActivity.loadingDialog.show();
        final String url = ProtocolHttpUtl.getPhoneValidation();

        Log.e(TAG, "getSmsCode，url===" + url);

        int userNameLength = userName.length();
        String userNameB = "";
        for (int i = userNameLength; i < 16; i++) {
            userNameB += "0";
        }

        userName = userName + userNameB;

        final HttpParams httpParams = new HttpParams();
        httpParams.put("userID", userName);

        httpParams.put("sendType", sendType);
        httpParams.put("userType", userType);

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                baseActivity.loadingDialog.dismiss();
                Log.e(TAG, url + "，onError，code：" + response.code() + "，Info:" + response.message());
                // A response code of -1 is reported with the wangluo_yichang string. Any other
                // code passes the response's own message through.
                if (response.code() == -1) {
                    httpHelperCallBack.onError(response.code(), DemoApplication.getInstance().getString(R.string.wangluo_yichang));
                } else {
                    httpHelperCallBack.onError(response.code(), response.message());
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                baseActivity.loadingDialog.dismiss();


                // This reply is read with the keys Code, Message and Data, alongside status and
                // result. Code defaults to 0 when absent. That value, not the fixed 1 used
                // elsewhere, is what both onSuccess and onError receive here.
                if (response.code() == 200) {
                    try {
                        JSONObject result = new JSONObject(response.body());
                        Log.e(TAG, url + "，onSuccess，Info:" + result);
                        int code = result.optInt("Code");
                        String message = result.optString("Message");
                        String data = result.optString("Data");
                        String errorResult = result.optString("result");

                        boolean status = result.optBoolean("status");

                        if (status) {
                            httpHelperCallBack.onSuccess(code, message);
                        } else {
                            // result is compared as text here. Each of the three listed values
                            // swaps the server's Message for a local string resource; any other
                            // value keeps the server Message.
                            if (errorResult.equals("226")) {
                                message = DemoApplication.getInstance().getString(R.string.zhanghao_yiyou);
                            }
                            if (errorResult.equals("109")) {
                                message = DemoApplication.getInstance().getString(R.string.canshu_cuowu);
                            }
                            if (errorResult.equals("224")) {
                                message = DemoApplication.getInstance().getString(R.string.zhanghao_cuowu);
                            }
                            httpHelperCallBack.onError(code, message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        httpHelperCallBack.onError(response.code(), e.getMessage());
                    }

                } else {
                    // A reply that reached onSuccess with a code other than 200 is passed on with
                    // its HTTP code and message.
                    Log.e(TAG, url + "，response，code：" + response.code() + "，Info:" + response.message());
                    httpHelperCallBack.onError(response.code(), response.message());
                }


            }
        });

    }


    /**
     * Registers with an SMS code. userType must be non-null because equals is called on it. Only
     * the value "phone" triggers the 16-character zero padding, so other account types are sent
     * exactly as typed. Reply handling matches registerUserInfo, including the mapping of result
     * 105 to yonghu_yicunzai.
     */
    public void registerUserInfoToCode(
            final BaseActivity baseActivity,
            String userName,
            String passWord,
            String smsCode,
            String userType,
            HttpHelperByUser.HttpHelperCallBack httpHelper) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();

        final String url = ProtocolHttpUtl.getUserRegisterToCode();

        Log.e("HttpUtl", "registerUserInfoToCode，url===" + url);

        String userNameB = "";
        // For a phone account with a 16-character number no zeros are added, and a non-phone
        // userType always sends userName unchanged.
        if (userType.equals("phone")) {
            int userNameLength = userName.length();
            for (int i = userNameLength; i < 16; i++) {
                userNameB += "0";
            }
        }

        final HttpParams httpParams = new HttpParams();
        httpParams.put("userID", userName + userNameB);
        httpParams.put("userPswd", passWord);
        httpParams.put("productid", "YOUR_PRODUCT_ID");

        httpParams.put("smsCode", smsCode);
        httpParams.put("userType", userType);

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();

                if (response.code() == 200) {

                    String s = response.body();
                    Log.e("HTTPUtl", "registerUserInfoToCode请求成功！" + s);
                    try {
                        JSONObject object = new JSONObject(s);
                        boolean status = object.optBoolean("status");
                        String msg = object.optString("msg");
                        if (status) {
                            httpHelper.onSuccess(1, "");

                        } else {
                            int result = object.optInt("result");
                            String str = "";
                            if (result == 105) {
                                str = DemoApplication.getInstance().getString(R.string.yonghu_yicunzai);
                            } else {
                                str = msg;
                            }
                            httpHelper.onError(result, str);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                httpHelper.onError(-1, response.getException().toString());
            }


        });
    }

    /**
     * Resets a password using an SMS code. The id is padded only for "phone" and goes under uid.
     * Every status false reply becomes onError(-1) with the yonghu_bucunzai string, and bad JSON
     * reports the exception's message.
     */
    public void updateAppUserPwdToCode(final BaseActivity baseActivity, final String userName,
                                       String passWord, String smsCode, String userType,
                                       HttpHelperByUser.HttpHelperCallBack httpHelper,
                                       Handler mHandler) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();
        String url = ProtocolHttpUtl.getUpdateAppUserPwdToCode();
        Log.e("HttpUtl", "updateAppUserPwdToCode，url===" + url);

        String userNameB = "";
        // Putting the constant first lets userType be null; a null or non-phone type gets no
        // padding and no exception.
        if ("phone".equals(userType)) {
            int userNameLength = userName.length();

            for (int i = userNameLength; i < 16; i++) {
                userNameB += "0";
            }
        }

        HttpParams httpParams = new HttpParams();
        httpParams.put("uid", userName + userNameB);
        httpParams.put("userPswd", passWord);

        httpParams.put("smsCode", smsCode);
        httpParams.put("userType", userType);

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                String s = response.body();

                Log.e("HTTPUtl", "updateAppUserPwdToCode " + "请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean status = object.optBoolean("status");
                    String msg = object.optString("msg");

                    if (status) {
                        httpHelper.onSuccess(1, "");
                    } else {
                        httpHelper.onError(-1, DemoApplication.getInstance().getString(R.string.yonghu_bucunzai));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    httpHelper.onError(-1, e.getMessage());
                }
            }
        });


    }

    /**
     * Sends the device order as a POST body rather than as query parameters. The body is a JSON
     * object with the current token and the caller's array under deviceList. httpParams stays
     * empty, no dialog is involved, and the array's contents are not checked here.
     */
    public void updateSortNum(JSONArray jsonArray, HttpHelperByUser.HttpHelperCallBack httpHelper) {
        String url = ProtocolHttpUtl.getUpdateSortNum();
        Log.e("HttpUtl", "updateSortNum，url===" + url);
        HttpParams httpParams = new HttpParams();
        JSONObject jsonObjectNew = new JSONObject();

        try {
            jsonObjectNew.put("userToken", BaseServiceData.strUserLoginToken);
            // The caller's JSONArray is nested as it stands, so changes made to it before toString
            // runs below appear in the body.
            jsonObjectNew.put("deviceList", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "updateSortNum: " + jsonObjectNew.toString());
        HttpUtil.post(url, httpParams, jsonObjectNew.toString(), new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                Log.e("HTTPUtl", "updateSortNum:" + "请求失败！" + response.getException().toString() + " 错误码=" + response.code());
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {

                String s = response.body();

                Log.e("HTTPUtl", "updateSortNum:" + "请求成功！" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean status = jsonObject.optBoolean("status");
                    if (status) {
                        httpHelper.onSuccess(1, "");
                    } else {
                        // a successful response carries no exception, report the server message instead
                        httpHelper.onError(-1, jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    httpHelper.onError(-1, e.getMessage());
                }
            }
        });
    }

    /**
     * Renames a device by its numeric id rather than by MAC. sortDev is sent as id and handed back
     * unchanged to onSuccess on status true; status false reports -1 with the server msg.
     */
    public void updateMacName(BaseActivity baseActivity, int sortDev, String devName, HttpHelperByUser.HttpHelperCallBack httpHelper) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();
        String url = ProtocolHttpUtl.getUpdateMacName();
        Log.e("HttpUtl", "updateMacName，url===" + url);
        HttpParams httpParams = new HttpParams();
        httpParams.put("userToken", BaseServiceData.strUserLoginToken);
        httpParams.put("productid", "YOUR_PRODUCT_ID");
        // HttpParams takes the int directly here; every other parameter in this class is a String.
        httpParams.put("id", sortDev);
        httpParams.put("macName", devName);

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                String s = response.body();

                Log.e("HTTPUtl", "updateMacName" + "请求成功！" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean status = jsonObject.optBoolean("status");
                    if (status) {
                        httpHelper.onSuccess(1, sortDev);
                    } else {
                        // a successful response carries no exception, report the server message instead
                        httpHelper.onError(-1, jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    httpHelper.onError(-1, e.getMessage());
                }
            }
        });
    }

    /**
     * Links openid and unionid to the account named by userID, checked with smsCode. userID is
     * padded to 16 characters only when userType equals "phone", and must be non-null in that
     * case. Success handling mirrors loginWXIDInfo: the token is stored in BaseServiceData, and
     * onSuccess receives a Message carrying a Bundle with userName and strToken. Unlike
     * loginWXIDInfo, this request carries no nonce, signature or timestamp.
     */
    public void getWXBindUserId(final BaseActivity baseActivity, final String openId,
                                final String unionid, String userID,
                                String smsCode, String userType,
                                final HttpHelperByUser.HttpHelperCallBack httpHelper, Handler mHandler) {
        if (baseActivity != null)
            baseActivity.loadingDialog.show();
        String url = ProtocolHttpUtl.getwxBindUserId();

        Log.e("HttpUtl", "getWXBindUserId，url===" + url);

        String userNameB = "";
        if ("phone".equals(userType)) {
            int userNameLength = userID.length();
            for (int i = userNameLength; i < 16; i++) {
                userNameB += "0";
            }
        }

        HttpParams httpParams = new HttpParams();
        httpParams.put("openid", openId);
        httpParams.put("unionid", unionid);
        // With a null userID and a userType other than "phone", the concatenation sends the text
        // "null".
        httpParams.put("userID", userID + userNameB);
        httpParams.put("userType", userType);
        httpParams.put("smsCode", smsCode);


        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                Log.e("HTTPUtl", "请求失败！" + response.getException().toString());
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (baseActivity != null)
                    baseActivity.loadingDialog.dismiss();
                String s = response.body();

                Log.e("HTTPUtl", "getWXBindUserId" + "请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean status = object.optBoolean("status");
                    String msg = object.optString("msg");

                    int result = object.optInt("result");
                    if (status) {


                        JSONObject jsonObject = object.optJSONObject("result");
                        String strToken = jsonObject.optString("token");
                        String userAccount = jsonObject.optString("userID");
                        Message message = new Message();
                        message.what = ProtocolHttpUtl.HTTP_RESPONSE_LOGIN_OK;

                        Bundle bundle = new Bundle();
                        bundle.putString("userName", userAccount);
                        bundle.putString("strToken", strToken);
                        message.obj = bundle;
                        BaseServiceData.strUserLoginToken = strToken;
                        httpHelper.onSuccess(1, message);

                    } else {
                        httpHelper.onError(result, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes the account behind the current token. No activity is passed, so no dialog is shown.
     * Status true gives onSuccess(1, ""), and status false gives the server msg with code -1.
     */
    public void deleteAccount(HttpHelperByUser.HttpHelperCallBack httpHelper) {
        String url = ProtocolHttpUtl.getDeleteAppUser();
        Log.e("HttpUtl", "deleteAccount，url===" + url);
        HttpParams httpParams = new HttpParams();
        httpParams.put("userToken", BaseServiceData.strUserLoginToken);
        httpParams.put("productid", "YOUR_PRODUCT_ID");

        HttpUtil.get(url, httpParams, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                Log.e("HTTPUtl", "deleteAccount" + "请求失败！" + response.getException().toString());
                httpHelper.onError(-1, response.getException().toString());
            }

            @Override
            public void onSuccess(Response<String> response) {
                String s = response.body();

                Log.e("HTTPUtl", "deleteAccount" + "请求成功！" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean status = object.optBoolean("status");
                    String msg = object.optString("msg");

                    if (status) {
                        httpHelper.onSuccess(1, "");
                    } else {
                        httpHelper.onError(-1, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the signing values for loginWXIDInfo and returns them as {nonce, signature,
     * timestamp}. The signature is the SHA-1 hex of the three parts sorted and joined, so the
     * server can repeat it from the same nonce, timestamp and shared token.
     */
    public static String[] getHttpParameter() {
        String[] strings = new String[3];
        Random random = new SecureRandom();
        // nextInt(9999) gives 0 to 9998, turned into decimal text with no leading zeros: for
        // example "7" or "4021".
        int i = random.nextInt(9999);
        String nonce = i + "";
        // The timestamp is in milliseconds, as a decimal string of the current
        // System.currentTimeMillis value.
        long timestamp = System.currentTimeMillis();
        String timestampStr = timestamp + "";
        String token = "YOUR_WX_TOKEN";
        String[] newStr = {timestampStr, nonce, token};
        // Sorting compares the strings character by character, not by numeric size. For example,
        // "42" sorts after "1234" because '4' is greater than '1'. The sorted parts are then
        // joined with no separator before hashing.
        Arrays.sort(newStr);
        StringBuffer stringBuffer = new StringBuffer();
        for (String string : newStr) {
            stringBuffer.append(string);
        }

        // If the SHA1 algorithm cannot be found, the exception is only printed and the signature
        // sent is an empty string.
        String s = "";
        try {
            s = getSha1(stringBuffer.toString().getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        strings[0] = nonce;
        strings[1] = s;
        strings[2] = timestampStr;
        for (String string : strings) {
            Log.e(TAG, "getHttpParameter: " + string);
        }
        return strings;
    }

    /**
     * sha1加密
     */
    public static String getSha1(byte[] datatreated) throws NoSuchAlgorithmException {
        MessageDigest md = null;
        // Looks up the digest by the name "SHA1"; if no provider offers it,
        // NoSuchAlgorithmException propagates to the caller. A SHA-1 digest is 20 bytes, which
        // becomes 40 hex characters below.
        md = MessageDigest.getInstance("SHA1");
        byte[] newdatatreated = md.digest(datatreated);
        StringBuffer hexstr = new StringBuffer();
        String shastr = null;
        for (int i = 0; i < newdatatreated.length; i++) {
            // Each byte is masked to 0 to 255 and 0x100 is added, so the hex text always has three
            // digits; dropping the first digit keeps a leading zero. For byte 0x0A: 10 + 256 =
            // 266, which is "10a", and substring(1) gives "0a". For byte -1: 255 + 256 = 511,
            // which is "1ff", giving "ff".
            hexstr.append(Integer.toString((newdatatreated[i] & 0xff) + 0x100, 16).substring(1));
        }
        shastr = hexstr.toString();
        return shastr;
    }

}
