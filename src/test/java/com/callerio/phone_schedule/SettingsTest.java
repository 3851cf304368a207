/*
 * Tests that choices made in the Settings screen change the task list, and it also tests the About
 * dialog opened from the main menu. A test builds MainActivity through its controller and opens
 * Settings from menu item 4, building SettingsActivity from the intent that was captured. The
 * list's activity is paused and stopped while Settings is open, then restarted and resumed on
 * leaving, and each test checks the list after that return.
 */
package com.callerio.phone_schedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;

import com.callerio.phone_schedule.fragments.SettingsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.callerio.phone_schedule.Host.choose;
import static com.callerio.phone_schedule.Host.click;
import static com.callerio.phone_schedule.Host.dialog;
import static com.callerio.phone_schedule.Host.row;
import static com.callerio.phone_schedule.Host.tap;
import static com.callerio.phone_schedule.Host.text;
import static com.callerio.phone_schedule.Host.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public final Host host = new Host();

	/**
	 * Kept between helpers so that leave can restart and resume the same list activity that
	 * openSettings stopped.
	 */
	private ActivityController<MainActivity> main;

	private MainActivity start() throws Exception {
		// Called before the activity is built, so the state it sets is in place when MainActivity
		// is created.
		host.agreed();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		waitForList(main.get());
		return main.get();
	}

	/** Opens Settings from the menu; the list's screen stops while Settings covers it. */
	private SettingsFragment openSettings() {
		// Robolectric records the intent that menu item 4 starts but launches nothing, so the
		// Settings activity is built from that intent by hand.
		shadowOf(main.get()).clickMenuItem(4);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Pausing and stopping the list mirrors Settings covering it, so the restart in leave runs
		// the same lifecycle path as on a device.
		main.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Leaves Settings by its up arrow and comes back to the list. */
	private void leave(SettingsFragment settings) throws Exception {
		// The up arrow must finish Settings; after that the list activity is brought back and its
		// reload is awaited.
		shadowOf(settings.getActivity()).clickMenuItem(android.R.id.home);
		assertTrue(settings.getActivity().isFinishing());
		main.restart().resume();
		waitForList(main.get());
	}

	/**
	 * Only the hour is set; date, minute and seconds stay as they are now, so tasks made with
	 * at(8) and at(12) differ by four hours.
	 */
	private static Calendar at(int hour) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hour);
		return time;
	}

	@Test
	public void sortingChosenInSettingsReordersTheList() throws Exception {
		host.addTask(25, at(8), "early");
		host.addTask(25, at(12), "late");
		start();
		assertEquals("early", text(row(main.get(), 0), R.id.task_description));

		SettingsFragment settings = openSettings();
		// Tapping the preference opens its choice dialog, and choose(1) picks its second entry,
		// which the summary shows as "Descending".
		tap(settings, "sorting_ascending");
		choose(1);
		assertEquals("Descending", settings.findPreference("sorting_ascending").getSummary());
		leave(settings);

		// On return the list is in descending order, so the noon task now comes before the 8
		// o'clock one.
		assertEquals("late", text(row(main.get(), 0), R.id.task_description));
	}

	@Test
	public void hidingIconsAndAddButtonTakeEffect() throws Exception {
		host.addTask(2, at(8), null);
		start();
		SettingsFragment settings = openSettings();
		tap(settings, "hide_task_icons");
		tap(settings, "hide_add_task_button");
		leave(settings);

		// Both checkboxes take effect only once the list is shown again: the add button and the
		// row's icon are both gone.
		assertEquals(View.GONE, main.get().findViewById(R.id.add_task).getVisibility());
		assertEquals(View.GONE, row(main.get(), 0).findViewById(R.id.task_icon).getVisibility());
	}

	@Test
	public void onlyTheWarningsPositiveButtonMarksDeviceRooted() throws Exception {
		start();
		SettingsFragment settings = openSettings();
		CheckBoxPreference rooted = (CheckBoxPreference) settings.findPreference("device_is_rooted");

		// Tapping does not check the box at once; a warning dialog appears, and the negative
		// button leaves it unchecked.
		tap(settings, "device_is_rooted");
		assertFalse(rooted.isChecked());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(rooted.isChecked());

		tap(settings, "device_is_rooted");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(rooted.isChecked());
		// Once the box is checked, action code 29 counts as available.
		assertTrue(GlobalSettings.isActionAvailable(29));
	}

	@Test
	public void aboutShowsVersionAndSendsFeedback() throws Exception {
		start();
		// Menu item 3 opens the About dialog; idling the looper lets it appear before it is read.
		shadowOf(main.get()).clickMenuItem(3);
		idleMainLooper();
		Dialog about = ShadowDialog.getLatestDialog();

		assertEquals("Phone Schedule 1.0", shadowOf(about).getTitle());
		// With the Host defaults (no market found) the rate button is hidden.
		assertEquals(View.GONE, about.findViewById(R.id.about_rate_app_button).getVisibility());
		click(about.findViewById(R.id.about_feedback_button));
		assertEquals(Intent.ACTION_SEND, shadowOf(host.app()).getNextStartedActivity().getAction());
		// Sending feedback starts a send intent from the application and dismisses the dialog.
		assertFalse(about.isShowing());
	}

	@Test
	public void aboutOffersRatingOnlyWithMarketUntilUsed() throws Exception {
		// Market present and prompt still on are both set, which is what makes the rate button
		// visible.
		host.prefs().edit()
				.putBoolean("google_market_present", true).putBoolean("never_show_rate_dialog", false).commit();
		start();
		shadowOf(main.get()).clickMenuItem(3);
		idleMainLooper();
		Dialog about = ShadowDialog.getLatestDialog();
		click(about.findViewById(R.id.about_rate_app_button));

		assertEquals("market://details?id=com.callerio.phone_schedule",
				shadowOf(host.app()).getNextStartedActivity().getDataString());
		// Reopening About after the rate button was used shows the dialog without that button.
		shadowOf(main.get()).clickMenuItem(3);
		idleMainLooper();
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.about_rate_app_button).getVisibility());
	}

	@Test
	public void aboutFeedbackWithoutMailAppSaysSo() throws Exception {
		// No activity resolves the send intent, so the feedback button must show the no-mail-apps
		// dialog.
		shadowOf(host.app()).checkActivities(true);
		start();
		shadowOf(main.get()).clickMenuItem(3);
		idleMainLooper();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.about_feedback_button));

		assertEquals(host.app().getString(R.string.no_mail_apps_available), shadowOf(dialog()).getTitle());
	}
}
