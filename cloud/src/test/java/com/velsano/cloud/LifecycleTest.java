package com.velsano.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Pause, resume, start, stop, flush and destroy of a session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class LifecycleTest {
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud();
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /** Names of the live threads of default-named executors (the view's decode pool among them). */
    private static Set<String> pools() {
        Set<String> names = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Executors' default thread factory names threads "pool-N-thread-M".
            if (thread.getName().startsWith("pool-")) names.add(thread.getName());
        }
        return names;
    }

    @Test
    public void pauseResumeStopDestroy() throws Exception {
        Set<String> pools = pools();
        ApexCloudSession session = cloud.session("life", false);
        assertTrue(session.start());
        cloud.awaitEvent("connected");
        assertTrue(session.isConnecting());
        // resume returns false while connected, and again after stop; here only the paused session
        // accepts it.
        assertFalse(session.resume(""));

        // A 1-second timeout armed before the pause; the 1.5 s sleep below checks that it does not
        // fire while paused.
        session.setTimeout(1, "late");
        session.pause();
        assertTrue(session.isPaused());
        assertFalse(session.isConnecting());
        cloud.awaitEvent("disconnected");
        // start is refused while the session is paused.
        assertFalse(session.start());
        Thread.sleep(1500);
        assertFalse("the paused timer fired: " + cloud.events, cloud.events.contains("session 3001 late"));
        session.setTimeout(0, null);

        assertTrue(session.resume("page=a%26b"));
        cloud.awaitEvent("connected");
        // The resume argument reaches the cloud encoded once more: in "page=a%26b", = becomes %3D
        // and % becomes %25, giving "page%3Da%2526b".
        assertTrue(cloud.awaitCloud("[session 2] open").contains("page%3Da%2526b"));
        assertFalse(session.isPaused());
        // The first frame is in before the stop, so no frame crosses the close handshake.
        cloud.awaitEvent("frame");

        session.stop();
        cloud.awaitCloud("[session 2] close 1000");
        // Unlike pause, stop leaves the session not paused.
        assertFalse(session.isPaused());
        assertFalse(session.resume(""));
        assertTrue(session.start());
        cloud.awaitEvent("connected");
        cloud.awaitEvent("frame");

        assertEquals(2, cloud.view.getChildCount());
        session.flush();
        assertEquals(0, cloud.view.getChildCount());
        long end = System.currentTimeMillis() + TestCloud.WAIT;
        // Waits until every pool thread alive now was alive before the session, that is, until the
        // flush has ended the threads it started.
        while (!pools.containsAll(pools())) {
            assertTrue("the view's decode threads live on: " + pools(), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        session.destroy();
        assertNull(ApexCloudManager.getInstance().get("life"));
        assertFalse(session.isConnecting());
        cloud.awaitCloud("[session 3] close 1000");
    }
}
