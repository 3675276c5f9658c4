/*
 * Tests ApexLogger's static log flags, its check-time list and its memory strings, and the
 * ElapsedTime singleton's sub-sessions. setUp gives Robolectric's ActivityManager fixed memory
 * figures so the device figures can be compared exactly. tearDown resets the flags, the check-time
 * display, the timestamps and ElapsedTime, because this state is static or a singleton and is seen
 * by other tests.
 */
package com.velsano.cloud.system.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.velsano.cloud.comp.ComponentConfig;
import com.velsano.cloud.constant.ElapsedConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApexLogger's levels, check-time list and memory figures; ElapsedTime's sub-sessions. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Shifting left by 20 multiplies by 2^20, so these are 2048 MB total, 512 MB available and
        // a 64 MB threshold.
        info.totalMem = 2048L << 20;
        info.availMem = 512L << 20;
        info.threshold = 64L << 20;
        info.lowMemory = true;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @After
    public void tearDown() {
        ApexLogger.init();
        ApexLogger.REPAINT = false;
        ComponentConfig.showElapsedDebugTime = false;
        ApexLogger.clearTimestamp();
        ElapsedTime.getInstance().setEnable(false);
    }

    /**
     * Six digits in the order DEBUG, INFO, ERROR, CACHE, Memory, REPAINT; for example "000001" has
     * only REPAINT on.
     */
    private static String flags() {
        String text = "";
        for (boolean flag : new boolean[] {ApexLogger.DEBUG, ApexLogger.INFO, ApexLogger.ERROR, ApexLogger.CACHE,
                ApexLogger.Memory, ApexLogger.REPAINT}) {
            text += flag ? 1 : 0;
        }
        return text;
    }

    /** Modes 0..3 set all flags but REPAINT, an unknown mode keeps them, init of a debug build turns all on. */
    @Test
    public void logModes() {
        ApexLogger.REPAINT = true;
        // Mode 3 turns off the first five flags and leaves REPAINT as it is.
        ApexLogger.setLogMode(3);
        assertEquals("000001", flags());
        // Mode 2 turns on ERROR, CACHE and Memory; the unknown mode 7 then changes nothing, giving
        // "001011".
        ApexLogger.setLogMode(2);
        ApexLogger.setLogMode(7);
        assertEquals("001011", flags());
        // Mode 1 adds INFO to mode 2's flags.
        ApexLogger.setLogMode(1);
        assertEquals("011111", flags());
        ApexLogger.setLogMode(3);
        // After mode 3, init turns on all six flags, REPAINT included, in this test build.
        ApexLogger.init();
        assertEquals("111111", flags());
    }

    /** Check times are kept only while shown; START and RESET clear them. */
    @Test
    public void checkTimeList() {
        ComponentConfig.showElapsedDebugTime = true;
        // START begins the list with " (0ms) a"; "b" gets the milliseconds since then, and the
        // null text adds no entry, so the list has two entries.
        ApexLogger.printCheckTime(ApexLogger.TIME_STAMP_MODE_START, "a");
        ApexLogger.printCheckTime("b");
        ApexLogger.printCheckTime(null);
        String[] list = ApexLogger.getElapsedDebugTimeList();
        assertEquals(" (0ms) a", list[0]);
        assertTrue(list.length == 2 && list[1].matches(" \\(\\d+ms\\) b"));
        // RESET empties the list and restarts it with "c" at 0 ms; once the display is off, "d" is
        // not kept.
        ApexLogger.printCheckTime(ApexLogger.TIME_STAMP_MODE_RESET, "c");
        ComponentConfig.showElapsedDebugTime = false;
        ApexLogger.printCheckTime("d");
        assertArrayEquals(new String[] {" (0ms) c"}, ApexLogger.getElapsedDebugTimeList());
        // START with null text empties the list and adds nothing.
        ApexLogger.printCheckTime(ApexLogger.TIME_STAMP_MODE_START, null);
        assertEquals(0, ApexLogger.getElapsedDebugTimeList().length);
    }

    /** The heap figure, and the device figures without a context and at low memory. */
    @Test
    public void memoryFigures() {
        assertTrue(ApexLogger.getJavaHeapMemoryUsage().matches("Heap=\\d+MB ,Max=\\d+MB\\(EPG=\\d+%\\)"));
        assertTrue(ApexLogger.getMemoryInformation(null).matches("NavtiveHeap=\\d+MB ,"));
        // Use = Total − Avail = 2048 − 512 = 1536 MB, and Usage = 1536 / 2048 = 75%.
        assertTrue(ApexLogger.getMemoryInformation(context).endsWith(
                "MB ,Avail=512MB ,Threshold=64MB ,Use=1536MB ,Total=2048MB(Usage=75%)"));
    }

    /** Sub-sessions are recorded only while enabled; toString lists them with their base, then clears. */
    @Test
    public void elapsedTimeSubSessions() {
        ElapsedTime elapsed = ElapsedTime.getInstance();
        elapsed.setEnable(true);
        // Clearing needs the enabled state; KEY_PRESSED, added while disabled, is dropped, so
        // toString gives only "\r\n".
        elapsed.clearSubSession();
        elapsed.setEnable(false);
        elapsed.addSubSession(ElapsedConstant.KEY_PRESSED);
        elapsed.setEnable(true);
        assertEquals("\r\n", elapsed.toString());
        elapsed.addSubSession(ElapsedConstant.CLOUD_START);
        // The second argument names a base sub-session, and the line then shows "from(Cloud
        // start)" and a figure. "missing" was never added, so "draw" gets no from part.
        elapsed.addSubSession(ElapsedConstant.SERVER_CONNECTED, ElapsedConstant.CLOUD_START);
        elapsed.addSubSession("draw", "missing");
        String text = elapsed.toString();
        assertTrue(text, text.matches("\r\n\\[Cloud start\\] index:0\ttotal:\t0.0\n\\[Server connected\\] index:1\ttotal:\t\\S+"
                + "\t from\\(Cloud start\\)\t\\S+\n\\[draw\\] index:2\ttotal:\t\\S+\n"));
        // toString cleared the sub-sessions, so a second call gives only "\r\n".
        assertEquals("\r\n", elapsed.toString());
    }
}
