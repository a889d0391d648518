package com.quabevan.codybones;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Progress bar whose position is computed from the clock: either the position within a predefined interval
 * (minute, hour, day, week, month, year) or the progress from a start date towards a target date.
 */
public class EntryObject_ProgressBarOfLife
extends EntryObject_ProgressBar
{
	// string ids 
	static String DEF_TimerTag_update = "update";
	static int DEF_Timer_UpdateRateMs = 1000;
	static int DEF_Timer_UpdateGranularityMs = 1000;
	static int DEF_Timer_UpdateGranularityMinMs = 1000;

	/**
	 * This 60 s rate holds only until the first position update replaces it with a rate based on
	 * the remaining time.
	 */
	long refreshTimerRateMs = (60*1000);                     // time between internal bar/position updates

	// data fields 
	String intervalType;          // used for pre-defined intervals like (minute,hour,day,week,month,year)
	long enabled_time_start;
	long enabled_time_end;
	String enabled_dayofweek_start;
	String enabled_dayofweek_end;
	String enabled_daysofweek;
	long currentdate;
	long startdate;
	long enddate;
	boolean flag_autorepeat;
	boolean flag_needsEndReminder;
	
	// transient fields 
	Calendar editingStartDateCal = null;
	Calendar editingEndDateCal = null;

	// indicates the type of auto-update mode for the progress bar
	boolean mode_manual;
	boolean mode_predefinedInverval;
	boolean mode_targetDate;

	// timer support 
	ObjectUpdateTimerHelper update_timerhelper;

	/**
	 * Standard constructor/initializer.
	 */
	public EntryObject_ProgressBarOfLife(EntryManagerL emanager) {
		super(emanager);
		
		flag_needsEndReminder = false;
		
		// updateTimerDetails dereferences update_timerhelper, which only setupTimers assigns. That
		// assignment must already have happened by this point.
		updateTimerDetails();
	}
	

	// Interface methods, standard conventions

	public EntryObject makeNewEntryObject(EntryManagerL emanager) { return new EntryObject_ProgressBarOfLife(emanager); }
	public int get_layout_entryedit_viewid() { return R.layout.fragment_entryedit_progressbaroflife; }
	public String get_class_uniqueidstr() { return get_static_class_uniqueidstr(); }
	public int get_class_uniqueviewid() { return class_uniqueviewid; }
	public void set_class_uniqueviewid(int uniqueviewid) { class_uniqueviewid = uniqueviewid; }
	static int class_uniqueviewid = -1;
	public int get_class_versionid() { return 1; }
	static public String get_static_class_uniqueidstr() { return "ProgressBarOfLife"; }
	
	/**
	 * This function (by default in base class) returns the string used to show 
	 * that label is blank.  If possible we would like to show info in the list about
	 * what the interval type is whenever label is blank...
	 */
	public String get_BlankLabelReplacement() {
		if(mode_predefinedInverval) {
			// get the intervalType string out
			String res = CbUtils.convert_ChoiceValueToChoiceLabelArray(
					emanager.get_rstringarray(R.array.progressbaroflife_predefinedInterval_choicevalues),
					emanager.get_rstringarray(R.array.progressbaroflife_predefinedInterval_choices),
					intervalType,
					"" 
					);
			
			// An empty result means intervalType matched no choice value, so the base replacement
			// is used.
			if(res.equals("") == false) {
				return res;
			}
		}
		
		return super.get_BlankLabelReplacement();
	}
	
	/**
	 * Setup GUI elements from data 
	 */
	public void fillEditViewWithData(View v) {
		// update base class like usual : label, type, value, priority
		super.fillEditViewWithData(v);
		
		// update the pre-defined interval type : interval type 
		Spinner spinner1 = (Spinner) v.findViewById(R.id.spinner_predefinedInterval);
		int itemSel = CbUtils.convert_ArrayValueToPosition(
				intervalType, 
				emanager.get_rstringarray(R.array.progressbaroflife_predefinedInterval_choicevalues),
				get_rstring(R.string.edit_progressbaroflife_predefinedInterval_default)
				);
		spinner1.setSelection(itemSel);
		
		// update date/time related 
		editingStartDateCal = GregorianCalendar.getInstance();
		// A zero date counts as unset, so the editing calendar keeps the current time as its
		// starting value.
		if(startdate != 0) {
			editingStartDateCal.setTimeInMillis(startdate);
		}

		editingEndDateCal = GregorianCalendar.getInstance();
		if(enddate != 0) {
			editingEndDateCal.setTimeInMillis(enddate);
		}

		class PbolDateViewUpdaterFunc implements CbUtils.DateViewUpdaterFunc {
			public void update(View v) { updateDateButtonLabels(v); }
		}
		PbolDateViewUpdaterFunc uf = new PbolDateViewUpdaterFunc();
		CbUtils.wireButtonToVariableDateDialog((Button)v.findViewById(R.id.buttonStartDate), 
				editingStartDateCal, v, uf); 
		CbUtils.wireButtonToVariableTimeDialog((Button)v.findViewById(R.id.buttonStartTime), 
				editingStartDateCal, v, uf); 
		CbUtils.wireButtonToVariableNowDialog((Button)v.findViewById(R.id.buttonStartNow), 
				editingStartDateCal, v, uf); 
		CbUtils.wireButtonToVariableDateDialog((Button)v.findViewById(R.id.buttonEndDate), 
				editingEndDateCal, v, uf); 
		CbUtils.wireButtonToVariableTimeDialog((Button)v.findViewById(R.id.buttonEndTime), 
				editingEndDateCal, v, uf); 

		// update autorepeat details 
		CheckBox cbox0 = (CheckBox)v.findViewById(R.id.checkbox_autoRepeat);
		cbox0.setChecked(flag_autorepeat);
		
		// update button labels for date related stuff 
		updateDateButtonLabels(v);
	}
	
	/**
	 * Helper function to set labels on date related dialog buttons.  
	 */
	public void updateDateButtonLabels(View v) {
		// set labels for start date stuff 
		SimpleDateFormat sdf1 = new SimpleDateFormat("E MMM dd, yyyy");
		SimpleDateFormat sdf2 = new SimpleDateFormat("h:mm a");
		final Button bbb1 = (Button) v.findViewById(R.id.buttonStartDate);
		bbb1.setText(sdf1.format(editingStartDateCal.getTime()));
		final Button bbb2 = (Button) v.findViewById(R.id.buttonStartTime);
		bbb2.setText(sdf2.format(editingStartDateCal.getTime()));
		
		// set labels for end date stuff 
		final Button bbb3 = (Button) v.findViewById(R.id.buttonEndDate);
		bbb3.setText(sdf1.format(editingEndDateCal.getTime()));
		final Button bbb4 = (Button) v.findViewById(R.id.buttonEndTime);
		bbb4.setText(sdf2.format(editingEndDateCal.getTime()));
	}
	
	/**
	 * Grab data out of view and save into entry item after edit completes.
	 * <br><br>
	 * Note: startdate and enddate fields are taken from the editing calendars, which the
	 * date/time dialogs update while editing. 
	 */
	public boolean saveEditsFromView(View view) {
		boolean res = super.saveEditsFromView(view);
		
		// grab & save convenience interval type 
		Spinner sp = (Spinner) view.findViewById(R.id.spinner_predefinedInterval);
		int itemp = sp.getSelectedItemPosition();
		String iSave = CbUtils.convert_ArrayPositionToValue(
				itemp, 
				emanager.get_rstringarray(R.array.progressbaroflife_predefinedInterval_choicevalues),
				get_rstring(R.string.edit_progressbaroflife_predefinedInterval_default)
				);
		intervalType = iSave;
		
		// grab the start & end time stuff if apprpriate 
		if(bartype.equals("auto_targetdate")) {
			startdate = editingStartDateCal.getTimeInMillis();
			enddate = editingEndDateCal.getTimeInMillis();

			// update auto-repeat details 
			CheckBox cbox0 = (CheckBox) view.findViewById(R.id.checkbox_autoRepeat);
			flag_autorepeat = cbox0.isChecked();
		}
		
		return res;
	}

	/** Import data from another entry of the same type to fill our data. 
	 */
	public void copymerge_structure(EntryObject itemOther) {
		super.copymerge_structure(itemOther);
		
		// The cast fails if itemOther is another entry type. Only the interval type is copied;
		// dates and flags stay as they are.
		EntryObject_ProgressBarOfLife prd1 = (EntryObject_ProgressBarOfLife)itemOther;
		this.intervalType = prd1.intervalType;
	}
	
	// serialization methods 
	public boolean serializeToJsonObject(JsonObject jo) {
		super.serializeToJsonObject(jo);
		
		jo.addProperty("intervalType", this.intervalType);
		jo.addProperty("startdate", this.startdate);
		jo.addProperty("enddate", this.enddate);
		jo.addProperty("flag_autorepeat", this.flag_autorepeat);
		jo.addProperty("flag_needsEndReminder", this.flag_needsEndReminder);
		return true;
	}
	public boolean deserializeFromJsonObject(JsonObject jo, String classid, Integer versionid) {
		super.deserializeFromJsonObject(jo, classid, versionid);

		// parse out fields
		if(jo.has("intervalType")) { this.intervalType = jo.getAsJsonPrimitive("intervalType").getAsString(); }
		// A missing key leaves the field at its current value, which is the constructor default
		// for a new object.
		if(jo.has("startdate")) { this.startdate = jo.getAsJsonPrimitive("startdate").getAsLong(); }
		if(jo.has("enddate")) { this.enddate = jo.getAsJsonPrimitive("enddate").getAsLong(); }
		if(jo.has("flag_autorepeat")) { this.flag_autorepeat = jo.getAsJsonPrimitive("flag_autorepeat").getAsBoolean(); }
		if(jo.has("flag_needsEndReminder")) { this.flag_needsEndReminder = jo.getAsJsonPrimitive("flag_needsEndReminder").getAsBoolean(); }

		return true;
	}

	
	// 2nd level resource array access (rstrings, rarrays, rstringarrays) which sub entries may override 
	int get_rarray_bartype_choicevalues() { return R.array.progressbaroflife_type_choicevalues; }
	
	// support methods
	void updateVisibleEditSections(View view) {
		final Spinner spinner = (Spinner) view.findViewById(R.id.spinner_bartype);
		int itemsel = spinner.getSelectedItemPosition();
		// This reads the spinner rather than bartype, so the sections follow the unsaved
		// selection. An unknown value hides all three sections.
		String convBartype = CbUtils.convert_ArrayPositionToValue(
				itemsel,
				emanager.get_rstringarray(get_rarray_bartype_choicevalues()), 
				get_rstring(R.string.edit_progressbar_type_default)  
				); 

		boolean showManual = false;
		boolean showPredefined = false;
		boolean showTargetDate = false;
		
		if(convBartype.equals("manual")) {
			showManual = true;
		}
		else {
			if(convBartype.equals("auto_interval")) {
				showPredefined = true;
			}
			else {
				if(convBartype.equals("auto_targetdate")) {
					showTargetDate = true;
				}
			}
		}

		// make manual update section invisible if not right mode
		LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.layout_type_manual);
		layout1.setVisibility(showManual ? View.VISIBLE : View.GONE);

		// make predefined bartype section invisible if not right mode
		LinearLayout layout2 = (LinearLayout) view.findViewById(R.id.layout_type_prefinedInterval);
		layout2.setVisibility(showPredefined ? View.VISIBLE : View.GONE);

		// make targetDate bartype section invisible if not right mode
		LinearLayout layout3 = (LinearLayout) view.findViewById(R.id.layout_type_targetDate);
		layout3.setVisibility(showTargetDate ? View.VISIBLE : View.GONE);
	}

	/**
	 * Update internal flags based on minimum amount of data stored in object.  Should be called
	 * right after object updates its necessary internal data. 
	 */
	@Override
	void computeInternalParameters() {
		// An unrecognised bartype leaves all three modes false, so the bar gets no automatic
		// position updates.
		mode_manual = mode_predefinedInverval = mode_targetDate = false;

		// extract the bar style from the saved string 
		if(bartype.equals("manual")) {
			mode_manual = true;
		}
		else {
			if(bartype.equals("auto_interval")) {
				mode_predefinedInverval = true;
			}
			else {
				if(bartype.equals("auto_targetdate")) {
					mode_targetDate = true;
				}
			}
		}
		
		// update our internal parameters too based on the latest info 
		updateAutoPositionIfAppropriate();
	}
		
	/**
	 * Update bar position based on time related information, changes set flags as appropriate.  Called 
	 * during internal computeInternalParameters call, as well as when timers trigger this code 
	 * to update the bar status (changeCheck_RefreshForNonTimerChanges ).
	 */
	boolean updateAutoPositionIfAppropriate() {
		// update fields if mode types, otherwise don't
		boolean isDifferent = false;
		if(mode_predefinedInverval) {
			isDifferent = updateAutoPosition_Interval();
		}
		else {
			if(mode_targetDate) {
				isDifferent = updateAutoPosition_TargetDate();
			}
		}

		return isDifferent;
	}
	
	/**
	 * Special code to handle the interval type progress bars... here we are concerned about the position within
	 * the interval (minute,hour,day,etc.) which we find right now, and update our internal stuff to be correct.  
	 * <br><br>
	 * Called automatically from computeInternalParameters() internal function.
	 */
	boolean updateAutoPosition_Interval() {
		EntryManager.logTrace("In progress bar "+this.get_displaylabel()+" updateAutoPosition_Interval with: '"+this.intervalType+"'");

		int oldPosition = this.position;
		int oldMaxposition = this.maxposition;
		long oldRefreshTimerRateMs = this.refreshTimerRateMs;
		
		Calendar cal = GregorianCalendar.getInstance();
		int curSecond = cal.get(Calendar.SECOND);
		int curMinute = cal.get(Calendar.MINUTE);
		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		int curDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int curDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int curDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		int curDayOfMonthMax = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int curDayOfYearMax = cal.getActualMaximum(Calendar.DAY_OF_YEAR);

		EntryManager.logTrace("Day of year = "+Long.toString(curDayOfYear)+" and day of yearmax = "+Long.toString(curDayOfYearMax));
		EntryManager.logTrace("Day of month = "+Long.toString(curDayOfMonth)+" and day of month max = "+Long.toString(curDayOfMonthMax));
		EntryManager.logTrace("Day of week = "+Long.toString(curDayOfWeek));

		// seconds remaining until the end of the interval
		long timeToShowInterval = 0;  
		
		// If no branch below matches, position and range keep their old values and
		// timeToShowInterval stays 0. The refresh rate then falls back to 500 ms.
		if(this.intervalType.equals("minute")) {
			this.maxposition = 59;
			// The position is the current second (0..59). At second 45 the remaining time is 14 s.
			this.position = curSecond;
			timeToShowInterval = maxposition - position;
			this.refreshTimerRateMs = (1000*1);
		}
		else {
			if(this.intervalType.equals("hour")) {
				this.maxposition = (60*60)-1;            // 60*60 seconds in an hour, minus 1 
				// The position is the second within the hour. At 10:15:30 this gives 930 of 3599.
				this.position = (60*curMinute) + curSecond;
				timeToShowInterval = maxposition - position;
				this.refreshTimerRateMs = (1000*5);
			}
			else {
				if(this.intervalType.equals("day")) {
					this.maxposition = (60*24)-1;              // 60 minutes in an hour, 24 hours in a day 
					// The position is the minute within the day. At 18:30 this gives 1110 of 1439,
					// and the remaining time is (1439-1110)*60 = 19740 s.
					this.position = (60*curHour) + curMinute;
					timeToShowInterval = maxposition*60 - position*60;
					this.refreshTimerRateMs = (1000*60*60);
				}
				else {
					if(this.intervalType.equals("week")) {
						// hours, with day of week counted from 1
						maxposition = (24*8)-1;               
						// DAY_OF_WEEK runs from 1 to 7, so the position runs from 24 to 191 and
						// never falls below 24. Tuesday (3) at 10:00 gives 82.
						this.position = (24*curDayOfWeek) + curHour;
						timeToShowInterval = maxposition*60*60 - position*60*60;
						this.refreshTimerRateMs = (1000*60*60);
					}
					else {
						if(this.intervalType.equals("month")) {
							// DAY_OF_MONTH starts at 1, hence the +1. A 30-day month gives a max
							// of 743, and the 15th at 06:00 gives 366.
							this.maxposition = ((curDayOfMonthMax+1)*24)-1;
							this.position = (24*curDayOfMonth) + curHour;
							timeToShowInterval = maxposition*60*60 - position*60*60;
							this.refreshTimerRateMs = (1000*60*60);
						}
						else {
							if(this.intervalType.equals("year")) {
								// As with months, the max is (days+1)*24-1. A 365-day year gives
								// 8783.
								this.maxposition = ((curDayOfYearMax+1)*24)-1;
								this.position = (24*curDayOfYear) + curHour;
								timeToShowInterval = maxposition*60*60 - position*60*60;
								this.refreshTimerRateMs = (1000*60*60*24);
							}
						}
					}
				}
			}
		}
		
		// refresh rate based on time remaining in the interval
		this.refreshTimerRateMs = calcRefreshTimerRateMsFromDistanceInSeconds(timeToShowInterval, 500);

		// update timer if appropriate
		if(oldRefreshTimerRateMs != this.refreshTimerRateMs) {
			updateTimerDetails();
			
			// A shorter rate re-arms the visible timers at once. A longer rate takes effect at the
			// next trigger, because triggerTimer always re-arms.
			if(refreshTimerRateMs < oldRefreshTimerRateMs) { 
				boolean isVis = this.get_RecentViewVisibility(); 
				updateTimers_Visible(isVis);            // refresh timer not as long anymore...
			}
		}
		
		// return true if we're now at a different stop in the pbar
		boolean isDifferent = (oldMaxposition != this.maxposition) || (oldPosition != this.position);
		return isDifferent;
	}

	/**
	 * Auto-mode that matches the current time vs. the target date, and updates the bar position and range.  
	 * Called only if bartype == "auto_targetdate".  If we notice that the targetdate is past, then the position
	 * is clamped to the max position and a reminder is shown once.  If autorepeat flag is set, then we also re-set the start and
	 * end dates to get automatically scheduled again. 
	 */
	boolean updateAutoPosition_TargetDate() {
		EntryManager.logTrace("In progress bar "+this.get_displaylabel()+" updateAutoPosition_TargetDate with: '"+this.intervalType+"'");

		int oldPosition = this.position;
		int oldMaxposition = this.maxposition;
		long oldRefreshTimerRateMs = this.refreshTimerRateMs;
		
		// figure out the global maxposition and the current position. 
		long diff = 0;
		long current = ETimerManager.get_nowtime();
		
		// if the target date has passed, indicate it's over
		if(current > enddate) {
			// show the end reminder once
			if(this.flag_needsEndReminder) {
				this.showEndReminderMessage();
			}
			
			// rollover the target date if auto repeat is on 
			if(this.flag_autorepeat) {
				// Rollover moves both dates, so the range below is computed from the new values.
				this.rolloverTargetDate();
			}
		}
		else {
			this.flag_needsEndReminder = true;
		}
		
		// Both values are in milliseconds, relative to startdate.
		diff = enddate - startdate;
		current = current - startdate;

		// keep the elapsed time within the range; an empty or inverted range shows as a full one-hour bar
		if(diff <= 0) {
			diff = (60*60*1000);
			current = diff;
		}
		else if(current <= 0) {
			current = 0;
		}
		else if(current > diff) {
			current = diff;
		}

		// basic compute refresh timer rate 
		this.refreshTimerRateMs = calcRefreshTimerRateMsFromDistanceInSeconds(
				(diff - current) / 1000,
				(60*1000)
				);
		
		// quick & slightly dirty shift down to bring values under 2B limit..
		if(diff > 100000) {
			diff /= 1000;
			current = current / 1000;
		}
		else {
			if(diff > 10000) {
				diff /= 100;
				current /= 100;
			}
			else {
				if(diff > 1000) {
					diff /= 10;
					current /= 10;
				}
			}
		}

		this.maxposition = (int) diff;       // limit so can fit in a single int for pbars 
		this.position = (int) current;

		// update timer if appropriate
		if(oldRefreshTimerRateMs != this.refreshTimerRateMs) {
			updateTimerDetails();

			if(refreshTimerRateMs < oldRefreshTimerRateMs) { 
				boolean isVis = this.get_RecentViewVisibility(); 
				updateTimers_Visible(isVis);            // refresh timer not as long anymore...
			}
		}

		// return true if we're now different
		boolean isDifferent = (oldMaxposition != this.maxposition) || (oldPosition != this.position);
		return isDifferent;
	}
	
	/** Small helper to consolidate code settngic the refresh rate based on timerange (in seconds) and the base amount (in ms) */
	long calcRefreshTimerRateMsFromDistanceInSeconds(long diffInSeconds, long baseLevelInMilliseconds) {
		// A zero or negative distance returns the given base unchanged. For example, 300 s
		// remaining gives 10 s and 3 days remaining gives 1 hour.
		if(diffInSeconds > 0) {
			if(diffInSeconds < 120) {            // 2 minutes away
				baseLevelInMilliseconds = (1000*1);  // 1s
			}
			else if(diffInSeconds < (10*60)) {  // 10 minutes away
				baseLevelInMilliseconds = (10*1000);  // 10s
			}
			else if(diffInSeconds < (30*60)) {  // 30 minutes away
				baseLevelInMilliseconds = (20*1000);  // 20s
			}
			else if(diffInSeconds < (24*60*60)) {  // one day away
				baseLevelInMilliseconds = (60*1000);  // 1 minute 
			}
			else if(diffInSeconds < (7*24*60*60)) {  // one week away 
				baseLevelInMilliseconds = (60*60*1000);  // 1 hour
			}
			else {                                 // else it's longer ...
				baseLevelInMilliseconds = (24*60*60*1000);  // 1 day
			}
		}
		EntryManager.logTrace("For bar "+this.get_displaylabel()+" distanceInSeconds = "+Long.toString(diffInSeconds)+" so returning "+Long.toString(baseLevelInMilliseconds));
		return baseLevelInMilliseconds;
	}
	
	/**
	 * Helper to switch the target date forward by whole years and update the start time accordingly.  
	 */
	void rolloverTargetDate() {
		long current = ETimerManager.get_nowtime();
		
		// reset start time to now
		this.startdate = current;

		// create a Calendar for the old target time, and update it's year by 1 until it's past
		// the current time.
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(this.enddate);
		int curYear = cal.get(Calendar.YEAR); 
		// The loop stops at the first year whose time is not before now, so enddate always ends up
		// at or after now.
		while(cal.getTimeInMillis() < current) {
			cal.set(Calendar.YEAR, ++curYear);
		}
		
		this.enddate = cal.getTimeInMillis();
	}
	
	/**
	 * Show reminder message when target date has expired. 
	 */
	void showEndReminderMessage() {
		// create message to show
		String str1 = ETimerManager.convertTimeToString(enddate);
		String notifyText = this.get_displaylabel_forlistviewentry() 
				+ " " + get_rstring(R.string.occursString) + ": " 
				+ str1;

		// make notification to tell user that timer is over 
		this.get_emanager().createInternalNotification(notifyText, "timer", this); 
		
		// turn off reminder flag so we don't complain again later 
		flag_needsEndReminder = false;
	}
	
