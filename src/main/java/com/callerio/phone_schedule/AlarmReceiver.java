/*
 * Turns alarm and system time broadcasts into an intent that starts BackgroundService, carrying
 * over the task IDs that the alarm named. Time or time-zone changes map to TIME_CHANGED, a resume
 * broadcast maps to RESUME_TASKS_SERVICE only while scheduling is disabled, and task or midnight
 * alarms map to their service actions. WakeLocker.acquire at the start is paired with release at
 * the end.
 */
package com.callerio.phone_schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		WakeLocker.acquire(context);

		String intentAction = intent.getAction();		

		Intent execute_tasks_intent = new Intent(context, BackgroundService.class);
		if (intentAction.equals(Intent.ACTION_TIMEZONE_CHANGED) || intentAction.equals(Intent.ACTION_TIME_CHANGED)){
			execute_tasks_intent.setAction("com.callerio.phone_schedule.BackgroundService.TIME_CHANGED");
		}
		else{
			if (intentAction.equals("com.callerio.phone_schedule.BackgroundService.RESUME_TASKS_RECEIVER")){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// The preference defaults to true, so when scheduling is enabled or the preference
				// is missing, the service is started with no action set.
				if(!prefs.getBoolean("scheduling_enabled", true)){
					execute_tasks_intent.setAction("com.callerio.phone_schedule.BackgroundService.RESUME_TASKS_SERVICE");
				}
			}
			else{
				Bundle oldIntentBundle = intent.getExtras();

				// A missing count reads as 0 and copies no IDs; a count of 2 copies ALARM_TASK_ID0
				// and ALARM_TASK_ID1 under the same keys.
				int alarms_number = oldIntentBundle.getInt("com.callerio.phone_schedule.BackgroundService.ALARMS_NUMBER");
				execute_tasks_intent.putExtra("com.callerio.phone_schedule.BackgroundService.ALARMS_NUMBER", alarms_number);
				for (int i=0; i < alarms_number; i++){
					execute_tasks_intent.putExtra("com.callerio.phone_schedule.BackgroundService.ALARM_TASK_ID" + i,
							oldIntentBundle.getInt("com.callerio.phone_schedule.BackgroundService.ALARM_TASK_ID" + i));
				}
				// Any other action keeps the copied extras but starts the service without an
				// action.
				if (intentAction.equalsIgnoreCase("com.callerio.phone_schedule.BackgroundService.TASKS_ALARM_RECEIVER")){
					execute_tasks_intent.setAction("com.callerio.phone_schedule.BackgroundService.TASKS_ALARM_SERVICE");
				}
				if (intentAction.equalsIgnoreCase("com.callerio.phone_schedule.BackgroundService.MIDNIGHT_ALARM_RECEIVER")){
					execute_tasks_intent.setAction("com.callerio.phone_schedule.BackgroundService.MIDNIGHT_ALARM_SERVICE");
				}
			}
		}
		context.startService(execute_tasks_intent);

		WakeLocker.release();
	}

}
