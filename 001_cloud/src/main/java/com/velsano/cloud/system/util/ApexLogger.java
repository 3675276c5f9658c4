/*
 * Central logging switches and helpers. Static flags such as DEBUG and ERROR are read by other
 * classes before they log, and setLogMode or init sets them as a group. out logs unconditionally,
 * and in debug builds it prefixes the caller's class, method and line. printCheckTime measures
 * milliseconds since a shared start point and can keep each message in a list. The memory methods
 * format heap, native heap and device memory figures in megabytes. All state is static and shared
 * by every caller.
 */
package com.velsano.cloud.system.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.velsano.cloud.cloudsdk.BuildConfig;
import com.velsano.cloud.comp.ComponentConfig;

import java.util.ArrayList;

public class ApexLogger {
    private static final String TAG = ApexLogger.class.getSimpleName();

    private static final String TAG_APEX = "[apexCloud v99.83]";

    private static final String TAG_CHECK_TIME = "[CHECKTIME]";
    private static final int BYTE_UNIT = 1024;
    private static final int MEGA_BYTE_UNIT = 1024 * 1024;

    public static final boolean SHOW_SIMPLE = true;

    /**
     * Off until init or setLogMode runs.
     */
    public static boolean DEBUG = false;
    public static boolean INFO = false;
    public static boolean ERROR = false;
    public static boolean CACHE = false;
    public static boolean REPAINT = false;
    public static boolean MEMORY = false;
    public static boolean CHECK_TIME = false;

    public static final int TIME_STAMP_MODE_START = 0;
    public static final int TIME_STAMP_MODE_NORMAL = 1;
    public static final int TIME_STAMP_MODE_RESET = 2;

    /**
     * 0 means no start point; the next printCheckTime sets it.
     */
    private static long timestamp;
    private static ArrayList<String> elapsedDebugTimeList = new ArrayList<String>();

    /**
     * Kept for the no-argument printMemoryInformation; while it is null, only native heap is
     * reported.
     */
    private static Context context;

    public static void setContext(Context context) {
        ApexLogger.context = context;
    }

    public static void out(String msg) {
        // In release builds the stack walk is skipped and the message is logged bare.
        if (BuildConfig.DEBUG) msg = getTag() + msg;
        Log.i(TAG_APEX, msg);
    }

    public static void out(String msg, Throwable t) {
        if (BuildConfig.DEBUG) msg = getTag() + msg;
        Log.e(TAG_APEX, msg, t);
    }

    // Builds "Class.method(line) " for the caller of out()
    private static String getTag() throws RuntimeException {
        StackTraceElement[] currentThreadStackTraceElements = Thread.currentThread().getStackTrace();

        StackTraceElement ste = null;
        if (currentThreadStackTraceElements != null && currentThreadStackTraceElements.length > 4) {
            // Index 4 relies on getTag being reached only through out; called from elsewhere, it
            // would name a different frame.
            ste = currentThreadStackTraceElements[4];
        }

        StringBuilder sb = new StringBuilder();

        if (ste != null) {
            String className = ste.getClassName();

            if (className != null) {
                // Keeps the simple name: a.b.Player becomes Player, while a name ending in a dot
                // is left whole.
                int lastIndex = className.lastIndexOf(".");
                if (lastIndex > -1 && (lastIndex + 1) < className.length()) {
                    className = className.substring(lastIndex + 1);
                }
            }

            String methodName = ste.getMethodName();

            if (methodName != null) {
                // Cuts at the last $, so run$lambda$1 becomes run$lambda.
                int index = methodName.lastIndexOf("$");
                if (index > -1) {
                    methodName = methodName.substring(0, index);
                }
            }

            if (className != null) {
                sb.append(className);
            }

            if (methodName != null) {
                sb.append(".");
                sb.append(methodName);
            }

            sb.append("(" + ste.getLineNumber() + ")");

            if (sb.length() > 0) {
                sb.append(" ");
            }
        }

        return sb.toString();
    }

    public static void printCheckTime(int mode, String message) {
        // START and RESET both restart timing and empty the list; NORMAL and unknown modes only
        // measure.
        switch (mode) {
            case TIME_STAMP_MODE_START:
            case TIME_STAMP_MODE_RESET:
                clearTimestamp();
                break;
            case TIME_STAMP_MODE_NORMAL:
            default:
                break;
        }

        if (timestamp == 0) {
            timestamp = System.nanoTime();
        }

        // A null message only sets the start point when none exists, and logs nothing. Example: a
        // start at 1,000,000,000 ns and now at 1,250,000,000 ns puts (250ms) before the message.
        if (message != null) {
            // nano to milli
            message = " (" + (System.nanoTime() - timestamp) / 1000000 + "ms) " + message;

            if (CHECK_TIME) {
                Log.i(TAG_APEX, TAG_CHECK_TIME + message);
            }

            if (ComponentConfig.isShowElapsedDebugTime()) {
                elapsedDebugTimeList.add(message);
            }
        }
    }

