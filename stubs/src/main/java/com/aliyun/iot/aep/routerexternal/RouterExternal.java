/*
 * Stand-in for the Alibaba Cloud IoT SDK's router registry: native page codes and the handlers of
 * page URLs. A later registration of a URL replaces the earlier one.
 */
package com.aliyun.iot.aep.routerexternal;

import com.aliyun.iot.aep.component.router.IUrlHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouterExternal {

    private static final RouterExternal INSTANCE = new RouterExternal();

    private final Map<String, String> codeUrls = new HashMap<>();
    private final Map<String, IUrlHandler> handlers = new HashMap<>();

    public static RouterExternal getInstance() {
        return INSTANCE;
    }

    public synchronized void registerNativeCodeUrl(String code, String url) {
        codeUrls.put(code, url);
    }

    public synchronized void registerNativePages(List<String> urls, IUrlHandler handler) {
        for (String url : urls) {
            handlers.put(url, handler);
        }
    }

    /** The URL registered for a code; the target itself when it is no code. */
    public synchronized String urlOf(String target) {
        String url = codeUrls.get(target);
        return url != null ? url : target;
    }

    public synchronized IUrlHandler handlerOf(String url) {
        return handlers.get(url);
    }
}
