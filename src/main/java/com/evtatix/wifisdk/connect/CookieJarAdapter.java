package com.evtatix.wifisdk.connect;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Bridges OkHttp's CookieJar to PersistentCookieStore, which is built from owner.context. The owner must
 * therefore set context before constructing this, as HttpClient does.
 */
class CookieJarAdapter implements CookieJar {
    final HttpClient owner;
    private final PersistentCookieStore persistentCookies;

    CookieJarAdapter(HttpClient owner) {
        this.owner = owner;
        persistentCookies = new PersistentCookieStore(owner.context);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return persistentCookies.getCookies(url);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Null or empty lists are ignored. Each cookie is stored under the response URL.
        if (cookies != null && cookies.size() > 0) {
            for (Cookie c : cookies) {
                persistentCookies.addCookie(url, c);
             }
        }
    }
}
