/*
 * Stand-in for Google Play services analytics' ExceptionReporter, which no registry here serves:
 * it sends an uncaught exception to the tracker as a fatal hit, then passes it on to the handler
 * that was there before.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;
    private ExceptionParser mParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        mTracker = tracker;
        mOriginalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser parser) {
        mParser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(mParser.getDescription(thread.getName(), throwable))
                .setFatal(true)
                .build());
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
