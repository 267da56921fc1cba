/*
 * Defines five Wi-Fi state codes, 0 through 4, and one callback that receives a state; nothing
 * restricts the int to these codes.
 */
package com.aliyun.iot.sw16nb.util;

public interface WifiSwitch_Interface {

    public static final int WIFI_STATE_ENABLING = 0;  //正在开启
    public static final int WIFI_STATE_ENABLED = 1;  //已经开启
    public static final int WIFI_STATE_DISABLING = 2;  //正在关闭
    public static final int WIFI_STATE_DISABLED = 3;  //已经关闭
    public static final int WIFI_STATE_UNKNOWN = 4;  //未知


    /**
     * WIFI开启或全部关闭的回调
     */
    public abstract void wifiSwitchState(int state);
}
