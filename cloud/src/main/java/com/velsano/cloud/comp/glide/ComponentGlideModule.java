package com.velsano.cloud.comp.glide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;
import com.velsano.cloud.system.util.ApexLogger;

/**
 * The Glide module of the SDK: Glide's annotation processor turns it into the
 * GeneratedAppGlideModuleImpl that Glide looks for when it is built. It gives Glide the memory
 * cache and disk cache sizes of the image-animation components that CacheUtil.setIAnimationCacheSize
 * sets through init; until then Glide keeps its own default sizes.
 */
@GlideModule
public class ComponentGlideModule extends AppGlideModule {
    private static final String TAG = "ComponentGlideModule";

    private static final ComponentGlideModule ourInstance = new ComponentGlideModule();

    public static ComponentGlideModule getInstance() {
        return ourInstance;
    }

    private int memoryCacheSizeBytes;
    private int diskCacheSizeBytes;

    /**
     * Public for Glide's generated module, which makes its own instance; the sizes are always read
     * from getInstance().
     */
    public ComponentGlideModule() {
    }

    /**
     * Keeps the sizes and drops the Glide that is already built, so that the next Glide.get()
     * builds a new one with them. Glide's tearDown also empties the disk cache that Glide had
     * opened, and ends the loads that are still running.
     *
     * @param memoryCacheSizeBytes memory cache size in bytes
     * @param diskCacheSizeBytes   disk cache size in bytes
     */
    public void init(int memoryCacheSizeBytes, int diskCacheSizeBytes) {
        if (ApexLogger.CACHE) Log.d(TAG, "init memoryCacheSizeBytes: " + memoryCacheSizeBytes + " | diskCacheSizeBytes: " + diskCacheSizeBytes);
        this.memoryCacheSizeBytes = memoryCacheSizeBytes;
        this.diskCacheSizeBytes = diskCacheSizeBytes;
        Glide.tearDown();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        ComponentGlideModule config = getInstance();
        if (ApexLogger.CACHE) Log.d(TAG, "applyOptions memoryCacheSizeBytes: " + config.memoryCacheSizeBytes + " | diskCacheSizeBytes: " + config.diskCacheSizeBytes);
        if (config.memoryCacheSizeBytes > 0) {
            builder.setMemoryCache(new LruResourceCache(config.memoryCacheSizeBytes));
        }
        if (config.diskCacheSizeBytes > 0) {
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, config.diskCacheSizeBytes));
        }
    }
}
