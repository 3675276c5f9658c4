/*
 * Builds and starts Glide image loads for a string source into a ComponentLoadTarget, turning the
 * caller's two flags into disk-cache and memory-cache options. The first loadRequest adds a
 * listener that logs where each result came from when ApexLogger.CACHE is on. The second
 * loadRequest resizes the result to a given size and adds no listener. preLoadRequest warms
 * Glide's cache from existing cache entries only. All methods keep no state of their own and
 * depend only on Glide's shared caches and the static ComponentConfig and ApexLogger flags.
 */
package com.velsano.cloud.comp.glide;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velsano.cloud.comp.ComponentConfig;
import com.velsano.cloud.system.util.ApexLogger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

public class GlideUtil {
    private static final String TAG = "GlideUtil";

    /**
     * RESOURCE stores only the decoded, transformed image on disk, not the raw fetched data, so a
     * cache hit skips decoding but a new transformation means a new fetch.
     */
    public static final DiskCacheStrategy DISK_CACHE_STRATEGY = DiskCacheStrategy.RESOURCE;

    /**
     * A false isCacheFile turns off disk caching entirely; a false isCacheMemory makes Glide
     * bypass its memory cache for this request.
     */
    public static void loadRequest(Context context, String source,
                                   boolean isCacheFile, boolean isCacheMemory, ComponentLoadTarget imageLoadTarget) {

        // Both callbacks return false, so Glide still delivers the result or failure to
        // imageLoadTarget after the listener runs.
        RequestListener<Drawable> drawableRequestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // ignore
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                                           Target<Drawable> target,
                                           DataSource dataSource,
                                           boolean isFirstResource) {

                if (ApexLogger.CACHE) {
                    Log.d(TAG, "loadImage onResourceReady : " + dataSource);
                }

                // Only a BitmapDrawable has a bitmap; other Drawable types (an animated GIF) are
                // passed on as they are.
                if (ComponentConfig.showComponentCacheBounds && resource instanceof BitmapDrawable) {
                    ((BitmapDrawable) resource).getBitmap();
                }
                return false;
            }

        };

        // The ObjectKey signature adds the source string to the cache key; a later request must
        // use the same signature to hit these entries.
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(isCacheFile ? DISK_CACHE_STRATEGY : DiskCacheStrategy.NONE)
                .skipMemoryCache(!isCacheMemory)
                .signature(new ObjectKey(source));

        Glide.with(context).load(source).apply(requestOptions)
                .listener(drawableRequestListener).into(imageLoadTarget);
    }

    public static void loadRequest(Context context, String source,
                                   int width, int height,
                                   boolean isCacheFile, boolean isCacheMemory, ComponentLoadTarget imageLoadTarget) {

        // override makes the width and height part of the cache key, so loading one source at
        // 100x100 and at 200x200 stores two separate entries.
        RequestOptions requestOptions = new RequestOptions()
                .override(width, height)
                .diskCacheStrategy(isCacheFile ? DISK_CACHE_STRATEGY : DiskCacheStrategy.NONE)
                .skipMemoryCache(!isCacheMemory)
                .signature(new ObjectKey(source));

        Glide.with(context).load(source).apply(requestOptions).into(imageLoadTarget);
    }

    /**
     * Nothing is shown on screen; the loaded image only ends up in Glide's memory cache for later
     * requests.
     */
    public static void preLoadRequest(Context context, String source) {

        RequestListener<Drawable> drawableRequestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                                           Target<Drawable> target,
                                           DataSource dataSource,
                                           boolean isFirstResource) {

                if (ApexLogger.CACHE) {
                    Log.d(TAG, "loadPreloadImageSource onResourceReady dataSource: " + dataSource) ;
                }

                if(ComponentConfig.showComponentPreloadBounds && resource instanceof BitmapDrawable) {
                    ((BitmapDrawable) resource).getBitmap();
                }
                return false;
            }

        };

        // With onlyRetrieveFromCache, a source missing from the memory and disk caches fails
        // through onLoadFailed instead of being fetched.
        RequestOptions requestOptions = new RequestOptions()
                .onlyRetrieveFromCache(true);
        Glide.with(context).load(source).apply(requestOptions)
                .listener(drawableRequestListener).preload();

    }


}
