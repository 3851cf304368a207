/*
 * Lets the user pick one app from a list of AppItems in a single-choice dialog. The selection is
 * stored in mValue and shown as the summary and icon. setAppItems must run before the dialog can
 * offer choices; until then the dialog only shows a please-wait message. setReady controls whether
 * setValue updates the summary and icon, and turning it on reapplies the stored value. Tapping a
 * row commits at once: the tap reports a positive click, onDialogClosed lets the change listener
 * veto the item, then calls setValue.
 */
package com.callerio.phone_schedule.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.callerio.phone_schedule.R;

import java.util.ArrayList;

public class AppListPreference extends DialogPreference {

	private ArrayList<AppItem> mAppItems;
	/**
	 * Kept summary text, which getSummary uses as a format string.
	 */
	private String mSummary;
	/**
	 * Current selection. It may be set before the list exists and is matched to list entries by
	 * component name.
	 */
	private AppItem mValue;

	private AppItemsListAdapter mAdapter;

	private int mClickedDialogEntryIndex = -1;

	/**
	 * While false, setValue only stores the value and leaves the summary and icon alone.
	 */
	private boolean mReady = false;


	public AppListPreference(final Context context) {
		this(context, null);
	}

	public AppListPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void setReady(boolean ready){
		mReady = ready;
		if(mReady){
			setSummary("");
			// Reapplies a value stored while not ready, so its label and icon now appear.
			setValue(mValue);
		}else {
			setSummary(R.string.pleaseWait);
		}
	}

	public void setAppItems(final ArrayList<AppItem> appItems) {
		mAppItems = appItems;
		// A new adapter is built for every list, so any earlier checked row is lost.
		mAdapter = new AppItemsListAdapter(getContext(), mAppItems);
	}

	@Override
	public CharSequence getSummary() {
		final AppItem entry = getEntry();
		// The entry must be found in mAppItems. Otherwise the plain summary is returned.
		if (mSummary == null || entry == null) {
			return super.getSummary();
		} else {
			// setValue stores the label with "%" doubled, so a stored "50%% off" formats back to
			// "50% off".
			return String.format(mSummary, entry.label);
		}
	}

	@Override
	public void setSummary(final CharSequence summary) {
		super.setSummary(summary);
		// Null and repeated summaries leave mSummary as it was.
		if (summary != null && !summary.equals(mSummary)) {
			mSummary = summary.toString();
		}
	}

	public void setValue(final AppItem value) {
		mValue = value;
		if(mReady){
			if(mValue!=null) {
				// setIcon is only called on Honeycomb or later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					setIcon(mValue.icon);
				}
				// Percent signs are doubled, as getSummary uses the stored summary as a format string.
				setSummary(mValue.label.toString().replace("%", "%%"));
			} else {
				setSummary("");
			}
		}
	}

	public AppItem getEntry() {
		final int index = getValueIndex();
		return index >= 0 && mAppItems != null ? mAppItems.get(index) : null;
	}

	private int getValueIndex() {
		return findIndexOfValue(mValue);
	}

	/**
	 * Linear scan that returns the first item equal by component name, or -1 when the value or the
	 * list is null or there is no match.
	 */
	private int findIndexOfValue(final AppItem value) {
		if (value != null && mAppItems != null) {
			for (int i = 0; i < mAppItems.size(); i++) {
				if (value.equals(mAppItems.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// With no list yet there is nothing to choose from, so the dialog shows a wait message
		// with only an OK button and can't be cancelled.
		if (mAppItems == null) {
			builder.setMessage(R.string.pleaseWait);
			builder.setCancelable(false);
			builder.setNegativeButton(null, null);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});

		} else {
			// Pre-checks the current value's row, or no row when the value isn't in the list.
			int index = getValueIndex();
			mClickedDialogEntryIndex = index;

			if(mClickedDialogEntryIndex != -1){
				mAdapter.setChecked(index);
			} else {
				mAdapter.setChecked(AppItemsListAdapter.UNCHECK);
			}

			builder.setSingleChoiceItems(mAdapter, mClickedDialogEntryIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					mClickedDialogEntryIndex = which;
					mAdapter.setChecked(which);
					// Reports the positive button to DialogPreference, so closing the dialog
					// counts as a positive result and onDialogClosed applies the choice.
					AppListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					dialog.dismiss();
				}
			});

			// No OK button, because choosing a row already commits.
			builder.setPositiveButton(null, null);
		}
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Nothing changes unless the dialog closed positively with a valid row. The change
		// listener can still reject the item.
		if (positiveResult && mClickedDialogEntryIndex >= 0 && mAppItems != null) {
			final AppItem value = mAppItems.get(mClickedDialogEntryIndex);
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}
}
