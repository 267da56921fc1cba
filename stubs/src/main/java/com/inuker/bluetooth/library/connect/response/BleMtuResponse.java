// Stand-in for BluetoothKit's BleMtuResponse (com.inuker.bluetooth:library, not served by any
// registry): outcome of BluetoothClient.requestMtu, on the main thread.
package com.inuker.bluetooth.library.connect.response;

public interface BleMtuResponse {

    /** mtu: the MTU now in use, or null when the request got no answer. */
    void onResponse(int code, Integer mtu);
}
