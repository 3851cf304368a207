/*
 * Dialog for choosing days of the week: seven day checkboxes, indexed 0 for Monday through 6 for
 * Sunday, plus weekdays, weekend and all-days summary checkboxes kept consistent with them. Every
 * checkbox click arrives at onClick, which tells the boxes apart by the tag on each checkbox view.
 * The constructor wires the summaries, but setDays must then be called to load the selection,
 * label the days and attach the listener to the day checkboxes. Save copies the day boxes into
 * daysOfWeek and passes that array to the listener.
 */
package com.callerio.phone_schedule;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DaysDialog extends Dialog implements View.OnClickListener{

	/**
	 * Indexes 0-4 are Monday to Friday and 5-6 are Saturday and Sunday, matching dayViewsArray.
	 */
	private boolean[] daysOfWeek = new boolean[7];
	private SummaryView[] dayViewsArray = new SummaryView[7];
	private OnDaysSetListener onDaysSetListener;

	private Button daysSave;
	private Button daysCancel;
	private SummaryView weekdaysSummary;
	private SummaryView weekendSummary;
	private SummaryView allDaysSummary;

	public interface OnDaysSetListener {
		void retrieveDays(boolean[] daysOfWeek);
	}

	public DaysDialog(Context context, OnDaysSetListener onDaysSetListener) {
		super(context);
		init();
		// Assigned after init, which only registers the save handler; the listener is read only
		// when save is clicked.
		this.onDaysSetListener = onDaysSetListener;
	}
	
	@Override
	public void onClick(View view) {
		String tag;
		try{
			// Views without a String tag are ignored.
			tag = (String)view.getTag();
			if (tag == null){
				return;
			}
		}
		catch(ClassCastException e){
			return;
		}

		boolean all_days = false, weekdays = false, weekend = false;

		// A summary click overrides the individual days: all_days sets all seven, weekend clears
		// Monday to Friday and gives Saturday and Sunday its own state, and weekdays does the
		// reverse.
		if (tag.equals("all_days")){
			all_days = allDaysSummary.getChecked();
			weekend = all_days;
			weekdays = all_days;
			for (int i=0; i<7; i++){
				dayViewsArray[i].setChecked(all_days);
			}
		}
		else{
			if (tag.equals("weekend")){
				weekend = weekendSummary.getChecked();
				weekdays = false;
				all_days = false;
				for (int i=0; i<5; i++){
					dayViewsArray[i].setChecked(false);
				}
				dayViewsArray[5].setChecked(weekend);
				dayViewsArray[6].setChecked(weekend);
			}
			else{
				if (tag.equals("weekdays")){
					weekdays = weekdaysSummary.getChecked();
					weekend = false;
					all_days = false;
					for (int i=0; i<5; i++){
						dayViewsArray[i].setChecked(weekdays);
					}
					dayViewsArray[5].setChecked(false);
					dayViewsArray[6].setChecked(false);
				}
				else{
					boolean wrong_tag = true;
					for (int i=0; i<7; i++){
						SummaryView currentView = dayViewsArray[i];
						if (tag.equals("day_" + i)){
							currentView.setChecked(currentView.getChecked());
							wrong_tag = false;
							break;
						}
					}
					
					//Check if we need to update weekdays, weekend and all_days
					weekdays = true;
					// Summaries are recomputed from the days: with Monday to Saturday checked but
					// Sunday not, weekdays is true, weekend false and all_days false.
					for (int i=0; i<5; i++){
						weekdays = weekdays & dayViewsArray[i].getChecked();
					}
					if(dayViewsArray[5].getChecked() && dayViewsArray[6].getChecked()){
						weekend = true;
					}
					else{
						weekend = false;
					}
					if (weekend && weekdays){
						all_days = true;
					}
					else{
						all_days = false;
					}
				}
			}
		}

		// All three summaries are written on every path, so a summary click also clears the other
		// summaries that no longer hold.
		weekdaysSummary.setChecked(weekdays);
		weekendSummary.setChecked(weekend);
		allDaysSummary.setChecked(all_days);
	}

	public void setDays(boolean[] _daysOfWeek){
		if (_daysOfWeek.length != 7){
			this.dismiss();
		}

		// Summary states are derived the same way onClick derives them: weekdays needs all of 0-4,
		// weekend needs 5 and 6, and all_days needs both.
		boolean weekdays = true;
		for (int i=0; i<5; i++){
			this.daysOfWeek[i] = _daysOfWeek[i];
			weekdays = weekdays & _daysOfWeek[i];
		}
		this.daysOfWeek[5] = _daysOfWeek[5];
		this.daysOfWeek[6] = _daysOfWeek[6];
		boolean weekend = daysOfWeek[5] & daysOfWeek[6];
		boolean all_days = weekend & weekdays;

		updateDayNames();

		for (int i=0; i<7; i++){
			dayViewsArray[i].setChecked(daysOfWeek[i]);
			// Day checkboxes get their day_ tags and the click listener only here, so their clicks
			// reach onClick only after setDays.
			dayViewsArray[i].getCheckboxView().setTag("day_" + i);
			dayViewsArray[i].setOnCheckboxClickedListener(this);
		}
		allDaysSummary.setChecked(all_days);
		weekdaysSummary.setChecked(weekdays);
		weekendSummary.setChecked(weekend);
	}

	private void init(){
		this.setContentView(R.layout.day_dialog);
		this.setTitle(R.string.days_of_week);

		daysSave = (Button)findViewById(R.id.days_save_button);
		daysCancel = (Button)findViewById(R.id.days_cancel_button);
		weekdaysSummary = (SummaryView)findViewById(R.id.weekdays_summary);
		weekdaysSummary.getCheckboxView().setTag("weekdays");
		weekendSummary = (SummaryView)findViewById(R.id.weekend_summary);
		weekendSummary.getCheckboxView().setTag("weekend");
		allDaysSummary = (SummaryView)findViewById(R.id.all_days_summary);
		allDaysSummary.getCheckboxView().setTag("all_days");

		weekdaysSummary.setOnCheckboxClickedListener(this);
		weekendSummary.setOnCheckboxClickedListener(this);
		allDaysSummary.setOnCheckboxClickedListener(this);

		dayViewsArray[0] = (SummaryView)findViewById(R.id.day1);
		dayViewsArray[1] = (SummaryView)findViewById(R.id.day2);
		dayViewsArray[2] = (SummaryView)findViewById(R.id.day3);
		dayViewsArray[3] = (SummaryView)findViewById(R.id.day4);
		dayViewsArray[4] = (SummaryView)findViewById(R.id.day5);
		dayViewsArray[5] = (SummaryView)findViewById(R.id.day6);
		dayViewsArray[6] = (SummaryView)findViewById(R.id.day7);

		daysSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Populate daysOfWeek from CheckBoxes
				for (int i=0; i<7; i++){
					daysOfWeek[i] = dayViewsArray[i].getChecked();
				}
				// The listener receives the dialog's own array rather than a copy.
				onDaysSetListener.retrieveDays(daysOfWeek);
				DaysDialog.this.dismiss();
			}
		});

		daysCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DaysDialog.this.dismiss();
			}
		});
	}

	@SuppressLint("NewApi")
	public void updateDayNames() {
		DateFormatSymbols dsf;
		// DateFormatSymbols.getInstance needs API level 9; both branches use the default locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			dsf = DateFormatSymbols.getInstance();
		}
		else{
			dsf = new DateFormatSymbols();
		}

		// getWeekdays is indexed by the Calendar constants, SUNDAY 1 through SATURDAY 7, so the
		// names are remapped into this dialog's Monday-first order.
		String[] weekdaysDsf = dsf.getWeekdays();

		dayViewsArray[0].setLabel(weekdaysDsf[Calendar.MONDAY]);
		dayViewsArray[1].setLabel(weekdaysDsf[Calendar.TUESDAY]);
		dayViewsArray[2].setLabel(weekdaysDsf[Calendar.WEDNESDAY]);
		dayViewsArray[3].setLabel(weekdaysDsf[Calendar.THURSDAY]);
		dayViewsArray[4].setLabel(weekdaysDsf[Calendar.FRIDAY]);
		dayViewsArray[5].setLabel(weekdaysDsf[Calendar.SATURDAY]);
		dayViewsArray[6].setLabel(weekdaysDsf[Calendar.SUNDAY]);
	}
}
