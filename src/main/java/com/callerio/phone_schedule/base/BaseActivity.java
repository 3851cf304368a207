/*
 * Activity base class whose helpers pass events and exceptions to the instance returned by
 * AnalyticsWrapper.getInstance().
 */
package com.callerio.phone_schedule.base;

import android.app.Activity;

import com.callerio.phone_schedule.analytics.AnalyticsWrapper;

public abstract class BaseActivity extends Activity {

	protected void trackEvent(String category, String action, String label) {
		AnalyticsWrapper.getInstance().trackEvent(category, action, label);
	}

	protected void trackException(Exception e, boolean fatal) {
		AnalyticsWrapper.getInstance().trackException(e, fatal);
	}

}
