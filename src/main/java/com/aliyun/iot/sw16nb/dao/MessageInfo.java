/*
 * Event object carrying a code, a device address and optional extra values. Only iCode and
 * strAddress are set at construction; the other fields keep their defaults until a setter runs.
 */
package com.aliyun.iot.sw16nb.dao;

/**
 * 蓝牙事件（EventBus）：iCode 为事件类型，strAddress 为设备MAC地址
 * 0 连接状态, 8192 收到数据, 12288 读, 16384 写, 20480 MTU, 24576 扫描结果
 */
public class MessageInfo {
    private int iCode = -1;
    private String strAddress = "";
    /**
     * -1 marks a number never set. strParam starts as "", and byteArray and objects stay null
     * until set.
     */
    private int iParam = -1;
    private boolean blParam = false;
    private String strParam = "";
    private byte[] byteArray;
    private Object objects;

    public MessageInfo(int iCode, String strAddress) {
        this.iCode = iCode;
        this.strAddress = strAddress;
    }

    public int getICode() {
        return iCode;
    }

    public String getStrAddress() {
        return strAddress;
    }

    public int getIParam() {
        return iParam;
    }

    public void setIParam(int iParam) {
        this.iParam = iParam;
    }

    public boolean getBlParam() {
        return blParam;
    }

    public void setBlParam(boolean blParam) {
        this.blParam = blParam;
    }

    public String getStrParam() {
        return strParam;
    }

    public void setStrParam(String strParam) {
        this.strParam = strParam;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    /**
     * The reference is stored as given, not copied, so a caller that changes the array afterwards
     * changes the event.
     */
    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    public Object getObjects() {
        return objects;
    }

    public void setObjects(Object objects) {
        this.objects = objects;
    }
}
