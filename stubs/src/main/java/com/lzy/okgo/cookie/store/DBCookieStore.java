// Stand-in for OkGo's DBCookieStore (com.lzy.net:okgo, not served by any registry): cookies by host,
// held in memory and kept in a small SQLite database so that they outlive the process.
package com.lzy.okgo.cookie.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class DBCookieStore implements CookieStore {

    private static final String DB_NAME = "okgo_cookie.db";
    private static final String TABLE = "cookie";

    private final SQLiteOpenHelper helper;
    /** host -> (name;domain;path -> cookie) */
    private final Map<String, Map<String, Cookie>> cookies = new HashMap<>();

    public DBCookieStore(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (host TEXT NOT NULL, cookieKey TEXT NOT NULL,"
                        + " cookie TEXT NOT NULL, PRIMARY KEY (host, cookieKey))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"host", "cookieKey", "cookie"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String host = cursor.getString(0);
                HttpUrl url = HttpUrl.parse("http://" + host + "/");
                Cookie cookie = url == null ? null : Cookie.parse(url, cursor.getString(2));
                if (cookie != null) {
                    hostCookies(host).put(cursor.getString(1), cookie);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private Map<String, Cookie> hostCookies(String host) {
        Map<String, Cookie> map = cookies.get(host);
        if (map == null) {
            map = new LinkedHashMap<>();
            cookies.put(host, map);
        }
        return map;
    }

    /**
     * Here a cookie is keyed by name, domain and path, so two cookies that differ only in path are
     * both kept; OkGo's own store keys its cookie table by host, name and domain, so there the
     * later one replaces the earlier.
     */
    private static String cookieKey(Cookie cookie) {
        return cookie.name() + ";" + cookie.domain() + ";" + cookie.path();
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> newCookies) {
        String host = url.host();
        Map<String, Cookie> map = hostCookies(host);
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Cookie cookie : newCookies) {
            String key = cookieKey(cookie);
            if (isExpired(cookie)) {
                // An expiry date in the past is how a server deletes a cookie.
                map.remove(key);
                db.delete(TABLE, "host = ? AND cookieKey = ?", new String[]{host, key});
            } else {
                map.put(key, cookie);
                ContentValues values = new ContentValues();
                values.put("host", host);
                values.put("cookieKey", key);
                values.put("cookie", cookie.toString());
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    @Override
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        Map<String, Cookie> map = cookies.get(url.host());
        if (map == null) {
            return result;
        }
        Iterator<Map.Entry<String, Cookie>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> entry = it.next();
            Cookie cookie = entry.getValue();
            if (isExpired(cookie)) {
                it.remove();
                helper.getWritableDatabase().delete(TABLE, "host = ? AND cookieKey = ?",
                        new String[]{url.host(), entry.getKey()});
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }
}
