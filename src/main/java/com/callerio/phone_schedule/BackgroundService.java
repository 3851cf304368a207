/*
 * Runs scheduled phone-setting tasks from alarms and sets the next alarm. processIntent routes
 * each intent by action to one of several paths: executing the tasks an alarm named, running the
 * 00:00 tasks, resuming after a pause, or only recomputing the schedule. Every path except resume
 * ends in scheduleEarliestTodayTask. That method either sets a task alarm whose intent lists every
 * task due at the next remaining time today, or sets a midnight alarm that repeats the process for
 * the next day. executeTask turns a task's action code into one helper call, each returning
 * success as a boolean. State is shared through the default SharedPreferences and the
 * GlobalSettings application object, which holds the skipped-task list and the success counter.
 */
package com.callerio.phone_schedule;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.callerio.phone_schedule.app.AppItem;
import com.callerio.phone_schedule.base.BaseIntentService;
import com.splunk.mint.Mint;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BackgroundService extends BaseIntentService {

    /**
     * processIntent matches these action strings with equalsIgnoreCase, except
     * RESUME_TASKS_SERVICE, which must match exactly.
     */
    private static final String TASKS_UPDATED_SERVICE =
            "com.callerio.phone_schedule.BackgroundService.TASKS_UPDATED";

    private static final String TASK_ALARM_SERVICE =
            "com.callerio.phone_schedule.BackgroundService.TASKS_ALARM_SERVICE";

    private static final String MIDNIGHT_ALARM_SERVICE =
            "com.callerio.phone_schedule.BackgroundService.MIDNIGHT_ALARM_SERVICE";

    private static final String TIME_CHANGED_SERVICE =
            "com.callerio.phone_schedule.BackgroundService.TIME_CHANGED";

    private static final String RESUME_TASKS_SERVICE =
            "com.callerio.phone_schedule.BackgroundService.RESUME_TASKS_SERVICE";

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. It is compared with the time since the rate dialog
     * was last shown.
     */
    private static final long THREE_DAYS = 3 * 24 * 60 * 60 * 1000L;

    public static final String PLEASE_RATE_ACTION =
            "com.callerio.phone_schedule.BackgroundService.PLEASE_RATE_ACTION";

    /**
     * The task alarm and the midnight alarm both use request code 1, so the rate alarm uses its
     * own code. Its action also differs from theirs.
     */
    public static final int PLEASE_RATE_REQUEST_CODE = 4;

    //intent extra keys for the task alarms
    private static final String ALARMS_NUMBER =
            "com.callerio.phone_schedule.BackgroundService.ALARMS_NUMBER";
    /**
     * Used as a key prefix, with the task's position appended. A task alarm carrying two tasks
     * holds the keys "…ALARM_TASK_ID0" and "…ALARM_TASK_ID1", and ALARMS_NUMBER tells the reader
     * how many to fetch.
     */
    private static final String ALARM_TASK_ID =
            "com.callerio.phone_schedule.BackgroundService.ALARM_TASK_ID";
    private static final String ALARM_MESSAGE =
            "com.callerio.phone_schedule.BackgroundService.ALARM_MESSAGE";

    /**
     * The schedule stores a time as minutes since midnight. Dividing and taking the remainder by
     * 60 splits it, so 615 becomes 10:15.
     */
    private static final int MINUTES_IN_HOUR = 60;
    /**
     * Column 0 of the task cursor read in setTasksOnSuchTime holds the task's database id.
     */
    private static final int ALARM_ID_COLUMN_NUM = 0;

    //action codes of the tasks
    private static final int SILENCE_PHONE = 0;
    private static final int MAX_VOLUME = 1;
    private static final int VIBRATE_PHONE = 2;
    private static final int WIFI_ON = 3;
    private static final int WIFI_OFF = 4;
    private static final int BLUETOOTH_ON = 5;
    private static final int BLUETOOTH_OFF = 6;
    private static final int AIRPLANE_MODE_ON = 7;
    private static final int AIRPLANE_MODE_OFF = 8;
    private static final int CHANGE_RING_VOLUME = 9;
    private static final int CHANGE_MEDIA_VOLUME = 10;
    private static final int CHANGE_ALARM_VOLUME = 11;
    private static final int CHANGE_RINGTONE = 12;
    private static final int CHANGE_NOTIFICATION_TONE = 13;
    private static final int CHANGE_ALARM_TONE = 14;
    private static final int CHANGE_NOTIFICATION_VOLUME = 15;
    private static final int AUTO_BRIGHTNESS = 16;
    private static final int CUSTOM_BRIGHTNESS = 17;
    private static final int FULL_BRIGHTNESS = 18;
    private static final int LAUNCH_APP = 19;
    private static final int DIM_BRIGHTNESS = 20;
    private static final int SILENT_RINGTONE = 21;
    private static final int SILENT_NOTIFICATION_TONE = 22;
    private static final int MOBILE_DATA_ON = 23;
    private static final int MOBILE_DATA_OFF = 24;
    private static final int SHOW_REMINDER = 25;
    private static final int AUTO_SYNC_ON = 26;
    private static final int AUTO_SYNC_OFF = 27;
    /**
     * The root variants run the same airplaneMode call as codes 7 and 8; only the analytics label
     * differs. The code value also indexes GlobalSettings.getActionCodeNotifications() in
     * showOldNotification.
     */
    private static final int ROOT_AIRPLANE_MODE_ON = 28;
    private static final int ROOT_AIRPLANE_MODE_OFF = 29;

    public BackgroundService() {
        super("BackgroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        processIntent(intent);
    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * A missing intent or action falls back to rescheduling. The next alarm is therefore
     * recomputed even when the service is restarted without the intent that started it.
     */
    private void processIntent(Intent intent) {

        //without an intent or an action, just schedule the next task
        if (intent == null) {

            scheduleEarliestTodayTask();

        } else if (intent.getAction() == null) {

            scheduleEarliestTodayTask();

        } else {

            String action = intent.getAction();

            if (action.equalsIgnoreCase(TASKS_UPDATED_SERVICE)) {

                scheduleEarliestTodayTask();

            } else if (action.equalsIgnoreCase(TASK_ALARM_SERVICE)) {

                // The due tasks run before the next alarm is computed. The schedule is then worked
                // out from the clock as it stands after execution.
                processTaskAlarm(intent);
                scheduleEarliestTodayTask();

            } else if (action.equalsIgnoreCase(MIDNIGHT_ALARM_SERVICE)) {

                // The 00:00 tasks run first and the day's first alarm is set next. The rate prompt
                // is considered last, once per midnight alarm.
                executeMidnightTasks();
                scheduleEarliestTodayTask();
                scheduleRateActivity();

            } else if (action.equalsIgnoreCase(TIME_CHANGED_SERVICE)){

                scheduleEarliestTodayTask();

            } else if (action.equals(RESUME_TASKS_SERVICE)) {

                resumeScheduling();

            }
        }
    }

    /**
     * This meant to run at midnight to schedule an alarm for the purpose of
     * showing a "please rate us" dialog.
     */
    private void scheduleRateActivity() {

        // Both flags default to false. Without an explicit "google_market_present" flag the rate
        // alarm is never set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean googleMarketPresent = prefs.getBoolean("google_market_present", false);
        boolean neverShowRateDialog = prefs.getBoolean("never_show_rate_dialog", false);

        //don't set the alarm if Google Market is not present or "don't show again" was selected on the dialog
        if (!googleMarketPresent || neverShowRateDialog)
            return;

        //prevent rate dialog from being shown more than 3 times
        int howManyTimesRateDialogShown = prefs.getInt("how_many_times_rate_dialog_was_shown", 0);
        // Once three prompts are counted, "never_show_rate_dialog" is stored as true. Every later
        // midnight then returns at the earlier check without reading the counter again.
        if (howManyTimesRateDialogShown >= 3) {

            //turn off the rate dialog, as there are 3 or more of it's auto-shown
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("never_show_rate_dialog", true);
            edit.apply();

            return;
        }

        //continue only if there are at least 10 successfully executed tasks
        long successfulTasks = prefs.getLong("number of tasks executed", 0);

        //only if it's been more than three days since last prompt and at least 10 tasks completed
        long previousTimeRateDialogShown = prefs.getLong("last_time_rate_dialog_was_shown", 0);
        Calendar calendar = Calendar.getInstance();

        // With no stored time the default is 0, so the difference is the whole current epoch time,
        // far above THREE_DAYS. A first prompt then waits only on the count of 10 successful
        // tasks.
        if ( (calendar.getTimeInMillis() - previousTimeRateDialogShown) > THREE_DAYS &&
                successfulTasks >= 10) {

            //alarm goes off at 12:30 pm
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 30);
            calendar.set(Calendar.SECOND, 20);

            Intent pleaseRateIntent = new Intent(PLEASE_RATE_ACTION);

            // FLAG_UPDATE_CURRENT inside setAlarm reuses the same PendingIntent for request code
            // 4. Scheduling again on a later midnight therefore replaces the pending rate alarm
            // rather than adding a second one.
            setAlarm(calendar, pleaseRateIntent, PLEASE_RATE_REQUEST_CODE);
        }
    }

    /**
     * Clears a pause. If the user chose so, it runs each task that executeTask recorded as skipped
     * while scheduling was off.
     */
    private void resumeScheduling() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //turn the scheduling on
        SharedPreferences.Editor editor = prefs.edit();
        // The flag must be stored before the replay. executeTask reads it, and with scheduling
        // still off each replayed task would just be added to the skipped list again instead of
        // running.
        editor.putBoolean("scheduling_enabled", true);
        editor.apply();

        //get status of checkbox "execute skipped tasks"
        boolean shouldExecuteSkippedTasks = prefs.getBoolean("pause_execute_skipped_tasks", false);

        //execute the skipped tasks only if the checkbox was checked
        if (shouldExecuteSkippedTasks) {
            // Holds the ids collected by executeTask's skip branch. An id may appear more than
            // once if the same task was skipped on several alarms, and each occurrence runs.
            ArrayList<Integer> skippedTasks = ((GlobalSettings)getApplicationContext()).getSkippedTasks();

            if (skippedTasks.size() > 0) {
                for (Integer taskID: skippedTasks) {

                    //create a task, execute it and advance to the next task; a task deleted
                    //during the pause or a failing task is reported and passed over, as
                    //processTaskAlarm does
                    Cursor cur = Tasks.getTaskCursor(this, taskID);
                    if (cur != null) {
                        try {
                            executeTask(new Task(cur));
                        } catch (Exception e) {

                            showErrorNotification(getResources().getString(R.string.error_failed_to_execute));

                            final HashMap<String, Object> exceptionDesc = new HashMap<>();
                            exceptionDesc.put("Task Execution", "BackgroundService.resumeScheduling - couldn't execute task");
                            Mint.logExceptionMap(exceptionDesc, e);

                            trackException(e, false);
                        }
                    } else {
                        sendTaskNotFound(taskID);
                    }
                }
            }

            ((GlobalSettings)getApplicationContext()).clearSkippedTasks();
        }
    }

    /**
     * Reads the task ids that setTasksOnSuchTime packed into the alarm intent and runs them in the
     * stored order. A task that cannot be loaded is logged without a user notification. A task
     * that fails while running raises the error notification, and the loop continues either way.
     */
    private void processTaskAlarm(Intent intent) {

        final Bundle extras = intent.getExtras();
        // Bundle.getInt returns 0 for a missing key, so an intent without a count runs no tasks.
        final int alarmsNumber = extras.getInt(ALARMS_NUMBER);

        trackScreenView("Executing task(s)");

        for (int i = 0; i < alarmsNumber; i++) {

            // With alarmsNumber 3, the keys "…ALARM_TASK_ID0" through "…ALARM_TASK_ID2" are read.
            // A missing key yields id 0.
            int dbID = extras.getInt(ALARM_TASK_ID + i);
            Task task = null;

            // Lookup and execution are wrapped separately. That keeps "task not found" reports
            // apart from execution failures, which also notify the user.
            try {
                Cursor cur = Tasks.getTaskCursor(this, dbID);

                if (cur != null) {
                    task = new Task(cur);
                } else {
                    sendTaskNotFound(dbID);
                }

            } catch (Exception e) {
                sendTaskNotFound(dbID, e);
            }

            // task stays null after a null cursor or a lookup exception, so only loaded tasks
            // reach executeTask.
            if (task != null) {
                try {
                    executeTask(task);
                } catch (Exception e) {

                    showErrorNotification(getResources().getString(R.string.error_failed_to_execute));

                    final HashMap<String, Object> exceptionDesc = new HashMap<>();
                    exceptionDesc.put("Task Execution", "BackgroundService.processTaskAlarm - couldn't execute task");
                    Mint.logExceptionMap(exceptionDesc, e);

                    trackException(e, false);
                }
            }
        }
    }

    private void sendTaskNotFound(int taskID) {

        sendTaskNotFound(taskID, null);
    }

    /**
     * Both the logging call and trackException get a throwable. When none exists, a placeholder
     * exception is created so the task id can still be reported under "Task not found".
     */
    private void sendTaskNotFound(int taskID, Exception e) {
        if (e == null)
            e = new Exception("No exception");

        final HashMap<String, Object> exceptionDesc = new HashMap<>();
        exceptionDesc.put("Task not found", String.valueOf(taskID));

        Mint.logExceptionMap(exceptionDesc, e);

        trackException(e, false);
    }

    /**
     * Runs one task unless scheduling is paused. Helpers report ordinary failures by returning
     * false. Exceptions they do not catch themselves propagate to the caller, and every shown
     * caller catches them and shows the execution-failed notification; examples are a bad
     * brightness parameter or a failed setting write. Success increments the GlobalSettings
     * counter.
     */
    private void executeTask(Task task) {

        boolean result = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference counts as enabled, so scheduling is on until the user turns it off.
        boolean isSchedulingEnabled = prefs.getBoolean("scheduling_enabled", true);

        //do not process the tasks if scheduling was disabled. make a note of the task
        //if the user enabled this option
        if (!isSchedulingEnabled) {
            // A paused task is recorded only when "pause_execute_skipped_tasks" is on. Otherwise
            // it is dropped, and in both cases result stays false, so nothing is counted or
            // notified.
            if (prefs.getBoolean("pause_execute_skipped_tasks", false))
                ((GlobalSettings)getApplicationContext()).addSkippedTask(task.id);
        } else {

            int action_code = task.action_code;

            // An action code with no case leaves result false. It then produces no analytics
            // event, no notification and no count.
            switch (action_code) {

                case SILENCE_PHONE:
                    result = setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    reportExec(result, "Silent mode");
                    break;

                case MAX_VOLUME:
                    result = setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    reportExec(result, "Normal mode");
                    break;

                case VIBRATE_PHONE:
                    result = setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    reportExec(result, "Vibration mode");
                    break;

                case WIFI_ON:
                    result = switchWiFi(true);
                    reportExec(result, "Wifi ON");
                    break;

                case WIFI_OFF:
                    result = switchWiFi(false);
                    reportExec(result, "Wifi OFF");
                    break;

                case BLUETOOTH_ON:
                    result = switchBluetooth(true);
                    reportExec(result, "Bluetooth ON");
                    break;

                case BLUETOOTH_OFF:
                    result = switchBluetooth(false);
                    reportExec(result, "Bluetooth OFF");
                    break;

                case AIRPLANE_MODE_ON:
                    result = airplaneMode(true);
                    reportExec(result, "Airplane Mode ON");
                    break;

                case AIRPLANE_MODE_OFF:
                    result = airplaneMode(false);
                    reportExec(result, "Airplane Mode OFF");
                    break;

                case CHANGE_RING_VOLUME:
                    result = changeVolume(AudioManager.STREAM_RING, task);
                    reportExec(result, "Change ringer volume");
                    break;

                case CHANGE_MEDIA_VOLUME:
                    result = changeVolume(AudioManager.STREAM_MUSIC, task);
                    reportExec(result, "Change media volume");
                    break;

                case CHANGE_ALARM_VOLUME:
                    result = changeVolume(AudioManager.STREAM_ALARM, task);
                    reportExec(result, "Change alarm volume");
                    break;

                case CHANGE_RINGTONE:
                    result = changeRingtone(RingtoneManager.TYPE_RINGTONE, task);
                    reportExec(result, "Change ringtone");
                    break;

                case CHANGE_NOTIFICATION_TONE:
                    result = changeRingtone(RingtoneManager.TYPE_NOTIFICATION, task);
                    reportExec(result, "Change notification tone");
                    break;

                case CHANGE_ALARM_TONE:
                    result = changeRingtone(RingtoneManager.TYPE_ALARM, task);
                    reportExec(result, "Change alarm tone");
                    break;

                case CHANGE_NOTIFICATION_VOLUME:
                    result = changeVolume(AudioManager.STREAM_NOTIFICATION, task);
                    reportExec(result, "Change notification volume");
                    break;

                // All four brightness codes call the same helper, which switches on
                // task.action_code again to choose the mode and level.
                case AUTO_BRIGHTNESS:
                    result = changeBrightness(task);
                    reportExec(result, "Brightness - auto");
                    break;

                case CUSTOM_BRIGHTNESS:
                    result = changeBrightness(task);
                    reportExec(result, "Brightness - custom");
                    break;

                case FULL_BRIGHTNESS:
                    result = changeBrightness(task);
                    reportExec(result, "Brightness - full");
                    break;

                case LAUNCH_APP:
                    result = launchApp(task);
                    reportExec(result, "Launch app");
                    break;

                case DIM_BRIGHTNESS:
                    result = changeBrightness(task);
                    reportExec(result, "Brightness - dim");
                    break;

                case SILENT_RINGTONE:
                    result = setSilentTone(RingtoneManager.TYPE_RINGTONE);
                    reportExec(result, "Ringtone - silent");
                    break;

                case SILENT_NOTIFICATION_TONE:
                    result = setSilentTone(RingtoneManager.TYPE_NOTIFICATION);
                    reportExec(result, "Notification - silent");
                    break;

                case MOBILE_DATA_ON:
                    result = switchMobileData(true);
                    reportExec(result, "Mobile data ON");
                    break;

                case MOBILE_DATA_OFF:
                    result = switchMobileData(false);
                    reportExec(result, "Mobile data OFF");
                    break;

                case SHOW_REMINDER:
                    result = showReminder(task);
                    reportExec(result, "Reminder");
                    break;

                case AUTO_SYNC_ON:
                    result = autoSync(true);
                    reportExec(result, "Auto-sync ON");
                    break;

                case AUTO_SYNC_OFF:
                    result = autoSync(false);
                    reportExec(result, "Auto-sync OFF");
                    break;

                case ROOT_AIRPLANE_MODE_ON:
                    result = airplaneMode(true);
                    reportExec(result, "Airplane Mode ON (root)");
                    break;

                case ROOT_AIRPLANE_MODE_OFF:
                    result = airplaneMode(false);
                    reportExec(result, "Airplane Mode OFF (root)");
                    break;
            }

            //do not show notification of a result if a reminder was displayed instead, because it
            //already looks like a notification. just without the text of an action
            if ((action_code != SHOW_REMINDER) && (result)) {

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean doShowNotification = preferences.getBoolean("notifications", false);

                //show a notification about the executed action
                if (doShowNotification) {
                    showNotification(action_code, task);
                }
            }


            //count the successfully executed tasks
            if (result) {
                ((GlobalSettings)getApplicationContext()).addSuccessfullTasks(1);
            }
        }
    }

    /**
     * Common base for the result, reminder and error notifications. Auto-cancel removes the
     * notification once it is tapped.
     */
    private NotificationCompat.Builder buildNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.mipmap.ic_stat_alarm);
        builder.setAutoCancel(true);

        return builder;
    }

    /**
     * Sends one analytics event per attempted action, labelled with the action's name. The event
     * action is "Action succeeded" or "Action failed".
     */
    private void reportExec(boolean success, String successName) {

        trackEvent("Background Service", success ? "Action succeeded" : "Action failed", successName);
    }

    /**
     * Any exception from ActionExecutioner is logged with the requested mode, tracked and shown to
     * the user. The method returns true only if the call returned normally.
     */
    private boolean setRingerMode(int mode) {

        boolean result = false;

        try {
            ActionExecutioner.setRingerMode(this, mode);
            result = true;
        } catch (Exception e) {

            final HashMap<String, Object> extras = new HashMap<>();
            extras.put("Ringer mode", "Ringer mode switching crashed. Mode: " + mode);

            Mint.logExceptionMap(extras, e);
            trackException(e, false);

            showErrorNotification(getResources().getString(R.string.error_failed_to_switch_ringer_mode));
        }

        return result;
    }

    /**
     * Changes the device-wide automatic sync switch. Any exception, including a missing
     * permission, is logged, tracked and shown, and yields false.
     */
    private boolean autoSync(boolean state) {

        boolean result = false;

        try {
            ContentResolver.setMasterSyncAutomatically(state);
            result = true;
        } catch (Exception e) {

            final HashMap<String, Object> extras = new HashMap<>();
            extras.put("Auto-sync", "Auto-sync switching crashed");

            Mint.logExceptionMap(extras, e);
            trackException(e, false);

            showErrorNotification(getResources().getString(R.string.error_failed_to_switch_auto_sync));
        }

        return result;
    }

    /**
     * The reminder text comes from task.parameters, with null treated as empty. The full text,
     * capped at 160 characters, travels in the intent for ReminderActivity, while the notification
     * title and ticker use a 30-character version. It returns true whenever it completes;
     * exceptions propagate.
     */
    private boolean showReminder(Task task) {

        //Get the reminder text
        String reminderString = task.parameters;

        if (reminderString == null)
            reminderString = "";

        // A 200-character reminder becomes its first 160 characters plus "...", 163 characters in
        // all. The short form then becomes 30 characters plus "...", 33 in all.
        if (reminderString.length() > 160) {
            reminderString = reminderString.substring(0, 160) + "...";
        }

        String reminderStringShort = reminderString;
        if (reminderStringShort.length() > 30) {
            reminderStringShort = reminderStringShort.substring(0, 30) + "...";
        }

        NotificationCompat.Builder builder = buildNotification();

        builder.setTicker(reminderStringShort);

        Intent reminderIntent = new Intent(this, ReminderActivity.class);
        reminderIntent.setAction("com.callerio.phone_schedule.BackgroundService.REMINDER_ACTION");
        reminderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //Put the reminder text into the intent
        Bundle extras = new Bundle();
        extras.putString("reminder_description", reminderString);
        reminderIntent.putExtras(extras);

        //Make the LED blink
        builder.setLights(Color.WHITE, 1000, 4000);
        // Only the default sound is taken from the system defaults. The LED pattern is 1000 ms on
        // and 4000 ms off.
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        //Finalize setup for the pending intent
        builder.setContentTitle(reminderStringShort);
        builder.setContentText(getResources().getString(R.string.show_reminder_content));

        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing pending
        // intent, so tapping opens the text of the most recent reminder.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0,
                reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 3 keeps reminders apart from result notifications (1) and error notifications (2). A
        // new reminder replaces the previous one.
        notificationManager.notify(3, builder.build());

        return true;
    }


    /**
     * Switches cellular data through non-public platform methods reached by reflection. A missing
     * method, a refused call or any other exception is logged, tracked and shown, and returns
     * false.
     */
    private boolean switchMobileData(boolean turnOn) {

        try {
            Method dataConnSwitchMethod;
            Class telephonyManagerClass;
            Object iTelephonyStub;
            Class iTelephonyClass;

            // From Gingerbread on, the hidden ConnectivityManager.setMobileDataEnabled(boolean) is
            // called. Older releases go through the ITelephony object returned by
            // TelephonyManager.getITelephony.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                ConnectivityManager connService = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

                Method setMobileDataMethod = connService.getClass().getDeclaredMethod("setMobileDataEnabled", boolean.class);
                setMobileDataMethod.setAccessible(true);
                setMobileDataMethod.invoke(connService, turnOn);

            } else {

                // The ITelephony route needs two reflective steps. First the private getITelephony
                // is invoked to get the stub; then its enable or disable method is looked up on
                // the stub's own runtime class.
                TelephonyManager telephonyService =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                Method getITelephonyMethod;
                telephonyManagerClass = telephonyService.getClass();

                getITelephonyMethod =
                        telephonyManagerClass.getDeclaredMethod("getITelephony");
                getITelephonyMethod.setAccessible(true);

                iTelephonyStub = getITelephonyMethod.invoke(telephonyService);
                iTelephonyClass = iTelephonyStub.getClass();

                if (turnOn) {

                    dataConnSwitchMethod = iTelephonyClass.getDeclaredMethod("enableDataConnectivity");
                } else {

                    dataConnSwitchMethod =
                            iTelephonyClass.getDeclaredMethod("disableDataConnectivity");
                }

                // setAccessible is required because the looked-up methods are not public API.
                // Without it, invoke can throw IllegalAccessException.
                dataConnSwitchMethod.setAccessible(true);
                dataConnSwitchMethod.invoke(iTelephonyStub);
            }
        } catch (Exception e) {

            final HashMap<String, Object> extras = new HashMap<>();
            extras.put("Mobile Data", "mobile data switching crashed");

            Mint.logExceptionMap(extras, e);
            trackException(e, false);

            showErrorNotification(getResources().getString(R.string.error_failed_to_switch_cellular_data));
            return false;
        }

        return true;
    }

    /**
     * Returns false after showing the ringtone error if the write throws. This path only logs the
     * exception and does not send it to trackException.
     */
    private boolean setSilentTone(int toneType) {

        try {
            // A null URI sets the default tone of this type to none, which makes it silent.
            RingtoneManager.setActualDefaultRingtoneUri(this, toneType, null);
            return true;
        } catch (Exception e) {

            showErrorNotification(getResources().getString(R.string.error_failed_to_switch_ringtone));
            Mint.logException(e);

            return false;
        }
    }

    /**
     * task.parameters names the app to start, and AppItem resolves it to a component. An empty
     * name, a failed lookup or a failed start each show an error and return false.
     */
    private boolean launchApp(Task task) {

        String fullAppName = task.parameters;

        Resources res = getResources();

        // A null or empty name fails before AppItem is built. The message then reports a missing
        // name rather than an invalid one.
        if ((fullAppName == null) || fullAppName.equals("")) {
            String message = res.getString(R.string.error_app_name_missing);
            showErrorNotification(message);

            return false;
        } else {

            try {
                AppItem appItem = new AppItem(this, fullAppName);

                Intent launchIntent = new Intent();
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The intent is the explicit launcher entry for the resolved component.
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                launchIntent.setComponent(appItem.componentName);

                startActivity(launchIntent);

            } catch (Exception e) {

                String message = String.format(res.getString(R.string.error_invalid_app),
                        task.parameters);
                showErrorNotification(message);

                return false;
            }
        }

        return true;
    }

    /**
     * Writes the brightness mode and level to system settings, then hands a 0–1 level to
     * applyBrightness. The helper's activity receives the level through the "brightness" extra. It
     * returns true once the writes succeed; an exception from a write or from parsing propagates
     * to executeTask's caller.
     */
    private boolean changeBrightness(Task task) {

        float brightness;
        int brightnessInt;

        int actionCode = task.action_code;

        switch (actionCode) {

            case AUTO_BRIGHTNESS:

                // Automatic mode writes no level. The value passed on is -1.0f, outside the 0–1
                // range the other cases use.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

                applyBrightness(-1.0f);

                break;

            case CUSTOM_BRIGHTNESS:

                // The cast to float happens before the division, so a parameter of 50 gives 0.5f
                // rather than integer 0. A null or non-numeric parameter throws here; the
                // exception is handled by the callers of executeTask.
                brightness = (float)Integer.parseInt(task.parameters) / 100;

                // A parameter of 50 gives 255 × 0.5 = 127.5, truncated to 127. A parameter of 3
                // gives 7.65, truncated to 7, and is then raised to the floor of 10.
                brightnessInt = (int) (255 * brightness);
                // The floor applies only to the stored setting. applyBrightness still receives the
                // unclamped fraction, 0.03 in the example above.
                if (brightnessInt < 10) {
                    brightnessInt = 10;
                }

                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        brightnessInt);

                applyBrightness(brightness);

                break;

            case DIM_BRIGHTNESS:

                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // Dimming stores level 1, below the floor of 10 that custom brightness enforces,
                // and passes 0.01f on.
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 1);
                applyBrightness(0.01f);

                break;

            case FULL_BRIGHTNESS:

                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // Full brightness uses the top of the 0–255 setting range and 1f for the applied
                // level.
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 255);

                applyBrightness(1f);

                break;
        }

        // Any action code outside the four brightness codes writes nothing and still returns true.
        return true;
    }

    /**
     * Starts DummyBrightnessActivity with the level in the "brightness" float extra. The activity
     * is started from the application context, so FLAG_ACTIVITY_NEW_TASK is needed.
     */
    private void applyBrightness(float brightness) {

        Intent dummyActivityIntent = new Intent(getBaseContext(), DummyBrightnessActivity.class);

        dummyActivityIntent.setAction("com.callerio.phone_schedule.BackgroundService.DUMMY_BRIGHTNESS_ACTIVITY");
        dummyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dummyActivityIntent.putExtra("brightness", brightness);

        getApplication().startActivity(dummyActivityIntent);
    }

    /**
     * Success means only that no exception was thrown. The boolean that setWifiEnabled returns is
     * not checked.
     */
    private boolean switchWiFi(boolean state) {

        try {

            WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);

            if (state) {
                wm.setWifiEnabled(true);
            } else {
                wm.setWifiEnabled(false);
            }
        } catch (Exception e) {

            showErrorNotification(getResources().getString(R.string.error_failed_to_switch_wifi));

            final HashMap<String, Object> extras = new HashMap<>();
            extras.put("WiFi", "wifi crashed");

            Mint.logExceptionMap(extras, e);
            trackException(e, false);

            return false;
        }

        return true;
    }

    private boolean switchBluetooth(boolean state) {

        try {
            // getDefaultAdapter returns null on a device without Bluetooth. The resulting
            // exception is caught below and reported as a Bluetooth failure. The return values of
            // enable and disable are ignored.
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (state) {
                ba.enable();
            } else {
                ba.disable();
            }
        } catch (Exception e) {

            showErrorNotification(getResources().getString(R.string.error_failed_to_switch_bluetooth));

            final HashMap<String, Object> extras = new HashMap<>();
            extras.put("Bluetooth", "bluetooth crashed");

            Mint.logExceptionMap(extras, e);
            trackException(e, false);

            return false;
        }

        return true;
    }

    /**
     * Sets the default tone of the given type to the URI the task resolves to. When no URI is
     * found, no setting is changed and false is returned. An exception from the write propagates.
     */
    private boolean changeRingtone(int ringtoneType, Task task) {

        boolean result = false;
        Uri ringtoneUri = task.getRingtoneUri();

        // A null URI has two causes. With no parameter nothing was chosen, which is only shown to
        // the user. With a parameter, the named tone could not be resolved, which is also logged
        // and tracked with the name.
        if (ringtoneUri == null) {

            Resources res = getResources();

            if (task.parameters == null || task.parameters.length() == 0) {

                String message = res.getString(R.string.error_no_ringtone_chosen);
                showErrorNotification(message);

            } else {

                String message = String.format(res.getString(R.string.error_change_to_different_ringtone), task.parameters);

                showErrorNotification(message);

                message = "Couldn't switch ringtone to " + task.parameters;

                Mint.logEvent(message);
                trackException(message, false);
            }

        } else {

            // The type argument selects which default changes: ringtone, notification or alarm
            // tone, depending on the action code.
            RingtoneManager.setActualDefaultRingtoneUri(this,
                    ringtoneType, ringtoneUri);
            result = true;

        }

        return result;
    }

    //change volume to any of the volume streams, except for the silent mode
    private boolean changeVolume(int stream, Task task) {

        boolean result = true;

        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Changing ring volume first sets the ringer to normal. The phone therefore leaves silent
        // or vibrate mode even if the parameter then fails to parse.
        if (stream == AudioManager.STREAM_RING) {
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }

        try {
            int newVol = Integer.parseInt(task.parameters);

            int maxVolumeAvailable = am.getStreamMaxVolume(stream);
            // The parameter is a percentage of the stream's maximum. 50 on a stream with maximum
            // 15 gives 0.5 × 15 = 7.5, truncated to 7.
            newVol = (int) ((float) newVol / 100 * maxVolumeAvailable);

            // FLAG_SHOW_UI shows the system volume panel as the change is made. Only
            // NumberFormatException is caught; Integer.parseInt(null) throws it too, so a missing
            // parameter returns false.
            am.setStreamVolume(stream, newVol, AudioManager.FLAG_SHOW_UI);
        } catch (NumberFormatException e) {
            showErrorNotification(getResources().getString(R.string.error_no_new_volume_value_specified));

            result = false;
        }

        return result;
    }

    /**
     * Writes the airplane-mode setting and broadcasts the change. From API 17 this is attempted
     * only when the user has marked the device as rooted; otherwise it shows the no-root error and
     * returns false. Any exception from the write propagates to executeTask's caller.
     */
    private boolean airplaneMode(boolean state) {

        boolean result = false;

        // Below API 17 the root flag is never consulted and the write is tried directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            boolean deviceIsRooted = preferences.getBoolean("device_is_rooted", false);

            //don't even try to switch airplane mode for devices with API 17 or higher,
            //unless user enabled the root mode explicitly
            if (!deviceIsRooted) {

                showErrorNotification(getResources().getString(R.string.error_device_has_no_root));
                return false;

            }
        }

        //if device has API lower than 17, or if DeviceIsRooted == true, try to switch Airplane mode anyway;
        //from API 17 the setting is in the global table
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17 the setting is stored in Settings.Global; earlier releases use
            // Settings.System.
            Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, state ? 1 : 0);
        } else {
            Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, state ? 1 : 0);
        }

        // The broadcast carries the new state in the "state" extra, so listeners see the change
        // made by the settings write above.
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", state);

        sendBroadcast(intent);

        return true;
    }

    //general-purpose notification for error handling
    private void showErrorNotification(String contentText) {

        NotificationCompat.Builder builder = buildNotification();

        builder.setTicker(getResources().getString(R.string.error_notification_title));

        builder.setContentTitle(getString(R.string.execution_failed));
        builder.setContentText(getString(R.string.tap_here_to_report));

        Intent crashIntent = new Intent(this, CrashActivity.class);
        crashIntent.setAction("com.callerio.phone_schedule.BackgroundService.CRASH_OCCURED");
        crashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        crashIntent.putExtra("crash_description", contentText);

        // Request code 0 with FLAG_UPDATE_CURRENT updates the existing pending intent's extras, so
        // the latest error's description is the one CrashActivity receives.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0,
                crashIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 means each new error replaces the previous error notification.
        notificationManager.notify(2, builder.build());
    }

    private void showNotification(int actionCode, Task task) {

        showOldNotification(actionCode, task);
    }

    private void showOldNotification(int actionCode, Task task) {

        Resources res = getResources();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The action code indexes this array directly. Every code that can reach here needs an
        // entry at that position, or the lookup throws.
        CharSequence tickerText = GlobalSettings.getActionCodeNotifications()[actionCode];

        NotificationCompat.Builder builder = buildNotification();

        builder.setTicker(tickerText);

        CharSequence contentText = contentTextForOldNotification(actionCode, task, tickerText);

        builder.setContentTitle(res.getString(R.string.app_name));
        builder.setContentText(contentText);

        PendingIntent contentIntent = PendingIntent.getService(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // Id 1 means each result notification replaces the one before it.
        notificationManager.notify(1, builder.build());
    }

    //Prepares the text of the notification depending on which action was executed
    private CharSequence contentTextForOldNotification(int actionCode, Task task, CharSequence tickerText) {

        CharSequence contentText = tickerText;

        // The ticker text is extended per action. A ringtone change gives "<ticker>: '<tone
        // name>'", a 70 percent volume or custom brightness gives "<ticker>: 70%", and an app
        // launch gives "<ticker> '<app label>'". Other codes use the ticker text unchanged.
        switch (actionCode){
            case CHANGE_RINGTONE:
            case CHANGE_NOTIFICATION_TONE:
            case CHANGE_ALARM_TONE:

                //show Ringtone name in the notification
                contentText = contentText + ": '" + task.getRingtoneName(this) + "'";
                break;

            case CHANGE_MEDIA_VOLUME:
            case CHANGE_ALARM_VOLUME:
            case CHANGE_RING_VOLUME:
            case CHANGE_NOTIFICATION_VOLUME:
            case CUSTOM_BRIGHTNESS:

                //add "<parameter>%" to some action notifications
                contentText = contentText + ": " + task.parameters + "%";
                break;

            case LAUNCH_APP:

                CharSequence appLabel;
                try {

                    //load application's label just to show it in notification
                    AppItem appItem = new AppItem(this, task.parameters);
                    appLabel = appItem.label;
                } catch (Exception e) {

                    appLabel = getString(R.string.error_null_string);
                }

                contentText = contentText + " '" + appLabel + "'";
                break;
        }

        return contentText;
    }

    /**
     * Finds the earliest task time still remaining today, measured from the current hour and
     * minute. It then hands that time to setTasksOnSuchTime, which loads every task at that time.
     * The cursor is used without a null check.
     */
    private void scheduleEarliestTodayTask(){

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int today = cal.get(Calendar.DAY_OF_WEEK);

        //Get a single closest task that should be run today
        Cursor c = Tasks.getEarliestRemainingTaskCursor(this, today, hour, minute);

        // With no task left today, the task alarm set before is cancelled (its task may have been
        // switched off, deleted or moved) and the only alarm set here is the midnight one, which
        // recomputes the schedule for the new day.
        if (c.moveToFirst()) {

            // Column 3 holds the task time in minutes since midnight. 1,410 splits into 23:30.
            int timeBundle = c.getInt(3);
            int taskHour = timeBundle / MINUTES_IN_HOUR;
            int taskMinute = timeBundle % MINUTES_IN_HOUR;

            // While tasks remain today, no midnight alarm is set here. The task alarm's own run
            // calls this method again, and the last run of the day reaches the midnight branch.
            setTasksOnSuchTime(today, taskHour, taskMinute);

        } else {

            ((AlarmManager)getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(getApplicationContext(), 1,
                    new Intent("com.callerio.phone_schedule.BackgroundService.TASKS_ALARM_RECEIVER"), PendingIntent.FLAG_UPDATE_CURRENT));
            // The cancel just before this line matches the pending task alarm by action and
            // request code 1. PendingIntent matching ignores extras, so the stored ids do not need
            // to be rebuilt.
            scheduleMidnightAlarm();
        }
        c.close();
    }

    /**
     * Sets a broadcast alarm for 00:00:00 of the next day under request code 1. Its action differs
     * from the task alarm's, so the two are separate pending intents.
     */
    private void scheduleMidnightAlarm() {

        //No tasks were scheduled for today. Set an alarm for midnight to recalculate the next task to run
        Intent intent = new Intent("com.callerio.phone_schedule.BackgroundService.MIDNIGHT_ALARM_RECEIVER");

        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so 31 December becomes 1 January.
        // Milliseconds are not cleared, so the alarm falls within the first second after midnight.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        final int REQUEST_CODE = 1;

        setAlarm(cal, intent, REQUEST_CODE);
    }

    private void executeMidnightTasks() {

        // The day is read when this method runs. Called from the midnight alarm, that is the day
        // that has just begun.
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // Tasks at 00:00 today are run here directly from the midnight alarm, before the next
        // alarm is computed. A failing task is reported, as processTaskAlarm does, and the loop
        // goes on with the next one.
        Cursor c = Tasks.getAllActiveTasksOnTime(this, dayOfWeek, 0, 0);

        if (c.moveToFirst()) {

            do {

                Task task = new Task(c);
                try {
                    executeTask(task);
                } catch (Exception e) {

                    showErrorNotification(getResources().getString(R.string.error_failed_to_execute));

                    final HashMap<String, Object> exceptionDesc = new HashMap<>();
                    exceptionDesc.put("Task Execution", "BackgroundService.executeMidnightTasks - couldn't execute task");
                    Mint.logExceptionMap(exceptionDesc, e);

                    trackException(e, false);
                }

            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Packs the ids of every active task at the given day and time into one broadcast intent and
     * sets one alarm for it today. The task ids go in the indexed ALARM_TASK_ID keys that
     * processTaskAlarm reads back. If no task matches, no alarm is set and any earlier one is left
     * as it was.
     */
    private void setTasksOnSuchTime(int inputDayOfWeek, int inputHourOfDay, int inputMinute) {

        int dbID;
        int numberOfTasks = 0;

        Calendar cal = Calendar.getInstance();

        //Get all tasks that were scheduled on such time
        Cursor c = Tasks.getAllActiveTasksOnTime(this, inputDayOfWeek, inputHourOfDay, inputMinute);

        Intent intent = new Intent("com.callerio.phone_schedule.BackgroundService.TASKS_ALARM_RECEIVER");

        if (c.moveToFirst()) {

            do {

                // Ids are stored in cursor order. With ids 4 and 9 the intent gets ALARM_TASK_ID0
                // = 4 and ALARM_TASK_ID1 = 9.
                dbID = c.getInt(ALARM_ID_COLUMN_NUM);

                //each intent extra will have this format:
                // key: ALARM_TASK_ID + numberOfTasks,
                // value: dbID
                intent.putExtra(ALARM_TASK_ID + numberOfTasks, dbID);
                numberOfTasks++;

            } while (c.moveToNext());

            // The date stays today, seconds become 0 and milliseconds keep their current value.
            cal.set(Calendar.HOUR_OF_DAY, inputHourOfDay);
            cal.set(Calendar.MINUTE, inputMinute);
            cal.set(Calendar.SECOND, 0);

            // This shares request code 1 and the action with the cancel in
            // scheduleEarliestTodayTask. FLAG_UPDATE_CURRENT therefore replaces the pending task
            // alarm and its extras instead of creating a second one.
            final int REQUEST_CODE = 1;

            // The count is written after the loop. With ids 4 and 9 it is 2, which bounds the keys
            // processTaskAlarm reads.
            intent.putExtra(ALARMS_NUMBER, numberOfTasks);
            intent.putExtra(ALARM_MESSAGE, "This is an alarm");

            setAlarm(cal, intent, REQUEST_CODE);
        }
        c.close();
    }

    /**
     * Every alarm in this service goes through here as a broadcast PendingIntent.
     * FLAG_UPDATE_CURRENT makes a repeat call with the same action and request code update the
     * existing pending intent.
     */
    private void setAlarm(Calendar cal, Intent intent, final int requestCode) {

        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(),
                requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
        // Setting an alarm for the same PendingIntent replaces the earlier one.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

}
