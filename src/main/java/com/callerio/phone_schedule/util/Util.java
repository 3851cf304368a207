/*
 * Renders a throwable's stack trace as text using Android's logger.
 */
package com.callerio.phone_schedule.util;

import android.util.Log;

public class Util {
    public static String getStackTrace(Throwable e) {
        // Android's helper returns an empty string when given null.
        return Log.getStackTraceString(e);
    }
}
