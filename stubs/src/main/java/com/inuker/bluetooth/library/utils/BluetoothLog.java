// Stand-in for BluetoothKit's BluetoothLog (com.inuker.bluetooth:library, not served by any
// registry): the library's log, written to android.util.Log.
package com.inuker.bluetooth.library.utils;

import android.util.Log;

public class BluetoothLog {

    private static final String TAG = "BluetoothKit";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
