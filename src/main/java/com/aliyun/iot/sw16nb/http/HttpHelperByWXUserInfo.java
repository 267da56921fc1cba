/*
 * Calls the WeChat OAuth endpoints to exchange a code for a token, refresh a token and look up
 * user info, each as an asynchronous OkGo GET. The outcome is reported through HttpHelperCallBack.
 * The base address comes from the sw16.wechat system property and falls back to the public WeChat
 * API host. Each request is tagged with this helper and stored under a fixed cache key for its
 * method. A non-200 status goes to onError with the HTTP code and message, and a body that is not
 * JSON goes to onError with -999. Only getAccessToken hands a parsed object to onSuccess; the
 * other two pass an empty string.
 */
package com.aliyun.iot.sw16nb.http;

import android.util.Log;

import com.aliyun.iot.sw16nb.data.ResultWXTokenInfo;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelperByWXUserInfo {
    private static HttpHelperByWXUserInfo helper;
    private String TAG = "HttpHelperByWXUserInfo";
    /**
     * Set only inside getInstance, so getAccessToken can parse only when the instance was obtained
     * there.
     */
    private static Gson gsonInfo;

    /**
     * Creates the instance and the shared Gson on the first call, then returns that same instance
     * on later calls.
     */
    public static HttpHelperByWXUserInfo getInstance() {
        if (helper == null) {
            helper = new HttpHelperByWXUserInfo();
            gsonInfo = new Gson();
        }
        return helper;
    }


    /**
     * appid, secret and code are appended to the query string as given.
     */
    public void getAccessToken(String appid,String secret, String code, final HttpHelperCallBack httpHelperCallBack) {
        String uri = System.getProperty("sw16.wechat", "https://api.weixin.qq.com") + "/sns/oauth2/access_token?appid=" + appid + "&secret=" + secret + "&code=" + code + "&grant_type=authorization_code";
        GetRequest getRequest = OkGo.get(uri).tag(this);
        // The cache key is the same for every call of this method, whatever code is passed.
        getRequest.cacheKey("getAccessToken").cacheMode(CacheMode.DEFAULT).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200) {
                    Log.e(TAG, "getAccessToken" + ",onSuccess");
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        // The body is searched as text for errcode. When it is found, errcode and
                        // errmsg go to onError, with optInt giving 0 and optString an empty string
                        // for an absent field.
                        if (response.body().indexOf("errcode") >= 0) {
                            int ercode = jsonObject.optInt("errcode");
                            String erMess = jsonObject.optString("errmsg");
                            httpHelperCallBack.onError(ercode, erMess);
                        } else {
                            // Without errcode, the whole body is mapped to ResultWXTokenInfo and
                            // passed on with state 0.
                            ResultWXTokenInfo resultWXTokenInfo = gsonInfo.fromJson(response.body(), ResultWXTokenInfo.class);
                            httpHelperCallBack.onSuccess(0, resultWXTokenInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        httpHelperCallBack.onError(-999, e.getMessage());
                    }

                } else {
                    Log.e(TAG, "getAccessToken" + ",response,code:" + response.code() + "，Info:" + response.message());
                    httpHelperCallBack.onError(response.code(), response.message());
                }
            }
        });

    }

    public void refreshToken(String appid,String refreshToken,  final HttpHelperCallBack httpHelperCallBack) {
        String uri = System.getProperty("sw16.wechat", "https://api.weixin.qq.com") + "/sns/oauth2/refresh_token?appid=" + appid + "&grant_type=refresh_token&refresh_token="+refreshToken;
        GetRequest getRequest = OkGo.get(uri).tag(this);
        getRequest.cacheKey("refreshToken").cacheMode(CacheMode.DEFAULT).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200) {
                    try {
                        // The body is parsed only to confirm it is JSON. Its contents are not
                        // passed on.
                        JSONObject jsonObject = new JSONObject(response.body());
                        Log.e(TAG, "refreshToken" + ",onSuccess");
                        httpHelperCallBack.onSuccess(0, "");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        httpHelperCallBack.onError(-999, e.getMessage());
                    }

                } else {
                    Log.e(TAG, "refreshToken" + ",response,code:" + response.code() + "，Info:" + response.message());
                    httpHelperCallBack.onError(response.code(), response.message());
                }
            }
        });

    }

    public void getUserInfoByToken(String access_token, String openid,  final HttpHelperCallBack httpHelperCallBack) {
        String uri = System.getProperty("sw16.wechat", "https://api.weixin.qq.com") + "/sns/userinfo?access_token="+access_token+"&openid="+openid;
        GetRequest getRequest = OkGo.get(uri).tag(this);
        getRequest.cacheKey("getUserInfoByToken").cacheMode(CacheMode.DEFAULT).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200) {
                    try {
                        // The parsed user data is logged, but the callback receives only an empty
                        // string.
                        JSONObject jsonObject = new JSONObject(response.body());
                        Log.e(TAG, "getUserInfoByToken" + ",onSuccess，Info:" + jsonObject);
                        httpHelperCallBack.onSuccess(0, "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        httpHelperCallBack.onError(-999, e.getMessage());
                    }

                } else {
                    Log.e(TAG, "getUserInfoByToken" + ",response,code:" + response.code() + "，Info:" + response.message());
                    httpHelperCallBack.onError(response.code(), response.message());
                }
            }
        });

    }

    /**
     * onSuccess is always called with state 0. onError gets an HTTP status, a WeChat errcode or
     * -999.
     */
    public interface HttpHelperCallBack {
        public void onSuccess(int state, Object object);

        public void onError(int state, String message);
    }
}
