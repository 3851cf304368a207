/*
 * Each call gets the database from DBHelper and works on the tasks_weekly table. Only the "task/#"
 * pattern is registered, so for any other URI, the list URI included, the caller's selection and
 * arguments pass through unchanged and may touch the whole table. insert ignores its URI
 * altogether. Queries register their cursor on CONTENT_URI, and every write notifies that same
 * URI, so any cursor this provider returns, single-task ones included, is told to reload after a
 * write.
 */
package com.callerio.phone_schedule;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * Serves Task.Columns.CONTENT_URI from the tasks_weekly table: "task" is every task, "task/#" one
 * task by its id. Every write notifies CONTENT_URI, so cursors on the list reload.
 */
public class TasksProvider extends ContentProvider {

	/**
	 * Match code for "task/#". The list URI "task" is never added, so for it match returns
	 * NO_MATCH (-1).
	 */
	private static final int TASK_ID = 1;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI("com.callerio.phone_schedule", "task/#", TASK_ID);
	}

	@Override
	public boolean onCreate() {
		// Nothing is opened here; each operation fetches the shared helper when it runs.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// For ".../task/7" with selection "state = 1", the where becomes "(state = 1) AND (_id =
		// ?)" and "7" is added to the arguments.
		Cursor c = DBHelper.getInstance(getContext()).getReadableDatabase().query("tasks_weekly", projection,
				withId(uri, selection), withIdArg(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Task.Columns.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insertOrThrow throws on failure instead of returning -1, so the notification and the
		// returned URI only follow a stored row.
		long id = DBHelper.getInstance(getContext()).getWritableDatabase().insertOrThrow("tasks_weekly", null, values);
		notifyChange();
		return ContentUris.withAppendedId(Task.Columns.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows = DBHelper.getInstance(getContext()).getWritableDatabase().update("tasks_weekly", values,
				withId(uri, selection), withIdArg(uri, selectionArgs));
		// Observers are notified even when no row matched.
		notifyChange();
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = DBHelper.getInstance(getContext()).getWritableDatabase().delete("tasks_weekly",
				withId(uri, selection), withIdArg(uri, selectionArgs));
		notifyChange();
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI.
		return null;
	}

	/**
	 * For "task/#" the caller's selection, which may be null or empty, is narrowed to that id.
	 */
	private static String withId(Uri uri, String selection) {
		return sUriMatcher.match(uri) == TASK_ID
				? DatabaseUtils.concatenateWhere(selection, Task.Columns._ID + " = ?") : selection;
	}

	/**
	 * The id goes after the caller's arguments, matching the "?" that withId puts last. A null or
	 * empty array becomes just {id}.
	 */
	private static String[] withIdArg(Uri uri, String[] selectionArgs) {
		return sUriMatcher.match(uri) == TASK_ID
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
	}

	/**
	 * A null observer means no observer is skipped.
	 */
	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Task.Columns.CONTENT_URI, null);
	}
}
