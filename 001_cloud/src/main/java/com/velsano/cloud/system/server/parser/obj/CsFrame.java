/*
 * Holds one rectangular piece of an image: its type code, its encoded bytes or the Bitmap decoded
 * from them, and its bounds. A frame starts either with bytes or with none plus a data length and
 * a receive time. decodeImage or setBitmap swaps the bytes for a Bitmap, and flush releases
 * everything but type and bounds.
 */
package com.velsano.cloud.system.server.parser.obj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.velsano.cloud.system.util.ApexLogger;

import java.util.Arrays;

public class CsFrame {
    private static final String TAG = "CsFrame";
    
    private final int imageType;
    private byte[] source;
    private final Rect bounds;
    private int hashcode;
    private Bitmap bitmap;
    private boolean isUpdate;
    private ImageDataSource imageDataSource;
    private int dataLength;
    private long frameReceivedStart = 0;

    public CsFrame(int imageType, byte[] source, int x, int y, int w, int h, boolean isUpdate) {
        this.imageType = imageType;
        this.source = source;
        // Converts width and height to right and bottom edges: x 10, y 20, w 100, h 50 gives
        // Rect(10, 20, 110, 70), and getWidth gives back 100.
        this.bounds = new Rect(x, y, x + w, y + h);
        // Hash of the byte contents; Arrays.hashCode(null) is 0, so frames built without bytes all
        // hash to 0.
        this.hashcode = Arrays.hashCode(source);
        this.isUpdate = isUpdate;
        imageDataSource = ImageDataSource.REMOTE;
    }

    public CsFrame(int imageType, int x, int y, int w, int h,
                   int dataLength, long frameReceivedStart) {
        // Chains with no bytes and isUpdate true, so the hash is 0 and only the length and receive
        // time describe the data.
        this(imageType, null, x, y, w, h, true);
        this.dataLength = dataLength;
        this.frameReceivedStart = frameReceivedStart;
    }

    public CsFrame() {
        // Type 153, which getImageTypeName reports as NONE, with empty bounds at the origin and
        // the current System.nanoTime as receive time.
        this(153, 0, 0, 0, 0, 0, System.nanoTime());
    }

    public long getFrameReceivedStart() { return frameReceivedStart; }

    public int getImageType() { return imageType; }

    public String getImageTypeName() {
        // Any code not listed, such as 3, stays INVALID.
        String name = "INVALID";
        switch (imageType) {
            case 1:
                name = "BMP";
                break;
            case 2:
                name = "JPG";
                break;
            case 4:
                name = "PNG";
                break;
            case 5:
                name = "WEBP";
                break;
            case 153:
                name = "NONE";
                break;
            default: break;
        }
        return name;
    }

    public int getHashcode() {
        return hashcode;
    }

    public Rect getBounds() {
        return bounds;
    }

    public int getX() {
        return bounds != null ? bounds.left : 0;
    }

    public int getY() {
        return bounds != null ? bounds.top : 0;

    }

    public int getWidth() {
        return bounds != null ? bounds.right - bounds.left : 0;
    }

    public int getHeight() {
        return bounds != null ? bounds.bottom - bounds.top : 0;
    }

    public byte[] getSource() {
        return source;
    }

    public ImageDataSource getImageDataSource() {
        return imageDataSource;
    }

    public void setImageDataSource(ImageDataSource imageDataSource) {
        this.imageDataSource = imageDataSource;
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "setImageDataSource(): " + imageDataSource +" | "+hashcode + " | " + bitmap);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Dropping the bytes keeps a later decodeImage from replacing this bitmap.
        this.source = null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void decodeImage() {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "decodeImage(): " + toString());
        }

        if (source != null) {
            // decodeByteArray returns null for data it cannot decode; the bytes are dropped either
            // way, so decoding is tried at most once.
            bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
            source = null;
        }
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void flush() {
        isUpdate = false;
        hashcode = 0;
        source = null;

        if (bitmap != null) {
            // recycle frees the pixel memory at once; the bitmap must not be drawn afterwards.
            bitmap.recycle();
            bitmap = null;
        }

        imageDataSource = null;
        dataLength = 0;
        frameReceivedStart = 0;
    }

    @Override
    public String toString() {
        return "CsFrame{" +
                "imageType=" + imageType +
                ", source=" + source +
                ", bounds=" + bounds +
                ", hashcode=" + hashcode +
                ", bitmap=" + bitmap +
                ", isUpdate=" + isUpdate +
                ", imageDataSource=" + imageDataSource +
                ", dataLength=" + dataLength +
                '}';
    }
}
