package com.aliyun.iot.gicisky.service;

/**
 * GlinkAgent的回调：服务初始化、登录中转服务器、断开、设备数据及设备在线状态。
 * All calls arrive on the thread that built TCPClientS (the main thread).
 */
public interface GlinkNetListener {
    //服务初始化完成
    void onInitServer();

    //连接并登录成功
    void onConnected();

    //连接失败、断开或登录被拒绝
    void onClose(int code, String msg);

    //设备经中转服务器上报的十六进制数据：数据在前，设备ID在后
    void onHexMessageByWan(String hexData, String devId);

    //设备在线状态：1在线，0离线
    void onDevStateChange(int isOnline, String devId);
}
