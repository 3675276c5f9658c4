/*
 * Checks ApexCloudManager's fragment cache. With startCache(2) and outlines on, the second frame
 * outlines fragments taken from the cache differently from fragments that were decoded.
 * CacheUtil's size then drops to 0 on clearCache while the cache keeps running. A start request
 * beyond getAvailableCacheSize fails and reaches the running session as an "error" event. tearDown
 * switches outlines off on the manager singleton.
 */
package com.velsano.cloud.comp.ic;

import static com.velsano.cloud.constant.ErrorCode.ERR_MEMORY_SPACE_DEFICIENCY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velsano.cloud.ApexCloudManager;
import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.TestCloud;
import com.velsano.cloud.comp.CacheUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Fragment cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class FragmentCacheTest {
    private final ApexCloudManager manager = ApexCloudManager.getInstance();
    private TestCloud cloud;
    private ApexCloudSession session;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud();
        session = cloud.session("cache", false);
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
        manager.setDisplayDebugLine(false);
    }

    /** On the next frame an unchanged fragment comes from the cache (outlined blue), a changed one is decoded (yellow). */
    @Test
    public void repeatedFragmentsAreTakenFromTheCache() throws Exception {
        // The cache must be running before the session starts so that the first frame's fragments
        // are stored.
        assertTrue(manager.startCache(2));
        assertTrue(manager.isCacheRunning());
        manager.setDisplayDebugLine(true);
        assertTrue(session.start());
        cloud.awaitEvent("frame");
        session.sendKeyEvent(0, (short) 13);
        cloud.awaitEvent("frame");
        Bitmap screen = CloudScreenTest.screen(cloud);
        // (0, 300) lies on a fragment the key press changes and (960, 600) on one it leaves as is.
        int changed = screen.getPixel(0, 300);
        int unchanged = screen.getPixel(960, 600);
        // The hex colour is the failure message. More red than blue means the decoded outline, and
        // strong blue means the cached one.
        assertTrue(Integer.toHexString(changed), Color.red(changed) > Color.blue(changed));
        assertTrue(Integer.toHexString(unchanged), Color.blue(unchanged) > 0x80);
        assertTrue(CacheUtil.getInstance().getSize() > 0);
        // clearCache empties the store but leaves the cache running.
        manager.clearCache();
        assertEquals(0, CacheUtil.getInstance().getSize());
        assertTrue(manager.isCacheRunning());
    }

    /** startCache past the available size returns false and sends ERR_MEMORY_SPACE_DEFICIENCY to the sessions. */
    @Test
    public void startCachePastTheAvailableSizeFailsAndTellsTheSessions() throws Exception {
        assertTrue(session.start());
        cloud.awaitEvent("connected");
        int available = manager.getAvailableCacheSize();
        assertTrue(available > 0);
        // Twice the available size plus one is beyond what is free, so startCache refuses.
        assertFalse(manager.startCache(available * 2 + 1));
        // The event carries the error's code and its detail for a null argument.
        assertEquals("error " + ERR_MEMORY_SPACE_DEFICIENCY.getCode() + " " + ERR_MEMORY_SPACE_DEFICIENCY.getDetail(null),
                cloud.awaitEvent("error"));
    }
}
