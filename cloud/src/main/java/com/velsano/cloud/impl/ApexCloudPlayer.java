/*
 * Binds one cloud session to a host ViewGroup and routes that session's protocol messages to the
 * right views. The constructor builds a drawing view, chosen by mode and API level, adds it and an
 * animation overlay to the parent, then registers this player with the shared
 * ApexMessageController for five package types. notifyWebAppMessage drops messages while the
 * session is paused, when its server is not alive, or when they are addressed to another session.
 * Otherwise it sends animation requests to the overlay on the main thread, frame-animation
 * requests to the player view, and application requests to an in-memory history map and the
 * session's timers, answering them as Gson JSON; debug requests toggle guide lines, and CsFrame
 * messages update fragments. notifyOnStart and notifyOnStop show or hide both views, and
 * releaseView unregisters the handler and detaches both views.
 */
package com.velsano.cloud.impl;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velsano.cloud.ApexMessage;
import com.velsano.cloud.ApexMessageController;
import com.velsano.cloud.ApexMessageHandler;
import com.velsano.cloud.comp.ComponentConfig;
import com.velsano.cloud.comp.ic.CsCloudView;
import com.velsano.cloud.comp.ic.CsLayoutView;
import com.velsano.cloud.comp.ic.CsSurfaceView;
import com.velsano.cloud.comp.ic.CsTextureView;
import com.velsano.cloud.comp.ic.OnWindowCallback;
import com.velsano.cloud.comp.ui.IAnimation;
import com.velsano.cloud.comp.ui.IAnimationView;
import com.velsano.cloud.constant.ErrorCode;
import com.velsano.cloud.system.server.parser.obj.BaseNotify;
import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.velsano.cloud.system.server.parser.obj.BaseResponse;
import com.velsano.cloud.system.server.parser.obj.CsFrame;
import com.velsano.cloud.system.server.parser.obj.CsFrameApexMessage;
import com.velsano.cloud.system.server.parser.obj.InnerApexMessage;
import com.velsano.cloud.system.server.parser.obj.ProtocolPackageType;
import com.velsano.cloud.system.server.parser.obj.application.request.DisplayGuideLineRequest;
import com.velsano.cloud.system.server.parser.obj.application.request.GetHistoryRequest;
import com.velsano.cloud.system.server.parser.obj.application.request.SetHistoryRequest;
import com.velsano.cloud.system.server.parser.obj.application.request.SetNoActionAlarmRequest;
import com.velsano.cloud.system.server.parser.obj.application.request.SetSessionTimeoutRequest;
import com.velsano.cloud.system.server.parser.obj.application.response.GetHistoryResponse;
import com.velsano.cloud.system.util.ApexLogger;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * wrapper class for view variances
 */
final class ApexCloudPlayer implements OnWindowCallback, ApexMessageHandler {

    public enum PlayerMode {Texture, View, Surface}
    /**
     * Only the constructor's switch and toString read this; nothing shown reassigns it, so from
     * API 14 on the texture view is the one built.
     */
    PlayerMode mode = PlayerMode.Texture;
    /**
     * Per instance, because the constructor appends the session id so that log lines from
     * different players can be told apart.
     */
    private String TAG = "ApexCloudPlayer";
    private final Context mContext;

    private CsCloudView mPlayerView;
    private IAnimation mIAnimation;
    private ViewGroup parentViewGroup;
    private ApexCloudSessionImpl apexCloudSession;

