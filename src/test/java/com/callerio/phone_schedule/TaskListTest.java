/*
 * Tests the task list and the task editor. They cover how stored tasks are shown and sorted, and
 * how the editor creates, changes, cancels and deletes tasks and picks a ringtone or an app to
 * launch. Most tests start MainActivity through Host, act on list rows and on editor preferences,
 * and then wait for the list to reload. They read the result back from storage with stored, by the
 * id of the task or of the first row. Sorting is checked without any screen, by loading the cursor
 * that the list uses.
 */
package com.callerio.phone_schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callerio.phone_schedule.fragments.NewEditTaskPrefFragment;
import com.callerio.phone_schedule.fragments.TaskListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Calendar;

import static com.callerio.phone_schedule.Host.choose;
import static com.callerio.phone_schedule.Host.click;
import static com.callerio.phone_schedule.Host.dialog;
import static com.callerio.phone_schedule.Host.row;
import static com.callerio.phone_schedule.Host.shown;
import static com.callerio.phone_schedule.Host.stored;
import static com.callerio.phone_schedule.Host.tap;
import static com.callerio.phone_schedule.Host.tapRow;
import static com.callerio.phone_schedule.Host.text;
import static com.callerio.phone_schedule.Host.waitForList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

	@Rule
	public final Host host = new Host();

	/**
	 * Only hour and minute are set, so the date and seconds remain those of the current moment.
	 */
	private static Calendar at(int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		return time;
	}

	@Test
	public void listShowsStoredTasksAndFollowsChanges() throws Exception {
		MainActivity main = host.start();
		// With nothing stored, the empty view is visible.
		assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());

		// The task is added while the list is open, and waiting for the list shows it picking up
		// the change.
		host.addTask(9, at(7, 5), "50");
		waitForList(main);

		assertEquals(View.GONE, main.findViewById(android.R.id.empty).getVisibility());
		View row = row(main, 0);
		// The expected time uses the device's time format, so it holds in either 12 or 24 hour
		// format.
		assertEquals(android.text.format.DateFormat.getTimeFormat(main).format(at(7, 5).getTime()), text(row, R.id.task_time));
		// A task with action 9 and parameters "50" is described as "Ringer volume: 50%".
		assertEquals("Ringer volume: 50%", text(row, R.id.task_description));
		assertEquals(View.VISIBLE, row.findViewById(R.id.task_icon).getVisibility());
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so slot 0 is a placeholder.
		// For example, a Wednesday gives 4, which is R.id.task_wed.
		int todayLabel = new int[]{0, R.id.task_sun, R.id.task_mon, R.id.task_tue, R.id.task_wed, R.id.task_thu,
				R.id.task_fri, R.id.task_sat}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
		assertEquals(main.getResources().getColor(R.color.task_day_today),
				((TextView) row.findViewById(todayLabel)).getCurrentTextColor());
	}

	@Test
	public void sortOrdersFollowSettings() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// today % 7 + 1 is the next weekday, wrapping round: Saturday 7 gives 1 (Sunday), Tuesday
		// 3 gives 4.
		int other = add(at(10, 0), today % 7 + 1);
		int todayEarly = add(at(8, 0), today);
		int todayLate = add(at(12, 0), today);

		// The ids were added in the order other, todayEarly, todayLate. For type "2" the expected
		// orders go by time of day alone: 8:00, 10:00, 12:00 ascending and the reverse descending.
		// Type "1" keeps today's tasks ahead of the other day's task in both directions.
		assertOrder("0", "1", other, todayEarly, todayLate);
		assertOrder("1", "0", todayEarly, todayLate, other);
		assertOrder("1", "1", todayLate, todayEarly, other);
		assertOrder("2", "0", todayEarly, other, todayLate);
		assertOrder("2", "1", todayLate, other, todayEarly);
	}

	/** A task on one weekday only, given as a Calendar.DAY_OF_WEEK value. */
	private int add(Calendar time, int day) {
		Task task = new Task();
		task.hour = time.get(Calendar.HOUR_OF_DAY);
		task.minute = time.get(Calendar.MINUTE);
		boolean[] days = new boolean[7];
		days[(day + 5) % 7] = true;
		task.setDays(days);
		return Tasks.addTask(host.app(), task);
	}

	/**
	 * Writes both sorting preferences, then runs the list's loader synchronously through
	 * loadInBackground and collects column 0 of each row in cursor order. The type/order pair is
	 * the assertion message, so a failure names its case.
	 */
	private void assertOrder(String type, String order, int... ids) {
		host.prefs().edit()
				.putString("sorting_type", type).putString("sorting_ascending", order).commit();
		Cursor c = Tasks.getCursorLoader(host.app()).loadInBackground();
		int[] found = new int[c.getCount()];
		while (c.moveToNext()) {
			found[c.getPosition()] = c.getInt(0);
		}
		assertArrayEquals(type + "/" + order, ids, found);
	}

	/** Opens the editor for a new task and chooses its action by name. */
	private NewEditTaskPrefFragment newTaskWithAction(MainActivity main, String action) {
		click(main.findViewById(R.id.add_task));
		NewEditTaskPrefFragment editor = shown(main, NewEditTaskPrefFragment.class);
		tap(editor, "action");
		// The action is chosen by its position in the names of the available actions; a name not
		// on offer gives -1.
		choose(Arrays.asList(GlobalSettings.getAvailableActions().getValue()).indexOf(action));
		return editor;
	}

	/**
	 * Saves, waits for the reload and reads back the task in the first row; the tests that use it
	 * have only one task, so that row is the saved task.
	 */
	private Task savedTask(MainActivity main) throws Exception {
		click(main.findViewById(R.id.button_save));
		waitForList(main);
		return stored((int) Host.taskList(main).getListView().getAdapter().getItemId(0));
	}

	@Test
	public void addButtonOpensEditorThatSavesTheTask() throws Exception {
		MainActivity main = host.start();
		NewEditTaskPrefFragment editor = newTaskWithAction(main, "Ringer volume");
		// Reopening the action dialog checks that it lists exactly the available action names; the
		// negative button leaves the chosen action unchanged.
		tap(editor, "action");
		assertArrayEquals(GlobalSettings.getAvailableActions().getValue(), shadowOf(dialog()).getItems());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);

		tap(editor, "seekbar");
		SeekBar seekBar = (SeekBar) dialog().findViewById(R.id.dialog_seekbar);
		seekBar.setProgress(40);
		// setProgress does not call onStopTrackingTouch, so it is called by hand, as the end of a
		// drag would.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		tap(editor, "time");
		((TimePickerDialog) dialog()).updateTime(6, 30);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		tap(editor, "days_multi");
		// The positions chosen in the multi-choice dialog show up as the same indices in getDays
		// below: 0 and 4.
		choose(0);
		choose(4);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		Task task = savedTask(main);
		assertTrue(task.state);
		assertEquals(9, task.action_code);
		assertEquals("40", task.parameters);
		assertEquals(6, task.hour);
		assertEquals(30, task.minute);
		assertArrayEquals(new boolean[]{true, false, false, false, true, false, false}, task.getDays());
		// After saving, the editor is no longer shown.
		assertNull(shown(main, NewEditTaskPrefFragment.class));
	}

	@Test
	public void ringtonePickedForTheTaskIsSaved() throws Exception {
		MainActivity main = host.start();
		NewEditTaskPrefFragment editor = newTaskWithAction(main, "Change ringtone");
		tap(editor, "ringtone");

		// The ringtone preference opens the system ringtone picker for a result; the test answers
		// it with a chosen URI.
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

		assertEquals(tone.toString(), savedTask(main).parameters);
	}

	@Test
	public void appChosenToLaunchIsSaved() throws Exception {
		// A launcher activity is registered with the package manager so that the app list offers
		// it under the label "50% Off".
		ComponentName sale = new ComponentName("com.example.sale", "com.example.sale.Main");
		ActivityInfo saleInfo = shadowOf(host.app().getPackageManager()).addActivityIfNotPresent(sale);
		saleInfo.applicationInfo.nonLocalizedLabel = "50% Off";
		shadowOf(host.app().getPackageManager()).addIntentFilterForActivity(sale,
				new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		MainActivity main = host.start();
		NewEditTaskPrefFragment editor = newTaskWithAction(main, "Launch app");
		tap(editor, "launch_app");
		// The list is searched by label because its order depends on everything installed. The
		// loop assumes that the label is present.
		Adapter apps = shadowOf(dialog()).getAdapter();
		int app = 0;
		while (!apps.getItem(app).toString().equals("50% Off")) {
			app++;
		}
		choose(app);

		assertEquals("50% Off", editor.findPreference("launch_app").getSummary().toString());
		// The summary shows the app's label, while the task stores its component in package/class
		// form.
		assertEquals("com.example.sale/com.example.sale.Main", savedTask(main).parameters);
	}

	@Test
	public void menuAddOpensEditorForANewEnabledTask() throws Exception {
		MainActivity main = host.start();
		// Menu item 1 also opens the editor. Saving without choosing anything gives an enabled
		// task with action code 2.
		shadowOf(main).clickMenuItem(1);
		idleMainLooper();
		assertNotNull(shown(main, NewEditTaskPrefFragment.class));

		Task task = savedTask(main);
		assertTrue(task.state);
		assertEquals(2, task.action_code);
	}

	/**
	 * android.R.id.edit is the text field in an EditTextPreference's dialog.
	 */
	private static void editReminder(MainActivity main, String text) {
		tap(shown(main, NewEditTaskPrefFragment.class), "reminder");
		((TextView) dialog().findViewById(android.R.id.edit)).setText(text);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void tappingRowEditsTheTask() throws Exception {
		int id = host.addTask(25, at(9, 0), "Buy milk");
		MainActivity main = host.start();
		tapRow(main, 0);
		// Tapping the row opens the editor with the stored reminder text already filled in.
		assertEquals("Buy milk", ((EditTextPreference) shown(main, NewEditTaskPrefFragment.class).findPreference("reminder")).getText());

		editReminder(main, "Buy bread");
		click(main.findViewById(R.id.button_save));
		waitForList(main);

		assertEquals("Buy bread", stored(id).parameters);
		assertEquals("Buy bread", text(row(main, 0), R.id.task_description));
	}

	@Test
	public void cancelKeepsAndDeleteRemovesTheTask() throws Exception {
		int id = host.addTask(25, at(9, 0), "Buy milk");
		MainActivity main = host.start();
		tapRow(main, 0);
		editReminder(main, "Buy bread");
		// Cancel closes the editor without writing, so the stored text stays "Buy milk".
		click(main.findViewById(R.id.button_cancel));
		waitForList(main);
		assertEquals("Buy milk", stored(id).parameters);

		tapRow(main, 0);
		click(main.findViewById(R.id.button_remove));
		waitForList(main);
		assertNull(stored(id));
		// After the remove, the task is gone from storage and the list has no rows.
		assertEquals(0, Host.taskList(main).getListView().getAdapter().getCount());
	}

	@Test
	public void newTaskHasNoDeleteButton() throws Exception {
		MainActivity main = host.start();
		click(main.findViewById(R.id.add_task));
		// The remove button is hidden when the editor is opened for a new task.
		assertEquals(View.GONE, main.findViewById(R.id.button_remove).getVisibility());
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp")
	public void wideScreenOpensEditorInRightPane() throws Exception {
		host.addTask(2, at(9, 0), null);
		MainActivity main = host.start();
		tapRow(main, 0);

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_right) instanceof NewEditTaskPrefFragment);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof TaskListFragment);
	}

	@Test
	public void rowCheckboxEnablesAndDisablesTask() throws Exception {
		int id = host.addTask(2, at(9, 0), null);
		MainActivity main = host.start();

		click(row(main, 0).findViewById(R.id.checkbox));
		// The click writes the new state to storage at once, before any reload.
		assertFalse(stored(id).state);
		// Waiting lets the list reload and rebind, so that the second click is made on the row
		// view that is now shown.
		waitForList(main);
		click(row(main, 0).findViewById(R.id.checkbox));
		assertTrue(stored(id).state);
		// Turning the task on again starts a service.
		assertNotNull(shadowOf(host.app()).getNextStartedService());
	}
}
