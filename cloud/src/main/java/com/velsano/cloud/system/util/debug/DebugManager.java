/*
 * Singleton store behind the on-screen debug overlay, holding labelled items in a map and log
 * lines in a newest-first list, both read as arrays by DebugView when it draws. Adding an item or
 * a log asks the registered view to redraw, while removals and clears do not. The memory items are
 * rebuilt whenever the context or either cache string changes, and session details are turned into
 * cloud-information and URL items.
 */
package com.velsano.cloud.system.util.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.velsano.cloud.ApexCloudDoc;
import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.system.util.ApexLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DebugManager {
    private static final String TAG = "DebugManager";

    /**
     * Keeps first-insertion order; putting an existing key again changes its value without moving
     * its line.
     */
    private LinkedHashMap<String, String> debugItemMap = new LinkedHashMap();

    /**
     * The newest line is at index 0; the initial capacity of 20 is not a limit, addDebugLog trims
     * the list.
     */
    private ArrayList<String> debugLogList = new ArrayList<>(20);

    private static DebugManager instance = new DebugManager();

    private DebugManager() { }

    public static DebugManager getInstance() {
        return instance;
    }

    private DebugView debugView;

    private Context context;
    private String cacheInfo;
    private String firstCacheInfo;

    public void displayMemoryInformation() {
        addMemoryDebugItem(context, cacheInfo, firstCacheInfo);
    }
    /**
     * Each setter stores its value and then rebuilds the memory items at once, which also triggers
     * a redraw.
     */
    public void setContext(Context context) {
        this.context = context;
        displayMemoryInformation();
    }

    public void setCacheInfo(String cacheInfo) {
        this.cacheInfo = cacheInfo;
        displayMemoryInformation();
    }
    public void setFirstCacheInfo(String firstCacheInfo) {
        this.firstCacheInfo = firstCacheInfo;
        displayMemoryInformation();
    }

    /**
     * Null arguments keep the previously stored values, so the wrapper calls that pass the fields
     * themselves only redraw the two memory items.
     */
    private void addMemoryDebugItem(final Context context, final String cacheInfo, final String firstCacheInfo) {
        if(context != null) {
            this.context = context;
        }

        if(cacheInfo != null) {
            this.cacheInfo = cacheInfo;
        }

        if(firstCacheInfo != null) {
            this.firstCacheInfo = firstCacheInfo;
        }

        // Kilobytes here, unlike the megabyte figures in ApexLogger.
        int byteUnit = 1024;

        String memoryUsage = "";

        long max = Runtime.getRuntime().maxMemory()/byteUnit;
        long total = Runtime.getRuntime().totalMemory()/byteUnit;
        long free = Runtime.getRuntime().freeMemory()/byteUnit;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            memoryUsage += "Max="+max+" KB ,";
            memoryUsage += "Use="+(total - free) + " KB ,";
            // The headroom left to the heap limit; for example max 262144, total 65536 and free
            // 16384 give Use=49152 KB and Free=212992 KB.
            memoryUsage += "Free="+(max - total + free) + " KB ,";
        }

        if(this.cacheInfo != null) {
            memoryUsage += "CacheInfo="+this.cacheInfo + " ,";
        }

        if(this.firstCacheInfo != null) {
            memoryUsage += "FirstCacheInfo="+this.firstCacheInfo + " ,";
        }

        String memoryInformation = "";

        // Without a context the MEMORY_INFORMATION item is still stored, as an empty string.
        if(this.context != null) {
            ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                memoryInformation += "Total="+memInfo.totalMem / byteUnit + " KB ,";
                memoryInformation += "Avail="+memInfo.availMem / byteUnit + " KB ,";
            }
        }

        // Each put asks the view to redraw, so one rebuild posts two redraws.
        addDebugItem(DebugConstant.MEMORY_USAGE, memoryUsage);
        addDebugItem(DebugConstant.MEMORY_INFORMATION, memoryInformation);
    }

    /**
     * Lines come out as "key : value" in map order, and a null value shows as "null".
     */
    public String[] getDebugItems() {

        ArrayList<String> items = new ArrayList<>();

        for (String item : debugItemMap.keySet()) {
            items.add(item + " : " + debugItemMap.get(item));
        }

        return items.toArray(new String[items.size()]);
    }

    public void addDebugItem(DebugConstant debugConstant, String value) {
        addDebugItem(debugConstant.getKey(), value);
    }

    public void addDebugItem(String key, String value) {

        if(ApexLogger.DEBUG)Log.d(TAG, "addDebugItem key: " + key + " | value: " + value);

        debugItemMap.put(key, value);
        updateDebugView();
    }

    /**
     * No redraw is requested, so the line stays on screen until the next draw.
     */
    public void removeDebugItem(String key) {

        if(ApexLogger.DEBUG)Log.d(TAG, "removeDebugItem key: " + key);

        debugItemMap.remove(key);
    }

    public void clearDebugItem() {

        if(ApexLogger.DEBUG)Log.d(TAG, "clearDebugItem : " + debugItemMap.size());

        debugItemMap.clear();
    }

    public String[] getDebugLogs() {

        return debugLogList.toArray(new String[debugLogList.size()]);
    }

    public void addDebugLog(String key, String value) {

        if(ApexLogger.DEBUG)Log.d(TAG, "addDebugLog key: " + key + " | value: " + value);

        // The check runs before the insert, so the list settles at 21 lines: at 21 the oldest last
        // line is dropped and the new one goes to the front.
        if (debugLogList.size() > 20) {
            debugLogList.remove(debugLogList.size() - 1);
        }

        debugLogList.add(0, key + " : " + value);
        updateDebugView();
    }

    public void removeDebugLog(String key) {

        if(ApexLogger.DEBUG)Log.d(TAG, "removeDebugLog key: " + key);

        // Removes every line whose prefix matches the key with the same " : " separator that
        // addDebugLog writes; the iterator's remove keeps the loop valid while deleting.
        for (Iterator<String> iterator = debugLogList.iterator(); iterator.hasNext(); ) {
            if (iterator.next().startsWith(key + " : ")) {
                iterator.remove();
            }
        }
    }

    public void clearDebugLog() {

        if(ApexLogger.DEBUG)Log.d(TAG, "clearDebugLog : " + debugLogList.size());

        debugLogList.clear();
    }

    public void setApexCloudSession(ApexCloudSession apexCloudSession) {

        if(ApexLogger.DEBUG)Log.d(TAG, "setApexCloudSession apexCloudSession : " + apexCloudSession);

        // A null session or doc adds nothing and leaves earlier items in place.
        if (apexCloudSession != null) {
            final ApexCloudDoc apexCloudDoc = apexCloudSession.getApexCloudDoc();

            if (apexCloudDoc != null) {
                // The frame rate appears only when positive, and Size is a Rect built from
                // position and size, so x 10, y 20, width 100 and height 50 give Rect(10, 20 -
                // 110, 70).
                final String info =
                        "ip=" + apexCloudDoc.getCloudIP() + ", " +
                                "Port=" + apexCloudDoc.getCloudPort() + ", " +
                                "Size=" + new Rect(apexCloudDoc.getXPos(), apexCloudDoc.getYPos(),apexCloudDoc.getXPos() + apexCloudDoc.getWidth(), apexCloudDoc.getYPos() + apexCloudDoc.getHeight()) + ", " +
                                ((apexCloudDoc.getImgFrameRate() > 0) ? "FrameRate=" + apexCloudDoc.getImgFrameRate() + ", " : "") +
                                "DeviceID=" + apexCloudDoc.getDeviceID() + ", " +
                                "EncodingType=" + apexCloudDoc.getEncodingType();

                addDebugItem(DebugConstant.CLOUD_INFORMATION, info);

                try {
                    // The URL is decoded as UTF-8 before display; if decoding throws the checked
                    // exception, the cloud information item has already been updated but the URL
                    // item has not.
                    addDebugItem(DebugConstant.URL, URLDecoder.decode(apexCloudDoc.getURL(), "utf-8") + ", InitialValue=" + apexCloudDoc.getInitialValue());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Setting the view does not redraw it; the next add does, and null stops redraws.
     */
    public void setDebugView(DebugView debugView) {
        this.debugView = debugView;
    }

    public DebugView getDebugView() {
        return debugView;
    }

    public void updateDebugView() {
        if (debugView != null) {
            // postInvalidate schedules the redraw on the UI thread, so adds may come from any
            // thread.
            debugView.postInvalidate();
        }
    }

    /**
     * Neither clear asks for a redraw.
     */
    public void clearAll() {
        clearDebugItem();
        clearDebugLog();
    }
}
