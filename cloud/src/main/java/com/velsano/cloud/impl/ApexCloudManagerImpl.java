/*
 * Keeps one process-wide registry of cloud sessions keyed by session id and controls the shared
 * fragment and screen caches. The single instance is built when the class loads, so the version
 * banner and ApexLogger.init run once. create and get share one LinkedHashMap, so sessions are
 * kept and listed in creation order. destroyAll stops and destroys every registered session, then
 * empties the map and both caches. startCache sizes the fragment cache from the display, and
 * getAvailableCacheSize estimates how many full-screen frames still fit in the remaining heap.
 */
package com.velsano.cloud.impl;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velsano.cloud.ApexCloudManager;
import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.comp.CacheUtil;
import com.velsano.cloud.comp.ComponentConfig;
import com.velsano.cloud.comp.ScreenCacheUtil;
import com.velsano.cloud.constant.ErrorCode;
import com.velsano.cloud.system.util.ApexLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Random;

public class ApexCloudManagerImpl extends ApexCloudManager {

    private static final String TAG = "ApexCloudManagerImpl";
    /**
     * Insertion-ordered, so getSessions and destroyAll walk sessions in the order they were
     * created; a null id is accepted as a key.
     */
    LinkedHashMap<String, ApexCloudSession> sessionHashMap = new LinkedHashMap<String, ApexCloudSession>();

    private ApexCloudManagerImpl() {
        printProtocolVersion();
        ApexLogger.init();
    }

    /**
     * Eager static initialisation runs the private constructor exactly once, on first use of the
     * class.
     */
    private static final ApexCloudManagerImpl instance = new ApexCloudManagerImpl();

    /**
     * Provides a unique instance of the <code>ApexCloudManagerImpl</code> class to call methods
     *
     * @return ApexCloudManagerImpl
     */
    public static ApexCloudManagerImpl getInstance() {
        return instance;
    }

