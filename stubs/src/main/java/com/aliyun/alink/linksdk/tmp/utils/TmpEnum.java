/*
 * Stand-in for the Alibaba Cloud IoT SDK's thing-model (TMP) enums: the channel a PanelDevice call
 * may use.
 */
package com.aliyun.alink.linksdk.tmp.utils;

public class TmpEnum {

    public enum ChannelStrategy {
        LOCAL_CHANNEL_ONLY
    }
}
