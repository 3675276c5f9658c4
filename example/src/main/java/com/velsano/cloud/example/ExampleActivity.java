/*
 * Ties a cloud session to the activity's lifecycle. onCreate builds the document and the session
 * and attaches the view. onResume starts the session, or resumes it after a pause. onPause pauses
 * it, and onDestroy stops it and then destroys it. Key presses and releases go to the session as
 * event types 0 and 1, and each listener callback prints a line.
 */
package com.velsano.cloud.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.velsano.cloud.ApexCloudDoc;
import com.velsano.cloud.ApexCloudEventListener;
import com.velsano.cloud.ApexCloudManager;
import com.velsano.cloud.ApexCloudSession;

import java.io.IOException;

/**
 * What a set-top-box app does with the SDK: shows a cloud session in a FrameLayout, forwards the
 * remote's keys and prints each event. The cloud's host and port come from the system properties
 * cloud.host and cloud.port (default 127.0.0.1:9006).
 */
public class ExampleActivity extends Activity implements ApexCloudEventListener {
    private static final String APP_ID = "example";

    private ApexCloudSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout cloudView = new FrameLayout(this);
        setContentView(cloudView);

        ApexCloudDoc doc = new ApexCloudDoc();
        doc.setAppID(APP_ID);
        doc.setCloudIP(System.getProperty("cloud.host", "127.0.0.1"));
        // Integer.getInteger gives 9006 when the property is absent or not a number.
        doc.setCloudPort(Integer.getInteger("cloud.port", 9006));
        doc.setURL("http://example.app/home");
        doc.setDeviceID("example-stb");

        // The session is created under the same id as the document's app id.
        session = ApexCloudManager.getInstance().create(APP_ID);
        session.setApexCloudDoc(doc);
        session.addApexCloudListener(this);
        // The view is attached here, before onResume starts the session.
        session.setCloudView(cloudView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first onResume the session is not paused, so it is started; after onPause it is
        // resumed with an empty string.
        boolean started = session.isPaused() ? session.resume("") : session.start();
        System.out.println("start: " + started);
    }

    @Override
    protected void onPause() {
        try {
            // A failed pause is printed and not rethrown, so super.onPause still runs.
            session.pause();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // If stop throws, destroy is skipped, and the exception is printed.
            session.stop();
            session.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Event type 0 for down and 1 for up; the key code is cast to short, and the session's
        // result decides whether the key counts as handled.
        return session.sendKeyEvent(0, (short) keyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return session.sendKeyEvent(1, (short) keyCode);
    }

    @Override
    public void notifyConnected() {
        System.out.println("connected");
    }

    @Override
    public void notifyDisconnected() {
        System.out.println("disconnected");
    }

    @Override
    public void notifyFrameUpdate(int x, int y, int width, int height) {
        System.out.println("frame update " + x + "," + y + " " + width + "," + height);
    }

    @Override
    public void notifyErrorEvent(int errorType, String errorMessage) {
        System.out.println("error " + errorType + ": " + errorMessage);
    }

    @Override
    public boolean notifySessionEvent(int type, String eventText) {
        System.out.println("session event " + type + ": " + eventText);
        return false;
    }
}
