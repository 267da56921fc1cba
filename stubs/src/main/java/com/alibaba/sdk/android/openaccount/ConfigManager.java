/*
 * Stand-in for the Alibaba Cloud account SDK's configuration (OpenAccount ConfigManager): keeps the
 * bundle name the app signs in under.
 */
package com.alibaba.sdk.android.openaccount;

public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    private volatile String bundleName;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }
}
