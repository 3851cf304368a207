/*
 * AppCompat activity base class with helpers that report events, with or without a label, through
 * AnalyticsWrapper.getInstance().
 */
package com.callerio.phone_schedule.base;

import android.support.v7.app.AppCompatActivity;

import com.callerio.phone_schedule.analytics.AnalyticsWrapper;

public abstract class BaseAppCompatActivity extends AppCompatActivity {

	protected void trackEvent(String category, String action) {
		AnalyticsWrapper.getInstance().trackEvent(category, action);
	}

	protected void trackEvent(String category, String action, String label) {
		AnalyticsWrapper.getInstance().trackEvent(category, action, label);
	}
}
