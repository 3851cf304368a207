/*
 * Shows the app settings from R.xml.settings. The two sorting lists display the chosen entry's
 * label as their summary and keep it current on change. The "device_is_rooted" checkbox can be
 * cleared directly, but turning it on is refused until the user confirms a warning dialog, whose
 * buttons then set the box themselves.
 */
package com.callerio.phone_schedule.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.callerio.phone_schedule.R;
import com.callerio.phone_schedule.base.BasePreferenceFragment;

public class SettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		ListPreference list = (ListPreference) findPreference("sorting_type");
		// Shows the label of the stored value right away instead of waiting for the first change.
		list.setSummary(list.getEntry());
		list.setOnPreferenceChangeListener(this);
		
		list = (ListPreference) findPreference("sorting_ascending");
		list.setSummary(list.getEntry());
		list.setOnPreferenceChangeListener(this);
		
		root = (CheckBoxPreference) findPreference("device_is_rooted");
		root.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false rejects the change, so the preference keeps its old value; unknown keys
		// are rejected the same way.
		boolean result = true;
		if ("sorting_type".equals(preference.getKey())) {
			ListPreference listPref = (ListPreference) preference;
			// Maps the new stored value to its position so the matching human-readable entry
			// becomes the summary.
			int index = listPref.findIndexOfValue((String) newValue);
			listPref.setSummary(listPref.getEntries()[index]);
		} else if ("sorting_ascending".equals(preference.getKey())) {
			ListPreference listPref = (ListPreference) preference;
			int index = listPref.findIndexOfValue((String) newValue);
			listPref.setSummary(listPref.getEntries()[index]);
		} else if ("device_is_rooted".equals(preference.getKey())) {
			boolean state = (Boolean) newValue;
			if (state) {
				showRootWarning();
				// make him OK to the warning to accept the device as root enabled
				result = false;
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Kept so the warning dialog's callbacks can set the checkbox after the change itself was
	 * refused.
	 */
	private CheckBoxPreference root;
	
	private void setRootPreference(boolean state) {
		root.setChecked(state);
	}
	
	private void showRootWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Resources res = getResources();
		builder.setTitle(res.getString(R.string.root_warning_title));
		builder.setMessage(res.getString(R.string.root_warning_message));
		// Dismissing the dialog, the negative button and the positive button each set the checkbox
		// explicitly. Only the positive button turns it on.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setRootPreference(false);
			}
		});
		builder.setNegativeButton(res.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setRootPreference(false);
			}
		});
		builder.setPositiveButton(res.getString(R.string.root_warning_positive), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setRootPreference(true);
			}
		});
		builder.show();
	}

}
