package com.callerio.phone_schedule.base;

import android.app.IntentService;

import com.callerio.phone_schedule.analytics.AnalyticsWrapper;

/**
 * IntentService with analytics helpers. The name is passed to IntentService, which uses it for its
 * worker thread.
 */
public abstract class BaseIntentService extends IntentService {

	public BaseIntentService(String name) {
		super(name);
	}

	/**
	 * Tracks a screen view.
	 *
	 * @param screenName Name of the screen to be tracked.
	 */
	public void trackScreenView(String screenName) {
		AnalyticsWrapper.getInstance().trackScreenView(screenName);
	}

	/**
	 * Tracks an event.
	 *
	 * @param category The category of the event.
	 * @param action   The action of the event.
	 * @param label    The label of the event.
	 */
	public void trackEvent(String category, String action, String label) {
		AnalyticsWrapper.getInstance().trackEvent(category, action, label);
	}

	/**
	 * Tracks an exception.
	 *
	 * @param exception The exception to be tracked.
	 * @param fatal Type of the exception (fatal, non-fatal).
	 */
	public void trackException(Exception exception, boolean fatal) {
		AnalyticsWrapper.getInstance().trackException(exception, fatal);
	}

	/**
	 * Tracks an exception.
	 *
	 * @param description A description of the exception to be tracked.
	 * @param fatal Type of the exception (fatal, non-fatal).
	 */
	public void trackException(String description, boolean fatal) {
		// For failures reported as text when there is no Exception object.
		AnalyticsWrapper.getInstance().trackException(description, fatal);
	}
}
