package com.callerio.phone_schedule;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;

import java.util.Calendar;

/**
 * Every write ends with updateAlarms, so the background service can reschedule after each change.
 */
public class Tasks {
	public static int addTask(Context context, Task task) {
		ContentValues values = createContentValues(task);
		Uri taskUri = context.getContentResolver().insert(Task.Columns.CONTENT_URI, values);
		int returnVal = -1;
		long id = ContentUris.parseId(taskUri);
		// When the id does not fit in an int, -1 is returned and alarms are not refreshed.
		if(id <= Integer.MAX_VALUE) {//this check exists only because of theoretical possibility of id being bigger than Integer.max
			updateAlarms(context);
			returnVal = (int)id;
		}
		return returnVal;
	}

	/**
	 * Stores task.state as given, so the caller must already hold the new state. Returns the
	 * number of rows updated.
	 */
	public static int toggleTask(Context context, Task task) {
		// query that actually toggles the state of the Task
		ContentValues values = new ContentValues(1);
		values.put(Task.Columns.TASK_QUERY_COLUMNS[1], task.state);
		ContentResolver resolver = context.getContentResolver();
		int rowsNum = resolver.update(ContentUris.withAppendedId(Task.Columns.CONTENT_URI, task.id), values, null, null);
		updateAlarms(context);

		return rowsNum;
	}

	public static void updateTask(Context context, Task task) {
		ContentValues values = createContentValues(task);

		ContentResolver resolver = context.getContentResolver();
		resolver.update(ContentUris.withAppendedId(Task.Columns.CONTENT_URI, task.id), values, null, null);
		updateAlarms(context);
	}

	public static void deleteTask(Context context, int taskId) {
		// query that actually deletes a task
		ContentResolver resolver = context.getContentResolver();
		Uri deleteUri = ContentUris.withAppendedId(Task.Columns.CONTENT_URI, taskId);
		// The row is chosen by the id in the URI, so no selection is passed.
		resolver.delete(deleteUri, "", null);
		updateAlarms(context);
	}

	private static void updateAlarms(Context context) {
		//start background service creation through intent
		Intent i = new Intent(context, BackgroundService.class);
		i.setAction("com.callerio.phone_schedule.BackgroundService.TASKS_UPDATED");
		context.startService(i);
	}

	private static ContentValues createContentValues(Task task) {
		// One less than the column count because _ID is not written; the provider assigns it.
		ContentValues values = new ContentValues(Task.Columns.TASK_QUERY_COLUMNS.length-1);

		values.put(Task.Columns.TASK_QUERY_COLUMNS[1], task.state);
		values.put(Task.Columns.TASK_QUERY_COLUMNS[2], task.action_code);
		// Stored as minutes since midnight, e.g. 14:05 becomes 845.
		values.put(Task.Columns.TASK_QUERY_COLUMNS[3], (task.hour*60+task.minute));
		values.put(Task.Columns.TASK_QUERY_COLUMNS[4], task.mon);
		values.put(Task.Columns.TASK_QUERY_COLUMNS[5], task.tue);
		values.put(Task.Columns.TASK_QUERY_COLUMNS[6], task.wed);
		values.put(Task.Columns.TASK_QUERY_COLUMNS[7], task.thu);
		values.put(Task.Columns.TASK_QUERY_COLUMNS[8], task.fri);
		values.put(Task.Columns.TASK_QUERY_COLUMNS[9], task.sat);
		values.put(Task.Columns.TASK_QUERY_COLUMNS[10], task.sun);
		values.put(Task.Columns.TASK_QUERY_COLUMNS[11], task.parameters);

		return values;
	}

	public static Cursor getTaskCursor(Context context) {
		// query that returns all the needed data to create tasks
		return getSortedTaskCursor(context);
	}

	private static Cursor getSortedTaskCursor(Context context) {
		// query that returns all the needed data to create tasks
		ContentResolver resolver = context.getContentResolver();

		// Load the preference sorting values and create the appropriate query
		int sorting_type;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sorting_string = null;
		try {
			// Preferences are stored as strings. An unparsable value falls back to the default
			// ordering.
			sorting_type = Integer.parseInt(prefs.getString("sorting_type", "1"));
		} catch (NumberFormatException e) {
			sorting_type = 1;
		}

		// Sort by time ascending by default
		int sorting_ascending;
		try {
			sorting_ascending = Integer.parseInt(prefs.getString("sorting_ascending", "0"));
		} catch (NumberFormatException e) {
			sorting_ascending = 0;
		}

		// Time order is the base. A stored 0 means ascending, and any other number means
		// descending.
		sorting_string = Task.Columns.TASK_QUERY_COLUMNS[3] + ((sorting_ascending==0)? " ASC": " DESC");

		switch(sorting_type) {
			case 0:
				// Sort by id
				sorting_string = Task.Columns._ID + " ASC ";
				break;

			case 1:
			// Sort by day and time
			String day_str = Task.Columns.DAY_COLUMNS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
			sorting_string = day_str + " DESC, " + sorting_string;
			break;

			default:
			break;
		}

		Cursor c = resolver.query(Task.Columns.CONTENT_URI, Task.Columns.TASK_QUERY_COLUMNS, null, null, sorting_string);
		// The cursor is returned already positioned on its first row.
		c.moveToFirst();

		return c;
	}

