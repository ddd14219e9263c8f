package com.ixreza.url;

import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Formats the address of an HTTP request for the method record (MethodEvent.url): scheme, host,
 * port and path, without the query or fragment. Formatted addresses are cached by the full address.
 */
public final class UrlFormatter {
    private static final UrlFormatter instance = new UrlFormatter();
    private static final int CACHE_SIZE = 100;

    /**
     * Time of the latest request, ms since the agent started.
     */
    public long lastRequestTime;

    /**
     * Access order (true) makes each get move its entry to the end, so once a put brings the size
     * to 101 the entry read longest ago is dropped.
     */
    public final Map<String, String> cache = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    public static UrlFormatter getInstance() {
        return instance;
    }

    public String format(URL url, long time) {
        if (url == null) {
            return "";
        }
        // Updated on cache hits too, outside the lock; a null input leaves it unchanged.
        lastRequestTime = time;
        String key = url.toString();
        synchronized (cache) {
            String formatted = cache.get(key);
            if (formatted == null) {
                formatted = url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()) + url.getPath();
                cache.put(key, formatted);
            }
            return formatted;
        }
    }

    public String format(URI uri, long time) {
        if (uri == null) {
            return "";
        }
        lastRequestTime = time;
        String key = uri.toString();
        synchronized (cache) {
            String formatted = cache.get(key);
            if (formatted == null) {
                formatted = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + (uri.getRawPath() == null ? "" : uri.getRawPath());
                cache.put(key, formatted);
            }
            return formatted;
        }
    }

    public String formatUrl(URL url, long time) {
        return format(url, time);
    }

    public String formatUri(URI uri, long time) {
        return format(uri, time);
    }

    /**
     * Leaves the cache alone; clear empties it.
     */
    public void reset() {
        lastRequestTime = 0;
    }

    public void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
