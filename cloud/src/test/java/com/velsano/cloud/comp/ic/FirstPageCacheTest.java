/*
 * Checks that a doc with keepFirstPage(true) keeps the first screen of app "first" in
 * ScreenCacheUtil as fragment frames. After stop, drawFirstCachePage draws that screen into the
 * same front bitmap at the given alpha. A copy of the first screen is the reference, and a key
 * press first changes the live screen so any later match must come from the cache. The session is
 * then started again to show that live frames still arrive after the cached page.
 */
package com.velsano.cloud.comp.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.velsano.cloud.ApexCloudDoc;
import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.TestCloud;
import com.velsano.cloud.comp.ScreenCacheUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** First-page cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class FirstPageCacheTest {
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud();
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /** keepFirstPage keeps the first screen of the app; after stop, alpha 0 draws nothing and 1 draws it, then live frames follow. */
    @Test
    public void firstScreenIsKeptAndDrawnAtTheNextStart() throws Exception {
        ApexCloudDoc doc = TestCloud.doc("first", cloud.stub.getPort(), false);
        doc.keepFirstPage(true);
        ApexCloudSession session = cloud.session("first", doc);
        assertTrue(session.start());
        cloud.awaitEvent("frame");
        Bitmap screen = CloudScreenTest.screen(cloud);
        // A copy is taken because the front bitmap is reused for later frames, as the sameAs check
        // below shows.
        Bitmap first = screen.copy(Bitmap.Config.ARGB_8888, false);
        session.sendKeyEvent(0, (short) 13);
        cloud.awaitEvent("frame");
        assertFalse(first.sameAs(screen));
        // The first screen is held as 12 fragment frames under "first".
        assertEquals(12, ScreenCacheUtil.getInstance().getScreenCache(cloud.view.getContext(), "first").getAllFragmentCacheFrames().length);

        session.stop();
        // The drawing is posted to the main looper, so the looper is idled before pixels are read.
        session.drawFirstCachePage(0f);
        shadowOf(Looper.getMainLooper()).idle();
        // Alpha 0 leaves the corner fully transparent.
        assertEquals(0, screen.getPixel(1270, 710));
        session.drawFirstCachePage(1f);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.sameAs(screen));
        assertTrue(session.start());
        cloud.awaitEvent("frame");
    }
}
