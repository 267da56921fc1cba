// Stand-in for OkGo's CookieStore (com.lzy.net:okgo, not served by any registry): where
// CookieJarImpl keeps cookies, by host.
package com.lzy.okgo.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {

    /** Keeps cookies set by an answer from url's host, replacing those of the same name, domain and path. */
    void saveCookie(HttpUrl url, List<Cookie> cookies);

    /** The unexpired cookies kept for url's host that match url. */
    List<Cookie> loadCookie(HttpUrl url);
}
