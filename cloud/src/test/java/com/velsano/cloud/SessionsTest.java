/*
 * Checks the manager's session registry. create returns the existing session for a known id. get
 * and getSessionCount reflect what was made, and getSessions lists "a" first. destroyAll empties
 * the registry and closes a connected session. TestCloud is built midway through the test, so
 * tearDown allows it to be null and still clears the singleton manager.
 */
package com.velsano.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sessions of the manager. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    private TestCloud cloud;

    @After
    public void tearDown() throws Exception {
        // cloud stays null if the test fails before it is built.
        if (cloud != null) cloud.close();
        ApexCloudManager.getInstance().destroyAll();
    }

    @Test
    public void createGetCountAndDestroyAll() throws Exception {
        ApexCloudManager manager = ApexCloudManager.getInstance();
        ApexCloudSession a = manager.create("a");
        // A second create with the same id returns the same object and adds no session.
        assertSame(a, manager.create("a"));
        ApexCloudSession b = manager.create("b");
        assertSame(b, manager.get("b"));
        assertEquals(2, manager.getSessionCount());
        assertEquals(a, manager.getSessions().get(0));

        cloud = new TestCloud();
        ApexCloudSession connected = cloud.session("c", false);
        assertTrue(connected.start());
        cloud.awaitEvent("connected");

        manager.destroyAll();
        assertEquals(0, manager.getSessionCount());
        assertNull(manager.get("a"));
        assertFalse(connected.isConnecting());
        cloud.awaitCloud("close");
    }
}
