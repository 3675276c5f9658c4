package com.velsano.cloud.comp;

import android.content.Context;

import java.util.HashMap;

/**
 * Process-wide singleton holding one ScreenCache (first-page cache) per app id.
 */
public class ScreenCacheUtil {
    private static final ScreenCacheUtil ourInstance = new ScreenCacheUtil();

    public static ScreenCacheUtil getInstance() {
        return ourInstance;
    }

    private final HashMap<String, ScreenCache> screenCaches = new HashMap<>();

    private ScreenCacheUtil() {
    }

    /**
     * @return the first-page cache of the app, created on first use
     */
    public synchronized ScreenCache getScreenCache(Context context, String appId) {
        ScreenCache screenCache = screenCaches.get(appId);
        if (screenCache == null) {
            screenCache = new ScreenCache(appId);
            screenCaches.put(appId, screenCache);
        }
        return screenCache;
    }

    /**
     * @return bytes held by all first-page caches
     */
    public synchronized int getSize() {
        int size = 0;
        for (ScreenCache screenCache : screenCaches.values()) {
            size += screenCache.getSize();
        }
        return size;
    }

    /**
     * @return the number of first-page caches
     */
    public synchronized int getScreenNum() {
        return screenCaches.size();
    }

    /**
     * Clears every first-page cache and forgets them.
     */
    public synchronized void removeAll() {
        for (ScreenCache screenCache : screenCaches.values()) {
            screenCache.clear();
        }
        screenCaches.clear();
    }
}
