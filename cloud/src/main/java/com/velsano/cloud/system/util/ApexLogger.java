/*
 * Static logging helper that writes to the Android log under one fixed tag, and in debug builds
 * puts the caller's simple class name, method and line number taken from the stack in front of
 * each message. It keeps a shared nanosecond timestamp for check-time messages, which report the
 * milliseconds since the last start or reset, and can collect those messages in a list read back
 * as an array. A numeric log mode sets the public boolean flags as a group, and other classes
 * check those flags before logging. The memory helpers format heap, native heap and system memory
 * figures in megabytes, using the Context stored by setContext when none is passed.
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
    private static final String TAG = "ApexLogger";
    private static final String TAG_APEX = "[apexCloud v99.78]";
    private static final String TAG_CHECK_TIME = "[CHECKTIME]";
    private static final int BYTE_UNIT = 1024;
    private static final int MEGA_BYTE_UNIT = 1024 * 1024;
    public static final boolean SHOW_SIMPLE = true;

    public static final int TIME_STAMP_MODE_START = 0;
    public static final int TIME_STAMP_MODE_NORMAL = 1;
    public static final int TIME_STAMP_MODE_RESET = 2;

    /**
     * Zero means the clock is unset, and the next printCheckTime call starts it from the current
     * nanoTime.
     */
    private static long timestamp;

    /**
     * Filled only while ComponentConfig.isShowElapsedDebugTime() is true, and emptied together
     * with the timestamp by clearTimestamp.
     */
    private static ArrayList<String> elapsedDebugTimeList = new ArrayList<>();

    /**
     * All flags stay false until init or setLogMode sets them.
     */
    public static boolean DEBUG = false;
    public static boolean INFO = false;
    public static boolean ERROR = false;
    public static boolean CACHE = false;
    public static boolean REPAINT = false;
    public static boolean Memory = false;

    /**
     * Used by the no-argument printMemoryInformation.
     */
    private static Context context;

    public static void setContext(Context context) {
        ApexLogger.context = context;
    }

    /**
     * Release builds log the bare message; only debug builds pay for the stack walk in getTag.
     */
    public static void out(String contents) {
        if (BuildConfig.DEBUG) {
            contents = getTag() + contents;
        }

        Log.i(TAG_APEX, contents);
    }

    /**
     * Same as out(String), but logs at error level with the throwable's stack trace attached.
     */
    public static void out(String contents, Throwable throwable) {
        if (BuildConfig.DEBUG) {
            contents = getTag() + contents;
        }

        Log.e(TAG_APEX, contents, throwable);
    }

    private static String getTag() throws RuntimeException {
        StackTraceElement[] currentThreadStackTraceElements = Thread.currentThread().getStackTrace();

        StackTraceElement ste = null;
        // index 4 is the caller of out()
        if (currentThreadStackTraceElements != null && currentThreadStackTraceElements.length > 4) {
            ste = currentThreadStackTraceElements[4];
        }

        StringBuilder sb = new StringBuilder();
        if (ste != null) {
            String className = ste.getClassName();
            if (className != null) {
                // Keeps only the text after the last dot, so "com.a.Foo" becomes "Foo", while a
                // name ending in a dot is left whole.
                int lastIndex = className.lastIndexOf(".");
                if (lastIndex > -1 && lastIndex + 1 < className.length()) {
                    className = className.substring(lastIndex + 1);
                }
            }
            String methodName = ste.getMethodName();
            if (methodName != null) {
                // Cuts at the last '$', so a method name such as "lambda$run$0" is shown as
                // "lambda$run".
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
            // After this append the builder is never empty, so the check below always adds a
            // space, giving a prefix such as "Foo.bar(42) ".
            sb.append("(" + ste.getLineNumber() + ")");
            if (sb.length() > 0) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * START and RESET both clear the clock and the collected list before measuring, and NORMAL
     * keeps the running clock; a null message only starts or resets the clock without logging.
     */
    public static void printCheckTime(int mode, String message) {
        switch (mode) {
            case TIME_STAMP_MODE_START:
            case TIME_STAMP_MODE_RESET:
                clearTimestamp();
                break;
        }

        // Because the clock starts lazily, the first message after a reset always reports 0ms.
        if (timestamp == 0) {
            timestamp = System.nanoTime();
        }

        if (message != null) {
            // Integer division truncates, so 1,999,999 ns elapsed shows as "(1ms)".
            String msg = " (" + (System.nanoTime() - timestamp) / (1000 * 1000) + "ms) " + message;
            Log.i(TAG_APEX, TAG_CHECK_TIME + msg);

            if (ComponentConfig.isShowElapsedDebugTime()) {
                elapsedDebugTimeList.add(msg);
            }
        }
    }

    /**
     * Logs through out() and, besides zeroing the clock, discards every collected check-time
     * message.
     */
    public static void clearTimestamp() {
        out("clearTimestamp");
        timestamp = 0;
        elapsedDebugTimeList.clear();
    }

    public static void printCheckTime(String message) {
        printCheckTime(TIME_STAMP_MODE_NORMAL, message);
    }

    public static String[] getElapsedDebugTimeList() {
        return elapsedDebugTimeList.toArray(new String[elapsedDebugTimeList.size()]);
    }

    /**
     * Debug builds get mode 0 with every flag on, and release builds get mode 2 with only ERROR
     * and Memory on.
     */
    public static void init() {
        setLogMode(BuildConfig.DEBUG ? 0 : 2);
    }

    /**
     * Mode 0 sets every flag handled here, 1 turns only DEBUG off, 2 keeps ERROR and Memory, and 3
     * turns all off; any other value leaves the flags unchanged, and REPAINT is never set here.
     */
    public static void setLogMode(int mode) {
        Log.d(TAG, "setLogMode -----------> " + mode);

        switch (mode) {
            case 0:
                ApexLogger.DEBUG = true;
                ApexLogger.INFO = true;
                ApexLogger.ERROR = true;
                ApexLogger.CACHE = true;
                ApexLogger.Memory = true;
                break;
            case 1:
                ApexLogger.DEBUG = false;
                ApexLogger.INFO = true;
                ApexLogger.ERROR = true;
                ApexLogger.CACHE = true;
                ApexLogger.Memory = true;
                break;
            case 2:
                ApexLogger.DEBUG = false;
                ApexLogger.INFO = false;
                ApexLogger.ERROR = true;
                ApexLogger.CACHE = false;
                ApexLogger.Memory = true;
                break;
            case 3:
                ApexLogger.DEBUG = false;
                ApexLogger.INFO = false;
                ApexLogger.ERROR = false;
                ApexLogger.CACHE = false;
                ApexLogger.Memory = false;
                break;
            default:
                break;
        }
    }

    public static void printMemoryInformation() {
        // If no context was stored, only the native heap figure is printed.
        printMemoryInformation(ApexLogger.context);
    }

    public static void printMemoryInformation(final Context context) {
        Log.d(TAG, getJavaHeapMemoryUsage() + " $ " + getMemoryInformation(context));
    }

    public static String getJavaHeapMemoryUsage() {

        String memoryUsage = "";

        // Each figure is truncated to whole megabytes before the subtraction, so the result can
        // differ by a megabyte from the exact byte count.
        long max = Runtime.getRuntime().maxMemory() / MEGA_BYTE_UNIT;
        long total = Runtime.getRuntime().totalMemory() / MEGA_BYTE_UNIT;
        long free = Runtime.getRuntime().freeMemory() / MEGA_BYTE_UNIT;

        memoryUsage += "Heap=" + (total - free) + "MB ,";
        memoryUsage += "Max=" + max + "MB";
        // Percentage of the maximum heap; for example total 60, free 20 and max 256 give Heap=40MB
        // and 40*100/256 = 15%.
        memoryUsage += "(EPG=" + (((total - free) * 100) / max) + "%)";

        return memoryUsage;
    }

    /**
     * The native heap figure is always included, and system figures are added only when a context
     * is given on API 16 or later.
     */
    public static String getMemoryInformation(final Context context) {

        String memoryInformation = "";
        long nativeAllocated = Debug.getNativeHeapAllocatedSize() / MEGA_BYTE_UNIT;
        memoryInformation += "NavtiveHeap=" + nativeAllocated + "MB ,";

        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

                // Available memory and the threshold appear only while the system reports low
                // memory.
                if (memInfo.lowMemory) {
                    memoryInformation += "Avail=" + memInfo.availMem / MEGA_BYTE_UNIT + "MB ,";
                    memoryInformation += "Threshold=" + memInfo.threshold / MEGA_BYTE_UNIT + "MB ,";
                }

                memoryInformation += "Use=" + (memInfo.totalMem / MEGA_BYTE_UNIT - memInfo.availMem / MEGA_BYTE_UNIT) + "MB ,";
                memoryInformation += "Total=" + memInfo.totalMem / MEGA_BYTE_UNIT + "MB";
                // For example totalMem 2048 MB and availMem 512 MB give Use=1536MB and
                // (1536*100)/2048 = 75%.
                memoryInformation += "(Usage=" + ((memInfo.totalMem / MEGA_BYTE_UNIT - memInfo.availMem / MEGA_BYTE_UNIT) * 100) / (memInfo.totalMem / MEGA_BYTE_UNIT) + "%)";
            }
        }

        return memoryInformation;
    }
}