	/**
	 * Repeats the ordering rules of getSortedTaskCursor; the two must change together.
	 */
	public static CursorLoader getCursorLoader(Context context) {
		// Load the preference sorting values and create the appropriate query
		int sorting_type;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sorting_string = null;
		try {
			sorting_type = Integer.parseInt(prefs.getString("sorting_type", "1"));
		} catch (NumberFormatException e) {
			sorting_type = 1;
		}

		// Sort by time ascending by default
		int sorting_ascending;
		try {
			sorting_ascending = Integer.parseInt(prefs.getString("sorting_ascending", "0"));
		} catch (NumberFormatException e) {
			sorting_ascending = 0;
		}

		sorting_string = Task.Columns.TASK_QUERY_COLUMNS[3] + ((sorting_ascending==0)? " ASC": " DESC");

		switch(sorting_type) {
			case 0:
				// Sort by id
				sorting_string = Task.Columns._ID + " ASC ";
				break;

			case 1:
			// Sort by day and time
			String day_str = Task.Columns.DAY_COLUMNS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
			sorting_string = day_str + " DESC, " + sorting_string;
			break;

			default:
			break;
		}


		return new CursorLoader(context, Task.Columns.CONTENT_URI, Task.Columns.TASK_QUERY_COLUMNS, null, null, sorting_string);
	}


	public static Cursor getTaskCursor(Context context, int taskId) {
		return getTaskCursor(context, new int[]{ taskId });
	}

	/**
	 * The selection holds one placeholder per id. Returns null when no row matches, otherwise a
	 * cursor on the first row.
	 */
	public static Cursor getTaskCursor(Context context, int[] taskIds) {
		// query that actually returns the rows of task values by their IDs
		String[] taskIdStrings = new String[taskIds.length];
		String placeholders = "";
		for(int i = 0; i < taskIds.length; i++) {
			taskIdStrings[i] = String.valueOf(taskIds[i]);
			placeholders += (i == 0) ? "?" : ",?";
		}

		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(
			Task.Columns.CONTENT_URI, Task.Columns.TASK_QUERY_COLUMNS,
			Task.Columns._ID+" IN ("+placeholders+")", taskIdStrings,
			Task.Columns._ID+" ASC "
		);

		if(c.moveToFirst()) {
			return c;
		} else {
			c.close();
			return null;//e.g. this app tries to look for deleted tasks
		}
	}

	/**
	 * view_day is a Calendar.DAY_OF_WEEK value. Matches enabled tasks on that day strictly after
	 * the given minute, earliest first.
	 */
	public static Cursor getEarliestRemainingTaskCursor(Context context, int view_day, int view_hour, int view_minute) {
		// query that returns the active tasks of the given day scheduled after the given time
		ContentResolver resolver = context.getContentResolver();
		String[] str_view_time = {String.valueOf(view_hour*60+view_minute)};
		Cursor c = resolver.query(Task.Columns.CONTENT_URI, Task.Columns.TASK_QUERY_COLUMNS, Task.Columns.TASK_QUERY_COLUMNS[3]+" > ? and "+Task.Columns.DAY_COLUMNS[view_day]+" != \'0\' and "+Task.Columns.TASK_QUERY_COLUMNS[1]+" != \'0\'", str_view_time, Task.Columns.TASK_QUERY_COLUMNS[3]+" ASC");
		return c;
	}

	/**
	 * Same filter as above, but the time must equal the given minute exactly.
	 */
	public static Cursor getAllActiveTasksOnTime(Context context, int view_day, int view_hour, int view_minute) {
		// query that returns the active tasks of the given day scheduled at exactly the given time
		ContentResolver resolver = context.getContentResolver();
		String[] str_view_time = { String.valueOf(view_hour*60+view_minute) };
		Cursor c = resolver.query(Task.Columns.CONTENT_URI, Task.Columns.TASK_QUERY_COLUMNS, Task.Columns.TASK_QUERY_COLUMNS[3]+" = ? and "+Task.Columns.DAY_COLUMNS[view_day]+" != \'0\' and "+Task.Columns.TASK_QUERY_COLUMNS[1]+" != \'0\'", str_view_time, Task.Columns.TASK_QUERY_COLUMNS[3]+" ASC");
		return c;
	}
}
