/*
 * Manages one cloud session: the constructor builds the event dispatcher and server connector,
 * setCloudView attaches a player to a host view, and start connects using the settings of the
 * document set through setApexCloudDoc. Once a connection succeeds, the ping loop and the session
 * and no-action timers are started. Pause disconnects and cancels the timers but keeps the
 * objects, so resume can reconnect through the same ignite path. Stop also notifies the player and
 * stops the dispatcher, and destroy disposes everything and unregisters the session from the
 * manager. Errors and frame updates are queued as commands on the dispatcher rather than sent to
 * the listener directly, so they are dropped once the dispatcher is gone.
 */
package com.velsano.cloud.impl;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.velsano.cloud.ApexCloudDoc;
import com.velsano.cloud.ApexCloudEventListener;
import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.constant.ElapsedConstant;
import com.velsano.cloud.constant.ErrorCode;
import com.velsano.cloud.system.server.ServerConnector;
import com.velsano.cloud.system.server.SessionNoActionTimer;
import com.velsano.cloud.system.server.SessionTimer;
import com.velsano.cloud.system.server.dispatch.EventCommand;
import com.velsano.cloud.system.server.dispatch.EventDispatcher;
import com.velsano.cloud.system.server.dispatch.command.SessionEventCommand;
import com.velsano.cloud.system.util.ApexLogger;
import com.velsano.cloud.system.util.ElapsedTime;

import java.io.IOException;

public class ApexCloudSessionImpl extends ApexCloudSession {

    private static final String TAG = "ApexCloudSessionImpl";
    /**
     * The connector is built with this id in readyConnector, and destroy uses it to unregister
     * from the manager. Calling setSessionID later does not change the id an existing connector
     * already holds.
     */
    private String sessionID;

    /**
     * Supplies IP, port, URL, ping period and connect timeout when connecting; while it is null,
     * ignite connects nothing and returns false.
     */
    private ApexCloudDoc apexCloudDoc;

    /**
     * Queue through which errors and frame updates reach the listener. It is null after destroy;
     * notifications are then only logged, and addApexCloudListener returns without storing the
     * listener.
     */
    private EventDispatcher eventDispatcher;
    /**
     * Null only after closeServer; isServerAlive treats null as disconnected.
     */
    private ServerConnector serverConnector;

    /**
     * Null until setTimeout is called with a positive value; cancelled on pause, disposed and
     * nulled on destroy.
     */
    private SessionTimer sessionTimer;
    private SessionNoActionTimer sessionNoActionTimer;

    /**
     * Set by pause, and cleared by a successful ignite and by stop. While it is true, start
     * refuses to connect and only resume can reconnect.
     */
    private boolean isPaused = false;

    /**
     * Created by setCloudView and released by flush; also the source of the Context passed to
     * error detail lookup.
     */
    private ApexCloudPlayer apexCloudPlayer;

    public ApexCloudSessionImpl(String sessionID) {
        // Must precede readyConnector, which hands this id to the new ServerConnector.
        this.setSessionID(sessionID);
        readyConnector();
        // When elapsed timing is enabled a sub-session is recorded, otherwise a check-time line is
        // logged; the same pattern recurs in start, ignite, sendWeb and sendKeyEvent.
        if (ElapsedTime.getInstance().isEnabled()) {
            ElapsedTime.getInstance().addSubSession(ElapsedConstant.CLOUD_SESSION_CREATE);
        } else {
            ApexLogger.printCheckTime(ElapsedConstant.CLOUD_SESSION_CREATE.getName());
        }
    }

