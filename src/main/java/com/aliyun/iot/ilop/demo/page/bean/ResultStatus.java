/*
 * fastjson target for an online-state message: getStatus().getValue() gives the state for the
 * device named by iotId, and the setters let fastjson fill it.
 */
package com.aliyun.iot.ilop.demo.page.bean;

/**
 * 云端通道下行的设备在线状态（fastjson）：{"iotId":..,"status":{"value":1}}
 */
public class ResultStatus {
    private String iotId;
    private StatusBean status;

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }

    public StatusBean getStatus() {
        return status;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }

    /**
     * If the message lacks value, it stays 0, which is neither of the two documented states.
     */
    public static class StatusBean {
        /**
         * 1 在线，3 离线
         */
        private int value;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }
}
