/*
 * Checks the two switches for fragment outlines: the cloud's debug.displayGuideLines message and
 * ApexCloudManager.setDisplayDebugLine. Each change takes effect on the next frame, which a key
 * press requests. The left edge pixel is compared with its neighbour one pixel in. tearDown closes
 * the cloud and switches outlines off on the manager singleton so later tests start without them.
 */
package com.velsano.cloud.comp.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velsano.cloud.ApexCloudManager;
import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.TestCloud;
import com.velsano.cloud.comp.ComponentConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Debug guide lines. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class DebugGuideLinesTest {
    private final ApexCloudManager manager = ApexCloudManager.getInstance();
    private TestCloud cloud;

    @After
    public void tearDown() throws Exception {
        if (cloud != null) cloud.close();
        manager.setDisplayDebugLine(false);
    }

    /**
     * Key 13 makes the cloud send a new frame. The pixel at (0, 300) on the left edge is read once
     * that frame is reported.
     */
    private int edgeOnNextFrame(ApexCloudSession session) throws InterruptedException {
        session.sendKeyEvent(0, (short) 13);
        cloud.awaitEvent("frame");
        return CloudScreenTest.screen(cloud).getPixel(0, 300);
    }

    /** debug.displayGuideLines from the cloud and setDisplayDebugLine from the app switch the fragment outlines on the next frame. */
    @Test
    public void cloudAndAppSwitchTheFragmentBounds() throws Exception {
        cloud = new TestCloud();
        ApexCloudSession session = cloud.session("debug", false);
        assertTrue(session.start());
        cloud.awaitEvent("frame");
        // x = 1 lies just inside the edge and serves as the background reference. Without outlines
        // the edge pixel equals it.
        int background = CloudScreenTest.screen(cloud).getPixel(1, 300);
        assertEquals(background, CloudScreenTest.screen(cloud).getPixel(0, 300));
        // value 1 switches outlines on from the cloud side.
        cloud.stub.send("{\"requestId\":1,\"protocolType\":\"debug.displayGuideLines\",\"data\":{\"value\":1}}");
        assertNotEquals(background, edgeOnNextFrame(session));
        manager.setDisplayDebugLine(false);
        // The app's switch updates the shared ComponentConfig flag that the drawing reads.
        assertFalse(ComponentConfig.isShowIcsBounds());
        assertEquals(background, edgeOnNextFrame(session));
        manager.setDisplayDebugLine(true);
        assertNotEquals(background, edgeOnNextFrame(session));
    }
}
