// Stand-in for BluetoothKit's BleConnectResponse (com.inuker.bluetooth:library, not served by any
// registry): outcome of BluetoothClient.connect, on the main thread.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {

    /** profile: the device's services once connected (code REQUEST_SUCCESS), else null. */
    void onResponse(int code, BleGattProfile profile);
}
