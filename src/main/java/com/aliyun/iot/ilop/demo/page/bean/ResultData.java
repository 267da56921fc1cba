/*
 * fastjson target for downlink property data. It has setters because fastjson fills objects
 * through them. getItems().getWIFI_Band().getValue() gives the hex text, with null at any level
 * the message lacks.
 */
package com.aliyun.iot.ilop.demo.page.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 云端通道下行的属性数据（fastjson）：{"iotId":..,"items":{"WIFI_Band":{"value":"<hex>"}}}
 */
public class ResultData {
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

    public static class ItemsBean {
        @JSONField(name = "WIFI_Band")
        private WIFIBandBean WIFI_Band;

        @JSONField(name = "WIFI_Band")
        public WIFIBandBean getWIFI_Band() {
            return WIFI_Band;
        }

        @JSONField(name = "WIFI_Band")
        public void setWIFI_Band(WIFIBandBean WIFI_Band) {
            this.WIFI_Band = WIFI_Band;
        }
    }

    /**
     * value stays null if the message has no value key.
     */
    public static class WIFIBandBean {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
