/*
 * Dialog base class that reports a screen view each time the dialog starts. Subclasses supply the
 * screen name, which trackEvent also uses as the event category.
 */
package com.callerio.phone_schedule.base;

import android.app.Dialog;
import android.content.Context;

import com.callerio.phone_schedule.analytics.AnalyticsWrapper;

public abstract class BaseDialog extends Dialog {

	public BaseDialog(final Context context) {
		super(context);
	}

	protected abstract String getScreenName();

	protected void trackScreenView(String screenName) {
		AnalyticsWrapper.getInstance().trackScreenView(screenName);
	}

	protected void trackEvent(String action, String label) {
		String screenName = getScreenName();
		AnalyticsWrapper.getInstance().trackEvent(screenName, action, label);
	}

	protected void trackException(Exception e, boolean fatal) {
		AnalyticsWrapper.getInstance().trackException(e, fatal);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// getScreenName is called again on every start, so a name that changes over time is
		// reported as it is now.
		String screenName = getScreenName();
		trackScreenView(screenName);
	}
}
