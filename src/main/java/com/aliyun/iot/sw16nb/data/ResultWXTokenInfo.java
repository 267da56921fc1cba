/*
 * Holds the six fields of the token response. Only openid and unionid have getters, and
 * getJSONObjectInfo writes all six back out under the response's field names.
 */
package com.aliyun.iot.sw16nb.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 微信授权登录 access_token 接口的返回（Gson按字段名解析）
 */
public class ResultWXTokenInfo implements Serializable {
    private String access_token;
    private int expires_in;
    private String refresh_token;
    private String openid;
    private String scope;
    private String unionid;

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }

    /**
     * 以接口字段名输出的JSON，保存后可由Gson再读回本类
     */
    public JSONObject getJSONObjectInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            // With org.json, put with a null value removes the key, so unset string fields are
            // absent from the output instead of written as null.
            jsonObject.put("access_token", access_token);
            jsonObject.put("expires_in", expires_in);
            jsonObject.put("refresh_token", refresh_token);
            jsonObject.put("openid", openid);
            jsonObject.put("scope", scope);
            jsonObject.put("unionid", unionid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
