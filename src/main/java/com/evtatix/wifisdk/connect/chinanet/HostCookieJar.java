/*
 * Keeps cookies in memory, keyed by host name, so session cookies set by one portal response are
 * sent on later requests to the same host.
 */
package com.evtatix.wifisdk.connect.chinanet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

class HostCookieJar implements CookieJar {
    private final HashMap<String, List<Cookie>> cookieStore;
    final PortalHttpClient client;

    HostCookieJar(PortalHttpClient client) {
        this.client = client;
        cookieStore = new HashMap<>();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = cookieStore.get(url.host());
        return cookies != null ? cookies : new ArrayList<Cookie>();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Replaces the host's stored list rather than merging, so cookies from an earlier response
        // to that host are dropped.
        cookieStore.put(url.host(), cookies);
    }
}
