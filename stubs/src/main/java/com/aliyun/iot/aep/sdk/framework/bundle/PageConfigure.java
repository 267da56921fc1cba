/*
 * Stand-in for the Alibaba Cloud IoT SDK's framework: the page configuration of the app's bundle,
 * its native navigation entries (a code, the page's URL, and the intent action and category that
 * open it).
 */
package com.aliyun.iot.aep.sdk.framework.bundle;

import java.util.ArrayList;
import java.util.List;

public class PageConfigure {

    public List<NavigationConfigure> navigationConfigures = new ArrayList<>();

    public static class NavigationConfigure {
        public String navigationCode;
        public String navigationIntentUrl;
        public String navigationIntentAction;
        public String navigationIntentCategory;
    }
}
