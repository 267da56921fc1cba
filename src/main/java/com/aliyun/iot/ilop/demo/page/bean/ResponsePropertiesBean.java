/*
 * Read-only Gson target: getItems().getWIFI_Band().getValue() yields the hex text, and each step
 * is null when that level is missing.
 */
package com.aliyun.iot.ilop.demo.page.bean;

/**
 * 设备上报的属性（Gson）：{"items":{"WIFI_Band":{"value":"<hex>"}}}
 */
public class ResponsePropertiesBean {
    private ItemsBean items;

    public ItemsBean getItems() {
        return items;
    }

    public static class ItemsBean {
        private WIFIBandBean WIFI_Band;

        public WIFIBandBean getWIFI_Band() {
            return WIFI_Band;
        }
    }

    public static class WIFIBandBean {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
