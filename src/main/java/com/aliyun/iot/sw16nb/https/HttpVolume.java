/*
 * Holds the account endpoint URLs, the current access and refresh tokens with their expiry values
 * as shared static state, and the request signing used by HttpHelperByUser. getHttpParameter
 * builds a nonce, a millisecond timestamp and a SHA-1 signature over them for each request.
 * initAccessToken fills the token fields from a login result, and getNewToken replaces them
 * through the refresh endpoint once the access token's expiry time has passed. The token fields
 * are plain public statics, read and written from request callbacks.
 */
package com.aliyun.iot.sw16nb.https;

import android.util.Log;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpVolume {

    public static final String BASE_URL = "https://iot.vendor.example";
    public static final String Register_User = BASE_URL + "/api/V1/Account/Register";
    public static final String Find_Pwd = BASE_URL + "/api/V1/Account/RetrievePassword";
    public static final String Get_Code_SMS = BASE_URL + "/api/V1/Account/SendSms";
    public static final String Login_User = BASE_URL + "/api/V1/Account/Login";
    public static final String Logout_User = BASE_URL + "/api/V1/Account/Logout";
    public static final String Get_New_Token = BASE_URL + "/api/V1/Account/RefreshToken";
    /**
     * Sent as the bearer token on logout; empty until initAccessToken or getNewToken sets it.
     */
    public static String Access_Token = "";
    /**
     * Compared directly with System.currentTimeMillis, so the check only works if the server's
     * expiry uses that same unit.
     */
    public static long Access_Token_Time = 0;
    public static String Refresh_Toek = "";
    public static long Refresh_Toek_Time = 0;

    //获取版本信息
    public static final String Get_Firmware_Info = System.getProperty("sw16.firmware", "http://firmware.vendor.example:9191") + "/photoServer/apiv2/getFirmware?typeId=2";

    private static String TAG = "HttpVolume";


    //每次登录成功后，应该获取一下这个值。
    public static ResultLoginUserInfo nowLoginUserInfo;
    /**
     * Needs a result whose Data and Token are present, because each chained getter is dereferenced
     * without checks.
     */
    public static void initAccessToken(ResultLoginUserInfo info){
        nowLoginUserInfo = info;

        Access_Token = nowLoginUserInfo.getData().getToken().getAccessToken();
        Access_Token_Time = nowLoginUserInfo.getData().getToken().getAccessTokenUtcExpires();

        Refresh_Toek = nowLoginUserInfo.getData().getToken().getRefreshToken();
        Refresh_Toek_Time = nowLoginUserInfo.getData().getToken().getRefreshUtcExpires();

        Log.e(TAG,"onSuccess: 登录返回数据，initAccessToken:" +
                "\nAccess_Token_Time:" + Access_Token_Time +
                "\nRefresh_Toek_Time:" + Refresh_Toek_Time);
    }

    public static String[] getHttpParameter(){

        String nonce = "";
        // The nonce is an integer from 0 to 9998, sent as decimal text.
        int i=new SecureRandom().nextInt( 9999);

        nonce = i+"";
        String timeStamp = "";

        long curTime = System.currentTimeMillis();
        timeStamp = curTime +"";
        String version = "YOUR_SIGN_SECRET";

        String[] list = { nonce, timeStamp, version};
        //将字符串进行字典排序
        Arrays.sort(list);
        String arraySort = "";
        for (String strg : list) {
            arraySort = arraySort + strg;

        }

        // If SHA-1 is unavailable, qSign stays empty and an empty signature is returned.
        String  qSign = "";
        try {
            qSign = getSha1(arraySort.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }

        // The return order is nonce, signature, timestamp, not the sorted order; callers read
        // indices 0, 1 and 2 in that order.
        String [] signParams = {nonce,qSign,timeStamp};
        for (String param: signParams) {
            Log.e(TAG, "getHttpParameter: " +param );
        }
        return  signParams;

    }
    public static String getSha1(byte[] bfile) throws NoSuchAlgorithmException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA1");
        byte[] result = mDigest.digest(bfile);

        StringBuffer sb = new StringBuffer();
        for (int i = 0 ; i < result.length; i++)
        {
            // Adding 0x100 gives three hex digits, and substring(1) keeps the low two. For
            // example, 0x0a becomes "10a", which becomes "0a", so every byte yields exactly two
            // lowercase digits.
            sb.append(Integer.toString((result[i] & 0xff) + 0x100,16).substring(1));
        }
        return sb.toString();
    }
    /**
     * Returns null for null or empty input. Otherwise it returns two lowercase hex digits per
     * byte, adding a leading 0 to values below 0x10.
     */
    public static String bytesToHexString(byte[] bArr) {
        StringBuilder sb = new StringBuilder("");
        if (bArr == null || bArr.length <= 0) {
            return null;
        }
        for (int i = 0; i < bArr.length; i++) {
            int v = bArr[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }


    /**
     * True once the current time reaches Access_Token_Time; because the field starts at 0, this is
     * true before any login.
     */
    public static boolean isTimeOutByToken(){
        long curTime = System.currentTimeMillis();
        if (curTime >= Access_Token_Time){
            Log.e(TAG, "需要刷新token！");
            return true;
        }
        return false;
    }

    //获取最新token
    public static void getNewToken( GetNewTokenCallBack callBack){

        String [] signParams =  HttpVolume.getHttpParameter();
        long curTime = System.currentTimeMillis();
        // The request is made only after expiry. Otherwise the method returns without calling
        // either callback method, so callers should check isTimeOutByToken first.
        if (curTime >= Access_Token_Time) {
            Log.e(TAG, "正在获取新的token！");
            // Without a refresh token it fails at once with code -999.
            if ( Refresh_Toek == null || Refresh_Toek.equals("") ){
                callBack.onError(-999,"Refresh_Toek 为空！");
                return;
            }
            // Unlike the account calls, the signing values go as form parameters, and the request
            // is tagged with the application instance.
            OkGo.<String>post(HttpVolume.Get_New_Token)
                    .tag(DemoApplication.getInstance())
                    .cacheMode(CacheMode.DEFAULT)
                    .params("Nonce", signParams[0])
                    .params("Signature", signParams[1])
                    .params("TimeStamp", signParams[2])
                    .params("RefreshToken", Refresh_Toek)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            if (response.code() == 200) {
                                try {
                                    JSONObject object = new JSONObject(response.body());
                                    Log.e(TAG,"getNewToken,onSuccess");
                                    int code = object.optInt("Code");
                                    String msg = object.optString("Message");
                                    String data = object.optString("Data");

                                    /**
                                     * Code	整数	1-成功，其他-失败
                                     * Message	字符串	失败时的信息提示
                                     * Data	NULL：失败时无此数据，成功时返回用户及Token信息
                                     */
                                    if (code ==1){
                                        // optString returned Data as JSON text, so it is parsed
                                        // again to reach Token.
                                        JSONObject jo1 = new JSONObject(data);
                                        String authCode = jo1.optString("AuthCode");
                                        JSONObject jo2 = jo1.optJSONObject("Token");
                                        String accessToken = jo2.optString("AccessToken");
                                        long accessTokenUtcExpires = jo2.optLong("AccessTokenUtcExpires");
                                        String refreshToken = jo2.optString("RefreshToken");
                                        long refreshUtcExpires = jo2.optLong("RefreshUtcExpires");
                                        int uType = jo1.optInt("UType");
                                        int appSkin = jo1.optInt("AppSkin");

                                        // All four token fields are replaced, so later calls use
                                        // the new access token.
                                        HttpVolume.Access_Token = accessToken;
                                        HttpVolume.Access_Token_Time = accessTokenUtcExpires;
                                        HttpVolume.Refresh_Toek = refreshToken;
                                        HttpVolume.Refresh_Toek_Time = refreshUtcExpires;
                                        callBack.onSuccess(code,"");
                                    }else{
                                        // Reports the HTTP status with "code,message" text, for
                                        // example "3,text" for server Code 3.
                                        callBack.onError(response.code(), code + "," + msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callBack.onError(response.code(), e.getMessage().toString());
                                }
                            } else {
                                Log.e(TAG,"queryTempbyWeek,response,code:"+response.code() + "，Info:" +response.message());
                                callBack.onError(response.code(),response.message());
                            }
                        }
                        @Override
                        public void onError(Response<String> response) {
                            Log.e(TAG,"queryTempbyWeek,onError,code:"+response.code() + "，Info:" +response.message());
                            // A network failure passes the raw message here, without the -1
                            // mapping to the localized text.
                            callBack.onError(response.code(),response.message());
                        }
                    });
        }

    }
    public interface GetNewTokenCallBack {
        void onSuccess(int code, Object info);

        void onError(int code, String info);
    }
}