    public ApexCloudPlayer(ViewGroup view, ApexCloudSessionImpl apexCloudSession) {
        // Both the session and the view are dereferenced before any null check, so neither may be
        // null.
        TAG += apexCloudSession.getSessionID();
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "Constructor apexCloudSession view: "+ view);
        }
        mContext = view.getContext();
        this.apexCloudSession = apexCloudSession;
        parentViewGroup = view;
        // Below API 14 the player always falls back to the layout-based view, whatever mode says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switch (mode) {
                case Texture:
                    mPlayerView = new CsTextureView(mContext, this, apexCloudSession);
                    break;
                case Surface:
                    mPlayerView = new CsSurfaceView(mContext, this, apexCloudSession);
                    break;
                case View:
                    mPlayerView = new CsLayoutView(mContext, this, apexCloudSession);
                    break;
            }
        } else {
            mPlayerView = new CsLayoutView(mContext, this, apexCloudSession);
        }

        mPlayerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The player view is added before the overlay, so the overlay comes later in child order
        // and draws on top of it.
        addView(parentViewGroup, mPlayerView.getPlayerView());
        IAnimationView animationView = new IAnimationView(mContext, apexCloudSession);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        animationView.setLayoutParams(layoutParams);
        mIAnimation = animationView;
        addView(parentViewGroup, (View) mIAnimation);
        // Every player registers for the same five package types, which is why notifyWebAppMessage
        // filters by session id.
        ApexMessageController.getInstance().addApexMessageHandler(this, ProtocolPackageType.AnimationManager.getName());
        ApexMessageController.getInstance().addApexMessageHandler(this, ProtocolPackageType.FrameAnimationManager.getName());
        ApexMessageController.getInstance().addApexMessageHandler(this, ProtocolPackageType.ApplicationManager.getName());
        ApexMessageController.getInstance().addApexMessageHandler(this, ProtocolPackageType.ApexCsFrame.getName());
        ApexMessageController.getInstance().addApexMessageHandler(this, ProtocolPackageType.Debug.getName());
    }

    public boolean isPaused() {
        return apexCloudSession.isPaused();
    }

    private void addView(ViewGroup parentViewGroup, View view) {
        if (parentViewGroup != null) {
            parentViewGroup.addView(view);
        }
    }

    private void removeView(ViewGroup parentViewGroup, View view) {
        if (parentViewGroup != null && view != null) {
            parentViewGroup.removeView(view);
        }
    }

    /**
     * Any exception while enabling the first-page cache is treated as a memory shortage and
     * reported to the session.
     */
    public void setFirstPageCache(boolean enabled) {
        try {
            if (mPlayerView != null) {
                mPlayerView.setFirstPageCache(enabled);
            }
        } catch (Exception e) {
            if (ApexLogger.DEBUG) {
                Log.e(TAG, "setFirstPageCache e: ", e);
            } else if (ApexLogger.ERROR) {
                Log.e(TAG, "Exception: ", e);
            }
            apexCloudSession.notifyError(ErrorCode.ERR_MEMORY_SPACE_DEFICIENCY);
        }
    }

    public void notifyOnStart() {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "notifyOnStart mPlayerView: "+ mPlayerView);
        }
        // Start is signalled and the views made visible only when the player view is an Android
        // View.
        if (mPlayerView instanceof View) {
            mPlayerView.notifyStartApp(apexCloudSession.getSessionID());
            setVisible(true);
        }
        // First-page caching follows the session document's keep-first-page flag and is skipped
        // when there is no document.
        if (apexCloudSession != null && apexCloudSession.getApexCloudDoc() != null) {
            setFirstPageCache(apexCloudSession.getApexCloudDoc().isKeepFirstPage());
        }
    }

    public void notifyOnStop() {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "notifyOnStop mPlayerView: "+ mPlayerView);
        }
        // Both views are hidden before the view hears of the stop; the overlay is released here
        // but stays in the parent until releaseView.
        setVisible(false);
        if (mPlayerView != null) {
            mPlayerView.notifyStopApp(apexCloudSession.getSessionID());
        }
        if (mIAnimation instanceof View) {
            mIAnimation.release();
        }
    }

    public void setVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps both views laid out at full size while hidden.
        if (mPlayerView instanceof View) {
            ((View)mPlayerView).setVisibility(isVisible ? View.VISIBLE:View.INVISIBLE);
        }
        if (mIAnimation instanceof View) {
            ((View)mIAnimation).setVisibility(isVisible ? View.VISIBLE:View.INVISIBLE);
        }
    }

    public void drawFirstCache(float alpha) {
        if (mPlayerView != null) {
            mPlayerView.drawFirstCache(alpha);
        }
    }

    public void clearCache() {
        // Every constructor path assigns mPlayerView, so it is not null here.
        mPlayerView.clearCache();
    }

    public void releaseView() {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "releaseView mPlayerView: "+ mPlayerView);
        }
        // The views are released first, then the handler is removed so no further messages arrive,
        // and only then are both views detached from the parent.
        mPlayerView.release();
        mIAnimation.release();
        ApexMessageController.getInstance().removeApexMessageHandler(this);

        removeView(parentViewGroup, (View)mPlayerView);
        removeView(parentViewGroup, (View)mIAnimation);
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onDetachedFromWindow() {
        ApexLogger.out("ApexCloudPlayer onDetachedFromWindow called.. " + apexCloudSession.getSessionID());
    }

    @Override
    public boolean notifyWebAppMessage(ApexMessage apexMessage) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "notifyWebAppMessage ApexMessage : "+ apexMessage);
        }
        // A paused session, or one whose server is not alive, leaves the message unconsumed and
        // returns false.
        if (!apexCloudSession.isPaused()) {
            if (apexCloudSession.isServerAlive()) {
                // ignore messages addressed to another session
                if (apexMessage instanceof ApexMessageImpl) {
                    // Only ApexMessageImpl carries a session id; other message types skip this
                    // filter.
                    if (!apexCloudSession.getSessionID().equals(((ApexMessageImpl) apexMessage).getSessionID())) {
                        return false;
                    }
                }
                if (apexMessage instanceof InnerApexMessage) {

                    BaseRequest request = ((InnerApexMessage) apexMessage).getBaseRequest();
                    // Package types without a case here fall through to the final return false.
                    switch (request.getProtocolPackageType()) {
                        case AnimationManager:
                            // Posting to the main looper runs the overlay update on the UI thread
                            // whatever thread delivered the message; true is returned before it
                            // has run.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mIAnimation.notifyComponentMessage(request);
                                }
                            });
                            return true;
                        case FrameAnimationManager:
                            // Frame-animation requests, unlike overlay requests, are handed to the
                            // player view on the calling thread.
                            mPlayerView.notifyAnimationMessage(request);
                            return true;
                        case ApplicationManager:
                            return onApplicationManager(request);
                        case Debug:
                            setDebug(request);
                            return true;
                    }
                } else if (apexMessage instanceof CsFrameApexMessage) {
                    CsFrame csFrame = ((CsFrameApexMessage) apexMessage).getCsFrame();
                    updateFragment(csFrame);
                    Rect rect = csFrame.getBounds();
                    // The fragment is always updated, but the session's frame-update callback with
                    // the left, top, right and bottom bounds fires only when the frame is flagged
                    // as an update.
                    if (csFrame.isUpdate()) {
                        apexCloudSession.notifyFrameUpdate(rect.left, rect.top, rect.right, rect.bottom);
                    }
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    private boolean onApplicationManager(BaseRequest baseRequest) {
        ApexLogger.out("onApplicationManager baseRequest:" + baseRequest);
        // Stays true unless the protocol type is unknown, which lets the caller report the message
        // as unhandled.
        boolean isProcessed = true;
        switch (baseRequest.getProtocolType()) {
            case applicationManagerGetHistory:
                GetHistoryRequest getHistoryRequest = (GetHistoryRequest)baseRequest;
                String historyKey = getHistoryRequest.getHistoryKey();
                // A missing key gives a reply with result false and null history data.
                String historyValue = mHistory.get(historyKey);
                GetHistoryResponse response = new GetHistoryResponse(baseRequest.getRequestId(), baseRequest.getProtocolType());
                response.setResult(historyValue != null);
                response.setHistoryData(historyValue);
                sendResponse(response);
                break;
            case applicationManagerSetHistory:
                SetHistoryRequest setHistoryRequest = (SetHistoryRequest)baseRequest;
                Pair<String, String> historyData = setHistoryRequest.getHistory();
                // Overwrites any earlier value for the same key, and the reply always reports
                // success.
                mHistory.put(historyData.first, historyData.second);
                BaseResponse setHistoryResponse = new BaseResponse(baseRequest.getRequestId(), baseRequest.getProtocolType());
                setHistoryResponse.setResult(true);
                sendResponse(setHistoryResponse);
                break;
            case applicationManagerSetSessionTimeout:
                SetSessionTimeoutRequest setSessionTimeoutRequest = (SetSessionTimeoutRequest)baseRequest;
                SetSessionTimeoutRequest.SessionTimeoutData sessionTimeoutData = setSessionTimeoutRequest.getData();
                // Integer.parseInt throws NumberFormatException on a non-numeric value; it
                // propagates out of notifyWebAppMessage and no reply is sent.
                apexCloudSession.setTimeout(Integer.parseInt(sessionTimeoutData.getValue()), sessionTimeoutData.getMessage());
                // Timer requests are answered with a BaseNotify that echoes the request's message,
                // not a BaseResponse.
                BaseNotify setSessionTimeoutBaseNotify = new BaseNotify(setSessionTimeoutRequest.getRequestId(), setSessionTimeoutRequest.getProtocolType(), sessionTimeoutData.getMessage());
                setSessionTimeoutBaseNotify.setResult(true);
                sendResponse(setSessionTimeoutBaseNotify);
                break;
            case applicationManagerSetNoActionAlarm:
                SetNoActionAlarmRequest setNoActionAlarmRequest = (SetNoActionAlarmRequest)baseRequest;
                SetNoActionAlarmRequest.NoActionAlarmData noActionAlarmData = setNoActionAlarmRequest.getData();
                apexCloudSession.setNoActionAlarm(Integer.parseInt(noActionAlarmData.getValue()), noActionAlarmData.getMessage());
                BaseNotify setNoActionAlarmBaseNotify = new BaseNotify(setNoActionAlarmRequest.getRequestId(), setNoActionAlarmRequest.getProtocolType(), noActionAlarmData.getMessage());
                setNoActionAlarmBaseNotify.setResult(true);
                sendResponse(setNoActionAlarmBaseNotify);
                break;
            default:
                isProcessed = false;
        }
        return isProcessed;
    }

    private void sendResponse(Object response) {
        // The whole response object is serialised by Gson reflection into the JSON that is sent to
        // the web side.
        String sendMessage = new Gson().toJson(response);
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "sendResult to web : "+ sendMessage);
        }
        try {
            // Send failures are printed and swallowed, so the request still counts as processed.
            apexCloudSession.sendWeb(sendMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The history lives only in memory, belongs to this player, and is shared by the get and set
     * history handlers; it is lost when the player is discarded.
     */
    HashMap<String, String> mHistory = new HashMap<String, String>();

    public void updateFragment(CsFrame csFrame) {
        mPlayerView.updateFragment(csFrame);
    }

    public Context getContext() {
        return mContext;
    }

    public void setDisplayDebug(DisplayGuideLineRequest displayGuideLineRequest) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "setDisplayDebug displayGuideLineRequest : "+ displayGuideLineRequest);
        }

        // A guide-line request with data sets the flag from it, and one with null data leaves the
        // flag unchanged; any other request type turns guide lines off.
        switch (displayGuideLineRequest.getProtocolType()) {
            case debugDisplayGuideLines:
                DisplayGuideLineRequest.DisplayGuideLineData data = displayGuideLineRequest.getData();
                if (data != null) {
                    ComponentConfig.setDisplayGuideLine(data.isEnable());
                }
                break;
            default:
                ComponentConfig.disableDisplayGuideLine();
                break;
        }

        // After the flag changes, the player view receives an empty CsFrame when ICS bounds are to
        // be shown and null otherwise.
        if (ComponentConfig.isShowIcsBounds()) {
            updateFragment(new CsFrame());
        } else {
            updateFragment(null);
        }
        // postInvalidate can be called from any thread and schedules the overlay redraw on the UI
        // thread.
        if (mIAnimation instanceof IAnimationView) {
            ((IAnimationView)mIAnimation).postInvalidate();
        }
    }

    public void setDebug(BaseRequest baseRequest) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "setDisplayDebug baseRequest : "+ baseRequest);
        }

        // Only guide-line requests are acted on; notifyWebAppMessage still returns true for every
        // Debug message.
        switch (baseRequest.getProtocolType()) {
            case debugDisplayGuideLines:
                setDisplayDebug((DisplayGuideLineRequest)baseRequest);
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        // The mode and session id are enough to tell players apart in logs.
        return "ApexCloudPlayer{" +
                "mode=" + mode +
                " id=" + apexCloudSession.getSessionID() +
                '}';
    }
}
