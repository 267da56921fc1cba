/*
 * Gson target for a status query reply: getData().getStatus() is the state, and getData() is null
 * when the reply has no data object.
 */
package com.aliyun.iot.ilop.demo.page.bean;

/**
 * 查询设备状态的结果（Gson）：{"data":{"status":1}}
 */
public class StatusBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * 1 在线，3 离线
         */
        private int status;

        public int getStatus() {
            return status;
        }
    }
}
