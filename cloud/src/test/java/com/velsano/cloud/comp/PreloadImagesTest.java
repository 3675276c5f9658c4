/*
 * Tests CacheUtil's list of preload image sources and its sizing of Glide's caches for image
 * animations. The list is written to docFolder/preloadImages by a task on a private static Timer.
 * The tests fetch that timer and task by reflection so a write happens exactly when they choose.
 * setUp gives the shadow ActivityManager 2 GiB of memory, starts the cache, and clears the list,
 * any pending write and the stored file. tearDown resets the Glide sizes, destroys the manager and
 * cancels the timer again.
 */
package com.velsano.cloud.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.velsano.cloud.ApexCloudManager;
import com.velsano.cloud.system.util.ApexLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The preload list in storage, and the image-animation cache of Glide. */
@RunWith(RobolectricTestRunner.class)
public class PreloadImagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CacheUtil cache = CacheUtil.getInstance();
    private final File file = new File(Environment.getExternalStorageDirectory(), "docFolder/preloadImages");

    @Before
    public void setUp() throws Exception {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 1L << 31 is 2 GiB of total memory, set before startCache(1), whose success the next line
        // asserts.
        info.totalMem = 1L << 31;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertTrue(ApexCloudManager.getInstance().startCache(1));
        cache.clearPreloadImageSource();
        // Cancelling the timer drops any write still pending from the clear, so the file deleted
        // next is not recreated.
        field(CacheUtil.class, null, "writePreloadImageTimer", Timer.class).cancel();
        file.delete();
    }

    @After
    public void tearDown() throws Exception {
        cache.setIAnimationCacheSize(null, 0, 0);
        ApexCloudManager.getInstance().destroyAll();
        field(CacheUtil.class, null, "writePreloadImageTimer", Timer.class).cancel();
    }

    /**
     * Reads a declared field by reflection, statically when owner is null, and casts it to the
     * expected type. A wrong name throws NoSuchFieldException.
     */
    private static <T> T field(Class<?> type, Object owner, String name, Class<T> as) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return as.cast(field.get(owner));
    }

    /**
     * Cancels the timer so the scheduled task cannot fire later, then runs the task on this
     * thread. This writes the current list at once.
     */
    private static void flushWrite() throws Exception {
        field(CacheUtil.class, null, "writePreloadImageTimer", Timer.class).cancel();
        field(CacheUtil.class, null, "writePreloadImageTimerTask", TimerTask.class).run();
    }

    /**
     * The count is read right after the call, so it only sees callbacks made before
     * loadPreloadImageSource returns. The tests expect exactly one.
     */
    private int load() {
        AtomicInteger loaded = new AtomicInteger();
        cache.loadPreloadImageSource(context, loaded::incrementAndGet);
        return loaded.get();
    }

    /** Adds, duplicates, removals; the debounced write; read back, a foreign class refused; clear stored. */
    @Test
    public void preloadListIsStoredAndReadBack() throws Exception {
        assertTrue(cache.addPreloadImageSource("a"));
        // A duplicate add returns false, and so does removing a source that is absent.
        assertFalse(cache.addPreloadImageSource("a"));
        assertTrue(cache.addPreloadImageSource("b"));
        assertTrue(cache.addPreloadImageSource("c"));
        assertTrue(cache.removePreloadImageSource("c"));
        assertFalse(cache.removePreloadImageSource("c"));
        // Nothing reaches disk until the timer task runs.
        assertFalse(file.exists());
        flushWrite();

        // This source is added after the flush and never written, so after the load, which takes
        // the stored list, it is absent.
        cache.addPreloadImageSource("unsaved");
        assertEquals(1, load());
        assertTrue(cache.isContainPreloadImageSource("a") && cache.isContainPreloadImageSource("b"));
        assertFalse(cache.isContainPreloadImageSource("unsaved"));

        // A bare LinkedList written over the file is refused by the load. "z" is not taken and "a"
        // is still held, and the callback still runs once.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new LinkedList<>(java.util.Arrays.asList("z")));
        }
        assertEquals(1, load());
        assertTrue(cache.isContainPreloadImageSource("a"));
        assertFalse(cache.isContainPreloadImageSource("z"));

        // Flushing after the clear stores an empty list, so the next load also drops "unsaved".
        cache.clearPreloadImageSource();
        flushWrite();
        cache.addPreloadImageSource("unsaved");
        assertEquals(1, load());
        assertFalse(cache.isContainPreloadImageSource("unsaved"));
    }

    /**
     * Reads Glide's private memoryCache to get the maximum size actually applied.
     */
    private static long memoryCacheSize(Glide glide) throws Exception {
        return field(Glide.class, glide, "memoryCache", MemoryCache.class).getMaxSize();
    }

    /** The sizes rebuild Glide with them, with the cache log on and before startCache too; zero sizes give Glide's defaults back. */
    @Test
    public void animationCacheSizeRebuildsGlide() throws Exception {
        // The logger is initialised so the logging path runs. Nulling the private fragment cache
        // gives the state before startCache.
        ApexLogger.init();
        Field fragments = CacheUtil.class.getDeclaredField("mFragmentDynamicCache");
        fragments.setAccessible(true);
        fragments.set(cache, null);
        Glide before = Glide.get(context);
        // 1 MiB of memory and 8 MiB of disk. Glide.get then returns a new instance built with
        // these sizes.
        cache.setIAnimationCacheSize(context, 1 << 20, 8 << 20);
        assertNotSame(before, Glide.get(context));
        assertEquals(1 << 20, memoryCacheSize(Glide.get(context)));
        cache.setIAnimationCacheSize(context, 0, 0);
        // Zero sizes hand sizing back to Glide, whose own memory limit differs from 1 MiB here.
        assertTrue(memoryCacheSize(Glide.get(context)) != 1 << 20);
    }

    /** Clearing off the main thread empties Glide's disk cache. */
    @Test
    public void clearAnimationCacheOffMainThread() throws Exception {
        // Sizing first rebuilds Glide, whose disk cache lives in image_manager_disk_cache under
        // the cache directory.
        cache.setIAnimationCacheSize(context, 1 << 20, 8 << 20);
        File stale = new File(context.getCacheDir(), "image_manager_disk_cache/stale");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            // get() blocks until the clear has run on the background thread and rethrows anything
            // it threw.
            background.submit(cache::clearIAnimationCache).get();
        } finally {
            background.shutdown();
        }
        // Runs whatever the clear posted to the main looper before the file is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stale.exists());
    }
}
