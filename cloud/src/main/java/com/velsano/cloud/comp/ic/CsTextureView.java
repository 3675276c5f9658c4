/*
 * Shows the cloud player's screen in a TextureView. The surface texture listener turns
 * ApexCloudView's readiness on when the texture becomes available and off when it is destroyed;
 * size changes and frame updates are ignored. Drawing uses TextureView's own lockCanvas and
 * unlockCanvasAndPost, which already match the CsCloudView methods, so they are not overridden.
 * The other calls go to ApexCloudView or CsCloudViewHelper.
 */
package com.velsano.cloud.comp.ic;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.velsano.cloud.impl.ApexCloudSessionImpl;
import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.velsano.cloud.system.server.parser.obj.BaseResponse;
import com.velsano.cloud.system.server.parser.obj.CsFrame;

/**
 * The player's view as a translucent TextureView: its ApexCloudView draws the composed screen
 * through lockCanvas / unlockCanvasAndPost once the surface texture is available.
 */
public class CsTextureView extends TextureView implements CsCloudView, TextureView.SurfaceTextureListener {

    private final OnWindowCallback onWindowCallback;
    private final ApexCloudSessionImpl session;
    final ApexCloudView apexCloudView;

    public CsTextureView(Context context, OnWindowCallback onWindowCallback, ApexCloudSessionImpl session) {
        super(context);
        this.onWindowCallback = onWindowCallback;
        this.session = session;
        // Non-opaque, so transparent pixels show the views behind it.
        setOpaque(false);
        // The view listens to its own surface texture, registered before ApexCloudView is made.
        setSurfaceTextureListener(this);
        apexCloudView = new ApexCloudView(context, session, this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Before this, TextureView.lockCanvas returns null, as no surface texture exists yet.
        apexCloudView.onPrepared(true);
    }

    /**
     * A new texture size is not passed on to ApexCloudView.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        apexCloudView.onPrepared(false);
        // Returning true lets TextureView release the surface texture itself, so nothing may be
        // drawn after this.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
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
    public void sendResult(BaseResponse response) {
        // The response goes to the cloud as Gson JSON; a send failure is only logged.
        CsCloudViewHelper.sendResult(session, response);
    }
}
