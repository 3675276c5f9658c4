/*
 * Holds the settings a cloud session starts with: the cloud host and port, the initial URL and
 * value, the view rectangle, the app, device and account IDs, timeouts and image encoding options.
 * Setters store values as given, except that the frame rate is capped at 30. Several fields have
 * getters only and keep their defaults. cleanup() drops the per-connection strings but keeps the
 * app and account IDs and the numeric settings, and toString() prints every field.
 */
package com.velsano.cloud;

import android.util.Log;

import com.velsano.cloud.system.util.ApexLogger;

import org.java_websocket.WebSocketImpl;

public final class ApexCloudDoc {

    private final static String TAG = "ApexCloudDoc";

    // Initial application ID
    private String appID = null;

    // Public Cloud URL
    private String cloudIP;

    // Public Cloud Port
    private int cloudPort = 9006;

    // Initial URL
    private String initialURL;

    // Initial X-Position
    private int xPos = 0;

    // Initial Y-Position
    private int yPos = 0;

    // Initial Width Size
    private int width = 1280;

    // Initial Height Size
    private int height = 720;

    // STB ID
    private String deviceID;

    // Account ID (default null)
    private String accountID = null;

    // Priority Value
    private int priority;

    // Socket Connect Timeout [ms]
    private int serverConnectTimeOut = 15_000;

    // Ping Interval [ms]
    private int pingPeriod = 10_000;

    // zOrder
    private int zOrder = 0;

    // option
    private String option;

    // Image Conversion Config
    private String imgConfig;

    // first page always on
    private boolean isKeepFirstPage;

    // Encryption between Client and Cloud
    private boolean encryption = true;

    // Initial value of the session
    private String initialValue;

    // Image Frame Rate (capped at 30)
    private int imgFrameRate = -1;

    // Image Encoding Type
    private int encodingType = 4;

    // Socket Buffer Size
    private int socketBufferSize = WebSocketImpl.RCVBUF;

    /**
     * Returns the default -1 until setImgFrameRate is called.
     */
    public int getImgFrameRate() {
        return imgFrameRate;
    }

    public void setImgFrameRate(int imgFrameRate) {
        // Only values above 30 are clamped: 60 becomes 30, while 25, 0 or a negative value is
        // stored unchanged, so there is no lower bound.
        if (imgFrameRate > 30)
            imgFrameRate = 30;
        this.imgFrameRate = imgFrameRate;
    }

    /**
     * No setter exists, so this always returns the Java-WebSocket library's WebSocketImpl.RCVBUF
     * value.
     */
    public int getSocketBufferSize() {
        return socketBufferSize;
    }

    /**
     * For encryption
     *
     * @return true - encryption
     */
    public boolean isEncryption() {
        return encryption;
    }

    /**
     * Defaults to true, so encryption stays on unless this is called with false.
     */
    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public String getInitialValue() {
        return initialValue;
    }

    public void setInitialValue(String initialValue) {
        this.initialValue = initialValue;
    }

    /**
     * No setter exists, so the interval is always 10,000 ms.
     */
    public int getPingPeriod() {
        return pingPeriod;
    }

    public int getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(int encodingType) {
        this.encodingType = encodingType;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String stbID) {
        this.deviceID = stbID;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * xPos and yPos have no setters, so both getters return 0.
     */
    public int getXPos() {
        return xPos;
    }

    public int getYPos() {
        return yPos;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Stored without checks, so zero or negative sizes pass through; the defaults are 1280 by 720.
     */
    public void setWidth(int w) {
        width = w;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int h) {
        height = h;
    }

    public String getURL() {
        return initialURL;
    }

    public void setURL(String path) {
        initialURL = null;
        initialURL = path;
    }

    public String getCloudIP() {
        return cloudIP;
    }

    public void setCloudIP(String ip) {
        cloudIP = null;
        cloudIP = ip;
    }

    public int getCloudPort() {
        return cloudPort;
    }

    /**
     * Any int is accepted; the default is 9006.
     */
    public void setCloudPort(int port) {
        cloudPort = port;
    }

    public int getServerConnectTimeOut() {
        return serverConnectTimeOut;
    }

    /**
     * Value is in milliseconds with no range check; the default is 15,000.
     */
    public void setServerConnectTimeOut(int milliseconds) {
        serverConnectTimeOut = milliseconds;
    }

    /**
     * Sets whether the first page is kept.
     *
     * @param isKeepFirstPage true to keep the first page
     */
    public void keepFirstPage(boolean isKeepFirstPage) {
        // The new value is logged only when ApexLogger.DEBUG is on, but the flag is set either
        // way.
        if (ApexLogger.DEBUG)
            Log.d(TAG, "keepFirstPage : " + isKeepFirstPage);
        this.isKeepFirstPage = isKeepFirstPage;
    }

    public boolean isKeepFirstPage() {
        return isKeepFirstPage;
    }

    /**
     * Nulls only the URL, cloud host, device ID and initial value; appID, accountID, port,
     * geometry and all other options keep their values. After this call getURL and getCloudIP
     * return null until set again.
     */
    public void cleanup() {
        cloudIP = null;
        initialURL = null;
        deviceID = null;
        initialValue = null;

        // The end marker is logged only when ApexLogger.INFO is on.
        if (ApexLogger.INFO)
            ApexLogger.out("[9] ApexCloudDoc.cleanup ----------- END !!!");
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        // The output includes the device and account IDs and the initial value, so logging it
        // writes them out.
        return "ApexCloudDoc{" +
                "appID='" + appID + '\'' +
                ", cloudIP='" + cloudIP + '\'' +
                ", cloudPort=" + cloudPort +
                ", initialURL='" + initialURL + '\'' +
                ", xPos=" + xPos +
                ", yPos=" + yPos +
                ", width=" + width +
                ", height=" + height +
                ", deviceID='" + deviceID + '\'' +
                ", accountID='" + accountID + '\'' +
                ", priority=" + priority +
                ", serverConnectTimeOut=" + serverConnectTimeOut +
                ", pingPeriod=" + pingPeriod +
                ", zOrder=" + zOrder +
                ", option='" + option + '\'' +
                ", imgConfig='" + imgConfig + '\'' +
                ", isKeepFirstPage=" + isKeepFirstPage +
                ", encryption=" + encryption +
                ", initialValue='" + initialValue + '\'' +
                ", imgFrameRate=" + imgFrameRate +
                ", encodingType=" + encodingType +
                ", socketBufferSize=" + socketBufferSize +
                '}';
    }
}
