/*
 * Shows the scheduled tasks in a list fed by a cursor loader and sends menu choices, row clicks
 * and the add-task view to the hosting MainActivity. The inner CursorAdapter draws each Task's
 * checkbox, icon, description, time and weekday labels, and writes checkbox toggles back through
 * Tasks on a background AsyncTask. A shared-preference listener, live from onCreate to onDestroy,
 * does one of three things by key: it redraws rows for icon and root keys, restarts the loader for
 * sorting keys, and refreshes the "scheduling disabled" banner for pause keys. A receiver
 * registered between onStart and onStop redraws rows and the banner when the system time or date
 * changes. initUI, run from onCreateView, must set the adapter, banner and receiver fields before
 * onViewCreated starts the loader and onStart registers the receiver.
 */
package com.callerio.phone_schedule.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callerio.phone_schedule.AboutDialog;
import com.callerio.phone_schedule.BackgroundService;
import com.callerio.phone_schedule.GlobalSettings;
import com.callerio.phone_schedule.MainActivity;
import com.callerio.phone_schedule.PleaseRateActivity;
import com.callerio.phone_schedule.R;
import com.callerio.phone_schedule.SettingsActivity;
import com.callerio.phone_schedule.Task;
import com.callerio.phone_schedule.Tasks;
import com.callerio.phone_schedule.UsageAgreementActivity;
import com.callerio.phone_schedule.app.AppItem;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * The page that shows tasks
 */
