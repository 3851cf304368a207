/*
 * Describes one launchable activity for a picker list, with its label, icon and component name,
 * looked up through PackageManager. Both constructors end in createFromComponent, which fills all
 * three fields. An activity that can't be resolved still gives an item, with a not-found label, a
 * null icon and available set to false. Sorting is by label, ignoring case, but equality and
 * hashing use only the component name. getComponentString gives back the "package/class" form that
 * the string constructor parses.
 */
package com.callerio.phone_schedule.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.callerio.phone_schedule.R;

public class AppItem implements Comparable<AppItem> {

	/**
	 * Display text; when the activity is missing, it is the not-found message followed by the
	 * short component name.
	 */
	public CharSequence label;
	/**
	 * Null when the activity can't be found.
	 */
	public Drawable icon;
	public ComponentName componentName;
	/**
	 * <tt>false</tt> if the activity can't be found
	 */
	public boolean available;

	public AppItem(final Context context, final ComponentName componentName) {
		createFromComponent(context, componentName);
	}

	/**
	 * A string with a slash is split at the first slash, so "a.b/a.b.Main" gives package "a.b" and
	 * class "a.b.Main". A string without a slash is taken as a package name and resolved through
	 * its launch intent. It throws IllegalArgumentException when the package has no launch intent
	 * or that intent has no component.
	 */
	public AppItem(final Context context, final String componentString) throws IllegalArgumentException {
		int index = componentString.indexOf("/");
		if (index != -1) {
			String packageName = componentString.substring(0, index);
			String className;
			index++;
			try {
				className = componentString.substring(index);
				ComponentName componentName = new ComponentName(packageName, className);
				createFromComponent(context, componentName);
			} catch (IndexOutOfBoundsException outOfBoundsEx) {
				throw new IllegalArgumentException("Can't create AppItem from this string: " + componentString);
			}
		} else {
			PackageManager packageManager = context.getPackageManager();
			final Intent intent = packageManager.getLaunchIntentForPackage(componentString);
			ComponentName componentName = intent == null ? null : intent.getComponent();
			if (componentName != null) {
				createFromComponent(context, componentName);
			} else {
				throw new IllegalArgumentException("Can't create AppItem from this string: " + componentString);
			}
		}
	}

	/**
	 * Only the lookup's NameNotFoundException is caught, so an item is still built for an
	 * uninstalled or renamed activity.
	 */
	private void createFromComponent(final Context context, final ComponentName componentName) {
		Drawable icon;
		CharSequence label;
		PackageManager packageManager = context.getPackageManager();

		try {
			icon = packageManager.getActivityIcon(componentName);
			ApplicationInfo applicationInfo = packageManager.getActivityInfo(componentName, 0).applicationInfo;
			label = packageManager.getApplicationLabel(applicationInfo);
			available = true;
		} catch (PackageManager.NameNotFoundException e) {
			icon = null;
			label = context.getResources().getString(R.string.app_not_found) + " (" + componentName.flattenToShortString() + ")";
			available = false;
		}

		this.label = label;
		this.icon = icon;
		this.componentName = componentName;
	}

	@Override
	public String toString() {
		return label.toString();
	}

	@Override
	public int compareTo(final AppItem another) {
		// Compares labels ignoring case, so "alarm" sorts before "Browser".
		return label.toString().compareToIgnoreCase(another.label.toString());
	}

	@Override
	public boolean equals(final Object o) {
		boolean result;

		if (this == o) {
			result = true;
		} else if (o instanceof AppItem) {
			AppItem appItem = (AppItem) o;
			// Only the component matters, so two items for one activity are equal even if their
			// labels differ.
			result = componentName.equals(appItem.componentName);
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public int hashCode() {
		return componentName.hashCode();
	}

	public String getComponentString() {
		return componentName == null ?
				null :
				componentName.getPackageName() + "/" + componentName.getClassName();
	}
}
