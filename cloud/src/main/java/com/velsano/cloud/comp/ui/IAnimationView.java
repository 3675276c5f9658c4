/*
 * Keeps a LinkedHashMap of components by id, shared by the request methods, the Glide callbacks,
 * the animator listeners and onDraw. A create request is checked, replaces any component with the
 * same id, is registered, is answered with IAct_None and only then starts its Glide load. The load
 * callback stores the drawable and starts a ValueAnimator whose listeners move the bounds, set
 * alpha and send IAct_Started, IAct_Animating and IAct_Finished on the same response, each
 * serialized with Gson and sent through the session's sendWeb. A finish request removes and stops
 * its component and answers whether the id was known.
 */
package com.velsano.cloud.comp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.velsano.cloud.comp.ComponentConfig;
import com.velsano.cloud.comp.glide.ComponentLoadTarget;
import com.velsano.cloud.comp.glide.GlideUtil;
import com.velsano.cloud.impl.ApexCloudSessionImpl;
import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.velsano.cloud.system.server.parser.obj.BaseResponse;
import com.velsano.cloud.system.server.parser.obj.animation.request.ComponentFinishRequest;
import com.velsano.cloud.system.server.parser.obj.animation.request.ComponentRequest;
import com.velsano.cloud.system.server.parser.obj.animation.request.SourceType;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.Action;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.InterpolatorType;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.Clip;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.Data;
import com.velsano.cloud.system.server.parser.obj.animation.response.CreateAnimationResponse;
import com.velsano.cloud.system.util.ApexLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The overlay above the cloud view that shows the image components of the AnimationManager
 * package. A create request loads the component's image with Glide, then moves it by the
 * animation's value (fading it in when asked) and reports each state to the cloud as a
 * CreateAnimationResponse; the component stays shown at its final place until a finish request
 * for its id or release(). Requests and release() come on the main thread. The view draws nothing
 * else and takes no input.
 */
public class IAnimationView extends View implements IAnimation {
    private static final String TAG = "IAnimationView";

    /**
     * The session whose sendWeb carries every response back to the cloud.
     */
    private final ApexCloudSessionImpl apexCloudSession;
    /**
     * The components by id, drawn in the order they were created.
     */
    private final Map<String, Component> components = new LinkedHashMap<>();
    /**
     * Reused for every bounds outline; its colour is set again for each component in onDraw.
     */
    private final Paint boundsPaint = new Paint();

    public IAnimationView(Context context, ApexCloudSessionImpl apexCloudSession) {
        super(context);
        this.apexCloudSession = apexCloudSession;
        setFocusable(false);
        setClickable(false);
        boundsPaint.setStyle(Paint.Style.STROKE);
        boundsPaint.setStrokeWidth(1.0f);
    }

    @Override
    public void notifyComponentMessage(BaseRequest request) {
        if (ApexLogger.DEBUG) Log.d(TAG, "notifyComponentMessage request: " + request);
        // Any other request type is ignored and gets no response.
        if (request instanceof ComponentRequest) {
            createComponent((ComponentRequest) request);
        } else if (request instanceof ComponentFinishRequest) {
            finishComponent((ComponentFinishRequest) request);
        }
    }

    @Override
    public void release() {
        if (ApexLogger.DEBUG) Log.d(TAG, "release components: " + components.size());
        ArrayList<Component> released = new ArrayList<>(components.values());
        components.clear();
        // Stopped with isReport false, so each animator loses its listeners before end() and
        // nothing is reported to the cloud for released components.
        for (Component component : released) {
            component.stop(false);
        }
        invalidate();
    }

