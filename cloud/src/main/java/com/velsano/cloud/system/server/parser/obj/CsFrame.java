/*
 * Holds one image frame of a screen update: a format code, a placement rectangle, the raw encoded
 * bytes and, once decoded, a Bitmap. The bytes are hashed once at construction, so frames can be
 * compared by content even after the bytes are dropped. decodeImage or setBitmap then releases the
 * bytes, and getSource returns null after either one. A frame can also be built without bytes; it
 * then carries the announced data length and a receive start time taken from System.nanoTime.
 * imageDataSource records where the image came from and is REMOTE by default.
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

    /**
     * Stores edges rather than a size, so right is x + width and bottom is y + height; getWidth
     * and getHeight subtract the edges to get the size back.
     */
    private final Rect bounds;
    private final int imageType;
    private byte[] source;//原始byte[]
    /**
     * Arrays.hashCode returns 0 for a null array, so every frame built without bytes has hashcode
     * 0.
     */
    private int hashcode;

    private Bitmap bitmap;//转化成的图片

    private boolean isUpdate;//是否是更新的

    private ImageDataSource imageDataSource;
    private int dataLength; //有时候帧是null，但是数据有大小息
    /**
     * Holds a System.nanoTime reading, which is only meaningful when compared with other nanoTime
     * values. It stays 0 for frames built with bytes.
     */
    private long frameReceivedStart = 0;


    public CsFrame(int type,byte[] source, int x, int y, int width, int height,boolean isUpdate) {
        this.imageType = type;
        this.source = source;
        // For example, x=10, y=20, width=100, height=50 gives Rect(10, 20, 110, 70).
        this.bounds = new Rect(x, y, x + width, y + height);
        // The hash is taken while the bytes are still present and does not change when decodeImage
        // or setBitmap later clears them.
        this.hashcode = Arrays.hashCode(source);
        this.isUpdate = isUpdate;
        imageDataSource = ImageDataSource.REMOTE;
    }

    public CsFrame(int type,int x, int y, int width, int height,int dataLength,long begin){
        // A frame without bytes is always marked as an update.
        this(type,null,x,y,width,height,true);
        this.dataLength = dataLength;
        this.frameReceivedStart = begin;
    }

    public CsFrame() {
        // Code 153 is the one that getImageTypeName reports as "NONE"; the bounds are empty at the
        // origin, and the start time is the current nanoTime.
        this(153,0,0,0,0,0,System.nanoTime());
    }

    public long getFrameReceivedStart(){
        return frameReceivedStart;
    }

    public int getImageType() {
        return imageType;
    }

    /**
     * Any code not listed in the switch returns "INVALID".
     */
    public String getImageTypeName() {
        String strName = "INVALID";
        switch(imageType){
            case 4:
                strName = "PNG";
                break;
            case 1:
                strName = "BMP";
                break;
            case 2:
                strName = "JPG";
                break;
            case 5:
                strName = "WEBP";
                break;
            case 153:
                strName = "NONE";
                break;
            default:
                break;
        }
        return strName;
    }

    public int getHashcode() {
        return hashcode;
    }

    public Rect getBounds() {
        return bounds;
    }

    public int getX() {
        return bounds.left;
    }

    public int getY() {
        return bounds.top;
    }

    public int getWidth() {
        return bounds.right - bounds.left;
    }

    public int getHeight() {
        return bounds.bottom - bounds.top;
    }

    public byte[] getSource() {
        return source;
    }

    public ImageDataSource getImageDataSource() {
        return imageDataSource;
    }

    public void setImageDataSource(ImageDataSource imageDataSource) {
        this.imageDataSource = imageDataSource;
        // The log line is written only when the ApexLogger debug flag is on.
        if(ApexLogger.DEBUG){
            Log.d(TAG,"setImageDataSource(): "+imageDataSource+" | "+hashcode+" | "+bitmap);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Clears the bytes so they are not kept alongside the decoded image; hashcode keeps its
        // value.
        source = null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 把source byte[]转化成bitmap,然后清空byte[]
     */
    public void decodeImage(){
        if(ApexLogger.DEBUG){
            Log.d(TAG,"decodeImage(): "+toString());
        }
        // This guard makes a second call do nothing once the bytes are gone.
        if(source != null){

            // BitmapFactory.decodeByteArray returns null for data it cannot decode, and the bytes
            // are cleared anyway, so bitmap can end up null.
            this.bitmap = BitmapFactory.decodeByteArray(source,0,source.length);
            source = null;
        }
    }



    public boolean isUpdate() {
        return isUpdate;
    }

    public int getDataLength() {
        return dataLength;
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
