/*
 * Static helpers that convert between hex, binary and byte data, read the connected Wi-Fi name and
 * read the app's version name. The methods share no state and can be called in any order.
 */
package com.aliyun.iot.sw16nb.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 工具类：十六进制/二进制字符串转换，当前WIFI名称，APP版本
 */
public class Utils {

    /**
     * 十六进制字符串转二进制字符串，每位十六进制对应4位二进制，如 "0C" -> "00001100"
     */
    public static String hexToBinary(String strHex) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < strHex.length(); i++) {
            // Each hex digit is parsed on its own; a non-hex character throws
            // NumberFormatException.
            String strBits = Integer.toBinaryString(Integer.parseInt(strHex.substring(i, i + 1), 16));
            // toBinaryString drops leading zeros, so digit "1" gives "1" and gets three zeros in
            // front to keep 4 bits per digit.
            for (int j = strBits.length(); j < 4; j++) {
                builder.append('0');
            }
            builder.append(strBits);
        }
        return builder.toString();
    }

    /**
     * 二进制字符串转十六进制字符串（大写），每4位对应一位十六进制，如 "10000001" -> "81"
     */
    public static String binaryString2hexString(String strBinary) {
        StringBuilder builder = new StringBuilder();
        // A length that is not a multiple of 4 is padded with zeros in front.
        int iPad = (4 - strBinary.length() % 4) % 4;
        // For "101" the pad is 1, giving "0101" and then "5"; a length already a multiple of 4
        // gets no pad.
        StringBuilder padded = new StringBuilder();
        for (int i = 0; i < iPad; i++) {
            padded.append('0');
        }
        padded.append(strBinary);
        for (int i = 0; i < padded.length(); i += 4) {
            // Any character other than 0 or 1 throws NumberFormatException.
            builder.append(Integer.toHexString(Integer.parseInt(padded.substring(i, i + 4), 2)).toUpperCase());
        }
        return builder.toString();
    }

    /**
     * 字节数组转十六进制字符串（大写），null 得到 ""
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes == null) {
            return "";
        }
        for (byte b : bytes) {
            // Masking with 0xFF maps a negative byte into 0-255, so -1 prints "FF" and not a
            // sign-extended value.
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * 当前连接的WIFI名称，去掉系统加的引号；未连接或无法获取时为 ""
     */
    public static String getWIFISSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return "";
        }
        String strSSID = wifiInfo.getSSID();
        // This placeholder is reported when no network name is available, so it is treated like no
        // connection.
        if (strSSID.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        // The length check keeps a lone quote character from producing substring(1, 0), which
        // would throw.
        if (strSSID.length() >= 2 && strSSID.startsWith("\"") && strSSID.endsWith("\"")) {
            strSSID = strSSID.substring(1, strSSID.length() - 1);
        }
        return strSSID;
    }

    /**
     * APP版本名称
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure for the app's own package yields "" instead of propagating.
            e.printStackTrace();
            return "";
        }
    }
}
