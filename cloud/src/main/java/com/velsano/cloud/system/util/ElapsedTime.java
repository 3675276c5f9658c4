/*
 * Singleton that records named timing points in nanoseconds while enabled, and renders them as a
 * report in milliseconds measured from the first point and, optionally, from an earlier named base
 * point. Rendering through toString also prints memory information and clears the recorded points,
 * so each session is reported once. It starts disabled, and while disabled the add and clear calls
 * do nothing.
 */
package com.velsano.cloud.system.util;

import com.velsano.cloud.constant.ElapsedConstant;

import java.util.ArrayList;

public class ElapsedTime {
    private static final ElapsedTime ourInstance = new ElapsedTime();

    public static ElapsedTime getInstance() {
        return ourInstance;
    }

    private ElapsedTime() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    private boolean enabled = false;

    /**
     * One timing point: index is its position in adding order, and ts is its System.nanoTime
     * value.
     */
    private class SubSession {
        public String title;
        public String baseTitle;
        public int index;
        public long ts;

        public SubSession(String title, String baseTitle, int index, long time) {

            this.title = title;
            this.baseTitle = baseTitle;
            this.index = index;
            this.ts = time;
        }
    }

    private ArrayList<SubSession> subSessions = new ArrayList<SubSession>();
    /**
     * Numbering continues across points and is reset to 0 only by clearSubSession.
     */
    private int subSessionIndex = 0;

    public boolean setEnable(boolean enable) {
        enabled = enable;

        return enabled;
    }

    /**
     * Clears only while enabled, so points recorded before disabling stay until the class is
     * re-enabled and cleared.
     */
    public void clearSubSession() {
        if (enabled == true) {
            subSessionIndex = 0;
            subSessions.clear();
        }
    }

    public void addSubSession(ElapsedConstant title) {
        // Only this overload skips a null title; the others pass their arguments on unchecked.
        if (enabled == true && title != null)
            subSessions.add(new SubSession(title.getName(), null, subSessionIndex++, System.nanoTime()));
    }

    public void addSubSession(ElapsedConstant title, ElapsedConstant baseTitle) {
        if (enabled == true)
            subSessions.add(new SubSession(title.getName(), baseTitle.getName(), subSessionIndex++, System.nanoTime()));
    }

    public void addSubSession(String title, String baseTitle) {
        if (enabled == true)
            subSessions.add(new SubSession(title, baseTitle, subSessionIndex++, System.nanoTime()));
    }

    public void addSubSession(String title) {
        if (enabled == true)
            subSessions.add(new SubSession(title, null, subSessionIndex++, System.nanoTime()));
    }

    /**
     * Returns the time of the first point whose title matches, or 0 when nothing matches or the
     * title is null; toString omits the "from" column when it gets 0.
     */
    private long getBaseTime(String baseTitle) {
        long baseTime = 0;

        if (baseTitle != null) {
            for (SubSession ss : subSessions) {
                if (ss.title != null && baseTitle.equals(ss.title)) {
                    baseTime = ss.ts;
                    break;
                }
            }
        }

        return baseTime;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\r\n");
        if (enabled == true && subSessions.isEmpty() == false) {
            // Every "total" is relative to the first point, so ts 1,000,000 against a first ts of
            // 3,500,000 later... for example a first ts of 1,000,000 and a later ts of 3,500,000
            // give total 2.5.
            long initBase = subSessions.get(0).ts;

            for (SubSession ss : subSessions) {
                stringBuffer.append("[" + ss.title + "] index:" + ss.index);
                stringBuffer.append("\ttotal:\t" + (double) (ss.ts - initBase) / 1000000);

                if (ss.baseTitle != null) {
                    long base = getBaseTime(ss.baseTitle);

                    if (base > 0)
                        stringBuffer.append("\t from(" + ss.baseTitle + ")\t" + (double) (ss.ts - base) / 1000000);
                }

                stringBuffer.append("\n");
            }

            // memory information
            ApexLogger.printMemoryInformation();

            // Rendering empties the points, so a second toString in a row returns only the leading
            // line break.
            clearSubSession();
        }

        return stringBuffer.toString();
    }

}
