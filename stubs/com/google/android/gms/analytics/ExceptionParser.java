/*
 * Stand-in for Google Play services analytics' ExceptionParser, which no registry here serves.
 */
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
