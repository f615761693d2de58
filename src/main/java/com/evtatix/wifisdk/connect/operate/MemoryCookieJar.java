/*
 * Keeps OkHttp cookies in a map keyed by request host, so cookies that a response sets are sent
 * back on later requests to the same host.
 */
package com.evtatix.wifisdk.connect.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
* Cookie持久化-内存
* */
class MemoryCookieJar implements CookieJar {
 private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
 @Override
 public List<Cookie> loadForRequest(HttpUrl url) {
     // Returns every cookie stored for the host, with no expiry, path or secure-flag filtering.
     List<Cookie> cookies = cookieStore.get(url.host());
     return cookies != null ? cookies : new ArrayList<Cookie>();
 }
 @Override
 public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
     // An old cookie is dropped when an incoming one has the same name, domain and path. A new
     // session cookie therefore replaces the old one, while other cookies are kept.
     List<Cookie> merged = new ArrayList<>();
     List<Cookie> existing = cookieStore.get(url.host());
     if (existing != null) {
         for (Cookie old : existing) {
             boolean replaced = false;
             for (Cookie c : cookies) {
                 if (c.name().equals(old.name()) && c.domain().equals(old.domain())
                         && c.path().equals(old.path())) {
                     replaced = true;
                     break;
                 }
             }
             if (!replaced) {
                 merged.add(old);
             }
         }
     }
     merged.addAll(cookies);
     cookieStore.put(url.host(), merged);
 }
}
