package com.velsano.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsano.cloud.constant.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Keys and mouse events reach the cloud; keys without a connection are refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteControlTest {
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud();
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    // Presses and releases of keys and mouse reach the cloud, and a key brings a new frame.
    @Test
    public void keysAndMouseReachTheCloud() throws Exception {
        ApexCloudSession session = cloud.session("remote", true);
        assertTrue(session.start());
        cloud.awaitEvent("frame");
        assertTrue(session.sendKeyEvent(0, (short) 13));
        cloud.awaitCloud("key press 13");
        cloud.awaitEvent("frame");
        assertTrue(session.sendKeyEvent(1, (short) 13));
        cloud.awaitCloud("key release 13");
        session.mousePressEvent(10, 20);
        cloud.awaitCloud("mouse press 1 10,20");
        session.mouseReleaseEvent(30, 40);
        cloud.awaitCloud("mouse release 1 30,40");
    }

    // While paused a key is refused with an error event, and a mouse event is dropped quietly.
    @Test
    public void keysWithoutConnectionAreRefused() throws Exception {
        ApexCloudSession session = cloud.session("remote", false);
        assertTrue(session.start());
        cloud.awaitEvent("connected");
        session.pause();
        cloud.awaitEvent("disconnected");
        session.mousePressEvent(1, 2);
        assertFalse(session.sendKeyEvent(0, (short) 13));
        int code = ErrorCode.ERR_DECTECTED_DISCONNECTION_RECV.getCode();
        assertEquals(code, Integer.parseInt(cloud.awaitEvent("error").split(" ")[1]));
    }
}
