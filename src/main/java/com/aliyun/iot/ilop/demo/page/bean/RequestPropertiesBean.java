/*
 * Request body for one device property: the data set through setWIFI_AP_BSSID goes into items,
 * next to the device's iotId.
 */
package com.aliyun.iot.ilop.demo.page.bean;

/**
 * 设置设备属性的请求（Gson）：{"iotId":..,"items":{"WIFI_AP_BSSID":"<hex>"}}
 */
public class RequestPropertiesBean {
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
     * Gson writes the field name as the key, so renaming the field changes the property the cloud
     * receives.
     */
    public static class ItemsBean {
        /**
         * 发给设备的数据
         */
        private String WIFI_AP_BSSID;

        public void setWIFI_AP_BSSID(String WIFI_AP_BSSID) {
            this.WIFI_AP_BSSID = WIFI_AP_BSSID;
        }
    }
}
