/*
 * Tests the screens that a fired task's notification, the rate prompt and the brightness helper
 * open, all driven through the shared Host rule. Each test builds the activity under Robolectric,
 * clicks its buttons and checks three things: text on screen, started intents and stored
 * preferences. Several screens finish only after a short delay, so the tests advance the main
 * looper clock to see them close.
 */
package com.callerio.phone_schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

import static com.callerio.phone_schedule.Host.click;
import static com.callerio.phone_schedule.Host.dialog;
import static com.callerio.phone_schedule.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The screens that notifications and tasks open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public final Host host = new Host();

	/** Runs one task at its alarm and opens what the given notification opens. */
	private <T extends Activity> T runAndOpen(int action, String parameters, int notification, Class<T> screen)
			throws Exception {
		// The task is set two minutes ahead, so nothing runs until its alarm is fired by hand
		// below.
		host.addTask(action, Host.minutesFromNow(2), parameters);
		host.runServices();
		// Only alarms whose saved intent action ends with TASKS_ALARM_RECEIVER are fired, so any
		// other alarm the services set stays untouched.
		for (ScheduledAlarm alarm : host.alarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("TASKS_ALARM_RECEIVER")) {
				host.fire(alarm);
			}
		}
		// The content intent of the posted notification is read back and used to start the screen,
		// just as tapping the notification would.
		Intent intent = shadowOf(host.notification(notification).contentIntent).getSavedIntent();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Moves the main looper clock forward 200 ms so that work posted with a delay runs;
	 * idleMainLooper alone would run only what is already due.
	 */
	private static void after200ms() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void reminderNotificationOpensReminderWithItsText() throws Exception {
		// The task gets "Call home" as its parameters, and notification 3 must open a
		// ReminderActivity that shows exactly that text.
		ReminderActivity reminder = runAndOpen(25, "Call home", 3, ReminderActivity.class);

		assertEquals("Call home", text(reminder.getWindow().getDecorView(), R.id.reminder_text));
		click(reminder.findViewById(R.id.button_ok));
		assertTrue(reminder.isFinishing());
	}

	@Test
	public void errorNotificationOpensCrashScreenWithFeedbackAndClose() throws Exception {
		// The task has empty parameters, and the test expects notification 2, whose screen shows
		// the error_app_name_missing text.
		CrashActivity crash = runAndOpen(19, "", 2, CrashActivity.class);
		assertEquals(host.app().getString(R.string.error_app_name_missing),
				text(crash.getWindow().getDecorView(), R.id.activity_crashed_description));

		click(crash.findViewById(R.id.activity_crashed_feedback));
		Intent email = shadowOf(crash).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[]{host.app().getString(R.string.feedback_email_address)},
				email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Sending feedback closes the crash screen only after a delay, so it is still open right
		// after the click and finishing once 200 ms have passed.
		assertFalse(crash.isFinishing());
		after200ms();
		assertTrue(crash.isFinishing());

		// A fresh CrashActivity with no intent is enough to check that the close button finishes
		// it at once.
		crash = Robolectric.buildActivity(CrashActivity.class).setup().get();
		click(crash.findViewById(R.id.activity_crashed_close));
		assertTrue(crash.isFinishing());
	}

	@Test
	public void crashScreenWithoutMailAppSaysSo() {
		// With checkActivities on, starting an intent that no installed activity handles throws,
		// which stands in for a device with no mail app.
		shadowOf(host.app()).checkActivities(true);
		CrashActivity crash = Robolectric.buildActivity(CrashActivity.class).setup().get();
		click(crash.findViewById(R.id.activity_crashed_feedback));

		assertEquals(host.app().getString(R.string.no_mail_apps_available), shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(crash.isFinishing());
	}

	@Test
	public void rateScreenButtons() {
		// The flag is cleared first so that each later assertion shows a button's effect on it.
		host.prefs().edit().putBoolean("never_show_rate_dialog", false).commit();
		PleaseRateActivity rate = Robolectric.buildActivity(PleaseRateActivity.class).setup().get();
		// Creating the screen alone stores a show time above zero.
		assertTrue(host.prefs().getLong("last_time_rate_dialog_was_shown", 0) > 0);
		click(rate.findViewById(R.id.button_later));
		assertTrue(rate.isFinishing());
		assertFalse(host.prefs().getBoolean("never_show_rate_dialog", false));

		rate = Robolectric.buildActivity(PleaseRateActivity.class).setup().get();
		// OK opens the market page for this package and sets the never flag before the delayed
		// finish.
		click(rate.findViewById(R.id.button_OK));
		assertEquals("market://details?id=com.callerio.phone_schedule",
				shadowOf(rate).getNextStartedActivity().getDataString());
		assertTrue(host.prefs().getBoolean("never_show_rate_dialog", false));
		after200ms();
		assertTrue(rate.isFinishing());

		// The flag is cleared again so that the never button is seen setting it on its own.
		host.prefs().edit().putBoolean("never_show_rate_dialog", false).commit();
		rate = Robolectric.buildActivity(PleaseRateActivity.class).setup().get();
		click(rate.findViewById(R.id.button_never));
		assertTrue(rate.isFinishing());
		assertTrue(host.prefs().getBoolean("never_show_rate_dialog", false));
	}

	@Test
	public void rateNotificationIsNotPostedOnceTurnedOff() {
		// With the market present but the prompt turned off, the broadcast must post no
		// notification 3, yet the shown-count still becomes 1.
		host.prefs().edit().putBoolean("google_market_present", true).putBoolean("never_show_rate_dialog", true).commit();
		host.app().sendBroadcast(new Intent("com.callerio.phone_schedule.BackgroundService.PLEASE_RATE_ACTION"));
		host.runServices();

		assertNull(host.notification(3));
		assertEquals(1, host.prefs().getInt("how_many_times_rate_dialog_was_shown", 0));
	}

	@Test
	public void brightnessScreenAppliesItsExtraAndCloses() {
		Intent intent = new Intent(host.app(), DummyBrightnessActivity.class).putExtra("brightness", 0.3f);
		DummyBrightnessActivity screen = Robolectric.buildActivity(DummyBrightnessActivity.class, intent).setup().get();

		// The float extra 0.3 must reach the window's screenBrightness exactly; the delta is 0.
		assertEquals(0.3f, screen.getWindow().getAttributes().screenBrightness, 0);
		// Running only the tasks that are already due leaves the screen open, so its finish must
		// be posted with a delay that after200ms then covers.
		idleMainLooper();
		assertFalse(screen.isFinishing());
		after200ms();
		assertTrue(screen.isFinishing());
	}
}
