/*
 * Holds one scheduled phone task (id, on/off state, action code, time of day, seven weekday flags
 * and a parameters string) and moves it between a database cursor, a Parcel and the UI. A task is
 * built from a cursor row in Columns.TASK_QUERY_COLUMNS order, from a Parcel written by
 * writeToParcel, by copying another task, or with defaults. The day flags can be read or set as a
 * Monday-first array, shown as localized short names or resource values, or tested against
 * Calendar day numbers. parameters is read as a ringtone URI. Equality and hashing use the id
 * alone.
 */
package com.callerio.phone_schedule;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public final class Task implements Parcelable {
	
	/**
	 * hour and minute come from one stored minutes-since-midnight value; id is -1 after the
	 * no-argument constructor.
	 */
	public int id, action_code, hour, minute;
	/**
	 * In both the cursor and the parcel these flags travel as ints, and only exactly 1 reads back
	 * as true.
	 */
	public boolean state, mon, tue, wed, thu, fri, sat, sun;
	public String parameters;
	
	
	public static class Columns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.callerio.phone_schedule/task");
		/**
		 * Index 0 is empty so that a Calendar.DAY_OF_WEEK value (SUNDAY = 1 to SATURDAY = 7) picks
		 * the column directly, e.g. Calendar.MONDAY (2) gives "monday".
		 */
		public static final String[] DAY_COLUMNS = new String[]{"", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
		
		/**
		 * Task(Cursor) reads by position, so this order must stay: 0 id, 1 state, 2 action_code, 3
		 * time in minutes, 4 to 10 Monday to Sunday, 11 parameters.
		 */
		public static final String[] TASK_QUERY_COLUMNS = new String[]{
			Task.Columns._ID,
			"state",
			"action_code",
			"time",
			"monday",
			"tuesday",
			"wednesday",
			"thursday",
			"friday",
			"saturday",
			"sunday",
			"parameters"
		};
	}
	
	/**
	 * Write order must match Task(Parcel) exactly. Booleans travel as 1/0 ints.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(state ? 1 : 0);
		out.writeInt(action_code);
		out.writeInt(hour);
		out.writeInt(minute);
		out.writeInt(mon ? 1 : 0);
		out.writeInt(tue ? 1 : 0);
		out.writeInt(wed ? 1 : 0);
		out.writeInt(thu ? 1 : 0);
		out.writeInt(fri ? 1 : 0);
		out.writeInt(sat ? 1 : 0);
		out.writeInt(sun ? 1 : 0);
		out.writeString(parameters);
	}
	
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
		public Task createFromParcel(Parcel in) {
			return new Task(in);
		}
 
		public Task[] newArray(int size) {
			return new Task[size];
		}
	};
	
	
	
	@Override
	public String toString() {
		return "Task {" +
			"id = " + id +
			", state = " + state +
			", action_code = " + action_code +
			", hour = " + hour +
			", minute = " + minute +
			", mon = " + mon +
			", tue = " + tue +
			", wed = " + wed +
			", thu = " + thu +
			", fri = " + fri +
			", sat = " + sat +
			", sun = " + sun +
			", parameters = " + parameters +
			"}"; 
	}
	
	/**
	 * The cursor must already sit on a row. Time is minutes since midnight, split by division and
	 * remainder: 615 gives hour 10, minute 15.
	 */
	public Task(Cursor task_cursor) {
	
		id=task_cursor.getInt(0);
		state=(task_cursor.getInt(1)==1);
		action_code=task_cursor.getInt(2);
		hour=(task_cursor.getInt(3)/60);
		minute=(task_cursor.getInt(3)%60);
		mon=(task_cursor.getInt(4)==1);
		tue=(task_cursor.getInt(5)==1);
		wed=(task_cursor.getInt(6)==1);
		thu=(task_cursor.getInt(7)==1);
		fri=(task_cursor.getInt(8)==1);
		sat=(task_cursor.getInt(9)==1);
		sun=(task_cursor.getInt(10)==1);
		parameters=task_cursor.getString(11);
	}
	
	/**
	 * Defaults: disabled, action code 2, midnight, no days, empty parameters.
	 */
	public Task() {
		id=-1;
		state=false;
		action_code=2;
		hour=0;
		minute=0;
		mon=false;
		tue=false;
		wed=false;
		thu=false;
		fri=false;
		sat=false;
		sun=false;
		parameters="";
	}
	
	public Task(Parcel in) {
		id = in.readInt();
		state = in.readInt()==1;
		action_code = in.readInt();
		hour = in.readInt();
		minute = in.readInt();
		mon = in.readInt()==1;
		tue = in.readInt()==1;
		wed = in.readInt()==1;
		thu = in.readInt()==1;
		fri = in.readInt()==1;
		sat = in.readInt()==1;
		sun = in.readInt()==1;
		parameters = in.readString();
	}

	public Task(Task original) {
		this.id = original.id;
		this.state = original.state;
		this.action_code = original.action_code;
		this.hour = original.hour;
		this.minute = original.minute;
		this.mon = original.mon;
		this.tue = original.tue;
		this.wed = original.wed;
		this.thu = original.thu;
		this.fri = original.fri;
		this.sat = original.sat;
		this.sun = original.sun;
		// Every other field is a primitive; parameters gets its own String instance, and null
		// stays null.
		this.parameters = (original.parameters==null)? null : new String(original.parameters);
	}
	
	/**
	 * Must agree with equals: both use id only.
	 */
	@Override
	public int hashCode() {
		return this.id;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof Task) {
			return this.id==((Task)o).id;
		}
		return false;
	}
	
	/**
	 * Index 0 is Monday through 6 Sunday, the same order getDays returns.
	 */
	public void setDays(boolean[] d) {
		// assumes the array has 7 elements, enough to avoid an exception thrown
		mon = d[0];
		tue = d[1];
		wed = d[2];
		thu = d[3];
		fri = d[4];
		sat = d[5];
		sun = d[6];
	}
	
	public boolean[] getDays() {
		return new boolean[]{ mon, tue, wed, thu, fri, sat, sun };
	}
	
	/**
	 * Joins localized short day names, Monday first, each followed by a space, so a non-empty
	 * result ends in a space and a task with no days gives "".
	 */
	public String getShortDaysSummary() {
		StringBuilder sb = new StringBuilder();
		
		boolean[] d = getDays();

		DateFormatSymbols dsf;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			dsf = DateFormatSymbols.getInstance();
		} else {
			dsf = new DateFormatSymbols();
		}
		// The short weekday array is indexed by the Calendar constants, which is why the lookups
		// below use Calendar.MONDAY and the like rather than 0 to 6.
		String[] weekdaysDsf = dsf.getShortWeekdays();

		if(d[0]) sb.append(weekdaysDsf[Calendar.MONDAY])
			.append(" ");
		if(d[1]) sb.append(weekdaysDsf[Calendar.TUESDAY])
			.append(" ");
		if(d[2]) sb.append(weekdaysDsf[Calendar.WEDNESDAY])
			.append(" ");
		if(d[3]) sb.append(weekdaysDsf[Calendar.THURSDAY])
			.append(" ");
		if(d[4]) sb.append(weekdaysDsf[Calendar.FRIDAY])
			.append(" ");
		if(d[5]) sb.append(weekdaysDsf[Calendar.SATURDAY])
			.append(" ");
		if(d[6]) sb.append(weekdaysDsf[Calendar.SUNDAY])
			.append(" ");
			
		return sb.toString();
	}
	
	/**
	 * Maps each set flag to the matching entry of R.array.days_values, read Monday first at
	 * indexes 0 to 6, so that array needs at least seven entries.
	 */
	public Set<String> getDaysSet(Context context) {
		Set<String> set = new HashSet<String>();
		String[] dayVals = context.getResources().getStringArray(R.array.days_values);

		if (mon) set.add(dayVals[0]);
		if (tue) set.add(dayVals[1]);
		if (wed) set.add(dayVals[2]);
		if (thu) set.add(dayVals[3]);
		if (fri) set.add(dayVals[4]);
		if (sat) set.add(dayVals[5]);
		if (sun) set.add(dayVals[6]);

		return set;
	}
	
	public Uri getRingtoneUri() {
		Uri uri = null;
		// Uri.parse throws NullPointerException on null, so null parameters yields a null URI here
		// instead of an exception.
		try {
			uri = Uri.parse(parameters);
		} catch(NullPointerException e) {
			// no action required
		}

		return uri;
	}

	public String getRingtoneName(Context context) {
		Uri uri = getRingtoneUri();
		// Returns null when RingtoneManager finds no ringtone for the URI.
		Ringtone r = RingtoneManager.getRingtone(context, uri);
		return (r != null) ? r.getTitle(context) : null;
	}

	/**
	 * Check whether the task repeats on the current day
	 *
	 * @param currentDay weekday corresponding to the Calendar constants for day of week (Calendar.MONDAY, Calendar.THURSDAY etc); Calendar.getInstance().get(Calendar.DAY_OF_WEEK) value passed will have the desired effect
	 *
	 * @return true if weekdays that the task repeats on contain current day
	 */
	public boolean hasToday(int currentDay) {
		// Valid only for values 1 to 7; index 0 is always false. The day fields, which every
		// constructor sets, are listed in Calendar order, so index Calendar.SUNDAY is sun and
		// Calendar.SATURDAY is sat.
		return new boolean[]{false, sun, mon, tue, wed, thu, fri, sat}[currentDay];
	}
}
