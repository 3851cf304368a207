/*
 * Stand-in for Google Play services analytics' Tracker, which no registry here serves: it writes
 * each hit to the log, with the screen name last set, and sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mName;
    private String mScreenName;

    Tracker(String name) {
        mName = name;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", mName + " [" + mScreenName + "] " + hit);
    }
}
