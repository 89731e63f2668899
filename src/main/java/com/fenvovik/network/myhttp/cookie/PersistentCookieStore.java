package com.fenvovik.network.myhttp.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookies kept per host, in memory and in the SharedPreferences file "cookies_prefs" (key
 * "host|name@domain", value the cookie's Set-Cookie text), so they outlive the process.
 */
public class PersistentCookieStore {

    private final SharedPreferences prefs;
    private final Map<String, Map<String, Cookie>> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookies_prefs", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Entries without "|" are not keys of this store and are skipped.
            int bar = e.getKey().indexOf('|');
            if (bar < 0) continue;
            String host = e.getKey().substring(0, bar);
            try {
                // Parsed against an http URL of the stored host; an entry whose host or text will
                // not parse is skipped but stays in the file.
                Cookie cookie = Cookie.parse(new HttpUrl.Builder().scheme("http").host(host).build(), String.valueOf(e.getValue()));
                if (cookie != null) hostCookies(host).put(e.getKey(), cookie);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private Map<String, Cookie> hostCookies(String host) {
        Map<String, Cookie> map = cookies.get(host);
        if (map == null) {
            map = new HashMap<>();
            cookies.put(host, map);
        }
        return map;
    }

    /** Stores the cookie for the url's host; an expired one removes the cookie it names. */
    public synchronized void add(HttpUrl url, Cookie cookie) {
        // Host, name and domain together form the key, so the same name from two domains is kept
        // apart and a repeat replaces the old one.
        String key = url.host() + "|" + cookie.name() + "@" + cookie.domain();
        // An already expired cookie deletes the stored one of the same key instead of being
        // stored.
        if (cookie.expiresAt() < System.currentTimeMillis()) {
            hostCookies(url.host()).remove(key);
            // apply() writes the file in the background; the memory map changes at once.
            prefs.edit().remove(key).apply();
        } else {
            hostCookies(url.host()).put(key, cookie);
            prefs.edit().putString(key, cookie.toString()).apply();
        }
    }

    /** The unexpired cookies of the url's host (expired ones are dropped); never null. */
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> list = new ArrayList<>();
        Iterator<Map.Entry<String, Cookie>> it = hostCookies(url.host()).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> e = it.next();
            // Expired cookies are dropped from memory and from the file while they are read.
            if (e.getValue().expiresAt() < System.currentTimeMillis()) {
                it.remove();
                prefs.edit().remove(e.getKey()).apply();
            } else {
                list.add(e.getValue());
            }
        }
        return list;
    }
}
