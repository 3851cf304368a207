/*
 * Builds the crash text sent to analytics: the thread name, then the stack trace text that
 * Util.getStackTrace gives for the throwable.
 */
package com.callerio.phone_schedule.analytics;

import com.callerio.phone_schedule.util.Util;
import com.google.android.gms.analytics.ExceptionParser;

public class AnalyticsExceptionParser implements ExceptionParser {
	@Override
	public String getDescription(final String thread, final Throwable throwable) {
		return "Thread: " +
				thread +
				",\nException:\n" +
				Util.getStackTrace(throwable);
	}
}
