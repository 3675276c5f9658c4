package com.velsano.cloud.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.velsano.cloud.ApexCloudManager;
import com.velsano.cloud.comp.glide.ComponentGlideModule;
import com.velsano.cloud.comp.glide.GlideUtil;
import com.velsano.cloud.system.server.parser.obj.CsFrame;
import com.velsano.cloud.system.util.ApexLogger;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton. It holds the fragment LRU bitmap cache, the persisted image preload list
 * and the context used to clear Glide.
 */
public class CacheUtil {
    public static final String DOC_FILENAME = "ImageMap.properties";
    public static final String IMAGE_FOLDER_NAME = "assetFolder";
    public static final String SOURCE_FOLDER_NAME = "sourceFolder";
    public static final String DOC_FOLDER_NAME = "docFolder";
    public static final String IMAGE_PRELOAD_FILENAME = "preloadImages";

    private static final CacheUtil ourInstance = new CacheUtil();
    public static CacheUtil getInstance() {
        return ourInstance;
    }
    /**
     * Static and replaced wholesale by loadPreloadImageSource. It is also read on the Timer thread
     * when the list is written.
     */
    private static ArrayList<String> preloadImagelList = new ArrayList<>();
    private LruCache<Integer, Bitmap> mFragmentDynamicCache = null;
    private Point DISPLAY_SIZE;
    private int SCREEN_NUM;
    private int IMAGE_SCREEN_SIZE;

    private Context context;
    private static final String TAG = "CacheUtil";


    private CacheUtil() {
    }

