/*
 * Request body filled through setters; Gson writes the firmware address as items.OTA_URL next to
 * iotId.
 */
package com.aliyun.iot.ilop.demo.page.bean;

/**
 * 设置OTA升级地址的请求（Gson）：{"iotId":..,"items":{"OTA_URL":"<url>"}}
 */
public class OTARequestPropertiesBean {
    private String iotId;
    private ItemsBean items;

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }

    public ItemsBean getItems() {
        return items;
    }

    public void setItems(ItemsBean items) {
        this.items = items;
    }

    /**
     * Gson takes the JSON key from the field name, so OTA_URL must keep this exact spelling; only
     * a setter exists.
     */
    public static class ItemsBean {
        /**
         * 固件下载地址
         */
        private String OTA_URL;

        public void setOTA_URL(String OTA_URL) {
            this.OTA_URL = OTA_URL;
        }
    }
}
