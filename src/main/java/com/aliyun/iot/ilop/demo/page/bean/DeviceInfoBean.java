/*
 * Data holder for one device bound to the account: cloud id, product key, device name, nickname,
 * online status and ownership flag, each with a getter and setter. The setters accept any value
 * unchecked. An unset status reads 0, which is neither online nor offline, and an unset owned
 * reads 0, the shared-user value.
 */
package com.aliyun.iot.ilop.demo.page.bean;

/**
 * 账号下绑定的一个云端设备（/uc/listBindingByAccount 的 data 项）
 */
public class DeviceInfoBean {
    private String iotId;
    private String productKey;
    private String deviceName;
    private String nickName;
    /**
     * 1 在线，3 离线
     */
    private int status;
    /**
     * 1 拥有者，0 被分享者
     */
    private int owned;

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOwned() {
        return owned;
    }

    public void setOwned(int owned) {
        this.owned = owned;
    }
}
