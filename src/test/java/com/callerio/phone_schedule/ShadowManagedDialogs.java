package com.callerio.phone_schedule;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's own showDialog(int, Bundle) calls onCreateDialog(int) alone; Android's calls
 * onCreateDialog(int, Bundle), as MainActivity expects. Set for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, activity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
