/*
 * Drives animationManager, which draws image components on the overlay view at child 1. Images
 * come either by URL from the stub's image port or from a file. Each request sets bounds of 0 to
 * 128 on both axes and a 300 ms linear translateX of 200 with fade. overlay() draws that view into
 * a 400x200 bitmap to read its pixels. Answers are awaited with FrameAnimationTest.awaitAnswer
 * while the paused Choreographer advances only with the looper.
 */
package com.velsano.cloud.comp.ui;

import static com.velsano.cloud.comp.ic.FrameAnimationTest.awaitAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.TestCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;

/** Image animation overlay (animationManager). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class ImageAnimationTest {
    private static final String CREATE = "animationManager.createAnimation";
    private TestCloud cloud;
    private ApexCloudSession session;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        cloud = new TestCloud();
        session = cloud.session("image", false);
        assertTrue(session.start());
        cloud.awaitEvent("frame");
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /**
     * The component id is "c" plus the request id, so the image made by request 7 is finished as
     * "c7".
     */
    private void create(int id, String sourceType, String source) {
        cloud.stub.send("{\"requestId\":" + id + ",\"protocolType\":\"" + CREATE + "\",\"data\":{\"id\":\"c" + id + "\",\"type\":\"image\",\"sourceType\":\""
                + sourceType + "\",\"source\":\"" + source + "\",\"bounds\":{\"x1\":0,\"y1\":0,\"x2\":128,\"y2\":128},"
                + "\"animation\":{\"curve\":\"linear\",\"duration\":300,\"action\":\"translateX\",\"value\":200,\"fade\":1}}}");
    }

    private void awaitState(int id, int state, int result) throws InterruptedException {
        awaitAnswer(cloud.stub, "{\"state\":" + state + ",\"requestId\":" + id + ",\"protocolType\":\"" + CREATE + "\",\"result\":" + result + "}");
    }

    /**
     * Sends finish for a component id and waits for the answer with the expected result.
     */
    private void finish(int id, String componentId, int result) throws InterruptedException {
        String type = "\"requestId\":" + id + ",\"protocolType\":\"animationManager.finishAnimation\"";
        cloud.stub.send("{" + type + ",\"data\":{\"id\":\"" + componentId + "\"}}");
        awaitAnswer(cloud.stub, "{" + type + ",\"result\":" + result + "}");
    }

    /**
     * 400 px is wide enough for the 128 px image moved by 200, which ends at x 328.
     */
    private int overlay(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        cloud.view.getChildAt(1).draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** The stand-in's image, loaded by URL, is drawn on the overlay, moved 200 px, reported 0 to 3, and removed by finish. */
    @Test
    public void urlImageIsShownMovedAndFinished() throws Exception {
        create(7, "url", "http://127.0.0.1:" + cloud.stub.getImagePort() + "/logo.png");
        awaitState(7, 0, 1);
        awaitState(7, 1, 1);
        awaitState(7, 2, 1);
        awaitState(7, 3, 1);
        // After state 3 the image has left its start, so (64, 64) is empty.
        assertEquals(0, overlay(64, 64));
        // (202, 2) lies near the moved image's top-left corner, which is now at x 200.
        assertEquals(Color.WHITE, overlay(202, 2));
        // (264, 64) is the image centre 64 plus the 200 px move, so it must be opaque.
        assertEquals(255, Color.alpha(overlay(264, 64)));
        finish(8, "c7", 1);
        // After finish answers 1, nothing is drawn at the image centre.
        assertEquals(0, overlay(264, 64));
    }

    /** An unknown id, a request without bounds and a failed load get result 0; a file image goes away on stop. */
    @Test
    public void badRequestsFailAndStopReleasesTheImage() throws Exception {
        finish(9, "unknown", 0);
        // With no bounds in data the request is refused at state 0.
        cloud.stub.send("{\"requestId\":10,\"protocolType\":\"" + CREATE + "\",\"data\":{\"id\":\"c10\"}}");
        awaitState(10, 0, 0);
        // The missing resource cannot load as an image, so the request fails at state 0.
        create(11, "url", "http://127.0.0.1:" + cloud.stub.getImagePort() + "/missing.txt");
        awaitState(11, 0, 0);
        // A red 128x128 PNG in the cache directory serves as the file source.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        create(12, "file", file.getPath());
        // Only the final state is awaited, and it is reached with result 1.
        awaitState(12, 3, 1);
        assertEquals(Color.RED, overlay(264, 64));
        session.stop();
        // No idle is needed: stop has already removed the image when it returns.
        assertEquals(0, overlay(264, 64));
    }
}
