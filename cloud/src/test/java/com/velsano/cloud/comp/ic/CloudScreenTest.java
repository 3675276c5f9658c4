/*
 * Runs the TestCloud harness on a 1280x720 mdpi screen and checks what the session draws. The
 * first test starts a session and checks the view's two children, the "connected" event and a
 * first "frame" event covering the whole screen. It also checks that the composed bitmap is opaque
 * and not plain black. The second test hands three fragment messages straight to
 * ApexMessageControllerImpl under the session's id. They are bytes that do not decode, a blue PNG,
 * and a CsFrame whose values match the reported frame 0,0,30,10. The test checks that the frame is
 * still reported and the PNG drawn.
 */
package com.velsano.cloud.comp.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.TestCloud;
import com.velsano.cloud.impl.ApexMessageControllerImpl;
import com.velsano.cloud.system.server.parser.obj.CsFrame;
import com.velsano.cloud.system.server.parser.obj.CsFrameApexMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/** The cloud's fragments are composed in the app's view and each update is reported. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class CloudScreenTest {
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud();
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /**
     * Returns the front image of the CsTextureView at child 0. The other screen tests in this
     * package share this helper.
     */
    static Bitmap screen(TestCloud cloud) {
        return ((CsTextureView) cloud.view.getChildAt(0)).apexCloudView.getFrontImg();
    }

    @Test
    public void framesAreComposedAndReported() throws Exception {
        ApexCloudSession session = cloud.session("screen", false);
        assertEquals(2, cloud.view.getChildCount());
        assertTrue(session.start());
        cloud.awaitEvent("connected");
        assertEquals("frame 0,0,1280,720", cloud.awaitEvent("frame"));
        Bitmap screen = screen(cloud);
        assertEquals(1280, screen.getWidth());
        // (1270, 710) is near the bottom-right corner. Alpha 255 that is not opaque black shows
        // content was composed there.
        int background = screen.getPixel(1270, 710);
        assertEquals(255, background >>> 24);
        assertTrue(background != 0xff000000);
    }

    /** A fragment whose image does not decode is left out; the rest of its frame is composed and reported. */
    @Test
    public void aFragmentThatDoesNotDecodeIsLeftOut() throws Exception {
        ApexCloudSession session = cloud.session("broken", false);
        assertTrue(session.start());
        cloud.awaitEvent("frame");
        Bitmap tile = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The three bytes {1, 2, 3} do not decode as an image. The blue PNG sits at x 20 to 30.
        for (CsFrame frame : new CsFrame[] {new CsFrame(4, new byte[] {1, 2, 3}, 0, 0, 10, 10, false),
                new CsFrame(4, png.toByteArray(), 20, 0, 10, 10, false), new CsFrame(4, 0, 0, 30, 10, 0, System.nanoTime())}) {
            CsFrameApexMessage message = new CsFrameApexMessage(frame);
            message.setSessionID(session.getSessionID());
            // Each message carries the session id and goes to the controller as if it came in from
            // the web channel.
            ApexMessageControllerImpl.getInstance().notifyWebMessage(session.getSessionID(), message);
        }
        assertEquals("frame 0,0,30,10", cloud.awaitEvent("frame"));
        // (25, 5) lies inside the PNG placed at x 20 to 30, so the tile was drawn despite the
        // broken fragment before it.
        assertEquals(Color.BLUE, screen(cloud).getPixel(25, 5));
    }
}
