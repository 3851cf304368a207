/*
 * Edits one scheduled task in a preference screen: a new one when the intent has no "_id" extra,
 * otherwise one loaded by that id. Edits go into the working copy task, while originalTask keeps
 * the loaded version and is null in new mode. onCreate wires up the preferences, decides between a
 * multi-select days preference and a days dialog by which one the XML provides, then builds the
 * task, possibly replacing it with the saved-state copy. onPreferenceChange writes each change
 * into task and calls refreshPreferences, which removes the action-specific preferences and adds
 * back only those the current action code uses.
 */
package com.callerio.phone_schedule;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;

import com.callerio.phone_schedule.app.AppEntry;
import com.callerio.phone_schedule.app.AppListPreference;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class NewEditTaskPrefActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    
    Task originalTask;
    
    Task task;
    ArrayList taskList;
    
    MultiSelectListPreference daysMultiPreference;
    AppListPreference launchAppPreference;
    
    DaysDialog daysDialog;
    private Preference daysDialogPreference;
    private Preference timePreference;
    private ListPreference actionPreference;
    private EditTextPreference reminderPreference;
    private RingtonePreference2 ringtonePreference;
    private SeekbarPreference seekbarPreference;
    private Preference pleaseNotePreference;
    private TimeSetReceiver timeSetReceiver;
    /**
     * Created with the field initializers, so it already exists when onCreate builds daysDialog
     * with it.
     */
    private DaysSelectListener daysListener = new DaysSelectHandler(this);
    
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimeSetListener(this); 

    // Opens the days dialog with the days of the edited task, used by the days preference listener.
    static void showDaysDialog(NewEditTaskPrefActivity activity) {
        // The dialog is reloaded from task every time it opens, so cancelled picks from an earlier
        // opening do not carry over.
        activity.daysDialog.setDays(activity.task.getDays());
        activity.daysDialog.show();
    }

    // Opens a time picker with the time of the edited task, used by the time preference listener.
    static void showTimePicker(NewEditTaskPrefActivity activity) {
        // The picker starts at the task's time and follows the system 12/24-hour setting.
        new TimePickerDialog(activity, activity.timeSetListener, activity.task.hour, activity.task.minute, DateFormat.is24HourFormat(activity))
                .show();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.new_edit_pref);

        findViewById(android.R.id.list);
        
        // The three XML fragments are added in this order, which is their order on screen.
        addPreferencesFromResource(R.xml.new_edit_header);

        addPreferencesFromResource(R.xml.new_edit_days);

        addPreferencesFromResource(R.xml.new_edit_footer);
        
        daysDialog = new DaysDialog(this, daysListener);
        

        // Whichever days preference the XML supplies is used; exactly one of daysMultiPreference
        // and daysDialogPreference ends up non-null, which updateDaysSummary relies on.
        if (this.findPreference("days_multi") != null) { //MultiselectListPreference setup
            daysMultiPreference = (MultiSelectListPreference) this.findPreference("days_multi");
            daysMultiPreference.setOnPreferenceChangeListener(this);
            daysMultiPreference.setEntries(weekdayNames());
            daysDialogPreference=null;
        }
        else { //DaysDialogPreference setup
            daysDialogPreference = this.findPreference("days_dialog");
            daysDialogPreference.setOnPreferenceClickListener(new DaysDialogClickListener(this));
            daysMultiPreference = null;
        }
        
        timePreference = this.findPreference("time");
        timePreference.setOnPreferenceClickListener(new TimeClickListener(this));
        
        actionPreference = (ListPreference) this.findPreference("action");
        int[] actionCodes = GlobalSettings.getActions().getCodes();
        String[] actionNames = GlobalSettings.getActions().getNames();
        actionPreference.setEntries(actionNames);
        //preparing the array of string entry values
        String[] actionCodesStrings = new String[actionCodes.length];
        for (int i=0;i<actionCodes.length;i++) {
            actionCodesStrings[i] = String.valueOf(actionCodes[i]);
        }
        actionPreference.setEntryValues(actionCodesStrings);
        actionPreference.setOnPreferenceChangeListener(this);
        
        reminderPreference = (EditTextPreference) this.findPreference("reminder");
        reminderPreference.setOnPreferenceChangeListener(this);

        ringtonePreference = (RingtonePreference2) this.findPreference("ringtone");
        ringtonePreference.setOnPreferenceChangeListener(this);
        
        launchAppPreference = (AppListPreference) this.findPreference("launch_app");
        launchAppPreference.setOnPreferenceChangeListener(this);
        
        seekbarPreference = (SeekbarPreference) findPreference("seekbar");
        seekbarPreference.setOnPreferenceChangeListener(this);
        
        pleaseNotePreference = findPreference("please_note");
        
        new BackgroundInitTask(this).execute();
        
        // -1 is the default when no id is passed and marks new mode.
        int taskID = getIntent().getIntExtra("_id", -1);
        Calendar c;
        if (taskID == -1) {           //New mode
            originalTask = null;
            task = new Task();
            // A new task defaults to the current hour and minute.
            c = Calendar.getInstance();
            task.hour = c.get(Calendar.HOUR_OF_DAY);
            task.minute = c.get(Calendar.MINUTE);
            
            actionPreference.setValue(String.valueOf(2));
        }
        else {                        //Edit mode
            // Edit mode loads the stored task and builds task as a separate object from it, so
            // field edits change task and not originalTask.
            originalTask = new Task(TaskCursorLoader.loadTask(this, taskID));
            int action = originalTask.actionCode;
            actionPreference.setValue(String.valueOf(action));
            // The titles array is indexed by action code, so each stored code must lie within its
            // bounds.
            actionPreference.setSummary(GlobalSettings.getActionTitles()[action]);
            
            task = new Task(originalTask);
        }
        // Saved state replaces task in both modes, so unsaved edits survive recreation, while
        // originalTask still comes from storage.
        if (savedInstanceState != null && savedInstanceState.containsKey("new_task")) {
            task = savedInstanceState.getParcelable("new_task");
            actionPreference.setValue(String.valueOf(task.actionCode));
            actionPreference.setSummary(GlobalSettings.getActionTitles()[task.actionCode]);
        }
        
        ((Button)findViewById(R.id.button_save)).setOnClickListener(new SaveClickListener(this));
        
        Button buttonDelete = (Button)findViewById(R.id.button_delete);
        if (originalTask == null) buttonDelete.setVisibility(View.GONE);
        else {
            buttonDelete.setVisibility(View.VISIBLE);
            buttonDelete.setOnClickListener(new DeleteClickListener(this));
        }
        
        ((Button)findViewById(R.id.button_cancel)).setOnClickListener(new CancelClickListener(this));
        
        
        // Summaries and the action-specific preferences are built only after task is final,
        // including any restored copy.
        updateTimeSummary();
        updateDaysSummary();
        
        refreshPreferences();
        
        //registering time set listener
        IntentFilter w = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        timeSetReceiver = new TimeSetReceiver(this);
        // Registered on the application context, so onDestroy must unregister from the same
        // context.
        this.getApplicationContext().registerReceiver(timeSetReceiver, w);
    }

    @Override
    protected void onDestroy() {
        this.getApplicationContext().unregisterReceiver(timeSetReceiver);
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back.
        if (task != null) outState.putParcelable("new_task", task);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Drops the saved days_multi entry before the framework restores preference state, so the
        // selected days come from task, set in onCreate by updateDaysSummary, rather than from the
        // framework's copy.
        if (savedInstanceState.containsKey(":android:preferences")) {
            Bundle pref = savedInstanceState.getBundle(":android:preferences");
            if (pref.containsKey("days_multi")) pref.remove("days_multi"); 
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void configureRingtone(int type, Task task) {
        ringtonePreference.setRingtoneType(type);
        ringtonePreference.setRingtoneUri(task.getRingtoneUri());
    }
    
    /**
     * getWeekdays is indexed by Calendar constants (SUNDAY is 1 and SATURDAY is 7), so the names
     * are reordered to begin with Monday.
     */
    static CharSequence[] weekdayNames() {
        DateFormatSymbols dateFormatSymbols;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            dateFormatSymbols = DateFormatSymbols.getInstance();
        } else {
            dateFormatSymbols = new DateFormatSymbols();
        }
        String[] days = dateFormatSymbols.getWeekdays();
        return new String [] {days[Calendar.MONDAY], days[Calendar.TUESDAY], days[Calendar.WEDNESDAY], days[Calendar.THURSDAY], days[Calendar.FRIDAY], days[Calendar.SATURDAY], days[Calendar.SUNDAY]};
    }
    
    /**
     * Relies on exactly one of the two days preferences being set up in onCreate.
     */
    final void updateDaysSummary() {
        String summary = task.getDaysSummary();
        if (daysMultiPreference != null) {
            daysMultiPreference.setValues(task.getDaysValues(this));
            daysMultiPreference.setSummary(summary);
        }
        else {
            daysDialogPreference.setSummary(summary);
        }
    }
    
    /**
     * Applies the task's hour and minute to the current date and formats only the time, in the
     * user's locale and 12/24-hour setting.
     */
    final void updateTimeSummary() {
        Calendar c;
        c =Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, task.hour);
        c.set(Calendar.MINUTE, task.minute);
        Date date = new Date(c.getTimeInMillis());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        String dateFormatted = timeFormat.format(date);
        timePreference.setSummary(dateFormatted);
    }

    

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each branch copies the new value into task; returning true also lets the preference
        // store the value.
        if ("action".equals(preference.getKey())) {
            ListPreference pref = (ListPreference) preference;
            int actionCode = Integer.parseInt((String)newValue);
            task.actionCode = actionCode;
            // Parameters belong to the previous action, so they are cleared; refreshPreferences
            // may then set a default such as "0" for the seekbar actions.
            task.parameters = null;
            pref.setSummary(GlobalSettings.getActionTitles()[actionCode]);
            refreshPreferences();
        }
        else if ("ringtone".equals(preference.getKey())) {
            Uri uri = Uri.parse((String)newValue);
            task.parameters = uri.toString();
            refreshPreferences();
        }
        else if ("days_multi".equals(preference.getKey())) {
            // days[i] is true when the set holds the i-th value of days_multi_values: a set
            // holding the first and fifth values marks days[0] and days[4].
            HashSet<String> set = (HashSet<String>)newValue;
            Resources res = getResources();
            boolean[] days = new boolean[7];
            for (int i=0;i<days.length;i++) days[i] = set.contains(res.getStringArray(R.array.days_multi_values)[i]);
            task.setDays(days);
            updateDaysSummary();
        }
        else if ("reminder".equals(preference.getKey())) {
            String text = (String)newValue;
            task.parameters = text;
            refreshPreferences();
        }
        else if ("seekbar".equals(preference.getKey())) {
            task.parameters = newValue.toString();
            refreshPreferences();
        }
        else if ("launch_app".equals(preference.getKey())) {
            AppEntry appEntry = (AppEntry) newValue;
            task.parameters = appEntry.getId();
            refreshPreferences();
        }
        return true;
    }
    
    /**
     * Removes every action-specific preference, then adds back only the ones for task.actionCode,
     * so switching actions never leaves stale ones behind. The note's click listener is cleared
     * here, so only codes 28 and 29 give it one.
     */
    private void refreshPreferences() {
        PreferenceScreen scr = getPreferenceScreen();
        scr.removePreference(reminderPreference);
        scr.removePreference(ringtonePreference);
        scr.removePreference(launchAppPreference);
        scr.removePreference(seekbarPreference);
        pleaseNotePreference.setOnPreferenceClickListener(null);
        scr.removePreference(pleaseNotePreference);
        
        scr = getPreferenceScreen();
        switch (task.actionCode) {
        // Code 15 adds the note and then falls through to the same volume seekbar as 9, 10 and 11.
        case 15:
            pleaseNotePreference.setSummary(R.string.pleasenote_notification_volume);
            scr.addPreference(pleaseNotePreference);
            // falls through to the volume seekbar
        case 9:
        case 10:
        case 11:
            seekbarPreference.setTitle(R.string.volume);
            scr.addPreference(seekbarPreference);
            // Parameters that are not numeric, including null after an action change, set the
            // progress to 0 and store "0" in task.
            try {
                seekbarPreference.setProgress(Integer.parseInt(task.parameters));
            } catch (NumberFormatException e) {
                seekbarPreference.setProgress(0);
                task.parameters = "0";
            }
            break;
        case 12:
            configureRingtone(RingtoneManager.TYPE_RINGTONE, task);
            ringtonePreference.setTitle(R.string.ringtone);
            scr.addPreference(ringtonePreference);
            break;
        case 13:
            configureRingtone(RingtoneManager.TYPE_NOTIFICATION, task);
            ringtonePreference.setTitle(R.string.notification_tone);
            scr.addPreference(ringtonePreference);
            break;
        case 14:
            configureRingtone(RingtoneManager.TYPE_ALARM, task);
            ringtonePreference.setTitle(R.string.alarm_tone);
            scr.addPreference(ringtonePreference);
            break;
        case 17:
            seekbarPreference.setTitle(R.string.brightness);
            scr.addPreference(seekbarPreference);
            try {
                seekbarPreference.setProgress(Integer.parseInt(task.parameters));
            } catch (NumberFormatException e) {
                seekbarPreference.setProgress(0);
                task.parameters = "0";
            }
            break;
        case 19:
            AppEntry appEntry = null;
            // An app entry that cannot be built from the stored id leaves the selection empty and
            // leaves parameters unchanged.
            if (task.parameters != null) try {
                appEntry = new AppEntry(this, task.parameters);
            } catch (IllegalArgumentException e) {
                // invalid stored app, leave the selection empty
            }
            launchAppPreference.setSelectedApp(appEntry);
            scr.addPreference(launchAppPreference);
            break;
        case 21:
            pleaseNotePreference.setSummary(R.string.pleasenote_ringtone_silent);
            scr.addPreference(pleaseNotePreference);
            break;
        case 22:
            pleaseNotePreference.setSummary(R.string.pleasenote_notification_silent);
            scr.addPreference(pleaseNotePreference);
            break;
        case 23:
        case 24:
            pleaseNotePreference.setSummary(R.string.pleasenote_mobile_data);
            scr.addPreference(pleaseNotePreference);
            break;
        case 25:
            reminderPreference.setText(task.parameters);
            reminderPreference.setSummary(task.parameters);
            scr.addPreference(reminderPreference);
            break;
        case 28:
        case 29:
            pleaseNotePreference.setOnPreferenceClickListener(new RootSettingsClickListener(this));
            pleaseNotePreference.setSummary(R.string.pleasenote_airplane_mode_root);
            scr.addPreference(pleaseNotePreference);
            break;
        // Any other action code shows none of the action-specific preferences.
        default:
            break;
        }
    }
}
