/*
 * Lazily creates one BluetoothClient bound to the application instance and shares it.
 */
package com.aliyun.iot.sw16nb.NewBLE;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.inuker.bluetooth.library.BluetoothClient;

/**
 * 全局唯一的 BluetoothClient
 */
public class ClientManager {
    private static BluetoothClient mClient;

    public static BluetoothClient getClient() {
        // The outer test skips the lock once the client exists. The inner test stops two threads
        // that both passed the first check from each creating a client.
        if (mClient == null) {
            synchronized (ClientManager.class) {
                if (mClient == null) {
                    mClient = new BluetoothClient(DemoApplication.getInstance());
                }
            }
        }
        return mClient;
    }
}
