/*
 * Shows a dialog that collects how to pause scheduled tasks: a duration chosen on a 24-hour
 * TimePicker, whether to resume automatically, and whether skipped tasks should run afterwards.
 * The constructor loads these values from default SharedPreferences. When OK is pressed, the
 * dialog copies the widget state into the fields, computes an absolute resume time, writes
 * everything back to preferences, hands the values to the listener and dismisses. Cancel dismisses
 * without saving or calling the listener. The TimePicker serves as a duration input, so its hour
 * and minute fields are converted to and from a total minute count.
 */
package com.callerio.phone_schedule;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;

public class PauseTasksDialog extends Dialog{

    /**
     * Called only from OK; resumeTimeInMillis is the clock time at the click plus timeoutMinutes.
     */
    public interface OnPauseParametersSetListener
    {
        void pauseTasksExecution(long resumeTimeInMillis, int timeoutMinutes, boolean autoResume, boolean executeSkippedTasks);
    }

    /**
     * These fields hold the loaded preference values and reflect the widgets only after
     * saveSettings has run.
     */
    private boolean executeSkippedTasks;
    private boolean autoResume;
    private int timeoutMinutes;
    /**
     * Stays zero until OK is pressed; it is computed from the clock and never read back from
     * preferences.
     */
    private long resumeTimeInMillis;

    private SummaryView autoResumeSummary;
    private SummaryView executeSkippedTasksSummary;
    private TimePicker timePicker;
    private Button buttonOK;
    private Button buttonCancel;

    private PauseTasksDialog.OnPauseParametersSetListener onPauseParametersSetListener;

    private final Context mContext;

    protected PauseTasksDialog(Context context, OnPauseParametersSetListener listener)
    {
        super(context);
        mContext = context;
        onPauseParametersSetListener = listener;
        setContentView(R.layout.layout_pause_tasks_dialog);
        setTitle(R.string.dialogTitle_PauseTasksDialog);

        executeSkippedTasksSummary = (SummaryView) findViewById(R.id.summary_execute_skipped_tasks);
        autoResumeSummary = (SummaryView) findViewById(R.id.summary_autoresume);
        timePicker = (TimePicker) findViewById(R.id.pause_timepicker);
        timePicker.setIs24HourView(true);

        buttonOK = (Button)findViewById(R.id.button_OK);
        buttonCancel = (Button)findViewById(R.id.button_Cancel);

        final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(mContext);

        executeSkippedTasks = preferences.getBoolean("pause_execute_skipped_tasks", false);
        autoResume = preferences.getBoolean("pause_auto_resume_scheduling", false);
        // The default of 60 minutes appears on the picker as 1:00.
        timeoutMinutes = preferences.getInt("pause_tasks_timeout", 60);

        // The duration only matters for auto resume, so the picker is enabled only while that box
        // is checked, both here and in the checkbox listener.
        timePicker.setEnabled(autoResume);

        executeSkippedTasksSummary.setChecked(executeSkippedTasks);
        autoResumeSummary.setChecked(autoResume);
        // Example: 90 minutes gives hour 90 / 60 = 1 and minute 90 % 60 = 30.
        timePicker.setCurrentHour(timeoutMinutes / 60);
        timePicker.setCurrentMinute(timeoutMinutes % 60);

        autoResumeSummary.setOnCheckboxClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoResumeSummary.getChecked())
                {
                    timePicker.setEnabled(true);
                } else {
                    timePicker.setEnabled(false);
                }
            }
        });

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveSettings must run first, because setOK passes the fields that it fills.
                saveSettings();
                PauseTasksDialog.this.setOK();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PauseTasksDialog.this.setCancel();
            }
        });
    }

    private void setCancel() {
        this.dismiss();
    }

    private void setOK() {
        onPauseParametersSetListener.pauseTasksExecution(resumeTimeInMillis, timeoutMinutes, autoResume, executeSkippedTasks);
        this.dismiss();
    }

    private void saveSettings()
    {
        // Example: a picker showing 2:15 gives 2*60 + 15 = 135 minutes.
        timeoutMinutes = timePicker.getCurrentHour()*60 + timePicker.getCurrentMinute();
        autoResume = autoResumeSummary.getChecked();
        executeSkippedTasks = executeSkippedTasksSummary.getChecked();
        // The resume time is now plus the duration, so 135 minutes becomes the click time plus 135
        // minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, timeoutMinutes);
        resumeTimeInMillis = calendar.getTimeInMillis();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pause_execute_skipped_tasks", executeSkippedTasks);
        editor.putBoolean("pause_auto_resume_scheduling", autoResume);
        editor.putInt("pause_tasks_timeout", timeoutMinutes);
        editor.putLong("pause_tasks_resume_time", resumeTimeInMillis);
        // commit writes synchronously, so the stored values are in place before the listener is
        // called.
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the widget state rather than the fields, so choices that have not been confirmed
     * survive recreation; the duration is stored as total minutes.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle result = super.onSaveInstanceState();
        result.putBoolean("state_autoresume", autoResumeSummary.getChecked());
        result.putBoolean("state_execute_skipped", executeSkippedTasksSummary.getChecked());
        result.putInt("state_timeout_minutes", timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute());
        return result;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Each key is checked separately, so a bundle that lacks one leaves that widget at its
        // preference value.
        if (savedInstanceState.containsKey("state_autoresume")) {
            boolean autoresume = savedInstanceState.getBoolean("state_autoresume");
            autoResumeSummary.setChecked(autoresume);
            // Picker enablement follows the restored checkbox, matching the checkbox listener.
            timePicker.setEnabled(autoresume);
        }
        if (savedInstanceState.containsKey("state_execute_skipped")) {
            boolean execute_skipped = savedInstanceState.getBoolean("state_execute_skipped");
            executeSkippedTasksSummary.setChecked(execute_skipped);
        }
        if (savedInstanceState.containsKey("state_timeout_minutes")) {
            int minutes = savedInstanceState.getInt("state_timeout_minutes");
            timePicker.setCurrentHour(minutes / 60);
            timePicker.setCurrentMinute(minutes % 60);
        }
    }
}
