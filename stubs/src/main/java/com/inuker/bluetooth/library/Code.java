// Stand-in for BluetoothKit's Code (com.inuker.bluetooth:library, not served by any registry):
// names of the result codes in Constants.
package com.inuker.bluetooth.library;

public class Code {

    public static String toString(int code) {
        switch (code) {
            case Constants.REQUEST_SUCCESS:
                return "REQUEST_SUCCESS";
            case Constants.REQUEST_FAILED:
                return "REQUEST_FAILED";
            case Constants.REQUEST_TIMEDOUT:
                return "REQUEST_TIMEDOUT";
            case Constants.BLUETOOTH_DISABLED:
                return "BLUETOOTH_DISABLED";
            case Constants.ILLEGAL_ARGUMENT:
                return "ILLEGAL_ARGUMENT";
            default:
                return "unknown code: " + code;
        }
    }
}
