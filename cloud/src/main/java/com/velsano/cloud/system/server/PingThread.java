/*
 * Runs a background heartbeat for one ServerConnector. Every 100 ms the loop checks whether a ping
 * is due, sends it through the connector, and then waits up to the timeout for
 * setPingPongResponse(true) to mark the pong. Each ping whose deadline passes without a pong
 * counts once toward a failure counter, and two misses in a row make it shorten the socket's
 * lost-connection timeout and close the connection with code 1006. startPing must supply the
 * connector before the thread starts, and stopPing ends the loop and drops the connector and
 * dispatcher.
 */
package com.velsano.cloud.system.server;

import android.util.Log;

import com.velsano.cloud.constant.ErrorCode;
import com.velsano.cloud.system.server.dispatch.EventDispatcher;
import com.velsano.cloud.system.util.ApexLogger;

import java.io.IOException;

class PingThread extends Thread {
    private static final String TAG = "PingThread";
    
    /**
     * Volatile because stopPing may run on another thread (for example from
     * ServerConnector.disconnect) while this loop reads the flag.
     */
    private volatile boolean isRun = true;
    private long period = 10 * 1000;
    private long timeout = 3000;
    private boolean isPingPongSuccess = true;  //  실패해도 첫번째는 성공으로 간주
    private volatile boolean isPingPongResponse = true;  // 정상 응답만 처리.. 최초에서는 정상 응답으로 간주
    /**
     * Counts pings in a row that timed out; only a pong (the else branch below) resets it to zero.
     */
    private int pongFailCount = 0;
    
    private final int PING_FAIL_COUNT = 2;  // 2회 연속 pong이 응답이 없으면 소켓을 닫기
    private ServerConnector connection;
    private EventDispatcher dispatcher;

    public PingThread(EventDispatcher dispatcher) {
        super(TAG);
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        try {
            long sleepTime = 100;
            
            // ping 주기가 pong 응답 대기 시간보다 길지 않으면 대기 시간 + 500ms 간격으로 ping
            long pingInterval = (period > timeout) ? period : (timeout + 500);
            
            long startTime = System.currentTimeMillis();
            
            while (isRun) {
                if (!connection.isAlive()) {    //  소켓이 닫혔을 때 Ping 데몬도 종료
                    stopPing();
                }
                
                // With the default 10000 ms period and 3000 ms timeout a ping goes out about every
                // 10 s; with period 2000 and timeout 3000 the interval becomes 3500 ms, so the
                // previous pong wait always ends before the next ping.
                if (System.currentTimeMillis() >= startTime + pingInterval) {
                    
                    if (ApexLogger.DEBUG) Log.d(TAG, "[][] send ping when (interval=" + (System.currentTimeMillis() - startTime) + ") : (set=" + pingInterval + ")...");

                    // Cleared before sending, so a pong counts only if it arrives after this ping.
                    isPingPongResponse = false;
                    sendPing();
                    startTime = System.currentTimeMillis();
                    // Re-arms the one-time counting below, so each ping can add at most one to
                    // pongFailCount.
                    isPingPongSuccess = true;
                }

                if (!isPingPongResponse) {  //  응답이 없는 상태
                    if (System.currentTimeMillis() >= startTime + timeout) {
                        // Because the loop polls every 100 ms past the deadline, this flag makes
                        // sure the same missed ping is counted only once.
                        if (isPingPongSuccess) {    //  Response timeout
                            isPingPongSuccess = false;
                            pongFailCount ++;
                        }
                        
                        if (pongFailCount >= PING_FAIL_COUNT) {   //  2번 Ping fail이면 소켓을 직접 close
        					// Both calls run on this thread, and disconnect in turn calls stopPing
        					// on this thread, which ends the loop.
        					connection.setSocketConnectionLostTimeout(1);
                        	connection.disconnect(ErrorCode.CODE_1006.getCode(), "[Warning] client didn't get a response from the cloud server.");
                        }
                    }
                } else {    //  정상 응답으로 타이머를 재설정
                    // A received pong keeps isPingPongResponse true until the next ping, so this
                    // reset repeats on every poll until then.
                    pongFailCount = 0;
                    isPingPongResponse = true;
                }
                
                Thread.sleep(sleepTime);
            }
        } catch (IOException e) {
            if (ApexLogger.ERROR) Log.e(TAG, "PingThread#Run() e : ", e);
            // IOException from the send is reported to the session as CODE_1006 through the
            // connector.
            connection.notifyError(ErrorCode.CODE_1006);
        }catch (InterruptedException e) {
            if (ApexLogger.DEBUG)
                Log.d(TAG, "PingThread.run InterruptedException : ", e);
        } catch (Exception e) {
            if (ApexLogger.ERROR)
                Log.e(TAG, "PingThread.run -----------> ", e);
        }finally {
            // Runs on every exit path, so isRun is false and the references are released however
            // the loop ended.
            stopPing();
        }

        if (ApexLogger.INFO) ApexLogger.out("[5] PingThread is STOP !!!");
    }
    
    /**
     * Must be called once per instance, since Thread.start throws IllegalThreadStateException on a
     * second call; the connector is set before start because run dereferences it at once.
     */
    public void startPing(ServerConnector connection, int period, int timeout) {
        this.connection = connection;
        this.period = period;
        this.timeout = timeout;
        isRun = true;
        start();
    }

    private void sendPing() throws Exception {
        connection.sendPing();
    }
    
    public void stopPing() {
        if (ApexLogger.INFO) ApexLogger.out("stopPing()");
        isRun = false;
        // Interrupting wakes the loop from Thread.sleep, so it stops without waiting out the 100
        // ms.
        interrupt();
        dispatcher = null;
        connection = null;
        
    }

    /**
     * @param pingPongResponse the pingPongResponse to set
     */
    public void setPingPongResponse(boolean pingPongResponse) {
    	if (ApexLogger.DEBUG) Log.d(TAG, " setPingPongResponse pingPongResponse=" + pingPongResponse);
        // Called from the connector's thread; the volatile write is what the ping loop sees on its
        // next poll.
        this.isPingPongResponse = pingPongResponse;
    }
}
