/*
 * Each constant stores its cloud product ID and ProductKey exactly as declared, and the two
 * getters return them unchanged; the values cannot change at run time.
 */
package com.aliyun.iot.ilop.demo.page.device.adddevice;

/**
 * 产品信息：阿里云平台上的产品ID和ProductKey
 */
public enum ProductInfo {
    /**
     * B36 蓝牙+WIFI combo 模组的16路继电器
     */
    TYPE_B36_COMBO("YOUR_PRODUCT_ID", "YOUR_PRODUCT_KEY");

    private final String strProductID;
    private final String strProductKey;

    ProductInfo(String strProductID, String strProductKey) {
        this.strProductID = strProductID;
        this.strProductKey = strProductKey;
    }

    public String getStrProductID() {
        return strProductID;
    }

    public String getStrProductKey() {
        return strProductKey;
    }
}