    private void createComponent(ComponentRequest request) {
        // This one response object stays with the component and carries each later state report,
        // so every report has this request's id.
        CreateAnimationResponse response = new CreateAnimationResponse(request.getRequestId(), request.getProtocolType());
        ComponentRequest.ComponentData data = request.getData();
        // An unknown type or source type is read as null.
        if (data == null || data.getComponentType() == null || data.getSourceType() == null
                || data.getSource() == null || data.getBounds() == null) {
            // The boolean overload sends a failed result without setting any animation state.
            sendResult(response, false);
            return;
        }
        Component old = components.remove(data.getId());
        // The replaced component is stopped with reporting on, so its own listeners can still send
        // its end on its own response before the new one starts.
        if (old != null) {
            old.stop(true);
        }
        Component component = new Component(data, response);
        components.put(data.getId(), component);
        // Sent before any image exists: it answers that the request was accepted, not that the
        // image loaded.
        sendResult(response, CreateAnimationResponse.IAct_None);
        // Glide may hand over an image from its memory cache at once, so this comes last.
        GlideUtil.loadRequest(getContext(), data.getSource(), data.getSourceType() == SourceType.url,
                true, component.target);
    }

    private void finishComponent(ComponentFinishRequest request) {
        // An unknown id gets a false result and no redraw.
        Component component = components.remove(request.getId());
        if (component != null) {
            component.stop(true);
            invalidate();
        }
        sendResult(new BaseResponse(request.getRequestId(), request.getProtocolType()), component != null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // LinkedHashMap order means a component created later is drawn over earlier ones.
        for (Component component : components.values()) {
            // Nothing is drawn before the image has loaded or after Glide has cleared it.
            if (component.drawable == null) {
                continue;
            }
            // Bounds are set on every draw because the animator changes the component's Rect in
            // place.
            component.drawable.setBounds(component.bounds);
            component.drawable.setAlpha(component.alpha);
            component.drawable.draw(canvas);
            if (ComponentConfig.isShowComponentBounds()) {
                // GlideUtil keeps Glide's DataSource to its own listener, so the source is unknown
                // here and the default colour is used.
                boundsPaint.setColor(ComponentConfig.getIComponentColor(null));
                Rect bounds = component.bounds;
                // Rect's right and bottom are exclusive, so 1 is taken off to keep the outline
                // inside, e.g. Rect(0, 0, 100, 50) is outlined from 0 to 99 and 0 to 49.
                canvas.drawRect(bounds.left, bounds.top, bounds.right - 1, bounds.bottom - 1, boundsPaint);
            }
        }
    }

    private void sendResult(CreateAnimationResponse response, int animationState) {
        // Sets the state on the shared response, then sends it as a successful result.
        response.setResultData(animationState);
        sendResult(response, true);
    }

    private void sendResult(BaseResponse response, boolean result) {
        response.setResult(result);
        String message = new Gson().toJson(response);
        if (ApexLogger.DEBUG) Log.d(TAG, "sendResult to web : " + message);
        // A send failure is only logged; the caller and the component's animation carry on.
        try {
            apexCloudSession.sendWeb(message);
        } catch (Exception e) {
            if (ApexLogger.ERROR) Log.e(TAG, "sendResult e: ", e);
        }
    }

    /**
     * Elastic maps to AccelerateInterpolator; any other type, null included, gets linear timing.
     */
    private static Interpolator generateInterpolator(InterpolatorType interpolatorType) {
        if (interpolatorType == InterpolatorType.bounce) {
            return new BounceInterpolator();
        } else if (interpolatorType == InterpolatorType.elastic) {
            return new AccelerateInterpolator();
        }
        return new LinearInterpolator();
    }

    /**
     * One image component: its image once loaded, its current bounds and alpha, and its animation.
     */
    private class Component implements ComponentLoadTarget.OnLoadListener {
        private final String id;
        private final CreateAnimationResponse response;
        /**
         * Without an animation the component is shown at its bounds at once.
         */
        private final Data animation;
        /**
         * Changed in place by the animator and read by onDraw.
         */
        private final Rect bounds;
        /**
         * Kept so stop() clears this component's own load.
         */
        private final ComponentLoadTarget target = new ComponentLoadTarget(this);
        private Drawable drawable;
        private int alpha = 255;
        /**
         * Null until the image loads, and again after the animation ends or stop() runs.
         */
        private ValueAnimator animator;

        Component(ComponentRequest.ComponentData data, CreateAnimationResponse response) {
            this.id = data.getId();
            this.response = response;
            this.animation = data.getAnimation() != null ? data.getAnimation() : new Data();
            Clip clip = data.getBounds();
            // A fresh Rect so the animation moves the component without changing the request's
            // Clip.
            this.bounds = new Rect(clip.getcLeft(), clip.getcTop(), clip.getcRight(), clip.getcBottom());
        }

        @Override
        public void onLoaded(Drawable drawable) {
            if (ApexLogger.DEBUG) Log.d(TAG, "onLoaded id: " + id + " | drawable: " + drawable);
            // Stored before start() so the first redraw already has an image.
            this.drawable = drawable;
            start();
        }

        @Override
        public void onLoadFailed() {
            if (ApexLogger.DEBUG) Log.d(TAG, "onLoadFailed id: " + id);
            // The two-argument remove only takes out this very component, so a failed load of a
            // replaced component leaves its replacement in place.
            components.remove(id, this);
            sendResult(response, false);
        }

        @Override
        public void onLoadCleared() {
            drawable = null;
            invalidate();
        }

        private void start() {
            Rect destBounds = new Rect(bounds);
            if (animation.getAction() == Action.translateX) {
                // For example bounds (10, 20, 110, 70) with translateX 50 end at (60, 20, 160,
                // 70); other actions leave the end equal to the start, so only timing and fading
                // apply.
                destBounds.offset(animation.getValue(), 0);
            } else if (animation.getAction() == Action.translateY) {
                destBounds.offset(0, animation.getValue());
            }
            // When fading, the image stays invisible through the start delay until the first
            // update.
            alpha = animation.isFade() ? 0 : 255;

            // The start is a copy because bounds is overwritten on every update; passing bounds
            // itself would let the start value move during the animation.
            animator = ValueAnimator.ofObject(new RectEvaluator(), new Rect(bounds), destBounds);
            animator.setInterpolator(generateInterpolator(animation.getInterpolatorType()));
            animator.setDuration(animation.getDuration());
            animator.setStartDelay(animation.getDelay());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    bounds.set((Rect) valueAnimator.getAnimatedValue());
                    if (animation.isFade()) {
                        // Alpha follows the plain time fraction rather than the interpolated one,
                        // e.g. a fraction of 0.5 gives 127.
                        alpha = (int) (valueAnimator.getAnimatedFraction() * 255);
                    }
                    // Animating is sent only while the state is still Started, so it goes out once
                    // and later updates do not repeat it.
                    if (response.getAnimationState() == CreateAnimationResponse.IAct_Started) {
                        sendResult(response, CreateAnimationResponse.IAct_Animating);
                    }
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Fires after the start delay, when the animation begins to run.
                    sendResult(response, CreateAnimationResponse.IAct_Started);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Cleared first: end() on an animator that has ended would run it once more.
                    Component.this.animator = null;
                    // End is reached either by running to completion or through end() in
                    // stop(true).
                    sendResult(response, CreateAnimationResponse.IAct_Finished);
                }
            });
            // Draws the image at its start bounds at once, even when a start delay holds the
            // animator back.
            invalidate();
            animator.start();
        }

        /**
         * Ends the animation (reporting its end when asked) and gives the image back to Glide.
         */
        private void stop(boolean isReport) {
            if (animator != null) {
                // With isReport false the listeners are removed first, so end() jumps to the final
                // value silently; with it true, the end listener reports IAct_Finished.
                if (!isReport) {
                    animator.removeAllUpdateListeners();
                    animator.removeAllListeners();
                }
                animator.end();
                animator = null;
            }
            // Any request manager clears a target, whichever one started its load.
            Glide.with(getContext().getApplicationContext()).clear(target);
        }
    }
}
