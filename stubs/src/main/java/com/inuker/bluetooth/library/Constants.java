// Stand-in for BluetoothKit's Constants (com.inuker.bluetooth:library, not served by any registry):
// the result codes that BluetoothClient hands to its responses.
package com.inuker.bluetooth.library;

public class Constants {

    public static final int REQUEST_SUCCESS = 0;
    /** The GATT operation or the connection failed. */
    public static final int REQUEST_FAILED = -1;
    /** No answer within the time allowed. */
    public static final int REQUEST_TIMEDOUT = -2;
    /** Bluetooth is off or the device has no adapter. */
    public static final int BLUETOOTH_DISABLED = -3;
    /** The device is not connected, or the service or characteristic is not on it. */
    public static final int ILLEGAL_ARGUMENT = -4;
}
