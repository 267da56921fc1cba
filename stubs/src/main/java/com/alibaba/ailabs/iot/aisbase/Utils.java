// Stand-in for the ailabs aisbase SDK's Utils (not served by any registry).
package com.alibaba.ailabs.iot.aisbase;

public class Utils {

    /**
     * Dotted form of a firmware version packed one byte a part, highest part first:
     * 0x010203 gives "1.2.3".
     */
    public static String adapterToOsUpdateVersion(int version) {
        return ((version >> 16) & 0xFF) + "." + ((version >> 8) & 0xFF) + "." + (version & 0xFF);
    }
}
