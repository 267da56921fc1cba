// Stand-in for OkGo's CacheMode (com.lzy.net:okgo, not served by any registry).
package com.lzy.okgo.cache;

public enum CacheMode {
    /** Follows the HTTP caching rules of the OkHttpClient (no okhttp3.Cache configured: nothing is cached). */
    DEFAULT,
    /** Never caches: every request goes to the network and its answer is not kept. */
    NO_CACHE
}
