/*
 * Tests task scheduling end to end: tasks are stored through Host, the services they start are
 * run, and the alarms they set are found by the action of their saved intent. Host.fire then sends
 * an alarm as the system would, and the checks read device state from the shadow system services
 * and from preferences. Task times come from Host.minutesFromNow, so a task wanted later today is
 * still ahead when the service runs. Some tests set preference keys directly to steer the pause,
 * resume and rating logic.
 */
package com.callerio.phone_schedule;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.callerio.phone_schedule.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {

	/**
	 * Starts every receiver action and every alarm extra the service uses.
	 */
	private static final String PREFIX = "com.callerio.phone_schedule.BackgroundService.";

	@Rule
	public final Host host = new Host();

	private AudioManager audio() {
		return (AudioManager) host.app().getSystemService(Context.AUDIO_SERVICE);
	}

	/** The alarm set for a receiver action, or null. */
	private ScheduledAlarm alarm(String action) {
		// Returns the first alarm whose saved intent has the action, or null. Tests use null to
		// show an alarm was never set or was cancelled.
		for (ScheduledAlarm alarm : host.alarms()) {
			if ((PREFIX + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Drops seconds and milliseconds: 10:05:37.412 becomes 10:05:00.000.
	 */
	private static long minuteOf(Calendar time) {
		Calendar minute = (Calendar) time.clone();
		minute.set(Calendar.SECOND, 0);
		minute.set(Calendar.MILLISECOND, 0);
		return minute.getTimeInMillis();
	}

	@Test
	public void savedTasksSetOneAlarmForTheEarliestTaskLeftToday() throws Exception {
		// Three minutes ahead, so the task one minute before it is still ahead too.
		Calendar soon = Host.minutesFromNow(3);
		Calendar sooner = (Calendar) soon.clone();
		sooner.add(Calendar.MINUTE, -1);
		Calendar later = (Calendar) soon.clone();
		later.add(Calendar.MINUTE, 1);
		int first = host.addTask(2, soon, null);
		host.addTask(1, later, null);
		int second = host.addTask(0, soon, null);
		// The earliest task is switched off, so it must not decide the alarm.
		Task disabled = new Task(Host.stored(host.addTask(0, sooner, null)));
		disabled.state = false;
		Tasks.updateTask(host.app(), disabled);
		// Runs the services queued by the adds and the update.
		host.runServices();

		ScheduledAlarm alarm = alarm("TASKS_ALARM_RECEIVER");
		// Dividing and multiplying by 1000 drops the milliseconds, for example 1,234,567 becomes
		// 1,234,000; the alarm lands on the task's whole minute.
		assertEquals(minuteOf(soon), alarm.triggerAtTime / 1000 * 1000);
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		// Both tasks at the earliest minute travel in the one alarm, numbered in the order they
		// were added. The task one minute later is left out.
		assertEquals(2, sent.getIntExtra(PREFIX + "ALARMS_NUMBER", 0));
		assertEquals(first, sent.getIntExtra(PREFIX + "ALARM_TASK_ID0", 0));
		assertEquals(second, sent.getIntExtra(PREFIX + "ALARM_TASK_ID1", 0));
		// Setting the alarm runs nothing yet, so the ringer is untouched.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
	}

	@Test
	public void withNoTaskLeftTodayTheMidnightAlarmIsSet() throws Exception {
		// A task at the current minute counts as passed, so no task alarm is set and the next
		// check is 00:00 tomorrow.
		Calendar past = Host.minutesFromNow(0);
		host.addTask(2, past, null);
		host.runServices();

		assertNull(alarm("TASKS_ALARM_RECEIVER"));
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DAY_OF_YEAR, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		assertEquals(minuteOf(midnight), alarm("MIDNIGHT_ALARM_RECEIVER").triggerAtTime / 1000 * 1000);
	}

	@Test
	public void firedAlarmRunsEachTaskAndCountsSuccesses() throws Exception {
		// With notifications on, a run that succeeds posts notification 1.
		host.prefs().edit().putBoolean("notifications", true).commit();
		ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Main");
		// A launchable activity is registered, and the action-19 task names it as package/class.
		shadowOf(host.app().getPackageManager()).addActivityIfNotPresent(clock);
		Calendar soon = Host.minutesFromNow(2);
		// A ringtone is set so the test can see a task clear it.
		Settings.System.putString(host.app().getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");
		// All nine tasks share one minute, so one alarm runs them all.
		for (int action : new int[]{2, 3, 5, 21, 26}) {
			host.addTask(action, soon, null);
		}
		host.addTask(10, soon, "50");
		host.addTask(17, soon, "50");
		host.addTask(19, soon, clock.getPackageName() + "/" + clock.getClassName());
		host.addTask(25, soon, "Call home");
		host.runServices();

		host.fire(alarm("TASKS_ALARM_RECEIVER"));

		// The wake lock taken for the alarm is let go once the work is done.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
		int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The "50" parameter means half of the maximum: a maximum of 15 gives (int) 7.5 = 7.
		assertEquals((int) (0.5f * max), audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(((WifiManager) host.app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertNull(Settings.System.getString(host.app().getContentResolver(), Settings.System.RINGTONE));
		// System brightness runs from 0 to 255, and half of it is (int) 127.5 = 127.
		assertEquals(127, Settings.System.getInt(host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		List<Intent> started = new ArrayList<Intent>();
		Intent intent;
		// Drains every started activity in order.
		while ((intent = shadowOf(host.app()).getNextStartedActivity()) != null) {
			started.add(intent);
		}
		// The launched app comes first, then the window that makes the brightness take effect.
		assertEquals(clock, started.get(0).getComponent());
		assertEquals(DummyBrightnessActivity.class.getName(), started.get(1).getComponent().getClassName());
		assertEquals(0.5f, started.get(1).getFloatExtra("brightness", 0), 0);
		// Notification 3 is the reminder; tapping it opens ReminderActivity with the task's text.
		Intent reminder = shadowOf(host.notification(3).contentIntent).getSavedIntent();
		assertEquals(ReminderActivity.class.getName(), reminder.getComponent().getClassName());
		assertEquals("Call home", reminder.getStringExtra("reminder_description"));
		assertTrue(host.notification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Launched"));
		// All nine tasks succeeded and were counted.
		assertEquals(9, host.prefs().getLong("number of tasks executed", 0));
	}

	/** A task with no parameter, run when its alarm fires. */
	private void runAtItsAlarm(int action) throws Exception {
		// Null parameters, so a task that needs a value fails.
		host.addTask(action, Host.minutesFromNow(2), null);
		host.runServices();
		host.fire(alarm("TASKS_ALARM_RECEIVER"));
	}

	@Test
	public void failedTaskPostsErrorNotificationOpeningCrashScreen() throws Exception {
		// Task 9 without a value fails, so notification 2 opens CrashActivity with the reason, and
		// nothing is counted.
		runAtItsAlarm(9);

		Intent crash = shadowOf(host.notification(2).contentIntent).getSavedIntent();
		assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
		assertEquals(host.app().getString(R.string.error_no_new_volume_value_specified), crash.getStringExtra("crash_description"));
		assertEquals(0, host.prefs().getLong("number of tasks executed", 0));
	}

	@Test
	public void airplaneModeRunsOnlyOnADeviceMarkedRooted() throws Exception {
		runAtItsAlarm(28);
		assertEquals(host.app().getString(R.string.error_device_has_no_root),
				shadowOf(host.notification(2).contentIntent).getSavedIntent().getStringExtra("crash_description"));

		// Once the device is flagged as rooted, the same alarm, fired again, succeeds.
		host.prefs().edit().putBoolean("device_is_rooted", true).commit();
		host.fire(alarm("TASKS_ALARM_RECEIVER"));
		assertEquals(1, host.prefs().getLong("number of tasks executed", 0));
		assertEquals(1, Settings.Global.getInt(host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
	}

	@Test
	public void switchedOffLastTaskOfTheDayLosesItsAlarm() throws Exception {
		// Set before the app starts, so its alarm exists before the switch is clicked.
		host.addTask(2, Host.minutesFromNow(2), null);
		MainActivity main = host.start();
		host.runServices();
		assertNotNull(alarm("TASKS_ALARM_RECEIVER"));

		// Unticking the row's checkbox switches the only task off. The rescheduling that follows
		// finds nothing left today and falls back to midnight.
		click(Host.row(main, 0).findViewById(R.id.checkbox));
		host.runServices();
		assertNull(alarm("TASKS_ALARM_RECEIVER"));
		assertNotNull(alarm("MIDNIGHT_ALARM_RECEIVER"));
	}

	/** Starts the app and pauses the tasks from the menu, ticking one choice of the dialog. */
	private MainActivity pauseWith(int choice) throws Exception {
		MainActivity main = host.start();
		// Runs the services queued at start, so the task alarm exists before the pause.
		host.runServices();
		pause(main, choice);
		return main;
	}

	/** Pauses the tasks from the menu, flipping one choice of the dialog. */
	private void pause(MainActivity main, int choice) {
		// Menu item 2 opens the pause dialog while tasks run; the tests click it again to resume.
		shadowOf(main).clickMenuItem(2);
		idleMainLooper();
		PauseTasksDialog pause = (PauseTasksDialog) ShadowDialog.getLatestDialog();
		// Clicking the checkbox flips the choice; it is not a plain tick.
		click(((SummaryView) pause.findViewById(choice)).getCheckboxView());
		click(pause.findViewById(R.id.button_OK));
	}

	@Test
	public void pausedTasksAreRecordedAndRunOnResume() throws Exception {
		int id = host.addTask(2, Host.minutesFromNow(2), null);
		MainActivity main = pauseWith(R.id.summary_execute_skipped_tasks);
		// The pause is kept in the "scheduling_enabled" preference.
		assertFalse(host.prefs().getBoolean("scheduling_enabled", true));
		View banner = main.findViewById(R.id.scheduling_disabled);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// A task alarm during the pause does not run the task (the ringer stays normal); its id is
		// recorded instead.
		host.fire(alarm("TASKS_ALARM_RECEIVER"));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
		assertEquals(Arrays.asList(id), ((GlobalSettings) host.app()).getSkippedTasks());

		// Resuming runs the recorded task, because skipped tasks were asked for: task 2 leaves the
		// ringer on vibrate.
		shadowOf(main).clickMenuItem(2);
		host.runServices();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
		assertTrue(((GlobalSettings) host.app()).getSkippedTasks().isEmpty());
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void resumePassesOverASkippedTaskDeletedDuringThePause() throws Exception {
		// Both tasks fall on the same minute, so both are recorded; the first is then deleted.
		int deleted = host.addTask(0, Host.minutesFromNow(2), null);
		host.addTask(2, Host.minutesFromNow(2), null);
		MainActivity main = pauseWith(R.id.summary_execute_skipped_tasks);
		host.fire(alarm("TASKS_ALARM_RECEIVER"));
		assertEquals(2, ((GlobalSettings) host.app()).getSkippedTasks().size());
		// The list order is not fixed here, so the row is picked by its id.
		Host.tapRow(main, Host.taskList(main).getListView().getAdapter().getItemId(0) == deleted ? 0 : 1);
		click(main.findViewById(R.id.button_remove));

		shadowOf(main).clickMenuItem(2);
		host.runServices();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
		// Only the remaining task runs and is counted; the deleted id is dropped without error.
		assertEquals(1, host.prefs().getLong("number of tasks executed", 0));
		assertTrue(((GlobalSettings) host.app()).getSkippedTasks().isEmpty());
	}

	@Test
	public void pauseWithoutAutoResumeCancelsTheResumeAlarmOfAnEarlierPause() throws Exception {
		MainActivity main = pauseWith(R.id.summary_autoresume);
		// Ticking auto-resume sets an alarm for the resume.
		assertNotNull(alarm("RESUME_TASKS_RECEIVER"));
		shadowOf(main).clickMenuItem(2);
		host.runServices();

		// The dialog still has auto-resume ticked from the first pause, so this click unticks it,
		// and the old resume alarm must go.
		pause(main, R.id.summary_autoresume);
		assertFalse(host.prefs().getBoolean("scheduling_enabled", true));
		assertNull(alarm("RESUME_TASKS_RECEIVER"));
	}

	@Test
	public void autoResumeAlarmResumesWithoutSkippedTasksWhenNotAsked() throws Exception {
		host.addTask(2, Host.minutesFromNow(2), null);
		pauseWith(R.id.summary_autoresume);
		// Skipped tasks were not asked for, so nothing is recorded.
		host.fire(alarm("TASKS_ALARM_RECEIVER"));
		assertTrue(((GlobalSettings) host.app()).getSkippedTasks().isEmpty());

		ScheduledAlarm resume = alarm("RESUME_TASKS_RECEIVER");
		// The resume alarm is set for exactly the time stored in preferences.
		assertEquals(host.prefs().getLong("pause_tasks_resume_time", 0), resume.triggerAtTime);
		host.fire(resume);
		assertTrue(host.prefs().getBoolean("scheduling_enabled", false));
		// Resuming neither records nor runs the skipped task, so the ringer stays normal.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
	}

	@Test
	public void timeChangeReschedules() throws Exception {
		host.addTask(2, Host.minutesFromNow(2), null);
		// Discards the services the add started, without running them, so no alarm exists yet.
		while (shadowOf(host.app()).getNextStartedService() != null) {
			// not run: only the time change is to set the alarm
		}
		assertNull(alarm("TASKS_ALARM_RECEIVER"));

		// A time zone change alone must make the service set the alarm again.
		host.app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		host.runServices();
		assertNotNull(alarm("TASKS_ALARM_RECEIVER"));
	}

	@Test
	public void midnightRunsMidnightTasksAndSetsTheRateAlarm() throws Exception {
		// Rating conditions nearly met: the store is present, 9 successes are counted, and the
		// prompt has never been shown.
		host.prefs().edit().putBoolean("google_market_present", true).putBoolean("never_show_rate_dialog", false)
				.putLong("number of tasks executed", 9).putLong("last_time_rate_dialog_was_shown", 0).commit();
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		host.addTask(0, midnight, null);
		// Task 0 succeeds (silent ringer) and task 17 fails without a value, so the count reaches
		// 10 and the rate alarm is set.
		host.addTask(17, midnight, null);
		host.runServices();

		host.fire(alarm("MIDNIGHT_ALARM_RECEIVER"));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
		assertEquals(host.app().getString(R.string.error_failed_to_execute),
				shadowOf(host.notification(2).contentIntent).getSavedIntent().getStringExtra("crash_description"));
		ScheduledAlarm rate = alarm("PLEASE_RATE_ACTION");
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 30);
		// Dividing and multiplying by 60000 drops seconds and milliseconds; the rate alarm is at
		// 12:30 today.
		assertEquals(minuteOf(noon), rate.triggerAtTime / 60000 * 60000);

		// The receiver starts PleaseRateService, which posts notification 3 opening
		// PleaseRateActivity.
		host.fire(rate);
		Intent opens = shadowOf(host.notification(3).contentIntent).getSavedIntent();
		assertEquals(PleaseRateActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void rateAlarmNeedsTenSuccessesThreeDaysAndFewerThanThreeShowings() throws Exception {
		host.prefs().edit().putBoolean("google_market_present", true).putBoolean("never_show_rate_dialog", false).commit();
		// Gives the service a midnight alarm that each check can fire.
		host.addTask(2, Calendar.getInstance(), null);
		host.runServices();

		// Each case misses one condition: 9 successes, then a showing one day ago, then 3
		// showings; the last also sets "never_show_rate_dialog".
		midnightWith(9, 0, 0);
		assertNull(alarm("PLEASE_RATE_ACTION"));
		midnightWith(10, System.currentTimeMillis() - 24 * 3600 * 1000L, 0);
		assertNull(alarm("PLEASE_RATE_ACTION"));
		midnightWith(10, 0, 3);
		assertNull(alarm("PLEASE_RATE_ACTION"));
		assertTrue(host.prefs().getBoolean("never_show_rate_dialog", false));
	}

	/**
	 * Writes the three rating preferences, then fires the midnight alarm, which is looked up anew
	 * on each call.
	 */
	private void midnightWith(long successes, long lastShown, int timesShown) throws Exception {
		host.prefs().edit().putLong("number of tasks executed", successes).putLong("last_time_rate_dialog_was_shown", lastShown)
				.putInt("how_many_times_rate_dialog_was_shown", timesShown).commit();
		host.fire(alarm("MIDNIGHT_ALARM_RECEIVER"));
	}
}
