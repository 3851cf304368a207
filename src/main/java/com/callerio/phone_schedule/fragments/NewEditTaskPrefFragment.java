/*
 * Edits one scheduled task through a preference screen backed by a working Task, mNewTask.
 * onCreateView loads the preference XML, builds mNewTask from scratch, from the stored task named
 * by the "_id" argument, or from saved state, then wires the Save/Delete/Cancel buttons. Each
 * preference change writes into mNewTask. Action-related changes call updatePreferenceScreen,
 * which removes every action-specific preference and re-adds only those the current action code
 * uses. A time-change receiver is registered only between onResume and onPause and refreshes the
 * time and weekday labels.
 */
package com.callerio.phone_schedule.fragments;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.callerio.phone_schedule.DaysDialog;
import com.callerio.phone_schedule.GlobalSettings;
import com.callerio.phone_schedule.MainActivity;
import com.callerio.phone_schedule.MyMultiSelectListPreference;
import com.callerio.phone_schedule.R;
import com.callerio.phone_schedule.RingtonePreference2;
import com.callerio.phone_schedule.SeekbarPreference;
import com.callerio.phone_schedule.Task;
import com.callerio.phone_schedule.Tasks;
import com.callerio.phone_schedule.app.AppItem;
import com.callerio.phone_schedule.app.AppListPreference;
import com.callerio.phone_schedule.base.BasePreferenceFragment;
import com.splunk.mint.Mint;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NewEditTaskPrefFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

	private static final String TAG = NewEditTaskPrefFragment.class.getName();

	private Task mNewTask, mOriginalTask;
	private MyMultiSelectListPreference mDaysMultiPref;
	private Preference mTime, mDaysDialogPref;
	private RingtonePreference2 mRingtone;
	private ListPreference mActionList;
	private DaysDialog mDaysDialog;
	private EditTextPreference mReminder;
	private Preference mPleaseNote;
	private ArrayList<AppItem> appItems;
	private AppListPreference mLaunchApp;
	private SeekbarPreference mSeekbar;

	private IntentFilter mIntentFilter;
	private BroadcastReceiver mReceiver;

	/**
	 * Callback for the days dialog: stores the chosen weekday flags in the working task and
	 * refreshes the days summary so the screen matches the task.
	 */
	private DaysDialog.OnDaysSetListener mDaysSetListener = new DaysDialog.OnDaysSetListener() {

		@Override
		public void retrieveDays(boolean[] daysOfWeek) {
			mNewTask.setDays(daysOfWeek);
			setDaysSummary();
		}

	};
	
	/**
	 * TimePickerDialog reports the hour in 24-hour form (0–23), so the task always holds a 24-hour
	 * value whatever display format the picker used.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
			mNewTask.hour = hour;
			mNewTask.minute = minutes;
			NewEditTaskPrefFragment.this.setTimeSummary();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On ACTION_TIME_CHANGED the time and weekday labels are rebuilt, so the summaries follow
		// the current time settings without reopening the screen.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_TIME_CHANGED)) {
					applyDateStyle();
				}
			}
		};
		
		mIntentFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result reaches the ringtone preference only when it carries a picked URI. A result
		// without data or without that extra leaves the ringtone untouched, and requestCode is not
		// checked.
		if (data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				mRingtone.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Only one of the two day widgets exists (see initializePreferences), so the weekday names are
	 * refreshed on whichever one is in use.
	 */
	private void applyDateStyle() {

		setTimeSummary();

		if (mDaysMultiPref != null) {
			mDaysMultiPref.setEntries(getLocaleWeekdays());
		} else {
			mDaysDialog.updateDayNames();
		}

		setDaysSummary();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order of the calls below matters. initializePreferences must run first, because
		// initializeNewTask sets values on mActionList. Buttons come after the task, because the
		// delete button's visibility depends on mOriginalTask. populatePreferences runs last,
		// because it reads mNewTask.
		View root = inflater.inflate(R.layout.new_edit_pref, container, false);

		initializePreferences();
		initializeNewTask(savedInstanceState);
		initializeButtons(root);

		populatePreferences();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		applyDateStyle();
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// fragment is in the foreground and is never registered twice.
		getActivity().registerReceiver(mReceiver, mIntentFilter);
	}
	
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps unsaved edits across recreation; initializeNewTask prefers this "new_task" entry
		// over the stored task.
		if (mNewTask != null) {
			outState.putParcelable("new_task", mNewTask);
		}
	}

	private void populatePreferences() {

		setTimeSummary();
		setDaysSummary();

		updatePreferenceScreen();

	}

	private void populateRingtone(int type, Task task) {

		mRingtone.setRingtoneType(type);
		mRingtone.setRingtone(task.getRingtoneUri());
	}

	private void initializeNewTask(Bundle savedInstanceState) {

		// get dbID from bundle
		int originaldbID = -1;
		Bundle args = getArguments();
		if (args == null) {
			originaldbID = -1;
		} else {
			// The id is read as a long and narrowed to int. A missing argument bundle or missing
			// "_id" key both yield -1, which means a new task.
			originaldbID = (int) args.getLong("_id", -1);
		}

		if (originaldbID == -1) {// new task
			mOriginalTask = null;
			// A new task starts at the current wall-clock hour and minute, and the action list is
			// preselected with value "2".
			mNewTask = new Task();
			Calendar cal = Calendar.getInstance();
			mNewTask.hour = cal.get(Calendar.HOUR_OF_DAY);
			mNewTask.minute = cal.get(Calendar.MINUTE);
			mActionList.setValue(String.valueOf(2));
		} else { // edit old task
			// Loads the stored task from a cursor. Save writes mNewTask, a separate Task built
			// from it, while delete uses mOriginalTask.id.
			mOriginalTask = new Task(Tasks.getTaskCursor(getActivity(), originaldbID));

			int actionCode = mOriginalTask.action_code;

			mActionList.setValue(String.valueOf(actionCode));
			mActionList.setSummary(GlobalSettings.getActionCodeNames()[actionCode]);

			mNewTask = new Task(mOriginalTask);
		}

		// Saved state overrides both branches above, and the action list value and summary are
		// re-synced to the restored action code.
		if (savedInstanceState != null && savedInstanceState.containsKey("new_task")) {
			mNewTask = savedInstanceState.getParcelable("new_task");
			mActionList.setValue(String.valueOf(mNewTask.action_code));
			mActionList.setSummary(GlobalSettings.getActionCodeNames()[mNewTask.action_code]);
		}
	}

	private void initializePreferences() {

		// The days XML supplies either a "days_multi" list or a "days_dialog" entry; the check
		// below picks the matching widget and leaves the other field null.
		addPreferencesFromResource(R.xml.new_edit_header);
		addPreferencesFromResource(R.xml.new_edit_days);
		addPreferencesFromResource(R.xml.new_edit_footer);

		mDaysDialog = new DaysDialog(getActivity(), mDaysSetListener);

		if (findPreference("days_multi") != null) {
			mDaysMultiPref = (MyMultiSelectListPreference) findPreference("days_multi");
			mDaysMultiPref.setOnPreferenceChangeListener(this);
			mDaysDialogPref = null;
		} else {
			mDaysDialogPref = findPreference("days_dialog");
			mDaysDialogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDaysPicker();
					return false;
				}
			});
			mDaysMultiPref = null;
		}

		mTime = findPreference("time");
		mTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showTimePicker();
				return false;
			}
		});

		mActionList = (ListPreference) findPreference("action");
		// The key array holds the action codes and the value array holds their names in the same
		// order. Codes are turned into strings because a ListPreference stores string values;
		// onPreferenceChange parses them back.
		int[] allowedActions = GlobalSettings.getAvailableActions().getKey();
		String[] allowedActionNames = GlobalSettings.getAvailableActions().getValue();
		mActionList.setEntries(allowedActionNames);
		mActionList.setEntryValues(intToStrArray(allowedActions));
		mActionList.setOnPreferenceChangeListener(this);

		mReminder = (EditTextPreference) findPreference("reminder");
		mReminder.setOnPreferenceChangeListener(this);

		mRingtone = (RingtonePreference2) findPreference("ringtone");
		mRingtone.setOnPreferenceChangeListener(this);

		mLaunchApp = (AppListPreference) findPreference("launch_app");
		mLaunchApp.setOnPreferenceChangeListener(this);

		mSeekbar = (SeekbarPreference) findPreference("seekbar");
		mSeekbar.setOnPreferenceChangeListener(this);

		mPleaseNote = findPreference("please_note");

		// Starts loading the launcher app list in the background; the launch-app preference stays
		// marked not ready until it finishes.
		new AppListUpdater(getActivity()).execute();
	}

	@SuppressWarnings("deprecation")
	private void showDaysPicker() {
		mDaysDialog.setDays(mNewTask.getDays());
		mDaysDialog.show();
	}

	@SuppressLint("NewApi")
	private CharSequence[] getLocaleWeekdays() {

		DateFormatSymbols dsf;

		// DateFormatSymbols.getInstance() exists only from API 9 (Gingerbread), so older devices
		// fall back to the constructor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			dsf = DateFormatSymbols.getInstance();
		else
			dsf = new DateFormatSymbols();

		String[] weekdaysDsf = dsf.getWeekdays();
		String[] weekdays = new String[7];

		// DateFormatSymbols.getWeekdays() is indexed by Calendar.SUNDAY (1) to SATURDAY (7), and
		// index 0 is empty. The result is Monday-first: index 0 is Monday and index 6 is Sunday.
		weekdays[0] = weekdaysDsf[Calendar.MONDAY];
		weekdays[1] = weekdaysDsf[Calendar.TUESDAY];
		weekdays[2] = weekdaysDsf[Calendar.WEDNESDAY];
		weekdays[3] = weekdaysDsf[Calendar.THURSDAY];
		weekdays[4] = weekdaysDsf[Calendar.FRIDAY];
		weekdays[5] = weekdaysDsf[Calendar.SATURDAY];
		weekdays[6] = weekdaysDsf[Calendar.SUNDAY];

		return weekdays;
	}

	private void initializeButtons(View root) {

		Button saveButton = (Button) root.findViewById(R.id.button_save);
		// A new task is marked enabled (state = true) and inserted; an existing one is updated
		// from the working copy. Save, Delete and Cancel all pop the back stack to leave this
		// screen.
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mOriginalTask == null) {
					mNewTask.state = true;
					Tasks.addTask(getActivity(), mNewTask);
				} else {
					Tasks.updateTask(getActivity(), mNewTask);
				}
				((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();

			}
		});

		Button deleteButton = (Button) root.findViewById(R.id.button_remove);
		// Delete makes sense only for a task already stored, so it is hidden when creating a new
		// one.
		if (mOriginalTask == null) {
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Tasks.deleteTask(getActivity(), mOriginalTask.id);
					((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
				}
			});
		}

		Button cancelButton = (Button) root.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
			}
		});

	}

	private void setDaysSummary() {

		String str = mNewTask.getShortDaysSummary();

		// The multi-select list also gets its checked set from the task, so its dialog opens with
		// the current days ticked.
		if (mDaysMultiPref != null) {
			mDaysMultiPref.setValues(mNewTask.getDaysSet(getActivity()));
			mDaysMultiPref.setSummary(str);
		} else {
			mDaysDialogPref.setSummary(str);
		}

	}

	private void showTimePicker() {

		TimePickerDialog dialog = new TimePickerDialog(getActivity(), mTimeSetListener, mNewTask.hour, mNewTask.minute,
				android.text.format.DateFormat.is24HourFormat(getActivity()));
		dialog.show();
	}

	private void setTimeSummary() {
		// Today's date carrying the task's hour and minute is used only for formatting in the
		// user's clock style. For example, hour 14, minute 5 shows as "2:05 PM" with a 12-hour
		// setting and "14:05" with a 24-hour setting.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, mNewTask.hour);
		cal.set(Calendar.MINUTE, mNewTask.minute);

		Date date = new Date(cal.getTimeInMillis());
		String str = DateFormat.getTimeFormat(getActivity()).format(date);
		this.mTime.setSummary(str);
	}

	private void hideSwitchablePreferences() {
		PreferenceScreen ps = this.getPreferenceScreen();
		ps.removePreference(mReminder);
		ps.removePreference(mRingtone);
		ps.removePreference(mLaunchApp);
		ps.removePreference(mSeekbar);

		// Actions 28 and 29 are the only ones that set a click listener on the note, so it is
		// cleared before the note is hidden and possibly reused for another action.
		mPleaseNote.setOnPreferenceClickListener(null);
		ps.removePreference(mPleaseNote);
	}

	/**
	 * Converts each int to its decimal string in the same order; for example, {9, 12} becomes
	 * {"9", "12"}.
	 */
	public String[] intToStrArray(int[] input) {
		String[] output = new String[input.length];
		for (int i = 0; i < input.length; i++) {
			output[i] = String.valueOf(input[i]);
		}
		return output;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("action".equals(preference.getKey())) {
			ListPreference listPref = (ListPreference) preference;
			int action_code = Integer.parseInt((String) newValue);
			mNewTask.action_code = action_code;
			// Each action reads parameters differently (ringtone URI, reminder text, numeric
			// level, app component), so switching action clears the old value.
			mNewTask.parameters = null;
			listPref.setSummary(GlobalSettings.getActionCodeNames()[action_code]);
			updatePreferenceScreen();
		} else if ("ringtone".equals(preference.getKey())) {
			Uri uri = Uri.parse((String) newValue);
			mNewTask.parameters = uri.toString();
			updatePreferenceScreen();
		} else if ("days_multi".equals(preference.getKey())) {
			@SuppressWarnings("unchecked")
			HashSet<String> selection = (HashSet<String>) newValue;
			Resources res = getResources();
			// Day index i is set when the selection holds the i-th entry of R.array.days_values,
			// so that array's order defines which weekday each flag means.
			boolean[] days = new boolean[7];
			for (int i = 0; i < 7; i++) {
				days[i] = selection.contains(res.getStringArray(R.array.days_values)[i]);
			}
			mNewTask.setDays(days);
			setDaysSummary();
		} else if ("reminder".equals(preference.getKey())) {

			String newText = (String) newValue;

			mNewTask.parameters = newText;
			updatePreferenceScreen();
		} else if ("seekbar".equals(preference.getKey())) {
			mNewTask.parameters = newValue.toString();
			updatePreferenceScreen();
		} else if ("launch_app".equals(preference.getKey())) {
			AppItem item = (AppItem) newValue;
			mNewTask.parameters = item.getComponentString();
			updatePreferenceScreen();
		}
		return true;
	}

	private void updatePreferenceScreen() {
		// Removes all switchable preferences, then adds back only what the action needs. Codes
		// 12–14 use the ringtone picker with different tone types, 25 the reminder text, 9–11 and
		// 15 a volume seekbar, 17 a brightness seekbar, 19 the app chooser, and 21–24, 28 and 29
		// an explanatory note. Any other code shows none of them.
		hideSwitchablePreferences();
		PreferenceScreen ps = this.getPreferenceScreen();
		int action_code = mNewTask.action_code;

		switch (action_code) {
			case 12:
				populateRingtone(RingtoneManager.TYPE_RINGTONE, mNewTask);

				mRingtone.setTitle(R.string.ringtone);
				ps.addPreference(mRingtone);
				break;

			case 13:
				populateRingtone(RingtoneManager.TYPE_NOTIFICATION, mNewTask);

				mRingtone.setTitle(R.string.notification_tone);
				ps.addPreference(mRingtone);
				break;
				
			case 14:
				populateRingtone(RingtoneManager.TYPE_ALARM, mNewTask);

				mRingtone.setTitle(R.string.alarm_tone);
				ps.addPreference(mRingtone);				
				break;
				
			case 25:
				mReminder.setText(mNewTask.parameters);
				mReminder.setSummary(mNewTask.parameters);
				
				ps.addPreference(mReminder);
				break;
				
			case 15:
				mPleaseNote.setSummary(R.string.pleasenote_notification_volume);
				ps.addPreference(mPleaseNote);
				// falls through to the seekbar below
			case 9:
			case 10:
			case 11:
				mSeekbar.setTitle(R.string.volume);
				ps.addPreference(mSeekbar);
				
				// Integer.parseInt throws NumberFormatException on null or non-numeric text. For
				// example, parameters is null right after an action change, so the seekbar and the
				// task both fall back to 0 ("0").
				try {
				mSeekbar.setProgress(Integer.parseInt(mNewTask.parameters));
				} catch (NumberFormatException e) {
					mSeekbar.setProgress(0);
					mNewTask.parameters = "0";
				}
				break;
				
			case 17:
				mSeekbar.setTitle(R.string.brightness);
				ps.addPreference(mSeekbar);
				
				try {
					mSeekbar.setProgress(Integer.parseInt(mNewTask.parameters));
					} catch (NumberFormatException e) {
						mSeekbar.setProgress(0);
						mNewTask.parameters = "0";
					}
				break;
				
			case 19:
				String parameters = mNewTask.parameters;
				
				// parameters holds a component string. If it is missing or AppItem rejects it with
				// IllegalArgumentException, the preference is given a null item.
				AppItem item = null;
				if (parameters != null) {
					try {
						item = new AppItem(getActivity(), parameters);
					} catch (IllegalArgumentException e) {
						
					}
				}
				mLaunchApp.setValue(item);
				ps.addPreference(mLaunchApp);
				break;
				
			case 21:
				mPleaseNote.setSummary(R.string.pleasenote_ringtone_silent);
				ps.addPreference(mPleaseNote);
				break;

			case 22:
				mPleaseNote.setSummary(R.string.pleasenote_notification_silent);
				ps.addPreference(mPleaseNote);
				break;

			case 23:
			case 24:
				mPleaseNote.setSummary(R.string.pleasenote_mobile_data);
				ps.addPreference(mPleaseNote);
				break;

			case 28:
			case 29:
				// Tapping the note opens a store page. A failure to start the activity is reported
				// both through Mint with a descriptive key and through trackException, and the
				// click still counts as handled.
				mPleaseNote.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent go = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=lv.id.dm.airplanemh"));
						go.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(go);
						} catch (Exception e) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("[root] JB 4.2 Airplane Mode", "Market launching for '[root] JB 4.2 Airplane Mode' failed");
							Mint.logExceptionMap(map, e);
							trackException(e, false);
						}
						return true;
					}
				});
				mPleaseNote.setSummary(R.string.pleasenote_airplane_mode_root);
				ps.addPreference(mPleaseNote);
				break;
		}
	}

	/**
	 * Builds the launcher app list for the launch-app preference. onPreExecute marks the
	 * preference not ready and replaces the shared appItems list. doInBackground fills and sorts
	 * it. onPostExecute hands it over and marks the preference ready.
	 */
	private class AppListUpdater extends AsyncTask<Void, Void, Void> {

		private Context context;

		public AppListUpdater(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			mLaunchApp.setReady(false);

			appItems = new ArrayList<AppItem>();
			mLaunchApp.setSummary(R.string.apps_loading);
		}

		@Override
		protected Void doInBackground(Void... params) {
			appItems.clear();
			PackageManager pm = context.getPackageManager();

			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			// Each activity that handles ACTION_MAIN with CATEGORY_LAUNCHER becomes one AppItem
			// keyed by its package and activity name. An empty result leaves the list empty.
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);

			if (resolveInfos.size() > 0) {
				for (ResolveInfo resInfo : resolveInfos) {
					ActivityInfo info = resInfo.activityInfo;
					String packageName = info.packageName;
					String activityName = info.name;

					AppItem item = new AppItem(context, new ComponentName(packageName, activityName));
					appItems.add(item);
				}

			// Sorting uses AppItem's own natural ordering.
			Collections.sort(appItems);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mLaunchApp.setAppItems(appItems);
			mLaunchApp.setReady(true);
		}

	}
}
