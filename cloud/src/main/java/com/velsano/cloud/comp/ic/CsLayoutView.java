/*
 * Shows the cloud player's screen in a plain View by drawing into an off-screen ARGB_8888 bitmap
 * the size of the view. ApexCloudView locks the bitmap's canvas through lockCanvas and draws a
 * dirty area. unlockCanvasAndPost then restores the canvas and schedules onDraw, which copies the
 * whole bitmap to the screen. onSizeChanged replaces the bitmap and tells ApexCloudView whether it
 * can draw; the other CsCloudView calls go to ApexCloudView or CsCloudViewHelper.
 */
package com.velsano.cloud.comp.ic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.velsano.cloud.impl.ApexCloudSessionImpl;
import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.velsano.cloud.system.server.parser.obj.BaseResponse;
import com.velsano.cloud.system.server.parser.obj.CsFrame;

/**
 * The player's view as a plain View: its ApexCloudView draws the composed screen into a bitmap of
 * the view's size, which onDraw shows.
 */
public class CsLayoutView extends View implements CsCloudView {

    private final OnWindowCallback onWindowCallback;
    private final ApexCloudSessionImpl session;
    /**
     * The view hands itself to ApexCloudView as the target that it locks and draws on.
     */
    final ApexCloudView apexCloudView;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    public CsLayoutView(Context context, OnWindowCallback onWindowCallback, ApexCloudSessionImpl session) {
        super(context);
        this.onWindowCallback = onWindowCallback;
        this.session = session;
        apexCloudView = new ApexCloudView(context, session, this);
    }

    /**
     * A new bitmap for each size; the view is ready while it has one.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both fields change together under the view's monitor, which lockCanvas and onDraw also
        // hold, so those calls see both set or both null.
        synchronized (this) {
            if (w > 0 && h > 0) {
                // Each size gets a fresh bitmap of width × height × 4 bytes, so 1920 by 1080 takes
                // 8,294,400 bytes; the old picture is not carried over.
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(bitmap);
            } else {
                bitmap = null;
                bitmapCanvas = null;
            }
        }
        // A zero width or height reports the view as not ready, and lockCanvas returns null until
        // a later nonzero size.
        apexCloudView.onPrepared(bitmap != null);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            // Drawn unscaled at the top left; before the first size change nothing is drawn.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onWindowCallback.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onWindowCallback.onDetachedFromWindow();
    }

    @Override
    public View getPlayerView() {
        return this;
    }

    @Override
    public void setFirstPageCache(boolean enabled) {
        // The first-page cache is keyed by the app id of the session's document.
        apexCloudView.setCacheEnable(session.getApexCloudDoc().getAppID(), enabled);
    }

    @Override
    public void notifyStartApp(String sessionId) {
        // The session id is not used here, nor in notifyStopApp.
        apexCloudView.start();
    }

    @Override
    public void notifyStopApp(String sessionId) {
        apexCloudView.stop();
    }

    @Override
    public void drawFirstCache(float alpha) {
        apexCloudView.drawFirstCache(alpha);
    }

    @Override
    public void clearCache() {
        apexCloudView.clearCache();
    }

    @Override
    public void release() {
        apexCloudView.destroy();
    }

    @Override
    public void notifyAnimationMessage(BaseRequest request) {
        CsCloudViewHelper.notifyAnimationMessage(apexCloudView, request);
    }

    @Override
    public void updateFragment(CsFrame csFrame) {
        apexCloudView.updateFragment(csFrame);
    }

    /**
     * @return the bitmap's canvas clipped to the dirty area, null while the view has no size
     */
    @Override
    public synchronized Canvas lockCanvas(Rect dirty) {
        // A caller that gets null must skip unlockCanvasAndPost, since that restores the canvas it
        // is given.
        if (bitmapCanvas == null) {
            return null;
        }
        // This save pairs with the restore in unlockCanvasAndPost, so each dirty clip lasts for
        // one draw and clips do not pile up on the shared canvas.
        bitmapCanvas.save();
        bitmapCanvas.clipRect(dirty);
        return bitmapCanvas;
    }

    @Override
    public synchronized void unlockCanvasAndPost(Canvas canvas) {
        canvas.restore();
        // postInvalidate may be called off the main thread; onDraw later shows the updated bitmap.
        postInvalidate();
    }

    @Override
    public void sendResult(BaseResponse response) {
        CsCloudViewHelper.sendResult(session, response);
    }
}
