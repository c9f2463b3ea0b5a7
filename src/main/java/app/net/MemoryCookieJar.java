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
        if (oldCookies != null)
            newCookies.addAll(oldCookies);
        // Duplicates collapse through the set, so the stored list keeps no particular order.
        List<Cookie> resultCookies = new ArrayList<>(newCookies);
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
