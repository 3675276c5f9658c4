/*
 * Tests the DebugManager singleton's items, logs, memory and session lines, and DebugView's
 * drawing of them. Native graphics mode makes onDraw put real pixels into a Bitmap, which drawn
 * inspects. tearDown detaches the view, clears the manager and destroys all sessions, since this
 * state is shared across tests.
 */
package com.velsano.cloud.system.util.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.velsano.cloud.ApexCloudDoc;
import com.velsano.cloud.ApexCloudManager;
import com.velsano.cloud.ApexCloudSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The debug overlay's items, logs and session information, drawn by DebugView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugOverlayTest {
    private final DebugManager manager = DebugManager.getInstance();

    @After
    public void tearDown() {
        manager.setDebugView(null);
        manager.clearAll();
        ApexCloudManager.getInstance().destroyAll();
    }

    /** Items keep their first place and update in place; logs are newest first, capped and removed by key; memory and session information. */
    @Test
    public void itemsLogsAndSessionInformation() {
        manager.addDebugItem(DebugConstant.FPS, "24");
        manager.addDebugItem("Other", "x");
        // Updating FPS keeps its first place, so it stays ahead of "Other".
        manager.addDebugItem(DebugConstant.FPS, "30");
        assertArrayEquals(new String[] {"FPS : 30", "Other : x"}, manager.getDebugItems());
        // Of 30 logs only 21 are kept, newest first: logs[0] is 29 and logs[20] is 9.
        for (int i = 0; i < 30; i++) {
            manager.addDebugLog("log", "" + i);
        }
        String[] logs = manager.getDebugLogs();
        assertEquals(21, logs.length);
        assertEquals("log : 29", logs[0]);
        assertEquals("log : 9", logs[20]);
        manager.addDebugLog("key", "kept");
        // Removing by key drops every "log" entry and keeps "key : kept".
        manager.removeDebugLog("log");
        assertArrayEquals(new String[] {"key : kept"}, manager.getDebugLogs());

        manager.clearAll();
        // The cache text appears inside the first item, the "Memory Usage" line, and the second
        // item is the device memory line.
        manager.setCacheInfo("1/2 KB");
        String[] items = manager.getDebugItems();
        assertTrue(items[0], items[0].startsWith("Memory Usage : Max=") && items[0].contains("CacheInfo=1/2 KB ,"));
        assertTrue(items[1].startsWith("Memory Information : "));

        manager.clearAll();
        ApexCloudSession session = ApexCloudManager.getInstance().create("debug");
        ApexCloudDoc doc = new ApexCloudDoc();
        doc.setCloudIP("10.0.0.1");
        doc.setCloudPort(9006);
        doc.setDeviceID("stb-1");
        doc.setImgFrameRate(20);
        doc.setURL("http%3A%2F%2Fapp.test%2Fx%3Fa%3D1");
        doc.setInitialValue("init");
        session.setApexCloudDoc(doc);
        manager.setApexCloudSession(session);
        // Size and EncodingType were not set on the document, so they show as 1280x720 and 4; the
        // percent-encoded URL is shown decoded.
        assertArrayEquals(new String[] {"Cloud Information : ip=10.0.0.1, Port=9006, Size=Rect(0, 0 - 1280, 720), "
                + "FrameRate=20, DeviceID=stb-1, EncodingType=4", "URL : http://app.test/x?a=1, InitialValue=init"},
                manager.getDebugItems());
    }

    /**
     * True if any pixel in rows top to bottom − 1 has a non-zero alpha, taken from the top eight
     * bits of the ARGB value.
     */
    private static boolean drawn(Bitmap bitmap, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) >>> 24 != 0) return true;
            }
        }
        return false;
    }

    /** A new item invalidates the registered view; items are drawn at the top, logs at the bottom. */
    @Test
    public void debugViewDrawsItemsAndLogs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DebugView view = new DebugView(activity);
        activity.setContentView(view);
        // Runs the main looper so the view is laid out and has a width and height.
        shadowOf(Looper.getMainLooper()).idle();
        manager.setDebugView(view);
        // Resets the flag so only the invalidation caused by addDebugItem counts.
        shadowOf(view).clearWasInvalidated();
        manager.addDebugItem(DebugConstant.FPS, "24");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(view).wasInvalidated());

        int h = view.getHeight();
        // A new ARGB_8888 bitmap starts fully transparent, so any non-zero alpha comes from
        // onDraw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), h, Bitmap.Config.ARGB_8888);
        view.onDraw(new Canvas(bitmap));
        // The single item lies in the top 20 rows, and nothing is drawn below it while there are
        // no logs.
        assertTrue(drawn(bitmap, 0, 20));
        assertFalse(drawn(bitmap, 20, h));
        manager.addDebugLog("key", "pressed");
        view.onDraw(new Canvas(bitmap));
        // A log added after the first draw appears in the bottom 20 rows when the view is drawn
        // again.
        assertTrue(drawn(bitmap, h - 20, h));
    }
}
