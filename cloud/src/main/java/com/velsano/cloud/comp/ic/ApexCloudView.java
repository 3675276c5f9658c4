/*
 * Draws a remote session's screen from image fragments onto a panel surface and runs scroll
 * animations over it. Fragments given to updateFragment are decoded on a pool; a fragment flagged
 * as an update closes the batch and runs FrameUpdater on the calling thread, which waits for the
 * decodes, paints them into backImg, copies that to frontImg, then fires a pending animation
 * trigger or posts a repaint of the changed region to the main thread. Surface drawing first waits
 * for the background thread that allocates the bitmaps. A per-app first-screen cache can show
 * stored fragments before the first live frame arrives.
 */
package com.velsano.cloud.comp.ic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.comp.CacheUtil;
import com.velsano.cloud.comp.ComponentConfig;
import com.velsano.cloud.comp.ScreenCache;
import com.velsano.cloud.comp.ScreenCacheUtil;
import com.velsano.cloud.comp.ui.RectEvaluator;
import com.velsano.cloud.system.server.parser.obj.BaseResponse;
import com.velsano.cloud.system.server.parser.obj.CsFrame;
import com.velsano.cloud.system.server.parser.obj.ImageDataSource;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.InterpolatorType;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.Clip;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.Data;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.ICSScrollData;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.ICSScrollFinishData;
import com.velsano.cloud.system.server.parser.obj.animation.response.CreateAnimationResponse;
import com.velsano.cloud.system.util.ApexLogger;
import com.velsano.cloud.system.util.ElapsedTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static com.velsano.cloud.comp.ComponentConfig.FRAME_DELAY;
import static com.velsano.cloud.comp.ComponentConfig.ICS_FRAME_DELAY;
import static com.velsano.cloud.comp.ComponentConfig.IS_USE_ICS_FRAME_DECODE_MULTI_TREAD;
import static com.velsano.cloud.constant.ElapsedConstant.DECODING_END;
import static com.velsano.cloud.constant.ElapsedConstant.DECODING_START;
import static com.velsano.cloud.constant.ElapsedConstant.FIRST_CACHE_LOAD_END;
import static com.velsano.cloud.constant.ElapsedConstant.FIRST_CACHE_LOAD_START;
import static com.velsano.cloud.constant.ElapsedConstant.FRAME_DRAW;
import static com.velsano.cloud.constant.ElapsedConstant.FRAME_UPDATE_FINISHED;
import static com.velsano.cloud.constant.ElapsedConstant.INIT_RESOURCES_END;
import static com.velsano.cloud.constant.ElapsedConstant.INIT_RESOURCES_START;

/**
 * Shared state is touched from three kinds of thread: the caller of updateFragment, which also
 * runs FrameUpdater; the decode pool; and the main thread through handler.
 */
class ApexCloudView {
    private static final String TAG = "ApexCloudView";

    private ExecutorService frameUpdateExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Decodes fragments that are not update markers; its futures are collected in frameCallerList
     * until the next update marker arrives.
     */
    private ParallelExcutorService decodeExecutorService = new ParallelExcutorService();

    /**
     * Per-app first-screen cache; non-null only after setCacheEnable with useCache true, and set
     * to null by destroy or when the cache is disabled.
     */
    private ScreenCache screenCache;

    private Context mContext;
    /**
     * Supplies the surface canvas through lockCanvas and unlockCanvasAndPost, and receives every
     * response built by sendResult.
     */
    private final CsCloudView mPanel;
    private Paint clearPaint;
    private Paint srcPaint;
    private Paint frontPaint;
    private Paint aniPaint;
    /**
     * Accumulates decoded fragments across batches; FrameUpdater paints into it and copies all of
     * it to frontImg once a batch has changed something.
     */
    private Bitmap backImg;
    private Canvas backCanvas;
    /**
     * Holds what the surface should show; drawCanvasImpl copies from it, createAnimation snapshots
     * it, and drawFirstCache paints cached fragments into it.
     */
    private Bitmap frontImg;
    private Canvas frontCanvas;
    /**
     * Holds the pre-scroll snapshot of the clip region taken by createAnimation. All three bitmaps
     * are screen-sized and stay null until initResources finishes on initThread.
     */
    private Bitmap animateBitmap;
    private Canvas animateCanvas;
    /**
     * Posts to the main looper; destroyResources sets it to null, which is why every post is
     * guarded by a null check.
     */
    private Handler handler;
    /**
     * Full display size in pixels taken at construction; it sizes all three bitmaps and is the
     * region used for full-screen repaints.
     */
    private final Rect screenBounds;

    /**
     * Set to null by the thread itself when initResources returns. Readers copy it into a local
     * first, so a join is never attempted on a reference that turns null between the check and the
     * call.
     */
    private volatile Thread initThread;
    /**
     * Keyed by fragment bounds, so a later fragment with equal bounds replaces the earlier entry;
     * only drawn when the bounds debug options are on.
     */
    private ConcurrentHashMap<Rect, CsFrame> debugBoundsMap = new ConcurrentHashMap<>();

    /**
     * Futures of fragments submitted since the last update marker, in arrival order; an entry is
     * null when submit refused a fragment without a source.
     */
    private ArrayList<Future<CsFrame>> frameCallerList = new ArrayList<>();

    /**
     * Gates updateFragment and first-screen caching; start sets it and stop clears it.
     */
    private boolean isStarted = false;
    private boolean isPrepared = false;
    /**
     * Set by FrameUpdater after the first batch that drew anything and reset by stop; once set,
     * drawFirstCache does nothing and decoded fragments go to the shared cache instead of
     * screenCache.
     */
    private boolean isFirstFrameReceived = false;
    private boolean isUseFirstCache = false;
    /**
     * True from the moment the trigger fires until onAnimationEnd or finishAnimation; while true,
     * drawCanvasImpl takes the offset path when given an animated rectangle, and the animators'
     * listeners draw.
     */
    private boolean isStartedAnimation = false;
    /**
     * Armed by createAnimation and consumed by the next FrameUpdater batch that changes the
     * screen; finishAnimation disarms it.
     */
    private AnimationTrigger animationTrigger;
    private AnimatorSet animatorSet;

    private String sessionID;

    private int fpsTimeTemp = 0;
    private int fpsPeriod = 1000;
    private int debugFps;
    private Timer debugFpsTimer;

