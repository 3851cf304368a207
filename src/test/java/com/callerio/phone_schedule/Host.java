package com.callerio.phone_schedule;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callerio.phone_schedule.fragments.TaskListFragment;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Plays Android's part for the tests: runs the services the app starts and fires the alarms it
 * sets. As a rule it also closes the app's database after each test.
 */
public class Host extends ExternalResource {

	@Override
	protected void before() {
		// Background work runs in place; its results still wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@Override
	protected void after() {
		// DBHelper keeps one helper for the process; each test has a new application.
		try {
			Field helper = DBHelper.class.getDeclaredField("mHelper");
			helper.setAccessible(true);
			if (helper.get(null) != null) {
				((DBHelper) helper.get(null)).close();
			}
			helper.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Application app() {
		return RuntimeEnvironment.getApplication();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	void agreed() {
		prefs().edit()
				.putBoolean("usage_policy_accepted", true)
				.putBoolean("airplane_4_2_shown", true)
				.putBoolean("mobile_data_5_0_shown", true)
				.commit();
	}

	/** Runs each service the app has started, in order, as Android would. */
	void runServices() {
		idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(PleaseRateService.class.getName())) {
				Robolectric.buildService(PleaseRateService.class, intent).create().startCommand(0, 1).destroy();
			} else {
				Robolectric.buildIntentService(BackgroundService.class, intent).create().handleIntent().destroy();
			}
			idleMainLooper();
		}
	}

	List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Fires an alarm as the alarm manager does, adding the alarm count, then runs what it starts. */
	void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		alarm.operation.send(app(), 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
		runServices();
	}

	Notification notification(int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Starts the app as a user who has agreed and seen the notices, and waits for the list. */
	MainActivity start() throws Exception {
		agreed();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForList(main);
		return main;
	}

	static TaskListFragment taskList(MainActivity main) {
		return (TaskListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_left);
	}

	/** Lets the list's loader finish its query, which runs on a thread of its own. */
	static void waitForList(MainActivity main) throws Exception {
		Loader<?> loader = taskList(main).getLoaderManager().getLoader(1);
		Field task = AsyncTaskLoader.class.getDeclaredField("mTask");
		Field cancelling = AsyncTaskLoader.class.getDeclaredField("mCancellingTask");
		task.setAccessible(true);
		cancelling.setAccessible(true);
		do {
			Thread.sleep(2);
			idleMainLooper();
		} while (task.get(loader) != null || cancelling.get(loader) != null);
	}

	/** The list's row at a position, as its adapter binds it. */
	static View row(MainActivity main, int position) {
		ListView list = taskList(main).getListView();
		return list.getAdapter().getView(position, null, list);
	}

	static void tapRow(MainActivity main, int position) {
		ListView list = taskList(main).getListView();
		list.performItemClick(row(main, position), position, list.getAdapter().getItemId(position));
		idleMainLooper();
	}

	static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
		return type.cast(main.getSupportFragmentManager().findFragmentByTag(type.getName()));
	}

	/** Taps a preference in a preference screen, as a user does. */
	static void tap(PreferenceFragment fragment, String key) {
		idleMainLooper();
		Preference preference = fragment.findPreference(key);
		ListView list = fragment.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idleMainLooper();
				return;
			}
		}
		throw new AssertionError(key + " is not shown");
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idleMainLooper();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idleMainLooper();
	}

	static void click(View view) {
		view.performClick();
		idleMainLooper();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static Task stored(int id) {
		Cursor c = Tasks.getTaskCursor(RuntimeEnvironment.getApplication(), id);
		return c == null ? null : new Task(c);
	}

	/** A task on every day at the given minute of today, stored through the app's own Tasks. */
	int addTask(int actionCode, Calendar time, String parameters) {
		Task task = new Task();
		task.state = true;
		task.action_code = actionCode;
		task.hour = time.get(Calendar.HOUR_OF_DAY);
		task.minute = time.get(Calendar.MINUTE);
		task.setDays(new boolean[]{true, true, true, true, true, true, true});
		task.parameters = parameters;
		return Tasks.addTask(app(), task);
	}

	/**
	 * Now plus the given minutes. A task wanted later today is set at least two minutes ahead, so
	 * that it is still ahead when the service runs; tests that need this wait out the last minutes
	 * before midnight.
	 */
	static Calendar minutesFromNow(int minutes) throws InterruptedException {
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) >= 55) {
			Thread.sleep((60 - now.get(Calendar.MINUTE)) * 60000L - now.get(Calendar.SECOND) * 1000L + 2000);
		}
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutes);
		return time;
	}
}
