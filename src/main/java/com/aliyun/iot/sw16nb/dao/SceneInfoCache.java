/*
 * Serializable scene record holding an id, a name, a device ID and the action list kept as JSON
 * text. getActionArray parses that text on every call.
 */
package com.aliyun.iot.sw16nb.dao;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;

/**
 * 一条场景记录（SceneInfo表的一行）
 */
public class SceneInfoCache implements Serializable {
    /**
     * Stays 0 until setId, since the constructor takes no id.
     */
    private int id;
    private String name;
    private String deviceID;
    /**
     * 场景动作，JSONArray 的文本；新场景为 ""
     */
    private String strActionInfo;

    public SceneInfoCache(String name, String deviceID, String strActionInfo) {
        this.name = name;
        this.deviceID = deviceID;
        this.strActionInfo = strActionInfo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getStrActionInfo() {
        return strActionInfo;
    }

    public void setStrActionInfo(String strActionInfo) {
        this.strActionInfo = strActionInfo;
    }

    /**
     * 场景动作列表，由 strActionInfo 解析；为空或不是JSON数组时为空列表
     */
    public JSONArray getActionArray() {
        // null, "" and whitespace-only text all give an empty array without a parse.
        if (strActionInfo == null || strActionInfo.trim().isEmpty()) {
            return new JSONArray();
        }
        try {
            // Each call parses anew, so edits to the returned array are lost unless written back
            // with setStrActionInfo(array.toString()). Text such as "{}" is an object, so parsing
            // fails and an empty array is returned.
            return new JSONArray(strActionInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
