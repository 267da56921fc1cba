/*
 * Turns one BLE scan result, a device plus its advertisement data as a hex string, into a name, a
 * colon-separated MAC and two flags. Parsing happens once, in the constructor, and the setters
 * overwrite fields without parsing again. A device named FY uses an older layout, where the MAC is
 * read from the end of the payload in reversed byte order. Every other device carries a
 * product-form byte whose first bit says whether network setup is done, followed by the MAC in
 * order.
 */
package com.aliyun.iot.sw16nb.data;

import android.bluetooth.BluetoothDevice;

import com.aliyun.iot.sw16nb.util.Utils;

import java.io.Serializable;

public class DiscoverBLEDevInfo implements Serializable {
    private final String TAG="DiscoverBLEDevInfo";
    private String strName = "";
    private String strMac = "";
    private BluetoothDevice bluetoothDevice;
    private boolean isOldDevice = false;
    private boolean isConfigNetWorked = false;
    private String strVaildData = "";
    private String strIotId = "";//配网绑定后云端返回的iotId

    public DiscoverBLEDevInfo(BluetoothDevice device, String strVaildData) {
        this.bluetoothDevice = device;
        this.strVaildData = strVaildData;
        initData();
    }

    private void initData() {
        strName = bluetoothDevice.getName();
        isOldDevice = strName.equals("FY");
        // Chars 14-15 hold the payload length in bytes, as hex. For example, 0A gives 10 bytes, so
        // calData is the 20 hex chars starting at index 16.
        int datalen = Integer.parseInt(strVaildData.substring(14, 16), 16);
        String calData = strVaildData.substring(16, 16 + datalen * 2);
        if (isOldDevice) {
            // In the old layout the MAC is the last 6 bytes, read back to front. For example, a
            // payload ending in 112233445566 gives 66:55:44:33:22:11 once the leading colon is
            // cut.
            calData = calData.substring(calData.length() - 12);
            for (int i = 0; i < 6; i++) {
                strMac += ":" + calData.substring(calData.length() - (i + 1) * 2, calData.length() - i * 2);
            }
            strMac = strMac.substring(1).toUpperCase();
        } else {
            // In the new layout, payload byte 10 is the product form and bytes 11-16 are the MAC
            // in order. For example, AABBCCDDEEFF gives AA:BB:CC:DD:EE:FF once the trailing colon
            // is cut.
            String productForm = calData.substring(20, 22);
            String strBinary = Utils.hexToBinary(productForm);
            calData = calData.substring(22, 34);
            for (int i = 0; i < 6; i++) {
                strMac += calData.substring(i * 2, 2 * (i + 1)) + ":";
            }
            strMac = strMac.substring(0, strMac.length() - 1).toUpperCase();
            String strI = strBinary.substring(0, 1);
            // Network setup counts as done when the first character of the binary form of the
            // product byte is 1.
            isConfigNetWorked = strI.equals("1");
        }

    }

    public String getStrName() {
        return strName;
    }

    public void setStrName(String strName) {
        this.strName = strName;
    }

    public String getStrMac() {
        return strMac;
    }

    public void setStrMac(String strMac) {
        this.strMac = strMac;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public boolean isOldDevice() {
        return isOldDevice;
    }

    public void setOldDevice(boolean oldDevice) {
        isOldDevice = oldDevice;
    }

    @Override
    public String toString() {
        // bluetoothDevice and strIotId are not included in the text.
        return "DiscoverBLEDevInfo{" +
                "strName='" + strName + '\'' +
                ", strMac='" + strMac + '\'' +
                ", isOldDevice=" + isOldDevice +
                ", isConfigNetWorked=" + isConfigNetWorked +
                ", strVaildData='" + strVaildData + '\'' +
                '}';
    }

    public String getStrIotId() { return strIotId; }

    public void setStrIotId(String strIotId) { this.strIotId = strIotId; }

    public boolean isConfigNetWorked() {
        return isConfigNetWorked;
    }

    public void setConfigNetWorked(boolean configNetWorked) {
        isConfigNetWorked = configNetWorked;
    }
}
