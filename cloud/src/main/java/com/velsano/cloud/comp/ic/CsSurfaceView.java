/*
 * Shows the cloud player's screen in a SurfaceView whose holder gives the canvas directly. Surface
 * creation and destruction turn ApexCloudView's readiness on and off, and size changes are not
 * reported. Drawing goes straight through the holder's lockCanvas and unlockCanvasAndPost; the
 * other CsCloudView calls go to ApexCloudView or CsCloudViewHelper.
 */
package com.velsano.cloud.comp.ic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.velsano.cloud.impl.ApexCloudSessionImpl;
import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.velsano.cloud.system.server.parser.obj.BaseResponse;
import com.velsano.cloud.system.server.parser.obj.CsFrame;

/**
 * The player's view as a translucent SurfaceView: its ApexCloudView draws the composed screen
 * through the holder's canvas while the surface exists.
 */
public class CsSurfaceView extends SurfaceView implements CsCloudView, SurfaceHolder.Callback {

    private final OnWindowCallback onWindowCallback;
    private final ApexCloudSessionImpl session;
    final ApexCloudView apexCloudView;

    public CsSurfaceView(Context context, OnWindowCallback onWindowCallback, ApexCloudSessionImpl session) {
        super(context);
        this.onWindowCallback = onWindowCallback;
        this.session = session;
        // TRANSLUCENT gives the surface an alpha channel, so transparent pixels show what lies
        // behind the view.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        apexCloudView = new ApexCloudView(context, session, this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // From here ApexCloudView may draw; before this the holder's lockCanvas has no surface and
        // returns null.
        apexCloudView.onPrepared(true);
    }

    /**
     * A new size or format is not passed on to ApexCloudView.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is released after this callback returns, so drawing must stop here.
        apexCloudView.onPrepared(false);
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
        apexCloudView.setCacheEnable(session.getApexCloudDoc().getAppID(), enabled);
    }

    @Override
    public void notifyStartApp(String sessionId) {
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

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // Unlike CsLayoutView this takes no view monitor. The holder locks the surface itself
        // until unlockCanvasAndPost, and returns null when there is no surface.
        return getHolder().lockCanvas(dirty);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // Posts the drawn area to the screen and frees the holder's lock, so it must get the
        // canvas that lockCanvas returned.
        getHolder().unlockCanvasAndPost(canvas);
    }

    @Override
    public void sendResult(BaseResponse response) {
        CsCloudViewHelper.sendResult(session, response);
    }
}
