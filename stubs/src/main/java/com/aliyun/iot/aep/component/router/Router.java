/*
 * Stand-in for the Alibaba Cloud IoT SDK's router: Router.toUrl takes a page URL or a native page
 * code (RouterExternal.registerNativeCodeUrl) and hands the URL to the handler registered for it
 * (RouterExternal.registerNativePages), which opens the page. A URL nobody registered opens nothing.
 */
package com.aliyun.iot.aep.component.router;

import android.content.Context;
import android.util.Log;

import com.aliyun.iot.aep.routerexternal.RouterExternal;

public class Router {

    private static final Router INSTANCE = new Router();

    public static Router getInstance() {
        return INSTANCE;
    }

    public void toUrl(Context context, String url) {
        String target = RouterExternal.getInstance().urlOf(url);
        IUrlHandler handler = RouterExternal.getInstance().handlerOf(target);
        if (handler == null) {
            Log.e("Router", "no page registered for " + url);
            return;
        }
        handler.onUrlHandle(context, target, null, false, 0);
    }
}
