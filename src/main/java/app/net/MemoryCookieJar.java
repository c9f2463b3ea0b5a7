/*
 * Keeps cookies in memory, keyed by host name, for the lifetime of the jar, and merges each
 * response's cookies with those already stored for the same host.
 */
package app.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class MemoryCookieJar implements CookieJar {
    public final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

    @Override
    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
        Set<Cookie> newCookies = new HashSet<>();
        newCookies.addAll(cookies);
        List<Cookie> oldCookies = this.cookieStore.get(httpUrl.host());
        // A stored cookie is kept only while no new cookie has its name, domain and path, so an
        // updated value replaces the old one.
        if (oldCookies != null)
            for (Cookie old : oldCookies) {
                boolean replaced = false;
                for (Cookie cookie : cookies)
                    replaced |= cookie.name().equals(old.name()) && cookie.domain().equals(old.domain()) && cookie.path().equals(old.path());
                if (!replaced)
                    newCookies.add(old);
            }
        // Duplicates collapse through the set, so the stored list keeps no particular order;
        // expired cookies, such as a server's deletion, are dropped.
        List<Cookie> resultCookies = new ArrayList<>();
        for (Cookie cookie : newCookies)
            if (cookie.expiresAt() > System.currentTimeMillis())
                resultCookies.add(cookie);
        this.cookieStore.put(httpUrl.host(), resultCookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
        // An unknown host gets an empty list, never null.
        List<Cookie> cookies = this.cookieStore.get(httpUrl.host());
        if (cookies == null)
            cookies = new ArrayList<>();
        return cookies;
    }
}
