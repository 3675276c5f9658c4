package com.velsano.cloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.velsano.cloud.stub.CloudStub;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A test's cloud: the stand-in cloud of stubs/ on a free port, and a session of the SDK connected
 * to it as an app does it, whose listener records every event as a line.
 */
public class TestCloud implements ApexCloudEventListener {
    public static final long WAIT = 10_000;

    public final CloudStub stub;
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** What notifySessionEvent answers: true suppresses the SDK's own handling. */
    public volatile boolean consumeSessionEvents;
    /** The cloud view of the last session made */
    public FrameLayout view;

    public TestCloud() throws Exception {
        hostMemory();
        stub = new CloudStub(0);
        stub.start();
    }

    /** A session of app appId with a document for the stand-in and a cloud view, not started. */
    public ApexCloudSession session(String appId, boolean encryption) {
        return session(appId, doc(appId, stub.getPort(), encryption));
    }

    public ApexCloudSession session(String appId, ApexCloudDoc doc) {
        ApexCloudSession session = ApexCloudManager.getInstance().create(appId);
        session.setApexCloudDoc(doc);
        session.addApexCloudListener(this);
        view = new FrameLayout(RuntimeEnvironment.getApplication());
        session.setCloudView(view);
        return session;
    }

    /** Robolectric's device reports no memory; a set-top box has some (ApexLogger divides by it). */
    public static void hostMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 2L << 30;
        memoryInfo.availMem = 1L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memoryInfo);
    }

    public static ApexCloudDoc doc(String appId, int port, boolean encryption) {
        ApexCloudDoc doc = new ApexCloudDoc();
        doc.setAppID(appId);
        doc.setCloudIP("127.0.0.1");
        doc.setCloudPort(port);
        doc.setURL("http://app.test/" + appId);
        doc.setDeviceID("stb-1");
        doc.setEncryption(encryption);
        doc.setServerConnectTimeOut(3000);
        return doc;
    }

    /** Waits for the next event that starts with prefix, running the main looper meanwhile. */
    public String awaitEvent(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null && event.startsWith(prefix)) {
                return event;
            }
        }
        fail("no event " + prefix + ", left: " + events);
        return null;
    }

    /** Waits for the stand-in's next printed line that contains text. */
    public String awaitCloud(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            String line = stub.nextLine(50);
            if (line != null && line.contains(text)) {
                return line;
            }
        }
        fail("the cloud printed no " + text);
        return null;
    }

    public void close() throws Exception {
        ApexCloudManager.getInstance().destroyAll();
        stub.stop();
    }

    @Override
    public void notifyConnected() {
        events.add("connected");
    }

    @Override
    public void notifyDisconnected() {
        events.add("disconnected");
    }

    @Override
    public void notifyFrameUpdate(int x, int y, int width, int height) {
        events.add("frame " + x + "," + y + "," + width + "," + height);
    }

    @Override
    public void notifyErrorEvent(int errorType, String errorMessage) {
        events.add("error " + errorType + " " + errorMessage);
    }

    @Override
    public boolean notifySessionEvent(int type, String eventText) {
        events.add("session " + type + " " + eventText);
        return consumeSessionEvents;
    }
}