    public static void clearTimestamp() {
        // Logs through out, so this line appears whatever the flags.
        out("clearTimestamp");
        timestamp = 0;
        elapsedDebugTimeList.clear();
    }

    public static void printCheckTime(String message) {
        printCheckTime(TIME_STAMP_MODE_NORMAL, message);
    }

    public static String[] getElapsedDebugTimeList() {
        // Returns a snapshot copy, so later adds and clears do not change it.
        return elapsedDebugTimeList.toArray(new String[elapsedDebugTimeList.size()]);
    }

    public static void init() {
        // Debug builds enable everything; other builds keep only memory and error logging.
        setLogMode(BuildConfig.DEBUG ? 0 : 2);
    }

    public static void setLogMode(int mode) {
        Log.d(TAG, "setLogMode -----------> " + mode);
        // Mode 0 turns all six flags on, 1 all but DEBUG, 2 only MEMORY and ERROR, and 3 none; any
        // other value leaves them unchanged. REPAINT is never touched here.
        switch (mode) {
            case 0:
                DEBUG = true;
                INFO = true;
                CHECK_TIME = true;
                CACHE = true;
                MEMORY = true;
                ERROR = true;
                break;
            case 1:
                DEBUG = false;
                INFO = true;
                CHECK_TIME = true;
                CACHE = true;
                MEMORY = true;
                ERROR = true;
                break;
            case 2:
                DEBUG = false;
                INFO = false;
                CHECK_TIME = false;
                CACHE = false;
                MEMORY = true;
                ERROR = true;
                break;
            case 3:
                DEBUG = false;
                INFO = false;
                CHECK_TIME = false;
                CACHE = false;
                MEMORY = false;
                ERROR = false;
                break;
            default:
                break;
        }
    }

    public static void printMemoryInformation() {
        printMemoryInformation(context);
    }

    public static void printMemoryInformation(Context context) {
        Log.d(TAG, getJavaHeapMemoryUsage() + " $ " + getMemoryInformation(context));
    }

    public static String getJavaHeapMemoryUsage() {

        String memoryUsage = "";

        // Each figure is truncated to whole MB before use. Example: total 64, free 16 and max 256
        // give Heap=48MB and 48*100/256 = 18%.
        long max = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        long total = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long free = Runtime.getRuntime().freeMemory() / (1024 * 1024);

        memoryUsage += "Heap" + "=" + (total - free) + "MB ,";
        memoryUsage += "Max" + "=" + max + "MB";
        memoryUsage += "(EPG" + "=" + ((total - free) * 100) / max + "%)";

        return memoryUsage;

    }

    public static String getMemoryInformation(Context context) {

        String memoryInformation = "";
        long nativeAllocated = Debug.getNativeHeapAllocatedSize() / (1024 * 1024L);

        memoryInformation += "NavtiveHeap" + "=" + nativeAllocated + "MB ,";

        // Device figures need a context and API 16 or later, where MemoryInfo.totalMem exists.
        // Available memory and the threshold appear only when the system reports low memory.
        if (context != null) {

            ActivityManager amanager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
            amanager.getMemoryInfo(minfo);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                if (minfo.lowMemory) {
                    memoryInformation += "Avail" + "=" + minfo.availMem / MEGA_BYTE_UNIT + "MB ,";
                    memoryInformation += "Threshold" + "=" + minfo.threshold / MEGA_BYTE_UNIT + "MB ,";
                }

                // Used is total minus available in MB: total 2048 and available 512 give
                // Use=1536MB and Usage 75%.
                memoryInformation += "Use" + "=" + ((minfo.totalMem / MEGA_BYTE_UNIT) - (minfo.availMem / MEGA_BYTE_UNIT)) + "MB ,";
                memoryInformation += "Total" + "=" + (minfo.totalMem / MEGA_BYTE_UNIT) + "MB";
                memoryInformation += "(Usage" + "=" + (((minfo.totalMem / MEGA_BYTE_UNIT) - (minfo.availMem / MEGA_BYTE_UNIT)) * 100)
                        / (minfo.totalMem / MEGA_BYTE_UNIT) + "%)";

            }

        }

        return memoryInformation;
    }
}