public class TaskListFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener
															, LoaderManager.LoaderCallbacks<Cursor>
															, AdapterView.OnItemClickListener{
	/**
	 * Loader id. onCreateLoader builds a loader only for this id and returns null for any other.
	 */
	private static final int TASK_LOADER = 1;
	/**
	 * Dialog id handed to the activity's showDialog; the activity, not this fragment, builds that
	 * dialog.
	 */
	private static final int TOGGLE_TASKS_DIALOG = 1;
	/**
	 * Item ids are offsets from Menu.FIRST, so every item of this fragment has its own id for the
	 * switch in onOptionsItemSelected.
	 */
	private static final int MENU_ADD = Menu.FIRST;
	private static final int MENU_TOGGLE = Menu.FIRST+1;
	private static final int MENU_ABOUT = Menu.FIRST+2;
	private static final int MENU_SETTINGS = Menu.FIRST+3;
	private static final int MENU_IMPORT_EXPORT = Menu.FIRST+4;
	private static final int MENU_RATE = Menu.FIRST+5;
	private static final int MENU_LICENSE = Menu.FIRST+6;
	
	/**
	 * Clickable header that opens an empty editor. onStart hides it when hide_add_task_button is
	 * true.
	 */
	private RelativeLayout addTaskView;
	
	/**
	 * Banner that is visible only while scheduling_enabled is false. Its text comes from
	 * getSchedulingDisabledText.
	 */
	private TextView schedulingDisabled;
	
	/**
	 * The filter and receiver are built in initUI, registered in onStart and unregistered in
	 * onStop.
	 */
	private IntentFilter mUpdateUIIntentFilter;
    private BroadcastReceiver mUpdateUIReceiver;
	
	public static Handler handler = new Handler();
	
	/**
	 * Keeps the dialog most recently built by showAboutDialog. Each About selection replaces it.
	 */
	private AboutDialog aboutDialog;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		// Keys fall into three groups, and each group triggers the cheapest refresh that covers
		// it. Any other key is ignored.
		if (key.equals("hide_app_icons")
						|| key.equals("hide_task_icons")
						|| key.equals("device_is_rooted")){
			// The cursor data is unchanged, so no query is needed. Rebinding the visible rows
			// makes setIcon and setDescription read the preferences again.
			TaskItemAdapter adapter = (TaskItemAdapter) getListAdapter();
			adapter.notifyDataSetChanged();
		}else if (key.equals("sorting_type")
				|| key.equals("sorting_ascending")){
			// Restarting, rather than calling initLoader, drops the current loader and builds a
			// new one from Tasks.getCursorLoader. Its cursor then arrives in onLoadFinished.
			getLoaderManager().restartLoader(TASK_LOADER, null, this);
		}else if (key.equals("scheduling_enabled")
					|| key.equals("pause_tasks_resume_time")
					|| key.equals("pause_auto_resume_scheduling")
					|| key.equals("pause_execute_skipped_tasks")){
			// These keys only change whether the banner shows and what it says.
			updateSchedulingDisabledText();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Stays null for an unknown id.
		Loader<Cursor> result = null;
		if (id == TASK_LOADER){
			//Hide "No tasks" text
			getListView().getEmptyView().setVisibility(View.GONE);
			
			result = Tasks.getCursorLoader(getActivity());
		}
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		TaskItemAdapter adapter = (TaskItemAdapter) getListAdapter();
		// swapCursor does not close the old cursor, because the loader owns and closes the cursors
		// it delivers.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		TaskItemAdapter adapter = (TaskItemAdapter) getListAdapter();
		// Drops the adapter's reference before the loader closes the cursor, so the list shows no
		// rows until a new cursor arrives.
		adapter.swapCursor(null);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Registered only while the fragment is started, and paired with the unregister in onStop.
		// It relies on initUI having created both fields.
		getActivity().registerReceiver(mUpdateUIReceiver, mUpdateUIIntentFilter);
		
		// Read again on every start, so a change made in Settings applies when the user comes back
		// to this screen.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity())
										.getBoolean("hide_add_task_button", false)){
			addTaskView.setVisibility(View.GONE);
		}else{
			addTaskView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Must match the register in onStart. Unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		getActivity().unregisterReceiver(mUpdateUIReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregistered only here, so changes made in Settings while this screen is stopped still
		// reach the list.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Kept until onDestroy. The listener therefore outlives the view, which is rebuilt in
		// onCreateView.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		//show alert dialogs
		showPolicies();
	}

	/**
	 * Show dialogs to enable user see some recent changes before he can continue using the application
	 */
	private void showPolicies(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				getActivity());
		
		// Shows at most one pending notice per call. The OK button of that notice calls
		// showPolicies again to chain the next one.
		showPolicies(prefs);
	}
	/**
	 * Each notice is guarded by an API level and a preference flag. For example, on API 21 with
	 * neither flag set, the airplane notice shows first; its OK sets airplane_4_2_shown and calls
	 * back here, which then shows the mobile data notice. After that OK, both flags are true and
	 * nothing shows.
	 */
	private void showPolicies(SharedPreferences prefs){	
		//Airplane mode notice on API 17 and higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			if (!prefs.getBoolean("airplane_4_2_shown", false)){			
				//not shown to user, show now
				showOneTimeAlertDialog(R.string.airplane_mode_dialog_title, R.string.airplane_mode_dialog_message, "airplane_4_2_shown");
				
				return;	//Shown only one dialog each time.
			}
		}
		
		//Mobile data notice on API 21 and higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			if (!prefs.getBoolean("mobile_data_5_0_shown", false)){			
				//not shown to user, show now
				showOneTimeAlertDialog(R.string.mobile_data_dialog_title, R.string.mobile_data_dialog_message, "mobile_data_5_0_shown");
				
				return;	//Shown only one dialog each time.
			}
		}
	}
	
	/**
	 * Builds a dialog that can only be closed with OK, and that OK records
	 * sharedPreferencesFlagName so the dialog is never shown again.
	 */
	private void showOneTimeAlertDialog(int dialogTitle, int dialogMessage, final String sharedPreferencesFlagName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogMessage);
		// Not cancelable, so Back cannot close it without setting the flag. Otherwise the same
		// notice would come back on the next onCreate.
		builder.setCancelable(false);
		builder.setNegativeButton(null, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Written before showPolicies runs, so its read sees this flag as true and moves
				// on to the next notice instead of showing this one again.
				prefs.edit().putBoolean(sharedPreferencesFlagName, true).commit();
				
				dialogInterface.dismiss();
				
				//show next dialog
				showPolicies();
			}
		});
		AlertDialog alert = builder.create();
		
		alert.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.task_list, container, false);
		// Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never invoked for
		// this fragment.
		setHasOptionsMenu(true);
		
		initUI(rootView);
		
		return rootView;
	}
	
	private void initUI(View rootView){
		
		//add_task
		addTaskView = (RelativeLayout) rootView.findViewById(R.id.add_task);
        addTaskView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				addTask();
			}
        });
		
		// Starts with no cursor. Rows appear once the loader started in onViewCreated delivers one
		// to onLoadFinished.
		TaskItemAdapter adapter = new TaskItemAdapter(getActivity());
        setListAdapter(adapter);
        
        schedulingDisabled = (TextView) rootView.findViewById(R.id.scheduling_disabled);
        // Sets the banner once the view exists. After this, preference changes and time/date
        // broadcasts keep it current.
        updateSchedulingDisabledText();
        
        //Define receiver to fix views after time/date changed by user, which could change the status of "today" in schedule day buttons
        mUpdateUIReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	
            	//Refresh schedule day buttons for current day to turn off the light after day changed
        		if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
            		((TaskItemAdapter) getListAdapter()).notifyDataSetChanged();
            		//in the same place - check if scheduling enabled and set text for it
            		updateSchedulingDisabledText();
            	} 
            }
        };
        
        // Define intents for the receivers
        mUpdateUIIntentFilter = new IntentFilter();
        // Only these two system actions reach the receiver, and onReceive checks the action again
        // before refreshing.
        mUpdateUIIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        mUpdateUIIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// initLoader reuses an existing loader with this id, for example after a configuration
		// change, so onCreateLoader runs only when none exists yet.
		getLoaderManager().initLoader(TASK_LOADER, null, this);
		
		 getListView().setOnItemClickListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Every item has order 0, so the menu lists them in the order they are added.
		menu.add(0, MENU_ADD, 0, R.string.add_task);
        menu.add(0, MENU_TOGGLE, 0, R.string.scheduling_disable);
        menu.add(0, MENU_IMPORT_EXPORT, 0, R.string.import_export);
        menu.add(0, MENU_SETTINGS, 0, R.string.settings);
        menu.add(0, MENU_ABOUT, 0, R.string.about_app);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Runs each time the menu is about to show, so the toggle title always matches the current
		// scheduling_enabled value.
		MenuItem toggleTasks = menu.findItem(MENU_TOGGLE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The default is true, so a missing key means scheduling is on. onOptionsItemSelected and
		// updateSchedulingDisabledText use the same default.
		boolean scheduling_enabled = prefs.getBoolean("scheduling_enabled", true);
        if (scheduling_enabled){
        	toggleTasks.setTitle(R.string.scheduling_disable);
        }else{
        	toggleTasks.setTitle(R.string.scheduling_enable);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		// Stays false for ids not matched below, which lets other handlers receive the item.
		boolean result = false;
		
		Intent intent = null;
		switch (item.getItemId()) {
			// Turning scheduling off goes through a pause dialog. Turning it back on happens at
			// once, and BackgroundService is told to resume.
			case MENU_TOGGLE:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
						getActivity());
				boolean scheduling_enabled = prefs.getBoolean("scheduling_enabled", true);
				if (scheduling_enabled){
					// Activity.showDialog(int, Bundle) exists from API 8. Older devices show the
					// dialog that MainActivity builds instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
						getActivity().showDialog(TOGGLE_TASKS_DIALOG, null);
					}else{
						((MainActivity)getActivity()).getPauseTasksDialog().show();
					}
				}else{
					//without dialog
					((MainActivity)getActivity()).toggleTasks();
					intent = new Intent(getActivity(), BackgroundService.class);
			        // The action string tells BackgroundService to resume scheduling.
			        intent.setAction("com.callerio.phone_schedule.BackgroundService.RESUME_TASKS_SERVICE");
			        getActivity().startService(intent);
				}
				result = true;
				break;
			case MENU_ABOUT:
				showAboutDialog();
				result = true;
				break;
			case MENU_IMPORT_EXPORT:
				((MainActivity)getActivity()).showImportExportFragment();
				result = true;
				break;
			case MENU_SETTINGS:
				intent = new Intent(getActivity(), SettingsActivity.class);
	        	startActivity(intent);
				result = true;
				break;
			// Both this case and the next start a separate activity.
			case MENU_RATE:
				intent = new Intent(getActivity(), PleaseRateActivity.class);
	        	startActivity(intent);
				result = true;
				break;
			case MENU_LICENSE:
				intent = new Intent(getActivity(), UsageAgreementActivity.class);
	        	startActivity(intent);
				result = true;
				break;
			case MENU_ADD:
				addTask();
				result = true;
				break;
		}
		return result;
	}


	/**
	 * A null bundle makes the editor open for a new task. onItemClick passes a bundle with _id to
	 * edit an existing one.
	 */
	private void addTask() {
		((MainActivity)getActivity()).showEditFragment(null);
	}

	/**
	 * Binds task rows from the loader's cursor and caches each row's child views in a ViewHolder
	 * stored as the view's tag.
	 */
	private class TaskItemAdapter extends CursorAdapter{
		
		Context mContext;
		LayoutInflater mFactory;
		
		public TaskItemAdapter(Context context) {
			// Built with a null cursor and flags 0, so it neither requeries nor observes content.
			// All updates arrive through swapCursor.
			super(context, null, 0);
			
			mContext = context;
			mFactory = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			//get view
			View view = mFactory.inflate(R.layout.task_list_item, parent, false);		
			
			//create holder to hold reference to inner views 
			ViewHolder holder = new ViewHolder();
			holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			holder.taskItem = (ViewGroup) view.findViewById(R.id.task_item);
			holder.image = (ImageView) view.findViewById(R.id.task_icon);
			holder.time = (TextView) view.findViewById(R.id.task_time);
			holder.description = (TextView) view.findViewById(R.id.task_description);
			holder.mon = (TextView) view.findViewById(R.id.task_mon);
			holder.tue = (TextView) view.findViewById(R.id.task_tue);
			holder.wed = (TextView) view.findViewById(R.id.task_wed);
			holder.thu = (TextView) view.findViewById(R.id.task_thu);
			holder.fri = (TextView) view.findViewById(R.id.task_fri);
			holder.sat = (TextView) view.findViewById(R.id.task_sat);
			holder.sun = (TextView) view.findViewById(R.id.task_sun);
			
			//attach holder as object related to view
			view.setTag(holder);
			
			return view;	
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Reads the row at the cursor's current position, which newView, getView or the
			// framework has already moved to.
			final Task task = new Task(cursor);
			
			//get references to the views
			final ViewHolder holder = (ViewHolder) view.getTag();
			holder.task = task;
			
			//task state
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setChecked(task.state);
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Changes only this row's Task object, then hands it to asyncTaskToggle so the
					// write happens off the UI thread.
					task.state = isChecked;
					
					asyncTaskToggle(task);
				}
			
			});
			
			Resources resources = getResources();
			
			//description
			setDescription(resources, holder.description, task);
			
			//icon
			setIcon(holder.image, task);
		
			//time
			Calendar cal = Calendar.getInstance();
			// Only the hour and minute are replaced on today's date, because the formatter shows
			// just the time. For example, hour 7 and minute 5 show as 7:05 AM or 07:05, depending
			// on the device's 12/24-hour setting.
			cal.set(Calendar.HOUR_OF_DAY, task.hour);
			cal.set(Calendar.MINUTE, task.minute);
			Date currentTime = cal.getTime();
			holder.time.setText(android.text.format.DateFormat.getTimeFormat(context).format(currentTime));
			
			//weekdays
			DateFormatSymbols dfs;
			// DateFormatSymbols.getInstance was added in API 9. Earlier devices use the
			// constructor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				dfs = DateFormatSymbols.getInstance();
			} else {
				dfs = new DateFormatSymbols();
			}
			// The array is indexed by the Calendar day constants 1 through 7, so the lookups below
			// index it directly and slot 0 is unused.
			String[] dayStrings = dfs.getShortWeekdays();
			
			int on = resources.getColor(android.R.color.primary_text_dark);
			int off = resources.getColor(R.color.task_day_off);
			
			holder.mon.setText(dayStrings[Calendar.MONDAY]);
			holder.tue.setText(dayStrings[Calendar.TUESDAY]);
			holder.wed.setText(dayStrings[Calendar.WEDNESDAY]);
			holder.thu.setText(dayStrings[Calendar.THURSDAY]);
			holder.fri.setText(dayStrings[Calendar.FRIDAY]);
			holder.sat.setText(dayStrings[Calendar.SATURDAY]);
			holder.sun.setText(dayStrings[Calendar.SUNDAY]);
			
			// Each label gets the on color when the task runs that weekday and the off color
			// otherwise.
			holder.mon.setTextColor(task.mon ? on : off);
			holder.tue.setTextColor(task.tue ? on : off);
			holder.wed.setTextColor(task.wed ? on : off);
			holder.thu.setTextColor(task.thu ? on : off);
			holder.fri.setTextColor(task.fri ? on : off);
			holder.sat.setTextColor(task.sat ? on : off);
			holder.sun.setTextColor(task.sun ? on : off);
			
	        int todayColor = resources.getColor(R.color.task_day_today);
	        // cal still holds today's date, so this is the current weekday. For example, on a
	        // Wednesday, a task that runs Wednesdays has its wed label recolored to todayColor.
	        int todayWeekday = cal.get(Calendar.DAY_OF_WEEK);
	        if (task.hasToday(todayWeekday)){
				switch (todayWeekday) {
					case Calendar.SUNDAY:
						holder.sun.setTextColor(todayColor);
						break;
					case Calendar.MONDAY:
						holder.mon.setTextColor(todayColor);
						break;
					case Calendar.TUESDAY:
						holder.tue.setTextColor(todayColor);
						break;
					case Calendar.WEDNESDAY:
						holder.wed.setTextColor(todayColor);
						break;
					case Calendar.THURSDAY:
						holder.thu.setTextColor(todayColor);
						break;
					case Calendar.FRIDAY:
						holder.fri.setTextColor(todayColor);
						break;
					case Calendar.SATURDAY:
						holder.sat.setTextColor(todayColor);
						break;
					default:
						break;
				}
	        }
		}

		/**
		 * App-launch tasks (code 19) use the icon of the app named in task.parameters. Other codes
		 * use a drawable from getTaskIcon. Each branch returns when its hide preference is false;
		 * otherwise control falls through to hide the icon.
		 */
		private void setIcon(ImageView image, Task task){
			Drawable drawable = null;
			
			int action_code = task.action_code;
			
			//Add icon of app to task
			if (action_code == 19){
				if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getBoolean("hide_app_icons", false)){
					try {
						AppItem app = new AppItem(mContext, task.parameters);
						drawable = app.icon;
					} catch (Exception e) {}
					if (drawable != null){
						image.setImageDrawable(drawable);
						image.setVisibility(View.VISIBLE);
					}else{
						image.setVisibility(View.GONE);
					}
					return;
				}
			}else{
				if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getBoolean("hide_task_icons", false)){
					int image_resource = getTaskIcon(action_code);
					// getTaskIcon returns 0 for codes with no drawable, such as 14, so the image
					// is hidden.
					if (image_resource != 0){
						image.setImageResource(image_resource);
						image.setVisibility(View.VISIBLE);
					}else{
						image.setVisibility(View.GONE);
					}
					return;
				}
			}
			
			image.setVisibility(View.GONE);
		}
		
		/**
		 * Builds the row text from the action code and parameters, and colors it by whether the
		 * action is available.
		 */
		private void setDescription(Resources resources, TextView description, Task task){
			int action_code = task.action_code;
			String parameters = task.parameters;
			
			//app launching task
			if (action_code == 19){
				StringBuilder builder = new StringBuilder("");
				
				//prepare action name
				builder.append(getResources().getString(R.string.launch_app));
				builder.append(" ");
				
				//prepare app name
				CharSequence app_name;
				// If loading the app fails, the row shows the unknown-app label in the unavailable
				// color.
				try{
					AppItem app = new AppItem(mContext, parameters);
					app_name = app.label;
					setDescriptionStyle(description, resources, app.available);
				}catch (Exception e){
					app_name = resources.getString(R.string.unknown_app);
					setDescriptionStyle(description, resources, false);
				}
				builder.append(app_name);
				
				description.setText(builder.toString());
				
				return;
			}
			
			// Every code other than 19 gets its color from GlobalSettings.isActionAvailable.
			boolean available = GlobalSettings.isActionAvailable(action_code);
			setDescriptionStyle(description, resources, available);
			
			//normal actions
			switch (action_code) {
			case 25:
			{
				//parameters are shown as they are
				description.setText(parameters);
				break;
			}
			case 9:
			case 10:
			case 11:
			case 15:
			case 17:
			{
				// Level actions show a name, then the parameter as a percentage. For example, code
				// 17 with parameters "40" shows the brightness label followed by ": 40%".
				StringBuilder builder = new StringBuilder("");
				
				//prepare action name
				if (action_code == 17){
					builder.append(resources.getString(R.string.brightness));
				}else{
					// The names array is indexed by action code, so it needs an entry for every
					// code that reaches this line and the default case.
					builder.append(GlobalSettings.getActionCodeNames()[action_code]);
				}
				builder.append(": ");
				builder.append(parameters);
				builder.append("%");
				
				description.setText(builder.toString());
				
				break;
			}
			case 12:
			case 13:
			case 14:
			{
				StringBuilder builder = new StringBuilder("");
				
				builder.append(GlobalSettings.getActionCodeNames()[action_code]);
				builder.append(": ");
				// When no tone name is found, a per-code fallback string is used. The default
				// branch cannot run, because only codes 12 to 14 reach this switch.
				String ringtone_name = task.getRingtoneName(getActivity());
				if (ringtone_name == null){
					int resource_id;
					switch (action_code) {
						case 12:
							resource_id = R.string.unknown_ringtone;
							break;
						case 13:
							resource_id = R.string.unknown_notification_tone;
							break;
						case 14:
							resource_id = R.string.unknown_alarm_tone;
							break;
						default:
							resource_id = 0;
							break;
					}
					ringtone_name = resources.getString(resource_id);
				}
				builder.append(ringtone_name);
				
				description.setText(builder.toString());
				
				break;
			}
			default:
			{
				description.setText(GlobalSettings.getActionCodeNames()[action_code]);
				break;
			}
			}
		}
		
		/**
		 * Available actions use the primary text color. Unavailable ones use task_unavailable.
		 */
		private void setDescriptionStyle(TextView view, Resources res, boolean available) {
			if (available){
				view.setTextColor(res.getColor(android.R.color.primary_text_dark));
			}else{
				view.setTextColor(res.getColor(R.color.task_unavailable));
			}
		}
		
		/**
		 * Writes a changed task state on a background thread. The loop handles every Task passed
		 * in, and here that is exactly one.
		 */
		private void asyncTaskToggle(final Task task){
			AsyncTask<Task, Void, Void> updateTask = new AsyncTask<Task, Void, Void>(){

				@Override
				protected Void doInBackground(Task... params) {
					for (Task task : params) {
						Tasks.toggleTask(mContext, task);
					}
					return null;
				}
				
			};
			updateTask.execute(task);
		}
		
		/**
		 * Moves the cursor to the requested position, reuses convertView when one is given, and
		 * always rebinds. It returns null when the position cannot be reached.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result;
			if (!getCursor().moveToPosition(position)){
                result = null;
            }else{
            	if (convertView == null){
            		result = newView(mContext, getCursor(), parent);
            	}else{
            		result = convertView;
            	}
            	bindView(result, mContext, getCursor());
            }
			
			return result;
		}
		
		/**
		 * Maps an action code to a drawable resource id, or 0 when the code has none. Codes 7 and
		 * 28 share the airplane-on icon, and codes 8 and 29 share the airplane-off icon.
		 */
		private int getTaskIcon(int action){
			int icon_resource = 0;
			
			switch (action) {
			case 0:
				icon_resource = R.drawable.ic_silent_mode;
				break;
			case 1:
				icon_resource = R.drawable.ic_normal_mode;
				break;
			case 2:
				icon_resource = R.drawable.ic_vibrate_mode;
				break;
			case 3:
				icon_resource = R.drawable.ic_wifi_on;
				break;
			case 4:
				icon_resource = R.drawable.ic_wifi_off;
				break;
			case 5:
				icon_resource = R.drawable.ic_bluetooth_on;
				break;
			case 6:
				icon_resource = R.drawable.ic_bluetooth_off;
				break;
			case 7:
			case 28:
				icon_resource = R.drawable.ic_airplane_on;
				break;
			case 8:
			case 29:
				icon_resource = R.drawable.ic_airplane_off;
				break;
			case 9:
				icon_resource = R.drawable.ic_ring_volume;
				break;
			case 10:
				icon_resource = R.drawable.ic_media_volume;
				break;
			case 11:
				icon_resource = R.drawable.ic_alarm_volume;
				break;
			case 12:
				icon_resource = R.drawable.ic_ringtone;
				break;
			case 13:
				icon_resource = R.drawable.ic_notification_tone;
				break;
			case 15:
				icon_resource = R.drawable.ic_notification_volume;
				break;
			case 16:
				icon_resource = R.drawable.ic_brightness_auto;
				break;
			case 17:
				icon_resource = R.drawable.ic_brightness_custom;
				break;
			case 18:
				icon_resource = R.drawable.ic_brightness_full;
				break;
			case 20:
				icon_resource = R.drawable.ic_brightness_dim;
				break;
			case 21:
				icon_resource = R.drawable.ic_ringtone_silent;
				break;
			case 22:
				icon_resource = R.drawable.ic_notification_silent;
				break;
			case 23:
				icon_resource = R.drawable.ic_mobile_data_on;
				break;
			case 24:
				icon_resource = R.drawable.ic_mobile_data_off;
				break;
			case 25:
				icon_resource = R.drawable.ic_reminder;
				break;
			case 26:
				icon_resource = R.drawable.ic_auto_sync_on;
				break;
			case 27:
				icon_resource = R.drawable.ic_auto_sync_off;
				break;
			default:
				break;
			}
			
			return icon_resource;
		}
		
		/**
		 * Child views found once in newView and reused by every later bindView of the same row.
		 */
		public class ViewHolder{
			CheckBox checkbox;
				
			ViewGroup taskItem;
			
			ImageView image;
				
			TextView time;
			TextView description;
				
			TextView mon;
			TextView tue;
			TextView wed;
			TextView thu;
			TextView fri;
			TextView sat;
			TextView sun;
			
			//Task related to this view
			Task task; 
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos,
			long id) {
		Bundle bundle = new Bundle();
		// For a CursorAdapter, id is the row's _id column. The editor receives it under the same
		// key.
		bundle.putLong("_id", id);
		
		((MainActivity)getActivity()).showEditFragment(bundle);
	}
	
	private void showAboutDialog(){
		// A new dialog is built on each call and replaces the one held in aboutDialog.
		aboutDialog = new AboutDialog(getActivity());
		aboutDialog.show();
	}
	
	/**
	 * Hides the banner while scheduling is enabled. Otherwise it fills the banner with the pause
	 * details and shows it.
	 */
	private void updateSchedulingDisabledText(){
		boolean scheduling_enabled = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("scheduling_enabled", true);
		if (scheduling_enabled){
			schedulingDisabled.setVisibility(View.GONE);
		}else{
			schedulingDisabled.setText(getSchedulingDisabledText());
			schedulingDisabled.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds two lines: one saying whether skipped tasks will run, and one with the auto-resume
	 * state and, when auto-resume is on, the resume time.
	 */
	private String getSchedulingDisabledText() {
		//check if scheduling enabled and set text for it
		String result = "";
		Resources resources = getResources();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean execute_skipped_tasks = prefs.getBoolean("pause_execute_skipped_tasks", false);
		//execute skipped task or ignore
		if (execute_skipped_tasks){
			result += resources.getString(R.string.scheduling_paused_execute_skipped_on);
		}else{
			result += resources.getString(R.string.scheduling_paused_execute_skipped_off);
		}
		
		//check if automatically resume enabled
		boolean resume_automatically = prefs.getBoolean("pause_auto_resume_scheduling", false);
		if (resume_automatically){
			//set time to resume scheduling
			long resume_tasks_time = prefs.getLong("pause_tasks_resume_time", Calendar.getInstance().getTimeInMillis());
			DateFormat df = android.text.format.DateFormat.getTimeFormat(getActivity());
			// Only the time of day is formatted. A resume time on a later day shows without its
			// date.
			String str_date = df.format(resume_tasks_time);
			result += "\n" + resources.getString(R.string.scheduling_paused_autoresume_on) + " " + str_date;
		}else{
			//set flag that scheduling is disabled
			result += "\n" + resources.getString(R.string.scheduling_paused_autoresume_off);
		}
		
		return result;
	}
	
}
