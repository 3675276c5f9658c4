package com.velsano.cloud.comp.glide;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * The Glide target that GlideUtil.loadRequest loads the image of an image-animation component
 * into, at the image's own size. It hands the loaded drawable, the failure, or the clearing of the
 * load to the component that owns it; Glide calls it on the main thread.
 */
public class ComponentLoadTarget extends CustomTarget<Drawable> {

    /**
     * The component that owns the target.
     */
    public interface OnLoadListener {
        void onLoaded(Drawable drawable);

        void onLoadFailed();

        /**
         * The drawable given to onLoaded goes back to Glide and must not be drawn any more.
         */
        void onLoadCleared();
    }

    private final OnLoadListener listener;

    public ComponentLoadTarget(OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        listener.onLoaded(resource);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        listener.onLoadFailed();
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        listener.onLoadCleared();
    }
}
