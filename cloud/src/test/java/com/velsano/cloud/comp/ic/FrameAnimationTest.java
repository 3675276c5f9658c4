/*
 * Drives frameAnimationManager through JSON requests from the stub and checks its answers by their
 * text. Answers report state 0 to 3 with result 1 for success or 0 for failure. The Choreographer
 * is paused, so the animation only moves when awaitAnswer idles the main looper. A scroll is
 * created first and begins only with the frame that follows a key press. The public awaitAnswer is
 * shared with ImageAnimationTest.
 */
package com.velsano.cloud.comp.ic;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.TestCloud;
import com.velsano.cloud.stub.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Frame scroll animation (frameAnimationManager). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class FrameAnimationTest {
    private static final String CREATE = "frameAnimationManager.createAnimation";
    private static final String FINISH = "frameAnimationManager.finishAnimation";
    private TestCloud cloud;
    private ApexCloudSession session;

    /** Waits until the cloud got each answer, in any order. */
    public static void awaitAnswer(CloudStub stub, String... answers) throws InterruptedException {
        List<String> missing = new ArrayList<>(Arrays.asList(answers));
        long end = System.currentTimeMillis() + TestCloud.WAIT;
        while (System.currentTimeMillis() < end) {
            String line = stub.nextLine(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (line != null) missing.removeIf(answer -> line.endsWith("web " + answer));
            if (missing.isEmpty()) return;
        }
        fail("the cloud got no " + missing);
    }

    @Before
    public void setUp() throws Exception {
        // With the Choreographer paused, frame callbacks run only as the looper is idled, which
        // keeps animation time under the test's control.
        ShadowChoreographer.setPaused(true);
        cloud = new TestCloud();
        session = cloud.session("scroll", false);
        assertTrue(session.start());
        cloud.awaitEvent("frame");
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /**
     * translateX by -1280 moves by the full screen width to the left, with linear timing and fade
     * on.
     */
    private void create(int id, int duration) {
        cloud.stub.send("{\"requestId\":" + id + ",\"protocolType\":\"" + CREATE + "\",\"data\":{\"curve\":\"linear\",\"duration\":"
                + duration + ",\"delay\":0,\"action\":\"translateX\",\"value\":-1280,\"fade\":1}}");
    }

    /**
     * Matching is by string suffix, so key order and spacing must match the answer exactly.
     */
    private static String state(int id, int state, int result) {
        return "{\"state\":" + state + ",\"requestId\":" + id + ",\"protocolType\":\"" + CREATE + "\",\"result\":" + result + "}";
    }

    private void awaitState(int id, int state, int result) throws InterruptedException {
        awaitAnswer(cloud.stub, state(id, state, result));
    }

    private void finish(int id) {
        cloud.stub.send("{\"requestId\":" + id + ",\"protocolType\":\"" + FINISH + "\"}");
    }

    private static String finished(int id, int result) {
        return "{\"requestId\":" + id + ",\"protocolType\":\"" + FINISH + "\",\"result\":" + result + "}";
    }

    /** The scroll starts only with the next frame and reports states 0 to 3; a request without data gets result 0. */
    @Test
    public void scrollWaitsForTheNextFrameAndReportsEachStateAndARequestWithoutDataFails() throws Exception {
        create(3, 300);
        // Without data the request is refused, giving state 0 and result 0.
        cloud.stub.send("{\"requestId\":4,\"protocolType\":\"" + CREATE + "\"}");
        awaitState(3, 0, 1);
        awaitState(4, 0, 0);
        // The key press brings the next frame, and only then does scroll 3 move on to states 1, 2
        // and 3.
        session.sendKeyEvent(0, (short) 13);
        cloud.awaitCloud("key press 13");
        awaitState(3, 1, 1);
        awaitState(3, 2, 1);
        awaitState(3, 3, 1);
    }

    /** finishAnimation ends a running scroll, which reports state 3, and answers 1; with no scroll left it answers 0. */
    @Test
    public void finishEndsARunningScroll() throws Exception {
        // The 60 s duration keeps the scroll running until finish arrives.
        create(5, 60_000);
        awaitState(5, 0, 1);
        session.sendKeyEvent(0, (short) 13);
        awaitState(5, 2, 1);
        finish(6);
        // The answer to finish and the scroll's state 3 may come in either order.
        awaitAnswer(cloud.stub, finished(6, 1), state(5, 3, 1));
        finish(7);
        // No scroll is left, so the second finish answers 0.
        awaitAnswer(cloud.stub, finished(7, 0));
    }
}
