/*
 * Stand-in for the Alibaba Cloud IoT SDK's scan component: the registered scan plugins, by name,
 * in the order they were registered (registering a name again replaces its plugin and moves it to
 * the end). The scan page walks getPlugins().
 */
package com.aliyun.iot.aep.component.scan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScanManager {

    private static final ScanManager INSTANCE = new ScanManager();

    private final Map<String, IScanPlugin> plugins = new LinkedHashMap<>();

    public static ScanManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerPlugin(String name, IScanPlugin plugin) {
        plugins.remove(name);
        plugins.put(name, plugin);
    }

    public synchronized void unRegisterPlugin(String name) {
        plugins.remove(name);
    }

    /** A copy of the registered plugins, in registration order. */
    public synchronized List<IScanPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }
}