    /**
     * Returns before any bitmap exists: allocation runs on initThread, so every method that draws
     * joins that thread first. If the session document asks to keep the first page, the
     * first-screen cache for its app ID is enabled here.
     */
    public ApexCloudView(Context context, ApexCloudSession apexCloudSession, CsCloudView panel) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "Constructor sessionID: " + apexCloudSession.getSessionID());
        }
        sessionID = apexCloudSession.getSessionID();
        mContext = context;
        mPanel = panel;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        screenBounds = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        handler = new Handler(Looper.getMainLooper());

        initThread = new Thread() {
            @Override
            public void run() {
                initResources();
                // Clearing the field lets later callers skip the join once allocation is done.
                initThread = null;
            }
        };
        initThread.start();

        if (apexCloudSession.getApexCloudDoc() != null) {
            if (apexCloudSession.getApexCloudDoc().isKeepFirstPage()) {
                setCacheEnable(apexCloudSession.getApexCloudDoc().getAppID(), true);
            }
        }
    }

    /**
     * Paints every fragment of the first-screen cache into frontImg at the given alpha on the main
     * thread, then pushes the whole screen. The alpha goes through floatToInt, so 0.5 becomes 127
     * and 1.0 becomes 255.
     */
    public void drawFirstCache(final float alpha) {
        // debug
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "drawFirstCachePage screenCache: " + screenCache);
        }
        final long firstCacheStartTime = System.nanoTime();
        if (ElapsedTime.getInstance().isEnabled()) {
            ElapsedTime.getInstance().addSubSession(FIRST_CACHE_LOAD_START);
        } else {
            ApexLogger.printCheckTime(FIRST_CACHE_LOAD_START.getName());
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ApexLogger.out("drawFirstCachePage run!" +
                            " isUseFirstCache: " + isUseFirstCache +
                            " | isFirstFrameReceived: " + isFirstFrameReceived +
                            " | alpha: " + alpha +
                            " | screenCache: " + screenCache
                    );
                    // Checked when the runnable runs rather than when it is posted, so a live
                    // frame that arrived in between still suppresses the cached image; an alpha of
                    // exactly zero counts as nothing to draw.
                    if (alpha == 0.0f || isFirstFrameReceived || screenCache == null) {
                        if (ApexLogger.DEBUG) {
                            Log.d(TAG, "drawFirstCachePage skip!!");
                        }
                        return;
                    }
                    CsFrame[] frames = screenCache.getAllFragmentCacheFrames();
                    if (ApexLogger.DEBUG) {
                        Log.d(TAG, "drawFirstCachePage csFrames:" + Arrays.toString(frames));
                    }
                    if (frames == null || frames.length <= 0) {
                        ApexLogger.out("drawFirstCachePage end");
                        return;
                    }
                    for (CsFrame frame : frames) {
                        // Skipped while frontPaint is null, that is before initResources has run
                        // or after destroyResources.
                        if (frontPaint != null) {
                            frontPaint.setAlpha(floatToInt(alpha));
                            if (frontCanvas != null) {
                                frontCanvas.save();
                                // Each fragment is clipped to its own bounds so its bitmap cannot
                                // spill over neighbouring fragments.
                                frontCanvas.clipRect(frame.getBounds());
                                frontCanvas.drawBitmap(frame.getBitmap(), frame.getBounds().left, frame.getBounds().top, frontPaint);
                                frontCanvas.restore();
                            }
                            // reset returns frontPaint to its default settings, so the alpha set
                            // above does not leak into later draws with this paint.
                            frontPaint.reset();
                        }
                    }
                    // The composed frontImg is pushed directly, bypassing drawCanvas and its
                    // timing records; drawCanvasImpl still waits for initThread if allocation is
                    // running.
                    drawCanvasImpl(screenBounds, null, null);
                    if (ElapsedTime.getInstance().isEnabled()) {
                        ElapsedTime.getInstance().addSubSession(FIRST_CACHE_LOAD_END, FIRST_CACHE_LOAD_START);
                    } else {
                        ApexLogger.printCheckTime(FIRST_CACHE_LOAD_END.getName() + " -> consumed=" + ((System.nanoTime() - firstCacheStartTime) / 1000000.0d) + " ms" );
                    }
                    ApexLogger.out("drawFirstCachePage end");
                }
            });
        }
    }

    /**
     * Runs once on initThread. Creates a clearing paint and three SRC paints, whose drawn pixels
     * replace the destination instead of blending, then three full-screen ARGB_8888 bitmaps with
     * their canvases. Each bitmap takes width times height times 4 bytes, so a 1080x1920 screen
     * costs about 8.3 MB per bitmap and about 25 MB for all three.
     */
    private void initResources() {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "initResources start");
        }
        if (ElapsedTime.getInstance().isEnabled()) {
            ElapsedTime.getInstance().addSubSession(INIT_RESOURCES_START);
        } else {
            ApexLogger.printCheckTime(INIT_RESOURCES_START.getName());
        }
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        srcPaint = new Paint();
        srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        frontPaint = new Paint();
        frontPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        aniPaint = new Paint();
        aniPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        backImg = Bitmap.createBitmap(screenBounds.width(), screenBounds.height(), Bitmap.Config.ARGB_8888);
        backCanvas = new Canvas(backImg);

        frontImg = Bitmap.createBitmap(screenBounds.width(), screenBounds.height(), Bitmap.Config.ARGB_8888);
        frontCanvas = new Canvas(frontImg);

        animateBitmap = Bitmap.createBitmap(screenBounds.width(), screenBounds.height(), Bitmap.Config.ARGB_8888);
        animateCanvas = new Canvas(animateBitmap);
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "initResources animateBitmap : " + animateBitmap);
        }
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "initResources end");
        }
        if (ElapsedTime.getInstance().isEnabled()) {
            ElapsedTime.getInstance().addSubSession("initResources end","initResources start");
        } else {
            ApexLogger.out("initResources end");
        }
        if (ElapsedTime.getInstance().isEnabled()) {
            ElapsedTime.getInstance().addSubSession(INIT_RESOURCES_END, INIT_RESOURCES_START);
        } else {
            ApexLogger.printCheckTime(INIT_RESOURCES_END.getName());
        }
    }

    /**
     * Stores the flag; a true value posts a full-screen repaint unless ElapsedTime timing is
     * enabled.
     */
    public void onPrepared(boolean isPrepared) {
        Log.d(TAG, "onPrepared : " + isPrepared);
        this.isPrepared = isPrepared;
        if (this.isPrepared && !ElapsedTime.getInstance().isEnabled()) {
            repaint();
        }
    }

    private void repaint() {
        repaint(screenBounds);
    }

    /**
     * Posts drawCanvas for the given region to the main thread; null or empty bounds, or a
     * destroyed handler, make it a no-op. The rectangle is read when the runnable runs, so callers
     * pass one they will not modify afterwards.
     */
    private void repaint(final Rect bounds) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "repaint bounds : " + bounds);
        }
        if (bounds != null && !bounds.isEmpty() && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    drawCanvas(bounds, null, null);
                }
            });
        }
    }

    /**
     * draw Canvas and debug information
     * @hide
     */
    private void drawCanvas(Rect clipRect, Rect animatedRect, Rect destBounds) {
        // Wraps drawCanvasImpl with timing: with ElapsedTime enabled the draw is recorded against
        // DECODING_END, the report is logged and the sub-sessions are cleared, so each report
        // covers one drawn frame; otherwise the consumed time is printed from drawStartTime.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "drawCanvas clipRect : " + clipRect + " | animatedRect " + animatedRect + " | destBounds " + destBounds);
        }
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //START :: ElapsedTime
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        long drawStartTime = 0;
        if (ElapsedTime.getInstance().isEnabled()) {
            ElapsedTime.getInstance().addSubSession(FRAME_DRAW.getName() + clipRect, DECODING_END.getName());
        } else {
            drawStartTime = System.nanoTime();
            ApexLogger.printCheckTime(FRAME_DRAW.getName());
        }
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //END :: ElapsedTime
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        if (ComponentConfig.isShowIcsBounds()) {
            // With bounds debugging on, the full screen is pushed first so outlines outside
            // clipRect are refreshed too, and then the requested region is drawn.
            drawCanvasImpl(screenBounds, null, null);
        }
        drawCanvasImpl(clipRect, animatedRect, destBounds);

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //START :: ElapsedTime
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        if (ElapsedTime.getInstance().isEnabled()) {
            ElapsedTime.getInstance().addSubSession(FRAME_UPDATE_FINISHED, DECODING_END);
        } else {
            ApexLogger.printCheckTime(FRAME_UPDATE_FINISHED.getName() + " -> consumed=" + ((System.nanoTime() - drawStartTime) / 1000000.0d) + " ms");
        }
        if (ElapsedTime.getInstance().isEnabled()) {
            try {
                Log.d(TAG, "drawCanvas ElapsedTime : " + "\t" + (IS_USE_ICS_FRAME_DECODE_MULTI_TREAD ? "MULTI" : "SINGLE") + ElapsedTime.getInstance().toString());
            } catch (Exception e) {
                Log.e(TAG, "drawCanvas ElapsedTime : ", e);
            } finally {
                ElapsedTime.getInstance().clearSubSession();
            }
        } else if (ApexLogger.INFO) {
            ApexLogger.printMemoryInformation(mContext);
        }
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //END :: ElapsedTime
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "drawCanvasImpl FirstScreenSize : "
                    + ScreenCacheUtil.getInstance().getScreenNum()
                    + ", cacheScreenSize : "
                    + CacheUtil.getInstance().getScreenNum());
        }
        // The elapsed-time overlay locks the full screen again after the frame was posted, and is
        // skipped while an animation is running.
        if (!isStartedAnimation) {
            if (ComponentConfig.isShowElapsedDebugTime()) {
                drawElapsedDebugTime();
            }
        }
    }

    /**
     * draw Canvas immple
     * @hide
     */
    private void drawCanvasImpl(Rect clipRect, Rect animatedRect, Rect destBounds) {
        // Blocks the calling thread, often the main thread, until initThread has allocated the
        // bitmaps; an interrupt during the wait is ignored and drawing goes on.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "drawCanvasImpl clipRect : " + clipRect + " | animatedRect " + animatedRect + " | destBounds " + destBounds);
        }
        Thread initThread = this.initThread;
        if (initThread != null) {
            try {
                initThread.join();
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "drawCanvasImpl initThread join");
                }
            } catch (InterruptedException e) {
            }
        }

        Canvas canvas = null;
        try {
            // lockCanvas receives clipRect as the dirty region; a null canvas skips drawing, and
            // the finally block unlocks only a canvas that was actually obtained, even if drawing
            // threw.
            canvas = mPanel.lockCanvas(clipRect);
            if (canvas != null) {
                // The locked region is cleared first so pixels from the previous surface content
                // never show through transparent or faded parts of the new drawing.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // Only the x and y offsets move; the destination keeps clipRect's size. For a
                // translateX of 600 on a full-screen clip, animatedRect.left runs from 0 to 600:
                // at the start the new frontImg sits at -600 and the snapshot at 0, at the end the
                // new frame sits at 0 and the snapshot at 600, so the new frame slides in as the
                // old one slides out.
                if (isStartedAnimation && animatedRect != null) {
                    // shift the clipped area by the current animation offset
                    int mLeft = clipRect.left + animatedRect.left - destBounds.left;
                    int mTop = clipRect.top + animatedRect.top - destBounds.top;
                    int mRight = mLeft + clipRect.width();
                    int mBottom = mTop + clipRect.height();
                    Rect dst = new Rect(mLeft, mTop, mRight, mBottom);
                    canvas.drawBitmap(frontImg, clipRect, dst, frontPaint);
                    // The snapshot is drawn after the new frame, so where they overlap the
                    // snapshot lies on top, drawn with aniPaint whose alpha the fade animator
                    // lowers.
                    canvas.drawBitmap(animateBitmap, animatedRect.left, animatedRect.top, aniPaint);
                } else {
                    // Without an animation the whole frontImg is drawn at the origin with SRC;
                    // only the locked region of the surface is affected.
                    canvas.drawBitmap(frontImg, 0, 0, srcPaint);
                }

                // Outline colour shows the path taken: red for an animated draw and light grey for
                // a plain one, each behind its own debug switch.
                if (ComponentConfig.isShowIcsBounds()) {
                    if (animatedRect != null) {
                        if (ComponentConfig.showIScreenBounds) {
                            this.drawBounds(canvas, clipRect, Color.RED);
                        }
                    } else {
                        if (ComponentConfig.showFrameBounds) {
                            this.drawBounds(canvas, clipRect, Color.LTGRAY);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (ApexLogger.ERROR) {
                Log.d(TAG, " drawCanvasImpl e:", e);
            }
        } finally {
            if (canvas != null) {
                mPanel.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * draw bounds of Fragment
     * @hide
     */
    private void drawDebugMap(Canvas canvas) {
        // Outlines each recorded fragment in a colour chosen by where its image came from,
        // optionally labels it with its hash, and then marks it LOCAL so later passes colour it as
        // already present.
        if (ComponentConfig.isShowIcsBounds() && ComponentConfig.showFragmentBounds) {
            Collection<CsFrame> values = debugBoundsMap.values();
            for (CsFrame csFrame : values) {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "drawDebugCanvas: " + csFrame);
                }
                this.drawBounds(canvas, csFrame.getBounds(), ComponentConfig.getFragmentColor(csFrame.getImageDataSource()));
                if (ComponentConfig.showFragmentHashCode) {
                    Rect bounds = csFrame.getBounds();
                    Paint textPaint = new Paint();
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    int id = csFrame.getHashcode();
                    // Seeding Random with the hash gives the same label colour for the same hash
                    // on every draw.
                    Random random = new Random(id);
                    textPaint.setColor(Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
                    textPaint.setTextSize(10f);
                    // The label is centred horizontally with its baseline 10 pixels above the
                    // fragment's bottom edge.
                    canvas.drawText(String.valueOf(id), bounds.left + bounds.width() / 2, bounds.bottom - 10, textPaint);
                }
                csFrame.setImageDataSource(ImageDataSource.LOCAL);
            }
        }
    }

    /**
     * display ElapsedDebugTime
     * @hide
     */
    private void drawElapsedDebugTime() {
        if (ComponentConfig.isShowElapsedDebugTime()) {
            Canvas canvas = null;
            try {
                canvas = mPanel.lockCanvas(screenBounds);
                if (canvas != null) {
                    int fontSize = 18;
                    int rowHeight = 20;
                    TextPaint textPaint = new TextPaint();
                    textPaint.setTextSize(fontSize);
                    textPaint.setColor(Color.YELLOW);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    int logTotalSize = 0;

                    String[] elapsedTimeList = ApexLogger.getElapsedDebugTimeList();
                    if (elapsedTimeList != null && elapsedTimeList.length > 0) {
                        int left = 10;
                        logTotalSize = elapsedTimeList.length * rowHeight;
                        int top = logTotalSize < (screenBounds.height() - rowHeight) ? logTotalSize : screenBounds.height() - rowHeight;
                        for (int i = elapsedTimeList.length - 1; i >= 0; i--) {
                            canvas.drawText("[" + (i) + "] " + elapsedTimeList[i], left, top, textPaint);
                            top -= rowHeight;
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                if (canvas != null) {
                    mPanel.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * reset Canvas
     * @hide
     */
    private void resetDebugCanvas(Canvas canvas) {
        // debug
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "resetDebugCanvas: " + canvas);
        }
        // Copies the accumulated backImg over the given canvas with SRC, discarding whatever was
        // drawn there; updateFragment uses it on frontCanvas when it receives a null fragment.
        if (canvas != null) {
            canvas.drawBitmap(backImg, 0, 0, srcPaint);
        }
    }

    /**
     * send response with its result to the panel
     * @hide
     */
    private void sendResult(BaseResponse baseResponse, boolean isSuccess) {
        // Stamps the success flag on the response and hands it to the panel; a null response sends
        // nothing.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "sendResult baseResponse: " + baseResponse);
        }
        if (baseResponse != null) {
            baseResponse.setResult(isSuccess);
            mPanel.sendResult(baseResponse);
        }
    }

    /**
     * response createAnimation result
     * @param response
     * @param resultCode IAct animation state
     * @hide
     */
    private void sendResult(CreateAnimationResponse response, int resultCode) {
        // Stores the animation state code and always sends the response as a success; failures go
        // through the boolean overload instead.
        if (response != null) {
            response.setResultData(resultCode);
            sendResult(response, true);
        }
    }

    /**
     * Run the translate (and optional fade) animation on the captured image
     * @hide
     */
    public void animation(final ICSScrollData icsScrollData, final CreateAnimationResponse response) {
        // Runs on the main thread, posted by the trigger. Rebuilds the clip from the request,
        // animates the visible bounds from the screen rectangle toward a shifted one, optionally
        // cross-fades, and reports Started, Animating and Finished through the response.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "animationStart icsScrollData: " + icsScrollData);
        }

        // A request without data is reported as failed and no animator is created.
        if (icsScrollData.getData() == null) {
            sendResult(response, false);
            return;
        }
        final Data data = icsScrollData.getData();

        Clip clip = data.getClip();
        // Starts as the full bitmap and is narrowed to the requested clip; Rect.intersect leaves
        // it unchanged when the clip does not overlap the bitmap, so such a clip animates the
        // whole screen.
        final Rect clipBounds = new Rect(0, 0, frontImg.getWidth(), frontImg.getHeight());
        if (clip != null) {
            clipBounds.intersect(clip.getcLeft(), clip.getcTop(), clip.getcRight(), clip.getcBottom());
        }
        final Rect startBounds = new Rect(0, 0, frontImg.getWidth(), frontImg.getHeight());
        final Rect destBounds = new Rect(0, 0, frontImg.getWidth(), frontImg.getHeight());
        // The destination is the screen shifted by the value along one axis: translateY with -500
        // on a 1080x1920 screen gives (0, -500, 1080, 1420). Any other action leaves destBounds
        // equal to startBounds, so the bounds do not move.
        switch (data.getAction()) {
            case translateX:
                destBounds.set(data.getValue(), 0, frontImg.getWidth() + data.getValue(), frontImg.getHeight());
                break;
            case translateY:
                destBounds.set(0, data.getValue(), frontImg.getWidth(), frontImg.getHeight() + data.getValue());
                break;
            default:
                break;
        }

        ArrayList<Animator> animatorList = new ArrayList<>();
        // The fade uses the same interpolator, duration and delay as the bounds animator, so both
        // progress in step.
        if (data.isFade()) {
            ValueAnimator alphaAnimation = ValueAnimator.ofFloat(0, 1);
            alphaAnimation.setFrameDelay(FRAME_DELAY);
            alphaAnimation.setInterpolator(generateInterpolator(data.getInterpolatorType()));
            alphaAnimation.setDuration(data.getDuration());
            alphaAnimation.setStartDelay(data.getDelay());
            alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (ApexLogger.DEBUG) {
                        Log.d(TAG, "animationStart onAnimationUpdate fade animation: " + animation.getAnimatedValue() + "|");
                    }
                    if (isStartedAnimation) {
                        float mAlpha = (float) animation.getAnimatedValue();
                        // The two alphas cross over: at mAlpha 0.25 the snapshot paint gets 191
                        // and the new frame's paint 63; at 0.5 both get 127.
                        aniPaint.setAlpha(floatToInt(1 - mAlpha));
                        frontPaint.setAlpha(floatToInt(mAlpha));

                        if (ApexLogger.DEBUG) {
                            Log.d(TAG,
                                    "animationStart onAnimationUpdate fade animation mAlpha: " + floatToInt(mAlpha) + "|revert:" + (255 - floatToInt(mAlpha)));
                        }
                    }
                }
            });
            animatorList.add(alphaAnimation);
        }

        // RectEvaluator interpolates startBounds toward destBounds, and each animated value
        // becomes the animatedRect passed to drawCanvas together with the fixed clip and
        // destination.
        ValueAnimator boundsAnimation = ValueAnimator.ofObject(new RectEvaluator(), startBounds, destBounds);
        boundsAnimation.setFrameDelay(FRAME_DELAY);
        boundsAnimation.setInterpolator(generateInterpolator(data.getInterpolatorType()));
        boundsAnimation.setDuration(data.getDuration());
        boundsAnimation.setStartDelay(data.getDelay());
        boundsAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, " animationStart onAnimationUpdate bounds animation: " + animation.getAnimatedValue() + "| clipBounds" + clipBounds);
                }
                // Drawing stops as soon as isStartedAnimation is cleared, even while the animator
                // keeps running until its posted end() runs.
                if (isStartedAnimation) {
                    drawCanvas(clipBounds, (Rect) animation.getAnimatedValue(), destBounds);
                }
                // Checked on every update, so Animating is reported only while the response still
                // reads IAct_Started.
                if (response.getAnimationState() == CreateAnimationResponse.IAct_Started) {
                    sendResult(response, CreateAnimationResponse.IAct_Animating);
                }
            }
        });
        animatorList.add(boundsAnimation);

        animatorSet = new AnimatorSet();
        animatorSet.setTarget(this);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "animationStart onAnimationStart : " + animation);
                }
                super.onAnimationStart(animation);
                // Both paints are reset at start and end so an alpha left by a fade does not carry
                // into other draws.
                aniPaint.reset();
                frontPaint.reset();
                sendResult(response, CreateAnimationResponse.IAct_Started);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "animationStart onAnimationCancel : " + animation);
                }
            }

            // Runs on normal completion and also when finishAnimation posts end(); it clears the
            // animation flag, repaints the full screen without offsets, detaches the set and
            // reports Finished.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "animationStart onAnimationEnd : " + animation);
                }
                super.onAnimationEnd(animation);
                aniPaint.reset();
                frontPaint.reset();
                isStartedAnimation = false;
                repaint();

                if (animatorSet != null) {
                    animatorSet.removeAllListeners();
                }
                animatorSet = null;
                sendResult(response, CreateAnimationResponse.IAct_Finished);
            }
        });

        // playTogether starts every animator in the list at once; each still applies its own start
        // delay.
        animatorSet.playTogether(animatorList);

        animatorSet.start();
    }

    /**
     * Capture the clipped image and prepare an animation
     * that starts when the next frame is updated
     * @hide
     */
    public void createAnimation(final ICSScrollData icsScrollData) {

        // Prepares a scroll but does not start it: the current screen's clip region is copied into
        // animateBitmap and a trigger is armed, and the next FrameUpdater batch that changes the
        // screen starts animation with the new frame in place.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "createAnimation icsScrollData : " + icsScrollData);
        }

        float animatorScale = ComponentConfig.getAnimatorScale(mContext);
        // A system animator duration scale of zero makes ValueAnimator jump straight to its end,
        // so the scale is forced to 1; a failure to change it is only logged.
        if (animatorScale == 0) {
            try {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "onCreate animatorScale | " + animatorScale);
                }
                ComponentConfig.setAnimatorScale(mContext, 1.0f);
            } catch (Exception e) {
                if (ApexLogger.ERROR) {
                    Log.d(TAG, "onCreate animatorScale Exception | ", e);
                }
            }
        }

        final CreateAnimationResponse response = new CreateAnimationResponse(icsScrollData.getRequestId(), icsScrollData.getProtocolType());
        final Data data = icsScrollData.getData();
        // Missing data is reported as a failure before any state changes.
        if (data == null) {
            sendResult(response, false);
            return;
        }

        // A running or pending animation is stopped first; passing null sends no response for that
        // stop.
        if (isStartedAnimation) {
            finishAnimation(null);
        }
        // IAct_None is reported right away, before the trigger exists.
        sendResult(response, CreateAnimationResponse.IAct_None);

        Clip clip = data.getClip();
        // frontImg may not exist yet (the init thread is joined below); it has the screen's size.
        final Rect clipBounds = new Rect(0, 0, screenBounds.width(), screenBounds.height());
        // The clip is applied as given here; animation derives its own clip rectangle from the
        // same data when it runs.
        if (clip != null) {
            clipBounds.set(clip.getcLeft(), clip.getcTop(), clip.getcRight(), clip.getcBottom());
        }

        // The join must come before the canvas work below, because animateCanvas and frontImg are
        // created on initThread.
        Thread initThread = this.initThread;
        if (initThread != null) {
            try {
                initThread.join();
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "createAnimation initThread join");
                }
            } catch (InterruptedException e) {
            }
        }

        // The snapshot is cleared, then only the clip region of the current frontImg is copied in;
        // outside the clip it stays transparent.
        animateCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        animateCanvas.save();
        animateCanvas.clipRect(clipBounds);
        animateCanvas.drawBitmap(frontImg, 0, 0, null);
        animateCanvas.restore();

        // Fired from FrameUpdater on the thread that called updateFragment, after the new frame is
        // in frontImg. The flag is set there at once and animation is posted to the main thread;
        // clearing the field makes the trigger fire only once.
        animationTrigger = new AnimationTrigger() {
            @Override
            public void onTriggered() {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, " animationStart onPrepared icsScrollData : " + icsScrollData);
                }
                isStartedAnimation = true;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            animation(icsScrollData, response);
                        }
                    });
                }
                animationTrigger = null;
            }
        };
    }

    /**
     * stop animation
     * @hide
     */
    public void finishAnimation(final ICSScrollFinishData icsScrollFinishData) {
        // Reports success only if an animation was pending or running. The trigger and flag are
        // cleared on the calling thread, which stops drawing at once; ending the animator is
        // posted to the main thread, where onAnimationEnd repaints and reports Finished. A
        // response is sent only when finish data is given.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "finishAnimation icsScrollFinishData: " + icsScrollFinishData);
        }
        boolean isSuccess = animationTrigger != null || isStartedAnimation;
        if (animationTrigger != null) {
            animationTrigger = null;
        }
        isStartedAnimation = false;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (animatorSet != null) {
                        animatorSet.end();
                    }
                }
            });
        }
        if (icsScrollFinishData != null) {
            BaseResponse stopAnimation = new BaseResponse(icsScrollFinishData.getRequestId(), icsScrollFinishData.getProtocolType());
            sendResult(stopAnimation, isSuccess);
        }
    }

    private Interpolator generateInterpolator(InterpolatorType interpolatorType) {
        // debug
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "generateInterpolator interpolatorType: " + interpolatorType);
        }
        // bounce maps to BounceInterpolator, elastic to AccelerateInterpolator and linear to
        // LinearInterpolator; any other type returns null, and ValueAnimator treats a null
        // interpolator as linear.
        switch (interpolatorType) {
            case bounce:
                return new BounceInterpolator();
            case elastic:
                return new AccelerateInterpolator();
            case linear:
                return new LinearInterpolator();
        }
        return null;
    }

    /*
    Alpha = 1.0f ==> 255
    Alpha = 0.0f ==> 0
    Alpha = result ==> [0-255]
    */
    public static int floatToInt(float alpha) {
        // Scales to the 0-255 range and truncates: 1.0 gives 255, 0.5 gives 127. The modulo wraps
        // values past 1: 1.1 gives 280.5 % 256, which truncates to 24.
        return (int) (alpha * 255.0f % 256.0f);
    }

    /**
     * Return the fragment bitmap image cached in memory.
     * If the bitmap image is not cached in the memory, decode the bitmap data sent from IC.
     * And the decoded image will be cached in the memory.
     * @param csFrame
     * @return decoded Bitmap
     * @hide
     */
    public Bitmap getFragmentBitmap(CsFrame csFrame) {
        // Looks up the bitmap in order: the frame's own bitmap, the shared fragment cache by hash,
        // the first-screen cache, then decoding the frame's source. from is overwritten at each
        // step tried, so it names the last source consulted. Runs on decode pool threads, possibly
        // several at once.
        int hashcode = csFrame.getHashcode();
        Bitmap bitmap = csFrame.getBitmap();
        ImageDataSource from = ImageDataSource.LOCAL;
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "getFragmentBitmap csFrame : " + csFrame);
        }
        if (bitmap == null) {
            bitmap = CacheUtil.getInstance().getFragmentCacheBitmap(hashcode);
            from = ImageDataSource.MEMORY_CACHE;
        }
        if (screenCache != null && bitmap == null) {
            bitmap = screenCache.getFragmentCacheBitmap(hashcode);
            from = ImageDataSource.MEMORY_CACHE_FIRST;
        }
        // Decoding is attempted only when the frame carries source data; without it the method
        // returns null and leaves the frame untouched.
        if (bitmap == null) {
            if (csFrame.getSource() != null) {
                csFrame.decodeImage();
                from = ImageDataSource.REMOTE;
                bitmap = csFrame.getBitmap();
            }
        }
        if (bitmap != null) {
            // cache bitmap
            if (ApexLogger.DEBUG) {
                Log.d(TAG,
                        "FrameUpdater isUseFirstCache : " + isUseFirstCache
                                + " | isFirstFrameReceived : " + isFirstFrameReceived + " | csFrame : "
                                + csFrame);
            }
            // Before the first live frame of a started session with first-screen caching on, every
            // found bitmap goes into screenCache. Otherwise only locally held or decoded bitmaps
            // are added to the shared cache; hits from either memory cache are not stored again.
            switch (from) {
                case MEMORY_CACHE:
                case MEMORY_CACHE_FIRST:
                    if (isStarted && isUseFirstCache && !isFirstFrameReceived) {
                        if (screenCache != null) {
                            screenCache.addFragmentCache(csFrame, bitmap);
                        }
                    }
                    break;
                case REMOTE:
                case DATA_DISK_CACHE:
                case LOCAL:
                    if (isStarted && isUseFirstCache && !isFirstFrameReceived) {
                        if (screenCache != null) {
                            screenCache.addFragmentCache(csFrame, bitmap);
                        }
                    } else {
                        CacheUtil.getInstance().addFragmentCache(hashcode, bitmap);
                    }
                    break;
                default:
                    break;
            }
            // The frame keeps the bitmap and its source, which FrameUpdater draws and the debug
            // overlay colours by.
            csFrame.setBitmap(bitmap);
            csFrame.setImageDataSource(from);
        }

        if (ApexLogger.DEBUG) {
            Log.d(TAG, "getFragmentBitmap drawBitmap : " + bitmap);
        }
        return bitmap;
    }

    /**
     * Timing shared between decode tasks and FrameUpdater: isDecodingStarted marks the first
     * decode of a batch, decodingTotalTime sums per-fragment decode time, and FrameUpdater resets
     * all three after a batch is drawn.
     */
    boolean isDecodingStarted = false;
    long decodingStartTime = 0;
    long decodingTotalTime = 0;

    /**
     * Dispatches one incoming fragment; ignored unless started. A fragment that is not an update
     * is queued for decoding and its bounds recorded for the debug overlay. An update fragment
     * closes the batch: the queued futures are taken and FrameUpdater runs on this thread,
     * blocking until every decode finishes or times out. A null fragment resets frontImg from
     * backImg and draws the whole screen on this thread.
     */
    public void updateFragment(CsFrame csFrame) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "updateFragment : " + csFrame + " | frameCallerList:" + frameCallerList);
        }
        if (!isStarted) {
            if (ApexLogger.DEBUG) {
                Log.d(TAG, "updateFragment ignored because already this session is stopped");
            }
            return;
        }
        if (csFrame != null) {
            if (csFrame.isUpdate()) {
                // The list is copied and cleared before the update runs, so fragments arriving
                // later start a fresh batch.
                Future<CsFrame>[] frameCallers = frameCallerList.toArray(new Future[frameCallerList.size()]);
                frameCallerList.clear();
                new FrameUpdater(csFrame, frameCallers).run();
            } else {
                // submit returns null for a frame without a source; FrameUpdater skips that entry
                // when calling get on it throws.
                frameCallerList.add(decodeExecutorService.submit(csFrame));
            }
            if (!csFrame.isUpdate()) {
                Rect rect = csFrame.getBounds();
                // debug
                debugBoundsMap.put(rect, csFrame);
            }
        } else {
            // Unlike repaint, drawCanvas is called directly here, so the surface is drawn on the
            // calling thread.
            resetDebugCanvas(frontCanvas);
            drawCanvas(screenBounds, null, null);
        }
    }

    /**
     * Get FrenontImage
     * @return frenontImage
     * @hide
     */
    public Bitmap getFrontImg() {
        return frontImg;
    }

    /**
     * Get BackImage
     * @return backImage
     * @hide
     */
    public Bitmap getBackImg() {
        return backImg;
    }

    /**
     * Start
     * @hide
     */
    public void start() {
        // Only sets the flag; fragments received before start are ignored by updateFragment.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "start sessionID: " + sessionID);
        }
        isStarted = true;
    }

    /**
     * Stop
     * @hide
     */
    public void stop() {
        // Resetting isFirstFrameReceived lets a later start show and fill the first-screen cache
        // again; clear then erases the bitmaps.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "stop sessionID: " + sessionID);
        }
        isStarted = false;
        isFirstFrameReceived = false;
        clear();
    }

    /**
     * clear canvases with clearPaint
     * @hide
     */
    public void clear() {
        // Drops queued futures without cancelling their decodes, erases each of the three bitmaps
        // that exists, redraws the full screen and empties the debug map. With timing on,
        // drawCanvasImpl is posted directly so no timing record is made for this blank draw.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "clear sessionID: " + sessionID);
        }
        frameCallerList.clear();
        if (backCanvas != null) {
            backCanvas.drawRect(0, 0, screenBounds.width(), screenBounds.height(), clearPaint);
        }
        if (frontCanvas != null) {
            frontCanvas.drawRect(0, 0, screenBounds.width(), screenBounds.height(), clearPaint);
        }
        if (animateCanvas != null) {
            animateCanvas.drawRect(0, 0, screenBounds.width(), screenBounds.height(), clearPaint);
        }

        if (ElapsedTime.getInstance().isEnabled()) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        drawCanvasImpl(screenBounds, null, null);
                    }
                });
            }
        } else {
            repaint();
        }

        if (!debugBoundsMap.isEmpty()) {
            debugBoundsMap.clear();
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * destroy Canvas
     * @hide
     */
    public void destroy() {
        // Shuts down both executors, with shutdownNow interrupting running decodes, drops the
        // first-screen cache reference, and waits for initThread so the bitmaps exist before clear
        // and before they are recycled. Releasing the bitmaps then runs on a separate thread.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "destroy appId: " + sessionID);
        }

        frameUpdateExecutorService.shutdown();
        decodeExecutorService.close();
        screenCache = null;
        Thread initThread = this.initThread;
        if (initThread != null) {
            try {
                initThread.join();
            } catch (InterruptedException e) {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "destroy initThread join");
                }
            }
        }
        clear();
        new Thread() {
            public void run() {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "destroy thread appId: " + sessionID);
                }
                destroyResources();
            };
        }.start();
    }

    /**
     * destroy Resources
     * @hide
     */
    private void destroyResources() {
        // Recycles the three bitmaps and nulls them with their canvases and the handler; a null
        // handler turns later posts from this class into no-ops.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "destroy resource start");
        }
        handler = null;
        clearPaint = null;
        frontPaint = null;
        if (backImg != null) {
            backImg.recycle();
        }
        backImg = null;
        backCanvas = null;
        if (frontImg != null) {
            frontImg.recycle();
        }
        frontImg = null;
        frontCanvas = null;
        if (animateBitmap != null) {
            animateBitmap.recycle();
        }
        animateBitmap = null;
        animateCanvas = null;
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "destroy resource end");
        }
    }

    /**
     * clear first screen cache
     * @hide
     */
    public void clearCache() {
        // Empties the first-screen cache contents; the reference and isUseFirstCache stay as they
        // are.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "clearCache : " + screenCache);
        }
        if (screenCache != null) {
            screenCache.clear();
        }
    }

    /**
     * enable or disable the first screen cache
     * @param useCache
     * @hide
     */
    public void setCacheEnable(String appId, boolean useCache) {
        // Enabling fetches this app's cache from ScreenCacheUtil; disabling only drops the
        // reference, leaving the stored cache itself intact.
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "setCacheEnable useCache : " + useCache + " | appId:" + appId);
        }
        isUseFirstCache = useCache;
        if (isUseFirstCache) {
            screenCache = ScreenCacheUtil.getInstance().getScreenCache(mContext, appId);
        } else {
            screenCache = null;
        }
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "setCacheEnable screenCache : " + screenCache);
        }
    }

    /**
     * Draws one batch: the update fragment that closed it and the futures of the fragments queued
     * before it.
     */
    private class FrameUpdater implements Runnable {
        CsFrame csFrame;
        Future<CsFrame>[] frameCallers;

        public FrameUpdater(CsFrame csFrame, Future<CsFrame>[] frameCallers) {
            this.csFrame = csFrame;
            this.frameCallers = frameCallers;
            if (ApexLogger.DEBUG) {
                Log.d(TAG, "FrameUpdater csFrames : " + (frameCallers != null ? frameCallers.length : null) + " |" + this);
            }
        }

        @Override
        public void run() {
            // An empty batch only refreshes the debug overlay, and only when bounds debugging is
            // on.
            if (frameCallers != null && frameCallers.length != 0) {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "FrameUpdater draw start!! isFirstFrameReceived:" + isFirstFrameReceived);
                }
                Thread initThread = ApexCloudView.this.initThread;
                if (initThread != null) {
                    try {
                        initThread.join();
                        if (ApexLogger.DEBUG) {
                            Log.d(TAG, "FrameUpdater initThread join");
                        }
                    } catch (InterruptedException e) {
                    }
                }

                // backCanvas is null once destroyResources has run, in which case the batch is
                // dropped.
                if (backCanvas == null) {
                    if (ApexLogger.DEBUG) {
                        Log.d(TAG, "backCanvas is null");
                    }
                    return;
                }
                Rect changedRect = new Rect();

                // Futures are awaited in submission order, each for up to MAX_FRAME_DECODE_WAIT
                // milliseconds with one retry, so a batch of N stalled fragments can hold this
                // thread for up to 2N times that wait. A failed or null future leaves csFrame null
                // and the fragment is skipped.
                for (Future<CsFrame> csFrameFuture : frameCallers) {
                    CsFrame csFrame = null;
                    try {
                        csFrame = csFrameFuture.get(ComponentConfig.MAX_FRAME_DECODE_WAIT, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        if (ApexLogger.ERROR) {
                            Log.e(TAG, "FrameUpdater Exception:", e);
                        }
                        try {
                            csFrame = csFrameFuture.get(ComponentConfig.MAX_FRAME_DECODE_WAIT, TimeUnit.MILLISECONDS);
                        } catch (Exception e1) {
                            if (ApexLogger.ERROR) {
                                Log.e(TAG, "FrameUpdater retry Exception:", e1);
                            }
                        }
                    }
                    if (ApexLogger.DEBUG) {
                        Log.d(TAG, "FrameUpdater csFrame: " + csFrame);
                    }
                    // A fragment whose image did not decode has no bitmap and is left out too.
                    if (csFrame != null && csFrame.getBitmap() != null) {
                        Rect bounds = csFrame.getBounds();
                        Bitmap bitmap = csFrame.getBitmap();

                        backCanvas.save();
                        // Clipping to the bounds with the SRC paint makes each fragment replace
                        // its rectangle exactly, transparency included.
                        backCanvas.clipRect(bounds);
                        backCanvas.drawBitmap(bitmap, bounds.left, bounds.top, srcPaint);
                        // changedRect becomes the bounding box of everything drawn: fragments at
                        // (0,0,100,100) and (200,0,300,100) give (0,0,300,100), gap included;
                        // union on an empty Rect takes the first rectangle as is.
                        changedRect.union(bounds);
                        backCanvas.restore();
                        if (ApexLogger.DEBUG) {
                            Log.d(TAG, "FrameUpdater fragment updated : " + bounds + " | changedRect : " + changedRect + ", hash:" + csFrame.getHashcode());
                        }
                    }
                }

                // If nothing was drawn, timing and flags stay as they were and nothing is shown.
                if (changedRect.isEmpty()) {
                    if (ApexLogger.DEBUG) {
                        Log.d(TAG, "FrameUpdater skip draw. no changed rect.");
                    }
                    return;
                }
                ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                //START :: ElapsedTime
                ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                if (ElapsedTime.getInstance().isEnabled()) {
                    ElapsedTime.getInstance().addSubSession(DECODING_END, DECODING_START);
                } else {
                    ApexLogger.printCheckTime(DECODING_END.getName() + " -> consumed=" + (decodingTotalTime / 1000000.0d) + " ms");
                }
                ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                //END :: ElapsedTime
                ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

                decodingStartTime = 0;
                // Reset so the next batch starts a new timing measurement.
                decodingTotalTime = 0;
                isDecodingStarted = false;

                // From here on drawFirstCache is suppressed and new bitmaps go to the shared
                // cache; the first-screen cache is marked complete only once.
                isFirstFrameReceived = true;
                if (isUseFirstCache && screenCache != null && !screenCache.isCompleteCaching()) {
                    screenCache.setCompleteCaching(true);
                }
                // A positive ICS_FRAME_DELAY holds this thread before the frame is shown.
                if (ICS_FRAME_DELAY > 0) {
                    try {
                        Thread.sleep(ICS_FRAME_DELAY);
                    } catch (InterruptedException e) {
                        if (ApexLogger.ERROR) {
                            Log.d(TAG, " FrameUpdater InterruptedException:", e);
                        }
                    }
                }

                // csFrame here is the update fragment of this batch, not one of the decoded
                // fragments; the logged time runs from its received-start time to now.
                String log = "receive&decode: receivedBytes=" + csFrame.getDataLength();
                log += ", receivedBlocks= " + frameCallers.length + ", imageFormat= "
                        + csFrame.getImageType()
                        + "(" + csFrame.getImageTypeName() + ")";
                log += " -> consumed=" + ((System.nanoTime() - csFrame.getFrameReceivedStart()) / 1000000.0d) + " ms";

                ApexLogger.printCheckTime(log);

                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "FrameUpdater isFirstFrameReceived : " + isFirstFrameReceived + " | isStartedAnimation : " + isStartedAnimation);
                }
                // Checked after the delay: a stop in the meantime leaves backImg updated but
                // frontImg and the surface unchanged.
                if (!isStarted) {
                    if (ApexLogger.DEBUG) {
                        Log.d(TAG, "FrameUpdater This view is already stopped. So the view update was skipped. : " + sessionID);
                    }
                    return;
                }

                // The whole backImg replaces frontImg, so at this point frontImg matches the
                // accumulated fragments.
                frontCanvas.drawBitmap(backImg, 0, 0, srcPaint);

                drawDebugMap(frontCanvas);
                // With an animation pending, the trigger replaces the repaint; the animation draws
                // the new frame instead.
                if (animationTrigger != null) {
                    if (ApexLogger.DEBUG) {
                        Log.d(TAG, "FrameUpdater frame updated but not draw animationTrigger : " + animationTrigger);
                    }
                    animationTrigger.onTriggered();

                } else {
                    if (ApexLogger.DEBUG) {
                        Log.d(TAG, "FrameUpdater frame updated draw: " + changedRect + " |" + this);
                    }
                    // A copy is posted because changedRect is emptied right after and the runnable
                    // reads its rectangle later on the main thread.
                    repaint(new Rect(changedRect));
                    changedRect.setEmpty();
                }
            } else {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "csFrame is empty" + frameCallers);
                }
                if (ComponentConfig.isShowIcsBounds()) {
                    drawDebugMap(frontCanvas);

                    repaint();
                }
            }
        }
    }

    /**
     * Wraps a fixed thread pool that decodes fragments: one thread, or one per available processor
     * when multi-threaded decoding is configured.
     */
    private class ParallelExcutorService {
        int threadNum = 1;
        private final int maxCore = IS_USE_ICS_FRAME_DECODE_MULTI_TREAD ? Runtime.getRuntime().availableProcessors() : threadNum;
        private final ExecutorService executor = Executors.newFixedThreadPool(maxCore);

        public ParallelExcutorService() {
            if (ApexLogger.DEBUG) {
                Log.d(TAG, "#ParallelExcutorService : " + maxCore);
            }
        }

        public Future<CsFrame> submit(final CsFrame csFrame) {
            if (ApexLogger.DEBUG) {
                Log.d(TAG, "#ParallelExcutorService csFrame:" + csFrame);
            }
            // Frames without source data are not queued and null is returned, so their bitmaps are
            // never looked up through this path.
            if (csFrame != null && csFrame.getSource() != null) {
                return executor.submit(prepareBitmap(csFrame));
            }
            return null;
        }

        private Callable<CsFrame> prepareBitmap(final CsFrame csFrame) {
            return new Callable<CsFrame>() {
                @Override
                public CsFrame call() throws Exception {
                    if (ApexLogger.DEBUG) {
                        Log.d(TAG, "#ParallelExcutorService csFrame:" + csFrame);
                    }
                    // The first task after a drawn batch records DECODING_START; FrameUpdater
                    // resets the flag.
                    if (!isDecodingStarted) {
                        isDecodingStarted = true;
                        if (ElapsedTime.getInstance().isEnabled()) {
                            ElapsedTime.getInstance().addSubSession(DECODING_START);
                        } else {
                            ApexLogger.printCheckTime(DECODING_START.getName());
                        }

                    }
                    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    //START :: ElapsedTime
                    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    decodingStartTime = System.nanoTime();
                    Bitmap bitmap = getFragmentBitmap(csFrame);
                    decodingTotalTime += (System.nanoTime() - decodingStartTime);
                    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    //END :: ElapsedTime
                    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

                    if (ApexLogger.DEBUG) {
                        Log.d(TAG, "#ParallelExcutorService bitmap:" + bitmap);
                    }
                    // The frame is returned whether or not a bitmap was found; FrameUpdater checks
                    // getBitmap before drawing.
                    return csFrame;
                }
            };
        }

        public void close() {
            // shutdownNow interrupts running tasks and returns the queued ones that never started.
            List<Runnable> runnables = executor.shutdownNow();
            if (!runnables.isEmpty()) {
                if (ApexLogger.DEBUG) {
                    Log.d(TAG, "Not all tasks finished before calling close: " + runnables.size());
                }
                executor.shutdown();
            }
        }
    }

    /**
     * Draws a 1-pixel outline inside the rectangle: right and bottom are exclusive in Rect, so
     * (0,0,100,50) is stroked from 0 to 99 across and 0 to 49 down.
     */
    protected void drawBounds(Canvas canvas, Rect bounds, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        canvas.drawRect(bounds.left, bounds.top, bounds.right - 1, bounds.bottom - 1, paint);
    }

    /**
     * Single callback that FrameUpdater fires after a new frame reaches frontImg.
     */
    private interface AnimationTrigger {
        void onTriggered();
    }
}
