package com.velsano.cloud;

import com.velsano.cloud.impl.ApexCloudManagerImpl;

import java.util.ArrayList;

/**
 * This class works as a core class of ANC SDK. In order to create ApexCloudSession instances, you need to refer
 * this class to use at first as a start point.
 */

public abstract class ApexCloudManager {

    // Singleton accessor
    public static ApexCloudManager getInstance() {
        // Returns whatever ApexCloudManagerImpl.getInstance() returns; this class keeps no
        // instance of its own.
        return ApexCloudManagerImpl.getInstance();
    }

    /**
     * This prints the current APEX Protocol Version.
     */
    public abstract void printProtocolVersion();

    /**
     * This method is for creating cloud session instance which holds all related data of ANC application.
     * @param appID is an identifier of ANC application to communicate.
     * @return an instance of ApexCloudSession.
     */
    public abstract ApexCloudSession create(String appID);

    /**
     * This retrieves an ApexCloudSession instance for an application which is identified by appId.
     *
     * @param appID is an identifier of ANC application to communicate.
     * @return an instance of ApexCloudSession
     */
    public abstract ApexCloudSession get(String appID);

    /**
     * This destroys all of the existing sessions. It is related with the all of the running ANC applications in this SDK.
     */
    public abstract void destroyAll();

    /**
     * This returns all of created sessions
     * @return the current existing sessions(ApexCloudSession)
     */
    public abstract ArrayList getSessions();

    /**
     * This returns the current number of the existing sessions
     * @return the number of the existing sessions
     */
    public abstract int getSessionCount();

    /**
     * Starts up Fragment cache of ANC SDK
     *
     * @param numberOfScreen is how many screens the customer can set to cache
     * @return true if the requested number of screens can be cached. Otherwise, false.
     */
    public abstract boolean startCache(int numberOfScreen);

    /**
     * This checks if the Fragment Cache mechanism is running.
     *
     * @return true if running. Otherwise, false.
     */
    public abstract boolean isCacheRunning();

    /**
     * Clears all data in the Fragment Cache.
     */
    public abstract void clearCache();

    /**
     * This retrieves the size of the cache available for use in ANC SDK.
     * @return an available cache size in the Fragment Cache
     */
    public abstract int getAvailableCacheSize();

    /**
     * Displays boundary of each cloud view. (Debugging purpose)
     *
     * @param showDebugLine demarcation line to see the region of each cloud view
     */
    public abstract void setDisplayDebugLine(boolean showDebugLine);

    /**
     * This sets timestamp in its cloud view.
     * @param xPos at x-pos in its cloud view
     * @param yPos at y-pos in its cloud view
     * @param timestamp timestamp to set
     */
    public abstract void setTimestamp(int xPos, int yPos, String timestamp);

}
