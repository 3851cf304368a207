/*
 * Preference fragment base class whose one helper reports exceptions through
 * AnalyticsWrapper.getInstance().
 */
package com.callerio.phone_schedule.base;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import com.callerio.phone_schedule.analytics.AnalyticsWrapper;

public abstract class BasePreferenceFragment extends PreferenceFragment {

	protected void trackException(Exception e, boolean fatal) {
		AnalyticsWrapper.getInstance().trackException(e, fatal);
	}
}
