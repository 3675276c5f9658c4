package com.velsano.cloud.comp;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.velsano.cloud.system.server.parser.obj.CsFrame;
import com.velsano.cloud.system.util.ApexLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The first-page cache of one app, in memory: the fragments of the first screen that the app
 * showed, so that drawFirstCache can show that screen again at the next start before live frames
 * arrive. Fragments are added from the decode pool and read on the main thread.
 */
public class ScreenCache {
    private static final String TAG = "ScreenCache";

    private final String appId;
    /**
     * Bitmaps by the hash code of the fragment's bytes, for getFragmentCacheBitmap.
     */
    private final HashMap<Integer, Bitmap> bitmaps = new HashMap<>();
    /**
     * The screen: one frame (bounds and bitmap) per place, in insertion order. A tile that
     * repeats at several places has one bitmap and several frames.
     */
    private final LinkedHashMap<Rect, CsFrame> frames = new LinkedHashMap<>();
    private boolean completeCaching = false;

    ScreenCache(String appId) {
        this.appId = appId;
    }

    /**
     * Keeps the fragment's bounds and bitmap. The first add after a completed capture starts a
     * new first page.
     */
    public synchronized void addFragmentCache(CsFrame csFrame, Bitmap bitmap) {
        if (completeCaching) {
            clear();
        }
        int hashcode = csFrame.getHashcode();
        if (!bitmaps.containsKey(hashcode)) {
            bitmaps.put(hashcode, bitmap);
        }
        CsFrame frame = new CsFrame(csFrame.getImageType(), null, csFrame.getX(), csFrame.getY(),
                csFrame.getWidth(), csFrame.getHeight(), false);
        frame.setBitmap(bitmaps.get(hashcode));
        frames.put(frame.getBounds(), frame);
        if (ApexLogger.CACHE) Log.d(TAG, "addFragmentCache " + appId + " hash:" + hashcode + " bounds:" + frame.getBounds());
    }

    public synchronized Bitmap getFragmentCacheBitmap(int hashcode) {
        return bitmaps.get(hashcode);
    }

    /**
     * @return the cached fragments in the order they were added, each with its bounds and bitmap
     */
    public synchronized CsFrame[] getAllFragmentCacheFrames() {
        return frames.values().toArray(new CsFrame[0]);
    }

    public synchronized boolean isCompleteCaching() {
        return completeCaching;
    }

    public synchronized void setCompleteCaching(boolean completeCaching) {
        this.completeCaching = completeCaching;
    }

    /**
     * Forgets every fragment; the bitmaps are not recycled, since the fragment cache and the
     * view may still hold them.
     */
    public synchronized void clear() {
        bitmaps.clear();
        frames.clear();
        completeCaching = false;
    }

    /**
     * @return bytes held by the cached bitmaps
     */
    public synchronized int getSize() {
        int size = 0;
        for (Bitmap bitmap : bitmaps.values()) {
            size += CacheUtil.byteSizeOf(bitmap);
        }
        return size;
    }

    @Override
    public synchronized String toString() {
        return "ScreenCache{" +
                "appId=" + appId +
                ", fragments=" + frames.size() +
                ", completeCaching=" + completeCaching +
                '}';
    }
}