    @Override
    public String getSessionID(){
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * クラウドViewを設定する
     */
    @Override
    public <T extends ViewGroup> void setCloudView(T viewGroup) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "setCloudView setCloudView start appSessionId: " + sessionID + " | viewGroup: " + viewGroup);
        }

        // Replacing the view while connected throws, so the caller has to disconnect first.
        if (isServerAlive()) {
            throw new RuntimeException("Session(SessionId:" + sessionID + ") is already connected.");
        }

        // Releases any earlier player before building a new one, so only one player holds a view
        // at a time.
        flush();

        try {

            // If setting the logger context or building the player throws, ERR_UNKNOWN is queued
            // instead of propagating, and apexCloudPlayer stays null after the flush.
            ApexLogger.setContext(viewGroup.getContext());

            apexCloudPlayer = new ApexCloudPlayer(viewGroup, this);

        } catch (Exception e) {
            notifyError(ErrorCode.ERR_UNKNOWN);
        }

        if (ApexLogger.DEBUG) {
            Log.d(TAG, "setCloudView setCloudView end appSessionId: " + sessionID);
        }
    }

    /**
     * クラウドタイマーを設定する
     * @param second 秒数
     * @param message 終了メッセージ
     */
    @Override
    public void setTimeout(int second, String message) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "setTimeout value: " + second + " | msg: " + message);
        }

        // Any earlier timer is disposed first, so a second call replaces the timer rather than
        // adding one. A value of 0 or less just clears the timeout.
        if (sessionTimer != null) {
            sessionTimer.dispose();
            sessionTimer = null;
        }

        if (second > 0) {
            sessionTimer = new SessionTimer(this);
            // The timer copies the dispatcher's current listener; later changes reach it through
            // addApexCloudListener and removeApexCloudListener.
            sessionTimer.setApexCloudEventListener(eventDispatcher.getApexCloudEventListener());
            sessionTimer.setData(second, message);
            // Starts at once only if already connected. For example, setTimeout(60, msg) called
            // before start only stores the data, and connectServer starts the timer through
            // restartSessionTimeout after a successful connect.
            if (isServerAlive()) {
                sessionTimer.start();
            }
        }
    }

    /**
     * ノーアクションタイマーを設定する
     * @param second 秒数
     * @param message 終了メッセージ
     */
    @Override
    public void setNoActionAlarm(int second, String message) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "setNoActionAlarm value: " + second + " | msg: " + message);
        }

        // Same replace-then-create rule as setTimeout; while connected, sendKeyEvent also calls
        // start on this timer.
        if (sessionNoActionTimer != null) {
            sessionNoActionTimer.dispose();
            sessionNoActionTimer = null;
        }

        if (second > 0) {
            sessionNoActionTimer = new SessionNoActionTimer(this);
            sessionNoActionTimer.setApexCloudEventListener(eventDispatcher.getApexCloudEventListener());
            sessionNoActionTimer.setData(second, message);
            if (isServerAlive()) {
                sessionNoActionTimer.start();
            }
        }
    }

    @Override
    public void drawFirstCachePage(float alpha) {
        if (ApexLogger.DEBUG) {
            Log.d(TAG, "drawFirstCachePage alpha: " + alpha + " | apexCloudPlayer: " + apexCloudPlayer);
        }

        // Does nothing until setCloudView has created a player, or after flush has dropped it.
        if (apexCloudPlayer != null) {
            apexCloudPlayer.drawFirstCache(alpha);
        }
    }

    /**
     * サーバー接続クラス、イベントクラスを初期化する
     */
    private void readyConnector() {
        // The null checks let this run more than once: ignite calls it again before connecting and
        // recreates any object destroy has nulled.
        if (eventDispatcher == null) {
            eventDispatcher = new EventDispatcher();
        }

        if (serverConnector == null) {
            serverConnector = new ServerConnector(sessionID);
        }
    }
    @Override
    public ApexCloudDoc getApexCloudDoc() {
        return apexCloudDoc;
    }

    /**
     * クラウドセッションを開始する時、使用するのドキュメントをセットします
     * @param apexCloudDoc ドキュメント
     */
    @Override
    public void setApexCloudDoc(ApexCloudDoc apexCloudDoc) {
        this.apexCloudDoc = apexCloudDoc;
        // The document is always stored locally, but it is forwarded only while a connector
        // exists.
        if (serverConnector == null ) { return; }
        serverConnector.setApexCloudDoc(apexCloudDoc);
    }

    @Override
    public void addApexCloudListener(ApexCloudEventListener listener) {
        // After destroy there is no dispatcher, so the listener is discarded rather than kept for
        // later.
        if (eventDispatcher == null) {
            if (ApexLogger.DEBUG) {
                Log.d(TAG, "addApexCloudListener eventDispatcher :" + eventDispatcher);
            }
            return;
        }
        // Both timers follow the session's listener.
        eventDispatcher.setApexCloudEventListener(listener);
        if (sessionTimer != null) {
            sessionTimer.setApexCloudEventListener(listener);
        }
        if (sessionNoActionTimer != null) {
            sessionNoActionTimer.setApexCloudEventListener(listener);
        }
    }

    @Override
    public void removeApexCloudListener() {
        // Detaches the listener from each place addApexCloudListener set it; the timers themselves
        // are kept.
        if (eventDispatcher != null) {
            eventDispatcher.removeApexCloudEventListener();
        }

        if (sessionTimer != null) {
            sessionTimer.setApexCloudEventListener(null);
        }
        if (sessionNoActionTimer != null) {
            sessionNoActionTimer.setApexCloudEventListener(null);
        }
    }

    /**
     * 空の引数で、接続処理を行う
     * @return 接続結果
     */
    @Override
    public boolean start() {
        // Delegates with an empty parameter string.
        return start("");
    }

    /**
     * 引数param付きで、接続処理を行う
     * @param param 接続パラメータ
     * @return 接続結果
     */
    @Override
    public boolean start(String param) {
        if (ApexLogger.INFO) {
            ApexLogger.out("ApexCloudSessionImpl start param: " + param + " | isConnected: " + isServerAlive());
        }

        if (ElapsedTime.getInstance().isEnabled()) {
            ElapsedTime.getInstance().addSubSession(ElapsedConstant.CLOUD_START);
        } else {
            ApexLogger.printCheckTime(ElapsedConstant.CLOUD_START.getName());
        }
        // A paused session is refused here even though resume ends in the same ignite call; after
        // pause, only resume or stop followed by start can reconnect.
        if (isPaused()) {
            if (ApexLogger.ERROR) {
                ApexLogger.out("ApexCloudSessionImpl start ignored! because session is paused");
            }
            return false;
        }
        boolean connectedServer = false;
        // Any exception escaping ignite becomes a queued ERR_UNKNOWN, and false is returned.
        try {

            connectedServer = ignite(param);

        } catch (Exception e) {
            notifyError(ErrorCode.ERR_UNKNOWN);
        }

        if (ApexLogger.INFO) {
            ApexLogger.out("ApexCloudSessionImpl start connectedServer: " + connectedServer);
        }
        return connectedServer;
    }
    /**
     * 接続処理を行う
     */
    private boolean ignite(String param) {
        ApexLogger.out("ApexCloudSessionImpl ignite, param : "+param);
        ApexLogger.out("ApexCloudSessionImpl ignite, apexCloudDoc : "+apexCloudDoc);

        boolean result = false;
        // Shared by start and resume. An already connected session returns false and leaves
        // isPaused and the player untouched.
        if (isServerAlive()) {
            if (ApexLogger.ERROR) {
                ApexLogger.out(  "ApexCloudSessionImpl ignored! because already current session is connected");
            }
            return result;
        }
        if (apexCloudDoc != null) {
            String ip = null;
            int port = 0;

            // The ip and port read here only feed the check-time log line below; with elapsed
            // timing enabled they stay null and 0. connectServer reads them from the document
            // again.
            if (ElapsedTime.getInstance().isEnabled()) {
                ElapsedTime.getInstance().addSubSession(ElapsedConstant.SERVER_CONNECT);
            } else {
                ip = apexCloudDoc.getCloudIP();
                port = apexCloudDoc.getCloudPort();
            }
            ApexLogger.printCheckTime(ElapsedConstant.SERVER_CONNECT.getName() + " - ip  " + ip + " / port :" + port);
            // The dispatcher is started before connectServer runs, which may queue an error on it.
            readyConnector();
            startEventDispatcher();

            result = connectServer(param);
        }

        if (ApexLogger.DEBUG) {
            ApexLogger.out( " ignite result : " + result);
        }

        // Only success clears isPaused and notifies the player. A failed resume leaves the session
        // paused, so it can be retried.
        if (result) {
            isPaused = false;

            if (apexCloudPlayer != null) {
                apexCloudPlayer.notifyOnStart();
            }
        }

        return result;
    }

    /**
     * ServerConnector経由でサーバーへ接続する
     */
    private boolean connectServer(String param) {
        if (ApexLogger.INFO) {
            ApexLogger.out("ApexCloudSessionImpl connectServer  apexCloudDoc: " + apexCloudDoc);
        }

        boolean result = false;

        try {
            // ignite only calls this with a non-null document. Only pingPeriod and connectTimeout
            // affect behavior; ip, port and url are read for logging.
            String ip = apexCloudDoc.getCloudIP();
            int port = apexCloudDoc.getCloudPort();
            String url = apexCloudDoc.getURL();
            int pingPeriod = apexCloudDoc.getPingPeriod();
            int connectTimeout = apexCloudDoc.getServerConnectTimeOut();

            if (ApexLogger.INFO) {
                ApexLogger.out( "ApexCloudSessionImpl connectServer - ip : " + ip + " / port : " + port + " / url : " + url);
            }

            // The connector receives the dispatcher and the caller's parameter; it gets the
            // document through setApexCloudDoc, not here.
            result = serverConnector.connect(eventDispatcher, param);
            if (result) {
                // A ping period of 0 or less disables pinging entirely.
                if (pingPeriod > 0) {
                    serverConnector.startPing(eventDispatcher, pingPeriod, connectTimeout);
                }

                // Timers start only after a successful connect, which is why setTimeout before
                // start merely stores its data.
                restartSessionTimeout();
            }
        } catch (Exception e) {
            if (ApexLogger.ERROR) {
                Log.e(TAG, "connectServer e: ", e);
            }
            notifyError(ErrorCode.CONNECT_SERVER_ERROR);
        }

        return result;
    }

    /**
     * サーバーへWEB メッセージを送信する
     * @param msg Webメッセージ
     * @return 送信成功可否
     */
    @Override
    public boolean sendWeb(String msg) throws Exception {
        if (ApexLogger.DEBUG) {
            ApexLogger.out("msg is | sendWeb : " + msg);
        }
        // Unlike the key and mouse methods, there is no alive check here, and connector exceptions
        // propagate to the caller.
        boolean result = serverConnector.sendWeb(eventDispatcher, msg);

        if (ElapsedTime.getInstance().isEnabled()) {
            ElapsedTime.getInstance().addSubSession(ElapsedConstant.SEND_WEB_MESSAGE);
        } else {
            ApexLogger.out(ElapsedConstant.SEND_WEB_MESSAGE.getName() + " connected:" + isServerAlive() + " |  text:" + msg);
        }
        return result;
    }

    /**
     * サーバーへBinary メッセージを送信する
     * @param data byte[]
     */
    @Override
    public void sendBinary(byte[] data) throws Exception {
        // No alive check or logging; exceptions from the connector propagate.
        serverConnector.sendBinary(data);
    }

    @Override
    public void stop() throws IOException {
        // Pause disconnects and cancels the timers first; the player is notified and the
        // dispatcher stopped only afterwards.
        this.pause();

        if (ApexLogger.INFO) {
            ApexLogger.out( " [1] apexManager.stop !!!! ");
        }
        if (apexCloudPlayer != null) {
            apexCloudPlayer.notifyOnStop();
        }
        stopEventDispatcher();

        // Clears the flag pause just set, so a later start is accepted instead of being refused as
        // paused.
        isPaused = false;
    }

    /**
     * セッションを一時停止する
     */
    @Override
    public void pause() throws IOException {

        if (ApexLogger.INFO) {
            ApexLogger.out( " [1] apexManager.pause !!!! ");
        }
        // If the disconnect throws an IOException, isPaused is not set. The connector and timer
        // objects are kept, so a later ignite can reuse them and restart the timers.
        disconnectServer();
        isPaused = true;
    }
    /**
     * ドキュメントを再開する
     *
     * @return 成功可否
     */
    @Override
    public boolean resume(String param) {
        // A session that was never paused, or has been stopped, returns false here and has to use
        // start.
        if (!isPaused()) {
            if (ApexLogger.ERROR) {
                ApexLogger.out("ApexCloudSessionImpl resume ignored! because current session is not paused");
            }
            return false;
        }
        return ignite(param);
    }

    /**
     * 中止しているか状態を返す
     * @return 状態
     */
    @Override
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * イベントキューを開始する
     */
    private void startEventDispatcher() {
        if (ApexLogger.INFO) {
            ApexLogger.out("ApexCloudSessionImpl startEventDispatcher: " + eventDispatcher);
        }

        // Null-guarded because destroyEventDispatcher nulls the field.
        if (eventDispatcher != null) {
            eventDispatcher.start();
        }
    }

    /**
     * イベントキューを停止する
     */
    private void stopEventDispatcher() {
        if (ApexLogger.INFO) {
            ApexLogger.out( "ApexCloudSessionImpl stopEventDispatcher: " + eventDispatcher);
        }

        if (eventDispatcher != null) {
            eventDispatcher.stop();
        }
    }

    /**
     * イベントキューを廃棄する
     */
    private void destroyEventDispatcher() {
        if (ApexLogger.INFO) {
            ApexLogger.out( "ApexCloudSessionImpl destroyEventDispatcher: " + eventDispatcher);
        }

        // After this, notifyError and notifyFrameUpdate only log, because their events have
        // nowhere to go.
        stopEventDispatcher();
        eventDispatcher = null;
    }

    /**
     * セッションタイマーをリスタートする
     */
    private void restartSessionTimeout() {
        if (ApexLogger.INFO) {
            ApexLogger.out("ApexCloudSessionImpl restart sessionTimer : " + sessionTimer + " | sessionNoActionTimer: " + sessionNoActionTimer);
        }

        // Calls start on each timer that exists. It runs after each successful connect and on
        // every key event sent while connected.
        if (sessionTimer != null) {
            sessionTimer.start();
        }

        if (sessionNoActionTimer != null) {
            sessionNoActionTimer.start();
        }
    }

    /**
     * サーバーへ切断処理を行う
     */
    private void disconnectServer() throws IOException {
        if (ApexLogger.DEBUG) {
            ApexLogger.out("disconnectServer : " + serverConnector);
        }
        // Only cancels the timers; closeServer is what disposes them.
        if (serverConnector != null) {
            serverConnector.disconnect();
        }

        if (sessionTimer != null) {
            sessionTimer.cancel();
        }

        if (sessionNoActionTimer != null) {
            sessionNoActionTimer.cancel();
        }
    }

    /**
     * サーバーへのマウスリリースイベント
     * @param x x座標
     * @param y y座標
     */
    @Override
    public void mouseReleaseEvent(int x, int y) {
        if (ApexLogger.DEBUG) {
            ApexLogger.out( "ApexCloudSessionImpl mouseReleaseEvent ---- is server alive ? " + isServerAlive());
        }
        // A release is sent as press value 2 with primary flag 1; mousePressEvent sends press
        // value 1.
        mouseEvent(2, 1, x, y);
    }

    /**
     * サーバーへのマウスプレスイベント
     * @param x x座標
     * @param y y座標
     */
    @Override
    public void mousePressEvent(int x, int y) {
        if (ApexLogger.DEBUG) {
            ApexLogger.out("ApexCloudSessionImpl mousePressEvent ---- is server alive ? " + isServerAlive());
        }

        mouseEvent(1, 1, x, y);
    }

    /**
     * サーバーへのマウスイベント
     * @param press プレスイベントの種類
     * @param primaryMouse プライマリーマウスフラグ
     * @param x x座標
     * @param y y座標
     */
    private void mouseEvent(int press, int primaryMouse, int x, int y) {
        // While disconnected, mouse events are dropped silently. Unlike key events, they raise no
        // error and do not restart the timers, and send failures are only logged.
        if ( !isServerAlive() ) {
            return;
        }

        try {
            serverConnector.sendMouseEvent(press, primaryMouse, x, y);
        } catch (Exception e) {
            if (ApexLogger.ERROR) {
                Log.d(TAG, " mouseEvent e:", e);
            }
        }
    }

    /**
     * クラウドセッションを切断する
     */
    private void sendDisconnect() {
        // A no-op unless connected; send failures are only logged.
        if (!isServerAlive()) {
            return;
        }

        try {
            serverConnector.sendDisconnect();
        } catch (Exception e) {
            if (ApexLogger.ERROR) {
                Log.d(TAG, " sendDisconnect e:", e);
            }
        }
    }

    /**
     * サーバーへキーボードイベントを送信する
     * @param eventType キーイベントの種類(0: キー押下 / 1: キーアップ)
     * @param keyCode キーコード
     * @return 送信成功可否
     */
    @Override
    public boolean sendKeyEvent(int eventType, short keyCode) {
        if (ApexLogger.DEBUG) {
            ApexLogger.out("ApexCloudSessionImpl onEvent ---- type: " + eventType);
            ApexLogger.out("ApexCloudSessionImpl onEvent ---- code: " + keyCode);
            ApexLogger.out("ApexCloudSessionImpl onEvent ---- is server alive ? " + isServerAlive());
        }

        // Only key-down events (type 0) are timed or logged this way.
        if (eventType == 0) {
            if (ElapsedTime.getInstance().isEnabled()) {
                ElapsedTime.getInstance().addSubSession(ElapsedConstant.KEY_PRESSED);
            } else {
                ApexLogger.out(ElapsedConstant.KEY_PRESSED.getName() + " code:" + keyCode + " |  connected:" + isServerAlive());
            }
        }

        // When disconnected, ERR_DECTECTED_DISCONNECTION_RECV is queued and false returned. When
        // connected, the timers are restarted before the key is sent.
        if (!isServerAlive()) {
            if (ApexLogger.ERROR) {
                Log.e(TAG, "sendKeyEvent e: detected disconnection");
            }
            notifyError(ErrorCode.ERR_DECTECTED_DISCONNECTION_RECV);
            return false;
        } else {
            restartSessionTimeout();
        }

        try {
            // A type other than 0 or 1 sends nothing, and send exceptions are only logged. So true
            // means the connection check passed, not that the key was delivered.
            switch (eventType) {
                case 0: {
                    serverConnector.sendKeyEvent(keyCode, true);
                    break;
                }
                case 1: {
                    serverConnector.sendKeyEvent(keyCode, false);
                    break;
                }
            }
        } catch (Exception e) {
            if (ApexLogger.ERROR) {
                Log.d(TAG, " sendKeyEvent e:", e);
            }
        }
        return true;
    }

    /**
     * エラー時の処理を行う
     * イベントを指定エラーコードに合わせて作成、発行する
     * @param errorCode エラーコード
     */
    public void notifyError(ErrorCode errorCode) {
        if (ApexLogger.ERROR) {
            Log.e(TAG, "notifyError errorCode:" + errorCode + "| eventDispatcher:" + eventDispatcher );
        }
        // A null code falls back to ERR_UNKNOWN; the recursion ends because that constant is not
        // null. getDetail receives the player's context, or null when there is no player.
        if (errorCode != null) {
            Context context = null;
            if (apexCloudPlayer != null) {
                context = apexCloudPlayer.getContext();
            }
            notifyError(errorCode.getCode(), errorCode.getDetail(context));
        } else {
            notifyError(ErrorCode.ERR_UNKNOWN);
        }
    }

    /**
     * エラー時の処理を行う
     * イベントを指定エラーコードに合わせて作成、発行する
     * @param errCode エラーコード
     * @param errMsg エラーメッセージ
     */
    public void notifyError(int errCode, String errMsg) {
        if (ApexLogger.ERROR) {
            Log.e(TAG, "notifyError code: " + errCode + "| msg:" + errMsg + "| eventDispatcher:" + eventDispatcher );
        }
        // Without a dispatcher the error is logged but never reaches a listener.
        if (eventDispatcher != null) {
            SessionEventCommand sessionEventCommand = new SessionEventCommand();
            sessionEventCommand.setCode(errCode, errMsg);
            eventDispatcher.putEvent(sessionEventCommand);
        }
    }

    /**
     * クラウド画面を同期させる
     * @param sx x座標
     * @param sy y座標
     * @param sw 幅
     * @param sh 高さ
     */

    public void notifyFrameUpdate(final int sx, final int sy, final int sw, final int sh ) {
        if (ApexLogger.DEBUG) {
            // The Rect here only formats the four values for the log.
            Log.d(TAG, "notifyFrameUpdate bounds: " + new Rect(sx, sy, sw, sh) + "| eventDispatcher:" + eventDispatcher);
        }
        if (eventDispatcher != null) {
            // The final parameters are captured by the anonymous command, and the dispatcher later
            // calls doBitCloudCommand with its listener.
            eventDispatcher.putEvent(new EventCommand() {
                @Override
                public void doBitCloudCommand(ApexCloudEventListener listener) {
                    listener.notifyFrameUpdate(sx, sy, sw, sh);
                }

                @Override
                public String toString() {
                    return "notifyFrameUpdate" + new Rect(sx, sy, sw, sh);
                }
            });
        }

    }

    /**
     * セッション（スレッド）をリリースする
     */
    @Override
    public void destroy() throws IOException {
        // Order: release the player, stop and drop the dispatcher, close the connector and dispose
        // the timers, clear the document, then unregister the id. Each step is null-guarded, so a
        // second destroy only repeats the unregister call.
        flush();
        destroyEventDispatcher();
        closeServer();
        cleanupApexCloudDoc();

        ApexCloudManagerImpl.getInstance().destroy(sessionID);
        if (ApexLogger.INFO) {
            ApexLogger.out( "[10] apexManager.destroy ----------- END !!!");
        }
    }

    /**
     * サーバーへの接続を切断する
     */
    private void closeServer() throws IOException {
        if(serverConnector != null) {
            // Nulling the field makes isServerAlive and isConnecting report false from now on.
            serverConnector.close();
            serverConnector = null;
        }

        if(sessionTimer != null) {
            sessionTimer.dispose();
            sessionTimer = null;
        }

        if(sessionNoActionTimer != null) {
            sessionNoActionTimer.dispose();
            sessionNoActionTimer = null;
        }
    }
    /**
     * ドキュメントをクリアーする
     *
     */
    private void cleanupApexCloudDoc() {
        // After this, ignite cannot connect until a new document is set.
        if (apexCloudDoc != null) {
            apexCloudDoc.cleanup();
            apexCloudDoc = null;
        }
    }

    /**
     * サーバーへの接続されているか状態を返す
     * @return 接続状態
     */
    public boolean isServerAlive() {
        // This check guards the mouse, key, disconnect and setCloudView paths and decides whether
        // new timers start at once.
        return serverConnector != null && serverConnector.isAlive();
    }

    /**
     * サーバーへの接続中の状態を返す
     * @return 接続状態
     */
    @Override
    public boolean isConnecting() {
        return serverConnector != null && serverConnector.isConnecting();
    }

    /**
     * 開放していないのバッファ等をクリアーする
     */
    @Override
    public void flush() {
        if (ApexLogger.DEBUG) {
            ApexLogger.out("flush apexCloudPlayer: " + apexCloudPlayer);
        }

        // Also called by setCloudView and destroy; drawFirstCachePage does nothing once the player
        // is gone.
        if (apexCloudPlayer != null) {
            apexCloudPlayer.releaseView();
            apexCloudPlayer = null;
        }
    }

}
