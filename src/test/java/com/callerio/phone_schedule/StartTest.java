/*
 * Tests what happens when the app starts: the first screen, the usage agreement, one-time notices,
 * the ad banner, crash reporting, migration of old settings and the set of actions offered.
 * MainActivity is built fresh under Robolectric in each test, and screens it starts for a result
 * are built from the captured intent and answered back through receiveResult. Application-level
 * start-up is run again by calling onCreate directly, and its effects are read from
 * SharedPreferences, the started services and the log shadow.
 */
package com.callerio.phone_schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import com.callerio.phone_schedule.fragments.TaskListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public final Host host = new Host();

	@Test
	public void startShowsTaskListAndAsksForAgreement() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// The left pane holds the task list right after setup.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof TaskListFragment);
		// Without a stored agreement, the first start asks for it with startActivityForResult.
		assertEquals(UsageAgreementActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void agreeingStoresItStartsServiceAndIsNotAskedAgain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		answerAgreement(main, R.id.button_agree);

		assertTrue(host.prefs().getBoolean("usage_policy_accepted", false));
		// Accepting stores the flag and starts the background service with the TASKS_UPDATED
		// action.
		assertEquals("com.callerio.phone_schedule.BackgroundService.TASKS_UPDATED",
				shadowOf(host.app()).getNextStartedService().getAction());
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With usage_policy_accepted stored, a second launch asks for nothing.
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void decliningClosesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		answerAgreement(main, R.id.button_decline);

		// Declining finishes the main screen, stores nothing and starts no service.
		assertTrue(main.isFinishing());
		assertFalse(host.prefs().getBoolean("usage_policy_accepted", false));
		assertNull(shadowOf(host.app()).getNextStartedService());
	}

	/**
	 * Takes the pending agreement request, builds UsageAgreementActivity from its intent and
	 * clicks the given button. The agreement screen must finish, and its result code is then
	 * passed back to MainActivity with no data, so that the result handler runs as it would on a
	 * device.
	 */
	private void answerAgreement(MainActivity main, int button) {
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		Activity agreement = Robolectric.buildActivity(UsageAgreementActivity.class, asked.intent).setup().get();
		agreement.findViewById(button).performClick();
		assertTrue(agreement.isFinishing());
		shadowOf(main).receiveResult(asked.intent, shadowOf(agreement).getResultCode(), null);
	}

	@Test
	public void noticesShowOneAfterAnotherUntilOk() {
		host.agreed();
		// Both notice flags are set to false, so both notices are due on the next start.
		host.prefs().edit().putBoolean("airplane_4_2_shown", false).putBoolean("mobile_data_5_0_shown", false).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog airplane = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app().getString(R.string.airplane_mode_dialog_title), shadowOf(airplane).getTitle());

		// Not answered: shown again at the next start.
		Robolectric.buildActivity(MainActivity.class).setup();
		airplane = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app().getString(R.string.airplane_mode_dialog_title), shadowOf(airplane).getTitle());
		// The OK button on the airplane notice makes the mobile data notice show next, after the
		// looper is idled.
		airplane.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		AlertDialog mobileData = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app().getString(R.string.mobile_data_dialog_title), shadowOf(mobileData).getTitle());
		mobileData.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleMainLooper();

		// Clearing the recorded dialogs means a null result below shows that the third start
		// opened no notice at all.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedAdLoadHidesTheBanner() {
		host.agreed();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling lets the banner's failed-load callback run; that callback hides the view.
		idleMainLooper();

		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void appStartReportsCrashesAndPassesThemOn() {
		// A one-element array lets the anonymous handler store the throwable it receives.
		final Throwable[] passedOn = new Throwable[1];
		// The current default handler is saved and restored in finally, so the handlers installed
		// by this test do not carry into other tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				passedOn[0] = throwable;
			}
		});
		try {
			// onCreate replaces the default handler set just above; the assertions check that the
			// new handler logs the crash and then hands the same throwable on to the earlier one.
			host.app().onCreate();
			RuntimeException crash = new RuntimeException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			assertSame(crash, passedOn[0]);
			assertTrue(logged("Analytics", "fatal=true"));
			assertTrue(logged("Mint", "session started"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/**
	 * Returns true if any log entry under the tag contains the text, and false when the tag has no
	 * entries.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void legacySettingsAreCopiedOnce() {
		SharedPreferences legacy = host.app().getSharedPreferences("Phone_Schedule_Settings", 0);
		legacy.edit().putBoolean("scheduling_enabled", false).putInt("sorting_type", 2)
				.putBoolean("sorting_ascending", false).putBoolean("notifications", true)
				.putBoolean("google_market_present", true).putLong("number of tasks executed", 12).commit();
		// Removing this key makes the next onCreate copy from the old settings file again.
		host.prefs().edit().remove("default_shared_prefs_initialized").commit();
		host.app().onCreate();

		assertFalse(host.prefs().getBoolean("scheduling_enabled", true));
		// The old int 2 is stored as the string "2", and the old boolean false for
		// sorting_ascending becomes "1".
		assertEquals("2", host.prefs().getString("sorting_type", null));
		assertEquals("1", host.prefs().getString("sorting_ascending", null));
		assertTrue(host.prefs().getBoolean("notifications", false));
		assertEquals(12, host.prefs().getLong("number of tasks executed", 0));
		// The copied values are removed from the old file.
		assertTrue(legacy.getAll().isEmpty());

		// A changed old value is ignored by a second onCreate, since sorting_type stays "2", so
		// the copy happens only once.
		legacy.edit().putInt("sorting_type", 0).commit();
		host.app().onCreate();
		assertEquals("2", host.prefs().getString("sorting_type", null));
	}

	@Test
	public void withoutMarketTheRatePromptIsOff() {
		// These are the values the Host rule starts with: no market, and the rate prompt turned
		// off.
		assertFalse(host.prefs().getBoolean("google_market_present", true));
		assertTrue(host.prefs().getBoolean("never_show_rate_dialog", false));
	}

	@Test
	public void markingDeviceRootedAddsRootAirplaneActions() {
		assertFalse(GlobalSettings.isActionAvailable(28));
		host.prefs().edit().putBoolean("device_is_rooted", true).commit();

		// The key holds the available action codes and the value holds their names at the same
		// positions.
		int[] codes = GlobalSettings.getAvailableActions().getKey();
		assertTrue(GlobalSettings.isActionAvailable(28) && GlobalSettings.isActionAvailable(29));
		// The name found for code 28 in the available list must match getActionCodeNames, which is
		// indexed by code.
		assertEquals(GlobalSettings.getActionCodeNames()[28], GlobalSettings.getAvailableActions().getValue()[indexOf(codes, 28)]);
	}

	/**
	 * Returns the first position of code, or -1 when it is absent.
	 */
	private static int indexOf(int[] codes, int code) {
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == code) {
				return i;
			}
		}
		return -1;
	}
}
