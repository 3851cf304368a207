package com.callerio.phone_schedule.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * One place for the app's analytics hits. GlobalSettings hands in the tracker at start.
 */
public class AnalyticsWrapper {

	private static final AnalyticsWrapper INSTANCE = new AnalyticsWrapper();

	private Tracker mTracker;

	private AnalyticsWrapper() {
	}

	public static AnalyticsWrapper getInstance() {
		return INSTANCE;
	}

	public void setTracker(Tracker tracker) {
		mTracker = tracker;
	}

	public void trackScreenView(String screenName) {
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void trackEvent(String category, String action) {
		trackEvent(category, action, null);
	}

	public void trackEvent(String category, String action, String label) {
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}

	/**
	 * The description is the thread name and the stack trace, as for uncaught exceptions.
	 */
	public void trackException(Exception e, boolean fatal) {
		trackException(new AnalyticsExceptionParser().getDescription(Thread.currentThread().getName(), e), fatal);
	}

	public void trackException(String description, boolean fatal) {
		mTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(description)
				.setFatal(fatal)
				.build());
	}
}