// timer-management methods  
	/**
	 * Support for auto-mode updates (which times do we care about?), so pbar range/val 
	 * gets updated nicely depending on the global times involved. 
	 */
	int changeCheck_RefreshForNonTimerChanges() {
		int isChange = EntryManager.DEF_ChangeCheckResponse_NoChange;

		if(updateAutoPositionIfAppropriate()) {
			isChange = EntryManager.DEF_ChangeCheckResponse_ViewsNeedRefresh;
		}

		return isChange;
	}
	
	/**
	 * Setup timer specific stuff */
	public void setupTimers() {
		update_timerhelper = new ObjectUpdateTimerHelper(this.get_emanager(), this, DEF_TimerTag_update);
	}
	
	/**
	 * Callback for timer details change -- update extended timer details 
	 */
	public void updateTimerDetails() {
		// set update timer update rate 
		update_timerhelper.set_vals(false, true, refreshTimerRateMs, refreshTimerRateMs);
		update_timerhelper.set_updateRate(refreshTimerRateMs);
		EntryManager.logTrace("In progress bar [" + this.get_displaylabel() + "] updateTimerDetails: "+Long.toString(refreshTimerRateMs));
	}

	/**
	 * Timer has gone off.  Simple implementation, I guess just changeCheck and then if we had 
	 * a change, update the view for this entry.
	 */
	public void triggerTimer(ETimerItem et1) {
		EntryManager.logTrace("In progress bar [" + this.get_displaylabel() + "] trigger timer.");
		// Other tags go to the base class.
		if(et1.get_timerTag().equals(DEF_TimerTag_update)) {
			// Position is recomputed only while the view is visible. Hidden bars catch up on the
			// next visible trigger.
			boolean isVisible = this.get_RecentViewVisibility();
			if(isVisible) {
				// update object content to see if value changed or needs update...
				int isChange = changeCheck_RefreshForNonTimerChanges(); 
				if(isChange == EntryManager.DEF_ChangeCheckResponse_ViewsNeedRefresh) {
					EntryManager.logTrace("In progress bar [" + this.get_displaylabel() + "] trigger timer says to update with pos = "+Integer.toString(this.position)+".");
					this.forceViewRefreshData(null);
				}
			}
			else {
				EntryManager.logTrace("In progress bar [" + this.get_displaylabel() + "] NOT VISIBLE.");
			}
			
			// schedule next timer iff we're visible 
			updateTimers_Visible(isVisible);
		}
		else {
			super.triggerTimer(et1);
		}
	}

	/** 
	 * Function that makes or cancel the timers for "we're visible" when true and "not visible" when false
	 */
	public void updateTimers_Visible(boolean isVisible) {
		super.updateTimers_Visible(isVisible);  // get any base class timers

		EntryManager.logTrace("In progress bar [" + this.get_displaylabel() + "] updating visible timers vis = "+Boolean.toString(isVisible)+" timerrate="+Long.toString(refreshTimerRateMs));
		
		update_timerhelper.updateTimers_Visible(isVisible);
	}
	
	/**
	 * Custom sorting value, which depends on the bar style.
	 */
	public long get_sortableEndingDate() {
		long v = 0;
		
		// Interval bars sort by choice index, a small number, so they come before target-date bars
		// that sort by epoch milliseconds.
		if(mode_predefinedInverval) {
			// interval bars sort by the index of their interval type
			v = CbUtils.convert_ArrayValueToPosition(
					intervalType,
					emanager.get_rstringarray(R.array.progressbaroflife_predefinedInterval_choicevalues),
					get_rstring(R.string.edit_progressbaroflife_predefinedInterval_default)
					);
		}
		else if(mode_manual) { 
			// manual bars sort after dated ones, ordered by their position
			long def_offset = 999999999999999L;
			long pos_long = this.position;
			v = def_offset + pos_long;
		}
		else {
			v = this.enddate;
		}
		
		EntryManager.logDebug("get_sortableEndingDate for " + this.get_displaylabel() + " is "+Long.toString(v));
		return v;
	}

	/**
	 * Overridden timer rate suggestion function, using the bar's own refresh rate.
	 */
	long calcNextWidgetShouldCheckInterval() {
		long v; 
		if(mode_manual) {
			// manual bars never need updates
			v = -1;
		}
		else {
			v = this.refreshTimerRateMs;
		}
		EntryManager.logDebug("Pbar " + this.get_displaylabel() + " checktime = "+Long.toString(v));
		return v;
	}
	
}
