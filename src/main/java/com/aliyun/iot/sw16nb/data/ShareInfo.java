/*
 * Serializable record of one account bound to a device, with getters and setters for parsing.
 * compareTo sorts the owner first and the rest by gmtModified, oldest first.
 */
package com.aliyun.iot.sw16nb.data;

import java.io.Serializable;

/**
 * 绑定了该设备的一个账号（/uc/listBindingByDev 的 data 项，fastjson解析）
 */
public class ShareInfo implements Serializable, Comparable<ShareInfo> {
    private String identityId;
    private String identityAlias;
    /**
     * 绑定时间，毫秒
     */
    private long gmtModified;
    /**
     * 1：管理员（拥有者），其他：分享者
     */
    private int owned;

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public String getIdentityAlias() {
        return identityAlias;
    }

    public void setIdentityAlias(String identityAlias) {
        this.identityAlias = identityAlias;
    }

    public long getGmtModified() {
        return gmtModified;
    }

    public void setGmtModified(long gmtModified) {
        this.gmtModified = gmtModified;
    }

    public int getOwned() {
        return owned;
    }

    public void setOwned(int owned) {
        this.owned = owned;
    }

    /**
     * 管理员在前，其余按绑定时间先后
     */
    @Override
    public int compareTo(ShareInfo other) {
        boolean isOwner = owned == 1;
        boolean isOtherOwner = other.owned == 1;
        // For example, an owner (owned 1) compared with a sharer gives -1, so a sort puts the
        // owner first. Two owners, or two records with any other owned values, fall through to the
        // time comparison.
        if (isOwner != isOtherOwner) {
            return isOwner ? -1 : 1;
        }
        // Long.compare avoids the overflow that subtracting two long timestamps and casting to int
        // could cause; equal times give 0.
        return Long.compare(gmtModified, other.gmtModified);
    }
}
