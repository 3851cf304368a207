/*
 * Opens the SQLite database tasks.db at schema version 3 through one shared helper, creating the
 * tasks_weekly table of weekly tasks on first use.
 */
package com.callerio.phone_schedule;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private Context mContext;
	private static DBHelper mHelper;

	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			db.beginTransaction();
			// One row per task holds an on/off state, an action code, a time, a boolean for each
			// day from monday to sunday, and a text parameters column.
			db.execSQL("create table " +
					"tasks_weekly" + " (_id integer primary key autoincrement, "
					+ "state" +" boolean, " 
					+ "action_code" + " int, "
					+ "time" + " int,"
					+ "monday" + " boolean,"
					+ "tuesday" +" boolean,"
					+ "wednesday" +" boolean,"
					+ "thursday" +" boolean,"
					+ "friday" +" boolean,"
					+ "saturday" +" boolean,"
					+ "sunday" +" boolean,"
					+ "parameters" +" varchar"	+ ");");
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so existing tasks are lost.
		db.execSQL("DROP TABLE IF EXISTS " + "tasks_weekly");
		onCreate(db);
	}

	private DBHelper(Context context) {
		super(context, "tasks.db", null, 3);
		mContext = context;
	}

	public static synchronized DBHelper getInstance(Context context) {
		if (mHelper == null) {
			// The application context is kept, so the shared helper does not hold on to the
			// caller's activity.
			mHelper = new DBHelper(context.getApplicationContext()); 
		}
		return mHelper;
	}
}
