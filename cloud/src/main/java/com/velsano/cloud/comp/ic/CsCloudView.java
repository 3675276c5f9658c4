package com.velsano.cloud.comp.ic;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.velsano.cloud.system.server.parser.obj.BaseResponse;
import com.velsano.cloud.system.server.parser.obj.CsFrame;

/**
 * The player's view: shows the screen that its ApexCloudView composes from the cloud's fragments.
 */
public interface CsCloudView {

    View getPlayerView();

    void setLayoutParams(ViewGroup.LayoutParams params);

    void setFirstPageCache(boolean enabled);

    void notifyStartApp(String sessionId);

    void notifyStopApp(String sessionId);

    void drawFirstCache(float alpha);

    void clearCache();

    void release();

    /**
     * Runs a FrameAnimationManager request: create or finish the scroll animation.
     */
    void notifyAnimationMessage(BaseRequest request);

    void updateFragment(CsFrame csFrame);

    /**
     * @return the canvas to draw the area on, null when the view has no surface
     */
    Canvas lockCanvas(Rect dirty);

    void unlockCanvasAndPost(Canvas canvas);

    /**
     * Sends the response's JSON to the cloud through the session.
     */
    void sendResult(BaseResponse response);
}
