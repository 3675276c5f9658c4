/*
 * Turns a binary screen-frame message into player messages in two steps. On the caller's thread,
 * parseData cuts the bytes into fragments, appends them and one closing marker to the shared
 * frames list, then queues this parser itself on the dispatcher. When the dispatcher runs it, each
 * stored frame goes to the message controller in list order, and the list is cleared.
 */
package com.velsano.cloud.system.server.parser;

import android.graphics.Rect;

import com.velsano.cloud.ApexCloudEventListener;
import com.velsano.cloud.impl.ApexMessageControllerImpl;
import com.velsano.cloud.system.Parser;
import com.velsano.cloud.system.server.ServerConnector;
import com.velsano.cloud.system.server.dispatch.EventDispatcher;
import com.velsano.cloud.system.server.parser.obj.CsFrame;
import com.velsano.cloud.system.server.parser.obj.CsFrameApexMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Reads one screen frame: the image type, then each fragment as x, y, w, h, length and the image
 * bytes. Running the command hands each fragment to the player, then the update marker that
 * covers them all.
 */
class FrameParser implements Parser {

    private final ServerConnector connection;
    /**
     * Filled by parseData and emptied by doBitCloudCommand or destroy, so if parseData runs twice
     * before the command, the first run sends both frames.
     */
    private final ArrayList<CsFrame> frames = new ArrayList<>();

    FrameParser(ServerConnector connection) {
        this.connection = connection;
    }

    @Override
    public void initialize() {
        frames.clear();
    }

    @Override
    public void destroy() {
        frames.clear();
    }

    /**
     * Frames are not encrypted.
     */
    @Override
    public void setSecretKey(String secretKey) {
    }

    @Override
    public void parseData(byte[] data) throws Exception {
        // Taken before parsing and stored in the marker, so it records when decoding of this frame
        // began.
        long begin = System.nanoTime();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int imageType = buffer.get();
        Rect bounds = new Rect();
        int dataLength = 0;
        ArrayList<CsFrame> fragments = new ArrayList<>();
        // Each fragment header is five big-endian ints (20 bytes) followed by its image bytes. A
        // truncated tail makes getInt or get throw BufferUnderflowException, and then nothing from
        // this message reaches frames.
        while (buffer.hasRemaining()) {
            int x = buffer.getInt();
            int y = buffer.getInt();
            int w = buffer.getInt();
            int h = buffer.getInt();
            byte[] source = new byte[buffer.getInt()];
            buffer.get(source);
            CsFrame fragment = new CsFrame(imageType, source, x, y, w, h, false);
            bounds.union(fragment.getBounds());
            // Example: fragments of 300 and 200 image bytes give a marker length of 500.
            dataLength += source.length;
            fragments.add(fragment);
        }
        // The marker comes last, so the player gets it after every fragment it covers. With no
        // fragments, its bounds stay an empty Rect and its length stays 0.
        fragments.add(new CsFrame(imageType, bounds.left, bounds.top, bounds.width(), bounds.height(), dataLength, begin));
        frames.addAll(fragments);
    }

    @Override
    public void parseData(ByteBuffer data, EventDispatcher dispatcher) throws Exception {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        parseData(bytes);
        dispatcher.putEvent(this);
    }

    @Override
    public void parseData(String msg) throws Exception {
        throw new UnsupportedOperationException("a frame is binary");
    }

    @Override
    public void doBitCloudCommand(ApexCloudEventListener listener) {
        for (CsFrame frame : frames) {
            CsFrameApexMessage message = new CsFrameApexMessage(frame);
            message.setSessionID(connection.getAppSessionId());
            ApexMessageControllerImpl.getInstance().notifyWebMessage(connection.getAppSessionId(), message);
        }
        destroy();
    }

    @Override
    public String toString() {
        return "FrameParser{" + frames.size() + " frames}";
    }
}
