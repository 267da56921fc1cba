// Stand-in for the ailabs aisbase SDK's BluetoothDeviceWrapper (not served by any registry): the
// BLE device an OTA upgrade runs on.
package com.alibaba.ailabs.iot.aisbase.spec;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceWrapper {

    private final BluetoothDevice device;

    public BluetoothDeviceWrapper(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return device == null ? null : device.getAddress();
    }
}
