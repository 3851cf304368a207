/*
 * Main screen that lists scheduled tasks from a database cursor and offers an add-task button, a
 * banner shown while scheduling is paused, and an options menu. onCreate loads the cursor, binds
 * the list adapter, and registers a time-change receiver and a shared-preference listener;
 * onDestroy closes and unregisters all three. Preference changes are routed by key: icon keys
 * redraw rows, sorting keys reload the cursor, and pause keys rebuild the banner. The usage policy
 * must be accepted before the background service is told that tasks were updated.
 */
package com.callerio.phone_schedule;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class PhoneSchedule extends ListActivity 
					implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener {
	
	private RelativeLayout addTaskButton;

	/**
	 * Shared by onCreate, the sorting branch of onSharedPreferenceChanged and onDestroy, which
	 * closes whichever cursor is current.
	 */
	Cursor taskCursor;
	
	private AboutDialog aboutDialog;
	
	public static Handler mainHandler = new Handler();
	
	private BroadcastReceiver timeSetReceiver;
	
	private TextView schedulingDisabledText;
		
	/**
	 * Icon and root settings only change how existing rows are drawn, so a redraw is enough.
	 * Sorting settings change the query itself, so a new cursor is loaded and handed to the
	 * adapter. Pause-related keys refresh the banner. Any other key is ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
		if(key.equals("hide_app_icons") || 
				key.equals("hide_task_icons") ||
				key.equals("device_is_rooted")){
			((TaskListAdapter)getListAdapter()).notifyDataSetChanged();
		}else if(key.equals("sorting_type") || key.equals("sorting_ascending")){
			taskCursor = TaskCursorLoader.getTasksCursor(this);
			((TaskListAdapter)getListAdapter()).changeCursor(taskCursor);
		}else if(key.equals("scheduling_enabled") ||
				key.equals("pause_tasks_resume_time") ||
				key.equals("pause_auto_resume_scheduling") || 
				key.equals("pause_execute_skipped_tasks")){
			this.updateSchedulingStatus();
		}
			
	}
	
	protected void onResume() {
		super.onResume();
		// Read on every resume rather than once in onCreate, so a change made in SettingsActivity
		// shows as soon as the user returns to this screen.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		final boolean hideAddTaskButton = prefs.getBoolean("hide_add_task_button", false);
		if(hideAddTaskButton == true){
			this.addTaskButton.setVisibility(View.GONE);
			
		}else{			
			this.addTaskButton.setVisibility(View.VISIBLE);
		}	
	}
	
	
	/**
	 * Request code passed to startActivityForResult in onCreate and matched again in
	 * onActivityResult.
	 */
	final static int USAGE_POLICY_REQUEST = 4;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        // The cursor must exist before the adapter is built at the next steps, because the adapter
        // is constructed with it.
        taskCursor = TaskCursorLoader.getTasksCursor(this);
        setContentView(R.layout.main);

        addTaskButton = (RelativeLayout)findViewById(R.id.add_task);
        addTaskButton.setOnClickListener(new AddTaskClickListener(this));
        
        TaskListAdapter taskListAdapter = new TaskListAdapter(this, this, taskCursor);
        setListAdapter(taskListAdapter);
        this.getListView().setOnItemClickListener(this);
                        
        // The banner view is looked up before updateSchedulingStatus runs, because that method
        // writes to it.
        schedulingDisabledText = (TextView)findViewById(R.id.scheduling_disabled);
        this.updateSchedulingStatus();
        
        
        // Listens only for ACTION_TIME_CHANGED (the user setting the clock) and is unregistered in
        // onDestroy.
        timeSetReceiver = new TimeSetReceiver2(this);
        IntentFilter timeSetFilter = new IntentFilter();
        timeSetFilter.addAction(Intent.ACTION_TIME_CHANGED); 
        registerReceiver(timeSetReceiver, timeSetFilter);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        // Shown on API 17 and above while "airplane_4_2_shown" is still false. Because the dialog
        // is not cancelable, the user can only close it with OK.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
        	boolean airplaneModeChangesDontShowAgain = prefs.getBoolean("airplane_4_2_shown", false);
        	if(airplaneModeChangesDontShowAgain == false){
        		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        		dialog.setTitle(R.string.airplane_mode_dialog_title);
        		dialog.setMessage(R.string.airplane_mode_dialog_message);
        		dialog.setCancelable(false);
        		dialog.setNegativeButton(null, null);
        		dialog.setPositiveButton(android.R.string.ok, new AirplaneDialogOkListener(this));
        		dialog.show();
        	}
        	
        }
               
        // On first run the agreement screen is opened for a result, and the service is not
        // notified here. Notification then happens in onActivityResult once the user accepts.
        boolean usagePolicyAccepted = prefs.getBoolean("usage_policy_accepted", false);
        
        if(usagePolicyAccepted == false){
        	Intent usagePolicy = new Intent(this, UsageAgreementActivity.class);
        	this.startActivityForResult(usagePolicy, USAGE_POLICY_REQUEST);
        }else{
        	notifyTasksUpdated();
        }
        
        
    }
	
	/**
	 * OK saves the acceptance, so later launches skip the agreement, and then notifies the
	 * service. Cancel closes this screen. Any other result code leaves the screen open without
	 * notifying the service.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
	        case PhoneSchedule.USAGE_POLICY_REQUEST:
	           if(resultCode == RESULT_OK){
	        	   PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("usage_policy_accepted", true).commit();
	        	   notifyTasksUpdated();
	           }else if(resultCode == RESULT_CANCELED){
	        	   finish();
	           }
	           break;
	        default:
		
		}
	}
	
	protected void onDestroy() {
		 // The cursor and the receiver are both created in onCreate, so each is released exactly
		 // once here, before the superclass teardown.
		 taskCursor.close();
		 unregisterReceiver(timeSetReceiver);
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 prefs.unregisterOnSharedPreferenceChangeListener(this);
		 super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items appear in the order they are added, so ids 5, 4 and 3 show as import/export,
		// settings, then about. onOptionsItemSelected dispatches on these ids.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.add_task);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.scheduling_disable);
		
		android.os.Environment.getExternalStorageState();
		menu.add(Menu.NONE, 5, Menu.NONE, R.string.import_export);
        
		menu.add(Menu.NONE, 4, Menu.NONE, R.string.settings);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.about_app);
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		
		// The title of item 2 is reset each time the menu is shown, so it always offers the
		// opposite of the current "scheduling_enabled" state, which defaults to true.
		MenuItem pauseItem = (MenuItem)menu.findItem(2);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean schedulingEnabled = prefs.getBoolean("scheduling_enabled", true);
				
		
		if(schedulingEnabled == true){
			pauseItem.setTitle(R.string.scheduling_disable);
		}else{
			pauseItem.setTitle(R.string.scheduling_enable);
		}
		
		return true;

	}
	
	private void notifyTasksUpdated(){
		Intent notifyTasksUpdatedI = new Intent("com.callerio.phone_schedule.BackgroundService.TASKS_UPDATED");
		startService(notifyTasksUpdatedI);
	}
	
	/**
	 * Any id without a matching case returns false, leaving the event unconsumed.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		boolean result = false;
		
		switch(item.getItemId()){
		case 1:
			openNewTaskEditor();
			result = true;
			break;
		case 2:
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final boolean schedulingEnabled = prefs.getBoolean("scheduling_enabled", true);
            // Pausing goes through a dialog whose confirm listener finishes the work. Resuming
            // needs no options, so it toggles at once and starts the service with the resume
            // action.
            if(schedulingEnabled == true){
                PauseOptionsDialog pauseOptionsDialog = new PauseOptionsDialog(this, new PauseConfirmListener(this));
                pauseOptionsDialog.show();
            }else{
                PhoneSchedule.this.toggleScheduling();
                Intent serviceIntent = new Intent("com.callerio.phone_schedule.BackgroundService.RESUME_TASKS_SERVICE");
                this.startService(serviceIntent);
            }
            
                        result = true;
			break;
		case 3:
			aboutDialog = new AboutDialog(this);
			aboutDialog.show();
			result = true;
			break;
		case 4:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			result = true;
			break;
        case 5:
            Intent importExportIntent = new Intent(this, ImportExportActivity.class);
            startActivity(importExportIntent);
            result = true;
            break;
        case 6:
            Intent pleaseRate = new Intent(this, PleaseRateActivity.class);
            startActivity(pleaseRate);
            result = true;
            break;
        case 7:
            Intent usagePolicy = new Intent(this, UsageAgreementActivity.class);
            startActivity(usagePolicy);
            result = true;
            break;
		}
		
		return result;
	}
	
	
	/**
	 * commit writes synchronously, and the change fires onSharedPreferenceChanged with
	 * "scheduling_enabled", which refreshes the banner. The toast reports the new state, not the
	 * old one.
	 */
	final void toggleScheduling(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean schedulingEnabled = prefs.getBoolean("scheduling_enabled", true);
		final boolean modifiedValue = !schedulingEnabled;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("scheduling_enabled", modifiedValue);
		editor.commit();
		
		final Resources res = this.getResources();
		
		if(modifiedValue == true){
			Toast statusToast = Toast.makeText(this, res.getString(R.string.resumed), Toast.LENGTH_SHORT);
			statusToast.show();
		}else{
			Toast statusToast = Toast.makeText(this, res.getString(R.string.paused), Toast.LENGTH_SHORT);
			statusToast.show();
		}
	}
	
	final void openNewTaskEditor(){
		Intent newTaskEditorIntent = new Intent(this, NewEditTaskPrefActivity.class);
		startActivity(newTaskEditorIntent);
	}
	
	
	
	/**
	 * When enabled, the banner is hidden. Otherwise it shows two lines. For example, with
	 * skipped-task execution off and auto-resume on at 14:30, the text is the "skipped off"
	 * string, a newline, then the "autoresume on" string followed by 14:30 in the locale's 12- or
	 * 24-hour format.
	 */
	final void updateSchedulingStatus(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean schedulingEnabled = prefs.getBoolean("scheduling_enabled", true);
		
		if(schedulingEnabled == true){
			schedulingDisabledText.setVisibility(View.GONE);
		}else{
			String text = new String("");
			
			final Resources res = this.getResources();
			
			final boolean pauseExecuteSkipped = prefs.getBoolean("pause_execute_skipped_tasks", false);
			if(pauseExecuteSkipped == true){
				text += res.getString(R.string.scheduling_paused_execute_skipped_on);
			}else{
				text += res.getString(R.string.scheduling_paused_execute_skipped_off);
			}
			
			final boolean schedulingAutoResume = prefs.getBoolean("pause_auto_resume_scheduling",false);
			if(schedulingAutoResume == true){
				// If no resume time was stored, the current time is displayed instead.
				final long resumeTime = prefs.getLong("pause_tasks_resume_time", Calendar.getInstance().getTimeInMillis());
				final String resumeTimeString = DateFormat.getTimeFormat(this).format(resumeTime);
				text += '\n';									
				text += res.getString(R.string.scheduling_paused_autoresume_on);
				text += " ";
				text += resumeTimeString;				
			}else{
				text += '\n';
				text += res.getString(R.string.scheduling_paused_autoresume_off);
			}
			schedulingDisabledText.setText(text);
			schedulingDisabledText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Opens the same editor as openNewTaskEditor, but passes the clicked row id as the "_id"
	 * extra, so an existing task is edited.
	 */
	public void onItemClick(AdapterView adapterview, View view, int position, long rowId){
		Intent intent = new Intent(this, NewEditTaskPrefActivity.class);
		intent.putExtra("_id", (int)rowId);
		startActivity(intent);
	}


}