    /**
     * This sets cache size into the Fragment Cache for reuse of previously displayed pages.
     * It resets the previous cache before applying the new size.
     *
     * @param defaultDisplaySize size of a layout of cloud view
     * @param numberOfScreen size of screens for cache
     */
    public synchronized void setFragmentCacheSize(Point defaultDisplaySize, int numberOfScreen) {
        if (ApexLogger.CACHE) Log.d(TAG, " setFragmentCacheSize displaySize: " + defaultDisplaySize + " | numberOfScreen:" + numberOfScreen);
        ApexLogger.printMemoryInformation();

        // A non-positive screen count is rejected only when a display size with positive x and y
        // is given.
        if(numberOfScreen <= 0 && defaultDisplaySize != null && defaultDisplaySize.x > 0 && defaultDisplaySize.y > 0) {
            if (ApexLogger.ERROR) Log.e(TAG, "To set the cache size, you must set more than value of 0.");
            return;
        }
        // The same count with an equal display size is a no-op, so the existing cache and its
        // entries survive.
        if(numberOfScreen == SCREEN_NUM && defaultDisplaySize != null && DISPLAY_SIZE != null && defaultDisplaySize.equals(DISPLAY_SIZE)) {
            if (ApexLogger.ERROR) Log.e(TAG, "The requested cache size is the same as the previously set cache size.");
            return;
        }

        // Exceeding the manager's limit throws a RuntimeException instead of returning. For
        // example, a request for 5 screens with a limit of 3 throws, so callers must catch it.
        int cachetAvailSize = ApexCloudManager.getInstance().getAvailableCacheSize();
        if(numberOfScreen > cachetAvailSize){
            if (ApexLogger.ERROR) Log.e(TAG, " setFragmentCacheSize cacheSize: " + numberOfScreen + " | cacheFreeSize: " + cachetAvailSize);
            throw new RuntimeException("It cannot set the dynamic cache memory(Request: " + numberOfScreen + " page, Limit: " + cachetAvailSize + " pages)");
        }

        // To set fragment cache size
        clearFragmentCache();
        // Must run before maxSize is computed, because it sets IMAGE_SCREEN_SIZE.
        setDisplaySize(defaultDisplaySize, numberOfScreen);
        // maxSize is in bytes and is an int product. At 1280x720, 3 screens give 3 x 3,686,400 =
        // 11,059,200 bytes (10,800 KB). Full-HD sizes pass Integer.MAX_VALUE beyond about 258
        // screens.
        int maxSize = IMAGE_SCREEN_SIZE * numberOfScreen;

        if (ApexLogger.CACHE) Log.d(TAG, " setFragmentCacheSize maxSize: " + maxSize/1024 + " KB");

        // Entries are sized by the byte size of their bitmaps
        mFragmentDynamicCache = new LruCache<Integer, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // Returns bytes so entries are measured in the same unit as maxSize; a null bitmap
                // counts as 0.
                int size = 0;
                if (bitmap != null)
                    size = byteSizeOf(bitmap);
                return size;
            }
        };
    }

    /**
     * Sets cache size and init glide feature as image animation management
     *
     * @param context  Application context instance
     * @param memoryCacheSizeBytes memory cache size to use for image animation cache in bytes
     * @param diskCacheSizeBytes disk cache size to use for image animation cache in bytes
     */
    public void setIAnimationCacheSize(Context context, int memoryCacheSizeBytes, int diskCacheSizeBytes){
        // Stores the context that clearIAnimationCache needs; until this is called, that method
        // does nothing.
        this.context = context;
        // To set Glide image animation cache size
        ComponentGlideModule.getInstance().init(memoryCacheSizeBytes, diskCacheSizeBytes);

        if (ApexLogger.CACHE) Log.d(TAG, "init ics cacheSize : " + memoryCacheSizeBytes + " / " + diskCacheSizeBytes);
    }


    /**
     *  It sets the size of one screen as (device width * height) * 4(bytes)
     * @param defaultDisplaySize size of a layout of cloud view
     * @param numberOfScreen size of screens for cache
     */
    private void setDisplaySize(Point defaultDisplaySize, int numberOfScreen){
        SCREEN_NUM = numberOfScreen;
        DISPLAY_SIZE = defaultDisplaySize;
        // Assumes 4 bytes per pixel. For example, 1280x720 gives 3,686,400 bytes per screen.
        IMAGE_SCREEN_SIZE = (DISPLAY_SIZE.x * DISPLAY_SIZE.y) * 4;

        if (ApexLogger.CACHE) Log.d(TAG, " setDisplaySize SCREEN_NUM : " + SCREEN_NUM );
        if (ApexLogger.CACHE) Log.d(TAG, " setDisplaySize DISPLAY_SIZE : " + DISPLAY_SIZE );
        if (ApexLogger.CACHE) Log.d(TAG, " setDisplaySize IMAGE_SCREEN_SIZE : " + IMAGE_SCREEN_SIZE );
    }

    /**
     * Adds cache with a CsFrame which has bitmap data as a key about cloud session history of appName
     *
     * @param appName ANC application name
     * @param csFrame Canvas stream frame
     *
     * @return true if the cache is running. Otherwise, false.
     */
    public boolean addFragmentCache(String appName, CsFrame csFrame){
        if(ApexLogger.CACHE) Log.d(TAG, "addFragmentCache : " + appName + " | " + csFrame );
        // Returns false until setFragmentCacheSize has created the cache; the frame is not stored.
        if(mFragmentDynamicCache == null) return false;

        // Keyed by csFrame.getHashcode(). An existing entry wins and the new bitmap is not stored,
        // so frames with equal hashcodes share one slot. The get also marks the entry as most
        // recently used.
        if(mFragmentDynamicCache.get(csFrame.getHashcode()) == null) {
            Bitmap bitmap = csFrame.getBitmap();
            mFragmentDynamicCache.put(csFrame.getHashcode(), bitmap);
        }
        if (ApexLogger.CACHE) Log.d(TAG, "addFragmentCache putCount | usage  : " + getMemoryUsage());

        return true;
    }

    /**
     * Gets Bitmap data from cache using CsFrame instance as a key
     *
     * @param appName ANC application name
     * @param csFrame Canvas stream frame
     *
     * @return the cached bitmap, or null
     */
    public Bitmap getFragmentCacheBitmap(String appName, CsFrame csFrame){
        // The cache is null until setFragmentCacheSize succeeds.
        if(mFragmentDynamicCache == null) return null;

        // A hit also makes this entry the most recently used, which delays its eviction.
        Bitmap bitmap = mFragmentDynamicCache.get(csFrame.getHashcode());
        if(ApexLogger.CACHE) Log.d(TAG, "getFragmentCacheBitmap : " + appName + " | " + csFrame + " | " + bitmap);
        return bitmap;
    }

    /**
     * Adds cache with a hashcode as a key about cloud session history
     *
     * @param hashcode hashcode of CsFrame instance
     * @param bitmap   bitmap data from CsFrame
     *
     * @return true if the cache is running. Otherwise, false.
     */
    public boolean addFragmentCache(int hashcode, Bitmap bitmap){
        if(mFragmentDynamicCache == null) return false;

        if(ApexLogger.CACHE) Log.d(TAG, "addFragmentCache mFragmentDynamicCache : " + hashcode + " | " + bitmap );

        // An existing entry for this hashcode is kept and the new bitmap is ignored.
        if(mFragmentDynamicCache.get(hashcode) == null) {
            mFragmentDynamicCache.put(hashcode, bitmap);
        }
        if(ApexLogger.CACHE) Log.d(TAG, "addFragmentCache putCount | usage  : " + getMemoryUsage());

        return true;
    }

    /**
     * Gets Bitmap data from cache using a hashcode as a key
     *
     * @param hashcode hashcode of CsFrame instance
     *
     * @return the cached bitmap, or null
     */
    public Bitmap getFragmentCacheBitmap(int hashcode){
        if(mFragmentDynamicCache == null) return null;

        Bitmap bitmap = mFragmentDynamicCache.get(hashcode);

        if(ApexLogger.CACHE) Log.d(TAG, "getFragmentCacheBitmap mFragmentDynamicCache : " + hashcode + " | " + bitmap);
        return bitmap;
    }

    /**
     * Adds a source into an image preload list
     * @param source an image source to preload
     * @return true if the source was added
     */
    public synchronized boolean addPreloadImageSource(String source) {
        boolean result = false;
        // Duplicates are refused: the method returns false and nothing is written.
        if (!isContainPreloadImageSource(source)){
            result = preloadImagelList.add(source);
            if (ApexLogger.CACHE) Log.d(TAG, "addPreloadImageSource : " + source + "|" + result);
        }

        // Only an actual change schedules a write.
        if (result){
            writePreloadImageSource();
        }

        return result;
    }

    /**
     * Removes a source from an image preload list
     *
     * @param source an image source to be removed from the Preload Image List
     * @return true if the source was removed
     */
    public synchronized boolean removePreloadImageSource(String source) {
        boolean result = false;
        // Only the first matching entry is removed.
        if (isContainPreloadImageSource(source)){
            result = preloadImagelList.remove(source);
            if (ApexLogger.CACHE) Log.d(TAG, "removePreloadImageSource : " + source + "|" + result);
        }

        if (result){
            writePreloadImageSource();
        }

        return result;
    }

    /**
     * @param source an image source to be verified inside the Preload Image List
     * @return true if the target source is inside.
     */
    public boolean isContainPreloadImageSource(String source) {
        return preloadImagelList.contains(source);
    }

    /**
     * Loads all image preload list from storage to cache
     *
     * @param context The context used for preloading
     * @param onLoadResult callback invoked after loading
     */
    public void loadPreloadImageSource(Context context, OnLoadResult onLoadResult) {
        // Uses the same docFolder/preloadImages path under external storage as the writer. If the
        // folder is missing, the in-memory list is kept.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + DOC_FOLDER_NAME);
        if (ApexLogger.CACHE) Log.d(TAG, "loadPreloadImageSource dir: " + dir);

        if(dir.exists()) {
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + DOC_FOLDER_NAME, IMAGE_PRELOAD_FILENAME);
            if (ApexLogger.CACHE) Log.d(TAG, "loadPreloadImageSource file: " + file);

            FileInputStream fileIn = null;
            try {
                fileIn = new FileInputStream(file);
                // Only ArrayList and String may be deserialized. Any other class raises
                // InvalidClassException, which the IOException branch catches, leaving the current
                // list in place.
                ObjectInputStream ois = new ObjectInputStream(fileIn) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!ArrayList.class.getName().equals(name) && !String.class.getName().equals(name)) {
                            throw new InvalidClassException(name, "Unexpected class in preload image list");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // Replaces the whole static list, so entries added in memory but not yet written
                // are dropped.
                preloadImagelList = (ArrayList<String>) ois.readObject();
                if (ApexLogger.CACHE) Log.d(TAG, "loadPreloadImageSource : " + Arrays.asList(preloadImagelList).toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Runs whether or not reading succeeded, over whatever list is in memory at that point.
        for(String source : preloadImagelList) {
            if (ApexLogger.CACHE) Log.d(TAG, "loadPreloadImageSource : " + source);
            GlideUtil.preLoadRequest(context, source);
        }

        // The callback is optional. It runs on the caller's thread once every preload request has
        // been issued.
        if (onLoadResult !=null){
            onLoadResult.onLoaded();
        }
    }

    private static TimerTask writePreloadImageTimerTask;
    private static Timer writePreloadImageTimer;
    private static long WRITE_PRELOAD_IMAGE_TIMER_DELAY = 5*1000;

    /**
     * It saves all cache sources into persistent storage after a delay
     *
     */
    public void writePreloadImageSource(){
        // Debounce: each call cancels the pending write and starts a new 5-second timer, so a
        // burst of changes produces one write 5 s after the last change.
        if (writePreloadImageTimer != null){
            writePreloadImageTimer.cancel();
            writePreloadImageTimer = null;
        }
        if (writePreloadImageTimerTask != null){
            writePreloadImageTimerTask.cancel();
            writePreloadImageTimerTask = null;
        }

        // Each call starts a new Timer thread. The task writes the list as it is when the task
        // runs, not as it was when scheduled.
        writePreloadImageTimer = new Timer();
        writePreloadImageTimerTask = new TimerTask() {
            @Override
            public void run() {

                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + DOC_FOLDER_NAME);
                boolean isComplete = true;

                if(!dir.exists()) {
                    // If the folder cannot be created, the write is skipped.
                    isComplete = dir.mkdirs();
                }

                if(isComplete) {
                    File file = new File(Environment.getExternalStorageDirectory() + File.separator + DOC_FOLDER_NAME, IMAGE_PRELOAD_FILENAME);
                    ObjectOutput out = null;
                    try {
                        // Overwrites the whole file with a Java-serialized ArrayList of Strings,
                        // the only form loadPreloadImageSource accepts.
                        out = new ObjectOutputStream(new FileOutputStream(file));
                        // Written under the lock of the methods that change the list.
                        synchronized (CacheUtil.this) {
                            out.writeObject(preloadImagelList);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (ApexLogger.CACHE) Log.d(TAG, "writePreloadImageSource : " + Arrays.asList(preloadImagelList).toString());
            }
        };

        // WRITE_PRELOAD_IMAGE_TIMER_DELAY is 5,000 ms.
        writePreloadImageTimer.schedule(writePreloadImageTimerTask, WRITE_PRELOAD_IMAGE_TIMER_DELAY);
    }

    /**
     * Removes all cache sources
     *
     */
    public synchronized void clearPreloadImageSource(){
        if (ApexLogger.CACHE) Log.d(TAG, "clearPreloadImageSource : " + preloadImagelList.size());
        if (preloadImagelList != null){
            preloadImagelList.clear();
        }

        // Writes even when the list was already empty, so the stored file becomes an empty list.
        writePreloadImageSource();
    }

    public interface OnLoadResult {
        void onLoaded();
    }

    /**
     * It clears all of Fragment Cache, IAnimation Cache and Image Preload Cache.
     */
    public void clearAll(){
        if (ApexLogger.CACHE) Log.d(TAG, "clearAll");
        // The fragment cache is emptied but kept, so isRunning stays true afterwards.
        clearFragmentCache();
        clearPreloadImageSource();
        clearIAnimationCache();
    }

    public void clearIAnimationCache(){
        if (ApexLogger.CACHE) Log.d(TAG, "clearIAnimationCache context : " + context);
        if (context != null) {
            // Glide's clearDiskCache must run on a background thread and its clearMemory on the
            // main thread, so each goes where it may run. With no context, nothing is cleared.
            final Glide glide = Glide.get(context);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                glide.clearMemory();
                new Thread(glide::clearDiskCache).start();
            } else {
                new Handler(Looper.getMainLooper()).post(glide::clearMemory);
                glide.clearDiskCache();
            }
        }
    }

    /**
     * It clears all of Fragment Cache.
     *
     */
    public void clearFragmentCache(){
        if (ApexLogger.CACHE) Log.d(TAG, "clearFragmentCache mFragmentDynamicCache : " + mFragmentDynamicCache);
        if(mFragmentDynamicCache != null) {
            if (ApexLogger.CACHE) Log.d(TAG, "clearFragmentCache mFragmentDynamicCache : " + mFragmentDynamicCache + " | numberOfScreen:" + (mFragmentDynamicCache.maxSize() / IMAGE_SCREEN_SIZE));
            // evictAll empties the entries but keeps the cache object and its max size.
            mFragmentDynamicCache.evictAll();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int byteSizeOf(Bitmap bitmap) {
        // The allocation count can exceed getByteCount for a reused bitmap. Before API 12, the
        // size falls back to row bytes times height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * @return true if the Fragment Cache is ready. Otherwise, false.
     */
    public boolean isRunning(){
        // Becomes true once a size has been set, and clearing never resets it.
        return mFragmentDynamicCache != null ? true : false;
    }

    /**
     * @return current number of screen for cache
     */
    public int getScreenNum() {
        return SCREEN_NUM;
    }

    /**
     * @return current cache size
     */
    public int getSize() {
        // The result is bytes, not an entry count, because sizeOf returns bytes.
        return mFragmentDynamicCache != null ? mFragmentDynamicCache.size() : 0;
    }

    /**
     * @return free cache size
     */
    public int getFreeSize(){
        // The result is free bytes; it is 0 before a size is set.
        return mFragmentDynamicCache != null ? mFragmentDynamicCache.maxSize() - mFragmentDynamicCache.size() : 0;
    }

    /**
     * @return current used memory usage of fragment cache
     */
    public String getMemoryUsage(){
        // Integer division into KB, for example 3,686,400 bytes becomes 3600 KB.
        return mFragmentDynamicCache != null ? mFragmentDynamicCache.size()/1024 + "/" + mFragmentDynamicCache.maxSize()/1024 + " KB" : "Not valid";
    }
}
