/*
 * Stand-in for Splunk MINT crash reporting (com.splunk.mint), which no registry here serves: it
 * writes each report to the log and sends nothing.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class Mint {

    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    public static void logException(Exception exception) {
        Log.w(TAG, "exception", exception);
    }

    public static void logExceptionMap(Map<String, Object> extras, Exception exception) {
        Log.w(TAG, String.valueOf(extras), exception);
    }

    public static void logExceptionMessage(String key, String value, Exception exception) {
        Log.w(TAG, key + ": " + value, exception);
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
