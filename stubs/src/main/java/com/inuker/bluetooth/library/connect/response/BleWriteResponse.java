// Stand-in for BluetoothKit's BleWriteResponse (com.inuker.bluetooth:library, not served by any
// registry): outcome of BluetoothClient.write, on the main thread.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {

    void onResponse(int code);
}