    /**
     * Returns the existing session for the given id, or creates and registers a new one.
     *
     * @param sessionID id of the session
     * @return ApexCloudSession object
     */
    @Override
    public ApexCloudSession create(String sessionID) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "create sessionID: " + sessionID);
        }
        // A repeated id returns the session already registered instead of replacing it, so create
        // can be called again for the same id with no side effects.
        if (get(sessionID) != null) {
            return get(sessionID);
        }
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "create sessionID: " + sessionID);
        }
        // A new session is registered under the id it was given; later get, destroy and
        // notifyError calls look it up by that id.
        ApexCloudSession apexCloudSession = new ApexCloudSessionImpl(sessionID);
        sessionHashMap.put(sessionID, apexCloudSession);
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "create size : " + sessionHashMap.size());
        }
        return apexCloudSession;
    }

    /**
     * Make sessionId with random string
     *
     * @param appID prefix of the session id
     * @return appID followed by "_" and a random string
     */
    private String makeSessionId(String appID) {
        // create a random string of characters from 'A' to 'z' with length 8
        int leftLimit = 65;
        // 65 to 122 inclusive spans 58 code points, which include the six punctuation characters
        // between 'Z' and 'a'.
        int rightLimit = 122;
        int targetStringLength = 8;

        Random random = new Random();
        StringBuilder buffer = new StringBuilder(targetStringLength);
        for (int i = 0; i < targetStringLength; i++) {
            // randomly generated number for character
            int randomLimitedInt = leftLimit + (int)
                    (random.nextFloat() * (rightLimit - leftLimit + 1));
            // nextFloat is below 1, so the offset stays in 0..57; for example 0.5 gives 65 +
            // (int)(0.5 * 58) = 94, which is '^'.
            buffer.append((char) randomLimitedInt);
        }
        String generatedString = buffer.toString();
        // Gives appID, an underscore, then the 8 random characters.
        return appID + "_"+generatedString;
    }

    /**
     * Returns the session of the AImediaCloudService.
     *
     * @param sessionID returned when the session was created
     * @return ApexCloudSession object
     */
    @Override
    public ApexCloudSession get(String sessionID) {
        return sessionHashMap.get(sessionID);
    }

    /**
     * Destroys all AImediaCloudService sessions.
     */
    @Override
    public void destroyAll() {
        if(ApexLogger.ERROR) {
            Log.e(TAG, " destroyAll ");
        }
        // The loop walks a copy of the values: destroy() unregisters each session from the map,
        // which would throw ConcurrentModificationException on the live values view.
        Collection<ApexCloudSession> list = new ArrayList<>(sessionHashMap.values());
        for (ApexCloudSession session : list) {
            try {
                // If stop throws, destroy is skipped for that session only and the loop goes on to
                // the next one.
                session.stop();
                ((ApexCloudSessionImpl) session).destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clearing after the loop empties the map even for sessions whose stop threw before
        // destroy could unregister them.
        sessionHashMap.clear();
        clearCache();
        ScreenCacheUtil.getInstance().removeAll();
    }

    @Override
    public ArrayList getSessions() {
        Collection<ApexCloudSession> list = sessionHashMap.values();
        // Returns a new list, so changes the caller makes to it do not touch the registry.
        return new ArrayList<>(list);
    }

    /**
     * Returns the number of running sessions.
     *
     * @return number of running sessions
     */
    @Override
    public int getSessionCount() {
        return sessionHashMap.size();
    }

    /**
     * Only unregisters the session: it is neither stopped nor released here, and an unknown id
     * does nothing.
     */
    public void destroy(String appSessionID) {
        if(ApexLogger.DEBUG) {
            Log.e(TAG, " destroy appSessionID: " + appSessionID);
        }
        ApexCloudSession apexCloudSession = get(appSessionID);
        if (apexCloudSession != null) {
            sessionHashMap.remove(appSessionID);
        }
    }

    /**
     * An error for an unknown id is dropped silently.
     */
    public void notifyError(String sessionId, ErrorCode errorCode) {
        ApexCloudSession apexCloudSession = get(sessionId);
        if (apexCloudSession != null) {
            ((ApexCloudSessionImpl) apexCloudSession).notifyError(errorCode);
        }
    }

    @Override
    public boolean startCache(int numberOfScreen) {
        long startTime = System.nanoTime();
        try {
            // Uses the system-wide display metrics rather than an activity's, and sizes the cache
            // from the full screen in pixels.
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            CacheUtil.getInstance().setFragmentCacheSize(new Point(metrics.widthPixels, metrics.heightPixels), numberOfScreen);
            long elapsedTime = System.nanoTime() - startTime;
            ApexLogger.out("startCache -> consumed=" + (elapsedTime/1000000d) + " ms");
            return true;
        } catch (Exception e) {
            if (ApexLogger.ERROR) {
                Log.e(TAG, "startCache e: ", e);
            }
            // Any failure while sizing is reported to every registered session as a memory
            // shortage before false is returned.
            Collection<ApexCloudSession> list = sessionHashMap.values();
            for (ApexCloudSession session : list) {
                if (session != null) {
                    ((ApexCloudSessionImpl) session).notifyError(ErrorCode.ERR_MEMORY_SPACE_DEFICIENCY);
                }
            }
            return false;
        }
    }

    @Override
    public boolean isCacheRunning() {
        return CacheUtil.getInstance().isRunning();
    }

    @Override
    public void clearCache() {
        CacheUtil.getInstance().clearAll();
    }

    @Override
    public int getAvailableCacheSize() {
        long startTime = System.nanoTime();
        int size = 0;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        if (metrics != null && metrics.widthPixels > 0 && metrics.heightPixels > 0) {
            // Bytes for one full screen at 4 bytes per pixel; for example, 1920 x 1080 gives
            // 8,294,400.
            int unitSize = metrics.widthPixels * metrics.heightPixels * 4;
            int usedCacheSize = CacheUtil.getInstance().getSize() + ScreenCacheUtil.getInstance().getSize();
            // Heap headroom is the maximum heap minus what is currently in use (total minus free).
            long freeMemory = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            if (ApexLogger.DEBUG) {
                Log.d(TAG, "getAvailableCacheSize freeMemory: " + freeMemory + ", cacheSize: " + usedCacheSize);
            }
            long availMem = freeMemory - usedCacheSize;
            if (availMem > unitSize) {
                // The division is already integer, so the result is whole screens; for example,
                // 100,000,000 bytes available / 8,294,400 = 12. When only one screen or less is
                // available the result stays 0.
                size = (int) Math.floor(availMem / unitSize);
            }
            if (ApexLogger.DEBUG) {
                Log.d(TAG, "getAvailableCacheSize availMem: " + availMem + ", size: " + size);
            }
        }
        ApexLogger.out("getAvailableCacheSize size: " + size);
        long elapsedTime = System.nanoTime() - startTime;
        ApexLogger.out("getAvailableCacheSize -> consumed=" + (elapsedTime/1000000d) + " ms");
        return size;
    }

    @Override
    public void setDisplayDebugLine(boolean isEnable) {
        ComponentConfig.setDisplayGuideLine(isEnable);
    }

    @Override
    public void setTimestamp(int id, int mode, String message) {
        // The id argument is not used; only mode and message reach the logger.
        ApexLogger.printCheckTime(mode, message);
    }

    @Override
    public void printProtocolVersion() {
        // Runs from the constructor, so the banner is printed once when the singleton is created.
        System.out.println("==========================================================================");
        System.out.println("=");
        System.out.println("=");
        System.out.println("=                        ApexCloud library v 99.78 tvg_debug");
        System.out.println("=");
        System.out.println("=");
        System.out.println("==========================================================================");
    }
}
