/*
 * Converts hex text to bytes, two characters per byte.
 */
package com.aliyun.iot.ilop.demo.utils;

/**
 * 数据转换工具
 */
public class XlinkUtils {

    /**
     * 十六进制字符串转字节数组，如 "4142" -> {0x41,0x42}；忽略大小写，null 或 "" 得到空数组。
     * 奇数长度时最后半个字节不计。
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.length() == 0) {
            return new byte[0];
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed in base 16 and then narrowed, so "ff" gives 255, stored as -1. A
            // pair that is not hex throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
