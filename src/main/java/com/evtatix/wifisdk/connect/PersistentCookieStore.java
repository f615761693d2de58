package com.evtatix.wifisdk.connect;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * The portal logins' cookies, kept in SharedPreferences "CookieStore2" (one entry per host, its
 * cookies as Set-Cookie lines). Every instance reads and writes the same store, so a cookie set
 * through one instance is sent by an HttpClient that holds another.
 */
public class PersistentCookieStore {

    /** host -> (name;domain;path -> cookie), loaded once from the preferences. */
    private static Map<String, Map<String, Cookie>> cookies = null;

    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("CookieStore2", Context.MODE_PRIVATE);
        synchronized (PersistentCookieStore.class) {
            if (cookies == null) {
                cookies = new LinkedHashMap<String, Map<String, Cookie>>();
                for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                    HttpUrl url = HttpUrl.parse("http://" + e.getKey() + "/");
                    Map<String, Cookie> hostCookies = new LinkedHashMap<String, Cookie>();
                    for (String line : String.valueOf(e.getValue()).split("\n")) {
                        Cookie c = url == null ? null : Cookie.parse(url, line);
                        if (c != null) {
                            hostCookies.put(key(c), c);
                        }
                    }
                    cookies.put(e.getKey(), hostCookies);
                }
            }
        }
    }

    private static String key(Cookie c) {
        return c.name() + ";" + c.domain() + ";" + c.path();
    }

    /**
     * The unexpired cookies that url is to carry.
     */
    public List<Cookie> getCookies(HttpUrl url) {
        List<Cookie> result = new ArrayList<Cookie>();
        long now = System.currentTimeMillis();
        synchronized (PersistentCookieStore.class) {
            for (Map<String, Cookie> hostCookies : cookies.values()) {
                for (Cookie c : hostCookies.values()) {
                    if (c.expiresAt() > now && c.matches(url)) {
                        result.add(c);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Stores cookie as set by a reply from url, replacing one of the same name, domain and path;
     * an expired cookie removes that one.
     */
    public void addCookie(HttpUrl url, Cookie cookie) {
        String host = url.host();
        synchronized (PersistentCookieStore.class) {
            Map<String, Cookie> hostCookies = cookies.get(host);
            if (hostCookies == null) {
                hostCookies = new LinkedHashMap<String, Cookie>();
                cookies.put(host, hostCookies);
            }
            hostCookies.remove(key(cookie));
            if (cookie.expiresAt() > System.currentTimeMillis()) {
                hostCookies.put(key(cookie), cookie);
            }
            StringBuilder lines = new StringBuilder();
            for (Iterator<Cookie> it = hostCookies.values().iterator(); it.hasNext(); ) {
                lines.append(it.next()).append(it.hasNext() ? "\n" : "");
            }
            prefs.edit().putString(host, lines.toString()).apply();
        }
    }
}
