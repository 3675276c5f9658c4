package com.velsano.cloud.system.server;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velsano.cloud.ApexCloudDoc;
import com.velsano.cloud.aes.AES128Chiper;
import com.velsano.cloud.aes.AES128Exception;
import com.velsano.cloud.constant.ErrorCode;
import com.velsano.cloud.impl.ApexCloudManagerImpl;
import com.velsano.cloud.system.server.dispatch.EventDispatcher;
import com.velsano.cloud.system.server.websocket.WebSocketHandler;
import com.velsano.cloud.system.util.ApexLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.protocols.Protocol;

public class ServerConnector{

    private static final String TAG = "ServerConnector";

    private WebSocketHandler wSocket;
    private PingThread pingThread;
    
    private ApexCloudDoc apexCloudDoc;
    
    /**
     * Created only after the socket reports open; null before connect and after disconnect, which
     * isAlive treats as not alive.
     */
    private Writer writer;
    
    /**
     * Set only by createSecretKey when encryption is on; the same key goes to WebSocketHandler and
     * is used by sendWeb to encrypt outgoing messages.
     */
    private String secretKey;
    private String appSessionId;

    public ServerConnector(String sessionId) {
        this.appSessionId = sessionId;
    }

    public void setApexCloudDoc(ApexCloudDoc apexCloudDoc) {
        this.apexCloudDoc = null;
        this.apexCloudDoc = apexCloudDoc;
    }

    public ApexCloudDoc getApexCloudDoc() {
        return this.apexCloudDoc;
    }
    
    public String getAppSessionId() {
        return appSessionId;
    }
    
    /**
     * Synchronized with the disconnect overloads, so a connect cannot interleave with teardown.
     * Returns true only when the socket opened; an encryption failure is reported as CODE_1016 and
     * any other exception as ERR_UNKNOWN, and both leave the result false.
     */
    public synchronized boolean connect(EventDispatcher dispatcher, String webUrlParam) {
        boolean result = false;
        // URL building happens before the try block, so exceptions thrown while building it reach
        // the caller instead of notifyError.
        String uri = makeURL(webUrlParam);

		try {
		    wSocket = createWebSocket(dispatcher, uri);
            if (wSocket != null) {		        
                // Waits for the outcome of the open attempt; only an open socket gets a Writer, so
                // a failed open leaves writer unchanged and result false.
                boolean isOpen = wSocket.connectBlocking();

	            if (isOpen) {
                    ApexLogger.out("ServerConnector connect URI: " + wSocket.getURI());
	                writer = new Writer(dispatcher);
	                writer.setOutputSocket(wSocket.getConnection());
	                result = true;
	            }
    	    }
		} catch (final AES128Exception e) {
		    e.printStackTrace();
		    notifyError(ErrorCode.CODE_1016);
		} catch (Exception e) {
		    e.printStackTrace();
		    notifyError(ErrorCode.ERR_UNKNOWN);
		} finally{
            if (ApexLogger.ERROR)
				Log.d(TAG, "connect : wSocket = " + wSocket);
		}

		return result;
    }

	/**
	 * Does nothing when no socket exists; PingThread sets 1 here just before it forces a close.
	 */
	public void setSocketConnectionLostTimeout(int timeout){
		if(wSocket!=null)
			wSocket.setConnectionLostTimeout(timeout);
	}

    /**
     * 현재 시각으로 AES 128 암호화 키를 생성
     */
    private void createSecretKey() {
        // The pattern always yields 16 characters (yy, MM, dd, the literal T, HH, mm, ss and SSS),
        // and a new key is made on each encrypted connect.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd'T'HHmmssSSS");
        this.secretKey  = formatter.format(new Date());
        
        if (ApexLogger.INFO) ApexLogger.out("ServerConnector createSecretKey");
    }

    /**
     * Entries with null or empty values are skipped; the first kept entry starts with '?' and
     * later ones with '&', in the map's iteration order. Example: {a=1, b="", c="x y"} with
     * encoding gives "?a=1&c=x+y"; an empty map gives "".
     */
    public String mapToParams(Map<String, String> map, boolean urlEncode) {
        StringBuilder paramBuilder  = new StringBuilder();
 
        String value = null;
        for (String key : map.keySet()) {
            value = map.get(key);
            if (value != null && value.length() > 0) {
                paramBuilder.append(paramBuilder.length() > 0 ? "&" : "?");
                if (urlEncode) {
                	paramBuilder.append(String.format("%s=%s", urlEncodeUTF8(key), urlEncodeUTF8(value)));
                } else {
                    paramBuilder.append(String.format("%s=%s", key, value));
                }
            }
        }
 
        return paramBuilder.toString();
    }
    
