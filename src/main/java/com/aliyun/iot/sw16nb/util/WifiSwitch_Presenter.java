/*
 * Forwards Wi-Fi on/off changes to a WifiSwitch_Interface. The constructor registers a receiver
 * for WIFI_STATE_CHANGED_ACTION. For each broadcast, the receiver converts the system state
 * through toSwitchState and hands it to the interface. onDestroy unregisters the receiver and
 * drops the interface, ending all callbacks.
 */
package com.aliyun.iot.sw16nb.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * 监听WIFI开关状态，以 WifiSwitch_Interface 的状态码回调（与系统 WifiManager 的状态码不同）
 */
public class WifiSwitch_Presenter {
    private Context mContext;
    private WifiSwitch_Interface wifiSwitchInterface;

    /**
     * Registers at once; the sticky broadcast reports the current state straight away.
     */
    public WifiSwitch_Presenter(Context context, WifiSwitch_Interface wifiSwitch_interface) {
        this.mContext = context;
        this.wifiSwitchInterface = wifiSwitch_interface;
        mContext.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /**
     * Field initialisers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                return;
            }
            // A missing extra falls back to WIFI_STATE_UNKNOWN, which maps to the interface's
            // unknown code.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Null after onDestroy, so a broadcast delivered late is dropped.
            if (wifiSwitchInterface != null) {
                wifiSwitchInterface.wifiSwitchState(toSwitchState(state));
            }
        }
    };

    /**
     * Any value outside the four named states, including WIFI_STATE_UNKNOWN, maps to the
     * interface's unknown code.
     */
    private static int toSwitchState(int wifiManagerState) {
        switch (wifiManagerState) {
            case WifiManager.WIFI_STATE_ENABLING:
                return WifiSwitch_Interface.WIFI_STATE_ENABLING;
            case WifiManager.WIFI_STATE_ENABLED:
                return WifiSwitch_Interface.WIFI_STATE_ENABLED;
            case WifiManager.WIFI_STATE_DISABLING:
                return WifiSwitch_Interface.WIFI_STATE_DISABLING;
            case WifiManager.WIFI_STATE_DISABLED:
                return WifiSwitch_Interface.WIFI_STATE_DISABLED;
            default:
                return WifiSwitch_Interface.WIFI_STATE_UNKNOWN;
        }
    }

    public void onDestroy() {
        // Call once per presenter; unregistering a receiver that is no longer registered throws
        // IllegalArgumentException.
        mContext.unregisterReceiver(wifiReceiver);
        wifiSwitchInterface = null;
    }
}
