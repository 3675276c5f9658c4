/*
 * A process-wide singleton that routes messages between cloud sessions and registered handlers.
 * Handlers are kept per protocol package. An incoming message goes from notifyWebMessage to
 * processWebMessage, which offers it to that package's handlers until one consumes it. sendMessage
 * builds a new message named package.method, and replyMessage stores reply data in an existing
 * message. Both look up the session by ID through ApexCloudManagerImpl, serialize the message to
 * JSON with Gson and send it only while isConnecting reports true.
 */
package com.velsano.cloud.impl;

import android.util.Log;

import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.ApexMessage;
import com.velsano.cloud.ApexMessageController;
import com.velsano.cloud.ApexMessageHandler;
import com.velsano.cloud.system.server.parser.obj.ProtocolPackageType;
import com.velsano.cloud.system.util.ApexLogger;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;

public class ApexMessageControllerImpl extends ApexMessageController {
    private final static String TAG = "ApexMessageControllerIm";
    /**
     * Stays null until the first addApexMessageHandler call, so every reader checks for null
     * first. Because each value is a HashSet, registering the same handler twice for one package
     * keeps a single entry.
     */
    private HashMap<String/* protocolPackage */, HashSet<ApexMessageHandler>> mListeners;
    /**
     * Created eagerly at class load, and the constructor is private, so getInstance always returns
     * this one object.
     */
    private static ApexMessageControllerImpl instance = new ApexMessageControllerImpl();

    private ApexMessageControllerImpl() {
    }

    public static ApexMessageControllerImpl getInstance() {
        return instance;
    }

    /**
     * Creates the package's set on first use. One handler may be registered under several
     * packages, with one entry in each set.
     */
    public void addApexMessageHandler(ApexMessageHandler handler, String protocolPackage) {
        if (mListeners == null)
            mListeners = new HashMap<>();

        if (!mListeners.containsKey(protocolPackage)) {
            mListeners.put(protocolPackage, new HashSet());
        }
        mListeners.get(protocolPackage).add(handler);
    }

    /**
     * Removes the handler from every package's set. Sets left empty stay in the map, and
     * processWebMessage skips them through its size check.
     */
    public void removeApexMessageHandler(ApexMessageHandler handler) {
        if (mListeners == null) {
            return;
        }
        for (HashSet<ApexMessageHandler> value : mListeners.values()) {
            value.remove(handler);
        }
    }

    /**
     * Only an ApexMessageImpl carries a session ID, so any other ApexMessage leaves session null
     * and returns false. The data is stored on the message before the connection check, so the
     * message changes even when nothing is sent.
     */
    public boolean replyMessage(ApexMessage message, String data) {
        boolean replyResult = false;
        if (ApexLogger.DEBUG) {
            ApexLogger.out("ApexMessageControllerImpl replyMessage message: " + message + " | data: " + data);
        }
        ApexCloudSession session = null;
        if (message instanceof ApexMessageImpl) {
            ((ApexMessageImpl) message).setData(data);

            if (ApexLogger.DEBUG) {
                ApexLogger.out("ApexMessageControllerImpl replyMessage message : " + message);
            }
            session = ApexCloudManagerImpl.getInstance().get(((ApexMessageImpl) message).getSessionID());
            if (ApexLogger.DEBUG) {
                ApexLogger.out("ApexMessageControllerImpl replyMessage session : " + session);
            }
        }

        if (session != null) {
            boolean isConnected = session.isConnecting();
            if (ApexLogger.DEBUG) {
                ApexLogger.out("ApexMessageControllerImpl replyMessage session isConnected : " + isConnected);
            }

            if (isConnected) {
                try {
                    // The whole message, including the new data, is the reply. Any exception from
                    // serializing or sending is logged and leaves the result false.
                    String response = new Gson().toJson(message);
                    replyResult = session.sendWeb(response);

                    if (ApexLogger.DEBUG) {
                        ApexLogger.out("ApexMessageControllerImpl replyMessage replyResult : " + replyResult + " response : " + response);
                    }
                } catch (Exception e) {
                    if (ApexLogger.ERROR) {
                        Log.d(TAG, " replyMessage e:", e);
                    }

                }
            }

        }
        return replyResult;
    }