    /**
     * UTF-8 is always supported by Java, so the checked exception is only rewrapped as unchecked.
     */
    public String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }
    
    /**
     * Returns an insertion-ordered map, so parameters keep their order when mapToParams rebuilds
     * them. Example: "a=1&b=x%3Dy&c&d=" gives {a=1, b=x=y}; "c" has no '=', and "d=" splits to one
     * part because trailing empty strings are dropped, so both are logged and skipped. A malformed
     * escape makes URLDecoder throw, and the entries parsed before it are still returned.
     */
    public HashMap<String, String> getParamList(String param) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

        try {
            if (param != null && param.length() > 0) {
                // Split first, then decode each name and value, so an encoded '&' or '=' stays in its value.
                String[] params = param.split("&");
                for(String s : params) {
                    String[] data = s.split("=");
                    if (data != null && data.length == 2) {
                      map.put(URLDecoder.decode(data[0], "UTF-8"), URLDecoder.decode(data[1], "UTF-8"));
                    } else {
                      ApexLogger.out("ServerConnector getParamList invalid param : " + s);
                    }
                }
            }
        } catch(Exception e) {
          if (ApexLogger.ERROR) ApexLogger.out("ServerConnector getParamList Exception : ", e);
        }

        if (ApexLogger.DEBUG) ApexLogger.out("ServerConnector getParamList : " + Arrays.asList(map));
        return map;
    }

    /**
     * Decodes the configured URL so that it is held raw, then appends webUrlParam's parameters
     * re-encoded. The initial value rides in the query only when encryption is off; with
     * encryption on, createWebSocket sends it as a sub-protocol instead.
     */
    private String makeWebURL(String webUrlParam) {     
        String web_url = apexCloudDoc.getURL();
        
        if (web_url != null && web_url.length() > 0) {
            try {
                // If decoding fails, the URL is kept in its configured form.
                web_url = URLDecoder.decode(web_url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (ApexLogger.INFO) ApexLogger.out("ServerConnector makeWebURL web_url : " + web_url);
        HashMap<String, String> urlParamMap = getParamList(webUrlParam);

        final String _initialValue = apexCloudDoc.getInitialValue();
        if (!apexCloudDoc.isEncryption() && _initialValue != null && _initialValue.length() > 0) {
            urlParamMap.put("initialData", _initialValue);
            
	        if (ApexLogger.DEBUG) {
	            urlParamMap.put("encryption", "plain");
            }
        }

        String url = web_url + mapToParams(urlParamMap, true);
        
        if (ApexLogger.INFO) ApexLogger.out("ServerConnector makeWebURL url : " + url);

    	return url;
    }

    
    private String makeURL(String webUrlParam) {
        // {0}=ip, {1}=port
        String uri = String.format("ws://%1$s:%2$d/v1/req", apexCloudDoc.getCloudIP(), apexCloudDoc.getCloudPort());

        LinkedHashMap<String, String> urlParamMap = new LinkedHashMap<String, String>();

        // sender : stb
        urlParamMap.put("sender",  "stb");

        // imageSize : width x height
        String size = apexCloudDoc.getWidth() + "x" + apexCloudDoc.getHeight();
        // Example: width 1280 and height 720 give imageSize=1280x720.
        urlParamMap.put("imageSize", size );

        // url : active web url
        urlParamMap.put("url",  makeWebURL(webUrlParam));

        // imageFormat : encoding type
        urlParamMap.put("imageFormat",  String.valueOf(apexCloudDoc.getEncodingType() ));

        // mac : device id
        urlParamMap.put("mac",  apexCloudDoc.getDeviceID());

        // app id
        urlParamMap.put("app",  apexCloudDoc.getAppID());
        
        // image frame
        if (apexCloudDoc.getImgFrameRate() > 0) {
            // A frame rate of zero or below leaves imageFrame out.
            urlParamMap.put("imageFrame",  String.valueOf(apexCloudDoc.getImgFrameRate()) );
        }

        // 암호화하지 않는 경우에만 account id를 평문으로 전달
        final String _account_id = apexCloudDoc.getAccountID();
        // An empty account id passes this check but is then dropped by mapToParams.
        if (_account_id != null && !apexCloudDoc.isEncryption()) {
        	urlParamMap.put("accountId",  _account_id);
        }
        
        // The uri always gets '?' here because sender is never empty, which createWebSocket relies
        // on when it appends "&adata=".
        uri = uri + mapToParams(urlParamMap, true);

        if (ApexLogger.INFO) ApexLogger.out("ServerConnector websocket urlParamMap : " + Arrays.asList(urlParamMap));
        if (ApexLogger.INFO) ApexLogger.out("ServerConnector websocket uri : " + uri);
    	return uri;
    }
    
    /**
     * With encryption off, headers and sub-protocols stay null and secretKey is not renewed. With
     * encryption on, a fresh key encrypts the account id (appended as adata) and the initial value
     * (sent as a sub-protocol), and failure to encrypt is raised as AES128Exception with CODE_1016
     * for connect to report.
     */
    private WebSocketHandler createWebSocket(EventDispatcher dispatcher, String uri) throws AES128Exception {
        WebSocketHandler wSocket = null;
        Map<String, String> httpHeaders = null;
        List draftParam = null;
        
        int timeout = apexCloudDoc.getServerConnectTimeOut();
        final String _initialValue = apexCloudDoc.getInitialValue();
        final String _account_id = apexCloudDoc.getAccountID();
        
        if (apexCloudDoc.isEncryption()) {
            this.createSecretKey();
            
            if (_account_id != null && _account_id.length() > 0) {
                String AESAccountId =  null;
                try {
                    AESAccountId =  AES128Chiper.AES_Encode(this.secretKey, _account_id);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new AES128Exception(e.getMessage(), e.getCause(), ErrorCode.CODE_1016);
                }
                
                try {
                	uri =  uri + "&adata=" + URLEncoder.encode(AESAccountId, "UTF-8");
                    if (ApexLogger.INFO) ApexLogger.out("ServerConnector createWebSocket AESAccountId : " + AESAccountId);
                    if (ApexLogger.INFO) ApexLogger.out("ServerConnector createWebSocket adata : " + URLEncoder.encode(AESAccountId, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            String encryptInitialValue =  null;
            String encInitialValue =  null;
            // Only null is checked here, so an empty initial value is still encrypted and sent,
            // unlike the plain path in makeWebURL, which requires it to be non-empty.
            if (_initialValue != null) {
                try {
                    encryptInitialValue =  AES128Chiper.AES_Encode(this.secretKey, _initialValue);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new AES128Exception(e.getMessage(), e.getCause(), ErrorCode.CODE_1016);
                }
                
                try {
                	encInitialValue =  URLEncoder.encode(encryptInitialValue, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (ApexLogger.INFO) ApexLogger.out("ServerConnector createWebSocket initialValue : " + _initialValue);
            if (ApexLogger.INFO) ApexLogger.out("ServerConnector createWebSocket encryptInitialValue : " + encryptInitialValue);
            if (ApexLogger.INFO) ApexLogger.out("ServerConnector createWebSocket encInitialValue : " + encInitialValue);
            
            //  http-headers
            httpHeaders = new HashMap<String, String>();
 
            //  draft-param : 암호화 키와 초기값을 sub-protocol로 전달
            draftParam  = new ArrayList<Protocol>();
            // The key itself travels as the "ts-" sub-protocol, and the initial value is added
            // only when it was encrypted and encoded.
            draftParam.add(new Protocol("ts-" + this.secretKey));
            if (encInitialValue != null) {
            	draftParam.add(new Protocol("initial-" + encInitialValue));
            }

            if (ApexLogger.INFO) ApexLogger.out("ServerConnector createWebSocket httpHeaders : " + (httpHeaders));
            if (ApexLogger.INFO) ApexLogger.out("ServerConnector createWebSocket draftParam : " + Arrays.asList(draftParam).toString());
        }
        
        if (ApexLogger.INFO) ApexLogger.out("ServerConnector createWebSocket uri : " + uri);
        try {
            wSocket = new WebSocketHandler(  dispatcher
                                            ,this
                                            ,new URI(uri)
                                            ,apexCloudDoc
                                            ,httpHeaders
                                            ,draftParam
                                            ,this.secretKey
                                            ,timeout);
        } catch (URISyntaxException e) {
            // An invalid URI is only logged; null is returned and connect then returns false
            // without calling notifyError.
            e.printStackTrace();
        }

        return wSocket;
    }

    /**
     * Call only after connect succeeds, because the ping loop stops itself as soon as isAlive is
     * false, and isAlive is false while no writer exists.
     */
    public void startPing(EventDispatcher dispatcher, int period, int timeout) {   //  pong check timeout
        pingThread = new PingThread(dispatcher);
        pingThread.startPing(this, period, timeout);
    }

    public boolean isConnecting() {
        return wSocket != null ? wSocket.isPingConnecting() : false;
    }

    public boolean isAlive() {
        // False before a successful connect and after disconnect, since both leave writer null.
        return writer == null ? false : writer.isAlive();
    }

    /**
     * A null URL raises NullPointerException explicitly, and a non-null one needs an existing
     * writer.
     */
    public void requestURL(String url) throws Exception {
        if (url != null) {
            writer.sendRequestURL(url);
        } else {
            throw new NullPointerException(" URL is NULL !!!!");
        }
    }
    
    /**
     * The requested region comes from the doc's current position and size, so it follows any
     * change made to the doc after connect.
     */
    public void requestFrame(int frameType) throws Exception {
        int xPos = apexCloudDoc.getXPos();
        int yPos = apexCloudDoc.getYPos();
        int width = apexCloudDoc.getWidth();
        int height = apexCloudDoc.getHeight();
        writer.requestFrame(frameType, xPos, yPos, width, height);
    }

    /**
     * When encryption is on, the message is encrypted with the session key before writing.
     * strLength records the plain length, and the logged time covers encryption plus the write,
     * converted from nanoseconds to milliseconds by dividing by 1000000.0.
     */
    public boolean sendWeb(EventDispatcher dispatcher, String message) throws Exception {
        final long start = System.nanoTime();
        int strLength = message != null ? message.length() : 0;
        if (apexCloudDoc.isEncryption()) {
            try {
                message = AES128Chiper.AES_Encode(this.secretKey, message);
            } catch (Exception e) {
                e.printStackTrace();
                notifyError(ErrorCode.CODE_1016);
            }
        }

        boolean result = writer.sendWeb(message);
        ApexLogger.out("ServerConnector sendWeb: strLength=" + strLength + " -> consumed=" + ((System.nanoTime() - start) / 1000000.0) + " ms, Encryption:" + apexCloudDoc.isEncryption());
        return result;
    }
    
    /**
     * @param errorCode
     */
    public void notifyError(final ErrorCode errorCode) {
        // Errors are routed through the manager singleton under this connector's session id.
        ApexCloudManagerImpl.getInstance().notifyError(appSessionId, errorCode);
    }
    
    public void sendBinary(byte[] message) throws Exception {
   		writer.sendBinary(message);
    }

    public void sendPing() throws Exception {
        writer.sendPing();
    }
    
    public void sendDisconnect() throws Exception {
    	writer.sendQuit();
    }

    public void sendMouseEvent(int eventType, int button, int x, int y) throws Exception {
   		writer.sendMouseEvent(eventType, button, x, y);
    }
    
    public void sendKeyEvent(short code, boolean pressed) throws Exception {
   		writer.sendKeyEvent(code, pressed);
    }

    /**
     * Closes with CODE_1000 and an empty reason.
     */
    public synchronized void disconnect() {
        disconnect(ErrorCode.CODE_1000.getCode());
    }

    public synchronized void disconnect(int closeCode) {
        disconnect(closeCode, "");
    }

    /**
     * Tears down in the order ping thread, writer, socket, and nulls each reference, so a second
     * call finds nothing left to close. PingThread calls this overload from its own thread when
     * pongs stop arriving.
     */
    public synchronized void disconnect(int closeCode, String reason) {
        if (ApexLogger.INFO) ApexLogger.out("[1] ServerConnector.disconnect ----------- START !!!");

        if (pingThread != null) {
            pingThread.stopPing();
            pingThread = null;
        }
        
        if (writer != null) {
            writer.destroy();
            writer = null;
        }
        
        if (wSocket != null) {
        	wSocket.close(closeCode, reason);
            wSocket = null;
        }

        if (ApexLogger.INFO) ApexLogger.out("[1] ServerConnector.disconnect ----------- END !!!");
    }
    
    /**
     * @param pingPongResponse the pingPongResponse to set
     */
    public void setPingPongResponse(boolean pingPongResponse) {
    	if (ApexLogger.DEBUG) Log.d(TAG, "pingError pingPongResponse:"+pingPongResponse);
        // Ignored when no ping thread is running, for example before startPing or after
        // disconnect.
        if (pingThread != null) {
        	pingThread.setPingPongResponse(pingPongResponse);
        }
    }

    /**
     * The session is looked up by id and stopped on the main looper rather than on the caller's
     * thread; an IOException from stop is only logged.
     */
    public void pingError() {    	
    	if (ApexLogger.INFO) ApexLogger.out(" pingError called");
        // 세션 종료는 main Thread에서 실행
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ApexCloudManagerImpl.getInstance().get(appSessionId).stop();
                } catch (IOException e) {
                    if (ApexLogger.ERROR) Log.e(TAG, "pingError e:" + e);
                }
            }
        });
    }

    /**
     * After close, connect needs setApexCloudDoc again, because building the URL reads the doc.
     */
    public void close() {
        disconnect();
        this.apexCloudDoc = null;
        
        if (ApexLogger.INFO) ApexLogger.out("[6] ServerConnector.close ----------- END !!!");
    }
}