    public boolean sendMessage(String sessionID, String protocolPackage, String protocolMethod, String data) {
        if (ApexLogger.DEBUG) {
            ApexLogger.out("ApexMessageControllerImpl sendMessage sessionID : " + sessionID + " " + protocolPackage + "." + protocolMethod);
        }
        boolean sendResult = false;
        ApexCloudSession session = ApexCloudManagerImpl.getInstance().get(sessionID);
        if (ApexLogger.DEBUG) {
            ApexLogger.out("ApexMessageControllerImpl sendMessage session : " + session);
        }
        if (session != null) {
            boolean isConnected = session.isConnecting();

            if (isConnected) {
                try {
                    // The wire name joins package and method with a dot: package "a" and method
                    // "b" give "a.b". The first argument is always 0 here.
                    ApexMessageImpl apexMessage = new ApexMessageImpl(0, protocolPackage + "." + protocolMethod, data);
                    sendResult = session.sendWeb(new Gson().toJson(apexMessage));
                } catch (Exception e) {
                    if (ApexLogger.ERROR) {
                        Log.d(TAG, " sendMessage e:", e);
                    }
                }

            }

            // Logged after the send attempt, whether or not anything was sent.
            if (ApexLogger.DEBUG) {
                ApexLogger.out("ApexMessageControllerImpl sendMessage sessionID : " + sessionID + " isConnected : " + isConnected);
            }
        }
        if (ApexLogger.DEBUG) {
            ApexLogger.out("ApexMessageControllerImpl sendMessage appID : " + sessionID + " sendResult : " + sendResult);
        }
        return sendResult;
    }

    private void processWebMessage(ApexMessage apexMessage) {
        if (ApexLogger.DEBUG) {
            ApexLogger.out("ApexMessageControllerImpl processWebMessage apexMessage : " + apexMessage);
        }
        HashSet<ApexMessageHandler> handlers = null;
        boolean notifyResult = false;
        if (apexMessage != null && mListeners != null) {
            handlers = mListeners.get(apexMessage.getProtocolPackage());
            if (ApexLogger.DEBUG) {
                ApexLogger.out("ApexMessageControllerImpl processWebMessage handlers : " + handlers);
            }
        }


        if (handlers != null && handlers.size() > 0) {
            // toArray copies the set, so a handler that adds or removes handlers during its
            // callback does not alter this loop.
            Object[] listeners = handlers.toArray();
            final int len = listeners.length;

            // Stop at the first handler that consumes the message
            for (int i = len - 1; i >= 0; i--) {
                // Walks the array from last to first. HashSet keeps no insertion order, so the
                // order in which handlers are asked is unspecified.
                final ApexMessageHandler handler = (ApexMessageHandler) listeners[i];
                if (handler.notifyWebAppMessage(apexMessage)) {
                    notifyResult = true;
                    if (ApexLogger.DEBUG) {
                        ApexLogger.out("deliverMessage notifyWebAppMessage handler : " + handler);
                    }
                    break;
                }

            }
        }

        if (ApexLogger.DEBUG) {
            ApexLogger.out("deliverMessage handlers : " + handlers + " notifyResult : " + notifyResult);
        }
        // Reached when no handler returned true, including when none are registered. A null
        // message fails the instanceof test and gets nothing.
        if (!notifyResult) {
            if (apexMessage instanceof ApexMessageImpl) {

                ProtocolPackageType protocolPackageType = ProtocolPackageType.findByName(apexMessage.getProtocolPackage());

                // Unhandled messages of other packages get a failed response
                if (protocolPackageType == ProtocolPackageType.Other) {
                    // Built with a null second argument and marked failed before it is sent back
                    // on the message's own session.
                    ApexMessageResponse baseResponse = new ApexMessageResponse((ApexMessageImpl) apexMessage, null);
                    baseResponse.setResult(false);
                    try {
                        // If the lookup returns null, calling sendWeb throws, and the catch only
                        // logs it.
                        ApexCloudSession session = ApexCloudManagerImpl.getInstance().get(((ApexMessageImpl) apexMessage).getSessionID());
                        session.sendWeb(new Gson().toJson(baseResponse));
                    } catch (Exception e) {
                        if (ApexLogger.ERROR) {
                            Log.d(TAG, " sendMessage e:", e);
                        }
                    }
                }

            }
        }
    }

    /**
     * Routing uses only the message's protocol package. Any fallback reply uses the session ID
     * stored in the message.
     */
    public void notifyWebMessage(String appSessionId, ApexMessage apexMessage) {
        if (ApexLogger.DEBUG) {
            ApexLogger.out("ApexMessageControllerImpl notifyWebMessage apexMessage : " + apexMessage);
        }
        processWebMessage(apexMessage);
    }

}
