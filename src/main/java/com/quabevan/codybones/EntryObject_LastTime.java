/*
 * Tracks when a task was last done, how many times it was done, and a newline-separated history of
 * formatted dates, with a reminder timer that marks the entry overdue. Pressing the Now button
 * runs triggerButtonNow, then addDateNow, then addDateSpecific: these store the time, prepend it
 * to the history and refresh the date label, after which the reminder timer is rescheduled and an
 * autosave is considered. The displayed text is built from two cached strings, datelabelstring and
 * timesincestring, so updateDateLabel and updateTimeSinceLabel must run before
 * get_fulldatelabelstring for the text to be current. In the edit screen, the first line of an
 * edited history becomes the new last time. The "update" timer refreshes the elapsed-time label
 * while the entry is visible; the "reminder" timer posts a notification and can move the entry
 * into the reminders section.
 */
package com.quabevan.codybones;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EntryObject_LastTime extends EntryObject
{
	//--entryobject--------------------------------------------------------------------------------------------------------
	public static String get_static_class_uniqueidstr() { return "LastTime"; }
	/**
	 * Static, so one value is shared by every instance of this class; it stays -1 until
	 * set_class_uniqueviewid assigns it.
	 */
	static int class_uniqueviewid = -1;

	//--versionrelated--

	public int get_class_versionid() { return 1; }

	//--cachedcalcs--
	
	String datehistorystring;
	/**
	 * Cached display pieces read by get_fulldatelabelstring; they are refreshed only by
	 * updateDateLabel and updateTimeSinceLabel.
	 */
	String datelabelstring;
	String timesincestring;
	
	//--variables--

	long internal_lasttime;
	/**
	 * A value of 0 means the task has never been done; the label then shows "Never".
	 */
	public long get_lasttime() { return internal_lasttime; }
	/**
	 * Used where a real date is needed even for an entry that was never done, such as the starting
	 * date of the date picker in doManuallyAddDate.
	 */
	public long get_lasttime_fallback() { if (internal_lasttime==0) return get_timestamp_edited();  else return internal_lasttime; }
	/**
	 * Also forwards the value to the reminder helper so its overdue and time-since calculations
	 * use the same reference time; this overload marks nothing as modified.
	 */
	public void set_lasttime(long value) { internal_lasttime = value; reminder_timerhelper.set_lasttime(value); }


	/**
	 * Incremented by the Now button and also editable directly in the edit screen.
	 */
	long internal_performedCount;
	public long get_performedCount() { return internal_performedCount; }
	public void set_performedCount(long value) { internal_performedCount=value; }
	public void incrementPerformedCount() { set_performedCount(internal_performedCount + 1);}


	public String get_datehistorystring() { return datehistorystring; }
	public void set_datehistorystring(String myval) { datehistorystring = myval; }
	
	/**
	 * Returns true only when the value actually changes. With bDirtyData set, the modified
	 * timestamp is bumped and the last reminder time is reset to 0, so the reminder schedule
	 * restarts from the new time; an equal value returns false and touches nothing.
	 */
	public boolean set_lasttime(long newval, boolean bDirtyData)
	{
		if(get_lasttime() != newval)
		{
			set_lasttime(newval);
			if (bDirtyData)
			{
				updateTimestamp_Modified_Data();
				reminder_timerhelper.set_lastReminderTime(0); // changing lasttime also resets the last reminder time
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Both helpers are created in setupTimers and are told apart by the tag strings below, which
	 * triggerTimer compares against.
	 */
	ObjectUpdateTimerHelper update_timerhelper;
	ObjectReminderTimerHelper reminder_timerhelper;
	ObjectReminderTimerHelper get_reminder_timerhelper() { return reminder_timerhelper; }
	static String DEF_TimerTag_Update = "update";
	static String DEF_TimerTag_Reminder = "reminder";
	/**
	 * Update rate of the elapsed-time refresh, in milliseconds (one second).
	 */
	static int DEF_Timer_UpdateRateMs = 1000;


	public long calcDurationOverdue(long timeNow) { return reminder_timerhelper.calcDurationOverdue(timeNow); }
	

	//--files--

	static String dateformat_historyadd = "MM/dd/yyyy 'at' h:mm:ss a";

	/**
	 * Tried in order by set_lasttime_from_historydatestring, and the first pattern that parses
	 * wins. The fuller patterns come first, so a line written with dateformat_historyadd keeps its
	 * time of day, while a date-only line fails the first two and falls through to a shorter
	 * pattern.
	 */
	static String[] dateformat_editparse = { "MM/dd/yyyy 'at' h:mm:ss a",  "MM/dd/yyyy 'at' h:mm a" ,  "MM/dd/yyyy" , "M/d/yyyy" , "MM/dd/yy" , "M/d/yy" ,  "MM/dd" , "M/d" };
	
	/**
	 * Only used to read the older "lastdate" JSON field.
	 */
	static String dateformat_file = "MM/dd/yyyy - HH:mm:ss";
	

	//--constructor--------------------------------------------------------------------------------------------------------

	public EntryObject_LastTime(EntryManagerL parent_emanager)
	{
		// The base constructor must already have created the timer helpers, because set_lasttime
		// and updateTimerDetails below use them.
		super(parent_emanager);
		set_lasttime(0);
		set_performedCount(0);
		datehistorystring = "";
		datelabelstring = "";
		timesincestring = "";
		// Applies the current granularity interval to the update timer.
		updateTimerDetails();
	}

	//--convenience--

	public CodyBonesPreferenceHelper get_prefhelper() { return emanager.get_prefhelper(); }

	//--detailed_calcs-----------------------------------------------------------------------------------------------------

	public EntryObject_LastTime makeNewEntryObject(EntryManagerL parent_emanager) { return new EntryObject_LastTime(parent_emanager); }

	/**
	 * The history is kept in JSON as the same plain string, with no conversion.
	 */
	public String get_datehistorystring_as_jsonstring() { return datehistorystring; }
	public void set_datehistorystring_from_jsonstring(String myval) { set_datehistorystring(myval); }

	//--visual_calcs-------------------------------------------------------------------------------------------------------

    /*PUBLIC*/ public View buildLayoutView(Context context)
    {

		// The base class builds the common parts; only the Now button wiring and font scaling are
		// added here.
		View layoutview = super.buildLayoutView(context);

		// add specific stuff

		final Button buttonNow = (Button) layoutview.findViewById(R.id.buttonNow);
		buttonNow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The entry is read from the button's tag at click time rather than captured,
				// because fillViewWithData can bind this view to a different entry.
				EntryObject_LastTime curentry = (EntryObject_LastTime) buttonNow.getTag();
				// The button's parent is passed as the layout, so addDateNow can refresh the label
				// inside it.
				curentry.triggerButtonNow(((View) v.getParent()));

				View listitemview = (View) buttonNow.getTag(R.integer.tagKey_ListItemViewReference); //second way to get the reference to the list item view, stored in fillViewWithData
				// Uses the whole list item view stored under the second tag key, not the button's
				// parent.
				curentry.dataChangesFromUserGui(listitemview);
			}
		});

		// set any scalable stuff

		reScaleFontSizeByIdForTextView(layoutview, R.id.textView_labelDate);
		reScaleFontSizeByIdForButton(layoutview, R.id.buttonNow);

		return layoutview;
    }

	public void fillViewWithData(View viewholder)
	{
		// First still need to do the generic layoutfills
		fillViewWithData_GenericEntryLayoutItems(viewholder);

		Button updateButton = (Button) viewholder.findViewById(R.id.buttonNow);
		// Both tags must be set here on every bind, since the click handler in buildLayoutView
		// relies on them.
		updateButton.setTag(this);

		//We save a reference to the whole list item view so the button click handler can reach it later
		updateButton.setTag(R.integer.tagKey_ListItemViewReference, viewholder);

		// The date string is recomputed before updateViewWithData, which refreshes only the
		// elapsed part.
		updateDateLabel();

		updateViewWithData(viewholder, true);
	}

	public void updateViewWithData(View layoutview_in, boolean allupdate_slower)
	{
		// The elapsed label changes with the clock, so it is recomputed on every update; the date
		// label is not.
		updateTimeSinceLabel();

		updateLabelView(layoutview_in);
	}

    public void triggerButtonNow(View layoutview_in)
    {
		// Order matters: the date is recorded first, then timers are rescheduled from the new last
		// time, then saving is considered.
		userClicksNow();
		addDateNow(layoutview_in);
		updateTimers_Generic();
		get_emanager().considerAutoSaveData(false);
    }

	public void addDateNow(View layoutview_in)
	{
		// The count rises even when addStringDateToHistory drops a duplicate line.
		incrementPerformedCount();

		long addlastdate = calcCurrentTimestamp();
		addDateSpecific(addlastdate);


		// A true result means a list rebuild was requested, which redraws everything; otherwise
		// only this row's label needs refreshing here.
		if( updateShouldShowInRemindersCategory(true) == false) //if we dont rebuild, we need to do this
		{
			updateViewWithData(layoutview_in, false);
		}
	}

	public void addDateSpecific(long addlastdate)
	{
		// Passing true marks the data as modified and resets the last reminder time.
		set_lasttime(addlastdate, true);
		addLastTimeDateToHistory();
		updateDateLabel();
	}

	public  void updateDateLabel()
	{
		// Zero is the "never done" marker.
		if ( get_lasttime() == 0 )
		{
			datelabelstring = "Never";
		}
		else
		{
			try
			{
				// The pattern comes from preferences; an invalid pattern throws and is turned into
				// an explanatory label instead of failing the bind.
				SimpleDateFormat dateformat = new SimpleDateFormat(get_prefhelperl().get_option_lasttime_dateformat());
				datelabelstring = dateformat.format(get_lasttime());	
			}catch (Exception e)
			{
				datelabelstring = "bad date format(" + get_prefhelperl().get_option_lasttime_dateformat() + "); fix in preferences";
			}
		}
	}
	
	public void updateTimeSinceLabel()
	{
		timesincestring = reminder_timerhelper.calcTimeSinceLabel();
	}

	public String get_fulldatelabelstring()
	{
		String ret_display = "";
		
		// The preference has three outcomes: "date_and_duration", "date_only", and any other
		// value, which shows the duration and falls back to the date when the duration is empty.
		String whatshow =  get_prefhelperl().get_option_lasttime_whatshow();

		if (whatshow.equals("date_and_duration"))
		{
			ret_display = datelabelstring;
			// For example, a date label plus a duration label gives "<date> - <duration>"; with no
			// duration, just the date.
			if (!timesincestring.equals("")) ret_display += " - " + timesincestring;
		}
		else if (whatshow.equals("date_only"))
		{
			ret_display = datelabelstring;
		}
		else
		{
			if (!timesincestring.equals("")) ret_display = timesincestring;
			else ret_display = datelabelstring;
		}
		
		return ret_display;
	}

	/**
	 * Used by the remote widget view; by default it is the same as the full label.
	 */
	public String get_minidatelabelstring() //can override to some other format if desired
	{
		return get_fulldatelabelstring();
	}


	public void updateLabelView(View layoutview_in)
	{
		TextView labelText = (TextView) layoutview_in.findViewById(R.id.textView_labelDate);
		labelText.setText(get_fulldatelabelstring());
		// Forces a redraw in case the row was out of view when the text changed.
		layoutview_in.invalidate(); // lets force this, in case it was out of view when updated or something
	}

	public boolean updateShouldShowInRemindersCategory(boolean bRebuild)
	{
		boolean ret_rebuildrequested = false;

		// A rebuild is requested only when the setter returns true and bRebuild is set; the flag
		// itself is updated either way.
		if ( set_shouldShowInRemindersCategory(reminder_timerhelper.calcIsOverdue()) == true && bRebuild)
		{
			get_emanager().rebuildEntriesAndNotifyChangedPages("updateShouldShowInRemindersCategory");
			ret_rebuildrequested = true;
		}


		return ret_rebuildrequested;
	}


	//--extra_visual_calcs -----------------------------------------------------------------------------------------------

	@Override
	public String get_class_uniqueidstr() { return get_static_class_uniqueidstr(); }

	@Override
	public int get_class_uniqueviewid() { return class_uniqueviewid; }

	@Override
	public void set_class_uniqueviewid(int my_class_uniqueviewid) { class_uniqueviewid = my_class_uniqueviewid; }

	@Override
	public int get_layout_entry_viewid() { return R.layout.fragment_entry_lasttime; }

	@Override
	public int get_layout_entryedit_viewid() { return R.layout.fragment_entryedit_lasttime; }

	/**
	 * A preference picks between the one-line and two-line widget layouts.
	 */
	@Override
	public int get_layout_entryremote_viewid() { if (get_prefhelperl().get_option_widget_lasttime_twolines()) return R.layout.fragment_entry_lasttime_remote_twoline; else return R.layout.fragment_entry_lasttime_remote; }


	//--objectbones--------------------------------------------------------------------------------------------------------

	@Override
	public boolean serializeToJsonObject(JsonObject jsonobject)
	{
		// Base fields go first, then this entry's keys; "lasttime" is written as epoch
		// milliseconds.
		super.serializeToJsonObject(jsonobject);

		jsonobject.addProperty("lasttime", get_lasttime());
		jsonobject.addProperty("performedCount", get_performedCount());

		reminder_timerhelper.serializeToJsonObjectForEntryObject(jsonobject);

		jsonobject.addProperty("datehistory", get_datehistorystring_as_jsonstring());
		
		return true;
	}

	@Override
	public boolean deserializeFromJsonObject(JsonObject jsonobject, String classid, Integer versionnum)
	{
		super.deserializeFromJsonObject(jsonobject, classid, versionnum);

		// The older format stored a formatted string; an empty or unparsable value becomes 0.
		if ( jsonobject.has("lastdate") == true )  // older format that stored the date as a formatted string
		{
			try
			{

				JsonPrimitive lastdate_jsonstring_primitive = jsonobject.getAsJsonPrimitive("lastdate");
				String lastdate_jsonstring = lastdate_jsonstring_primitive.getAsString();

				if( lastdate_jsonstring.equals("") == true)
				{
					set_lasttime(0);
				}
				else
				{	
					SimpleDateFormat myform = new SimpleDateFormat(dateformat_file);
					set_lasttime(myform.parse(lastdate_jsonstring).getTime());
				}
			} catch (Exception ex)
			{
				set_lasttime(0);
			}
		}

		// Checked after "lastdate", so when both keys are present the numeric "lasttime" wins.
		if ( jsonobject.has("lasttime") == true )
		{
			set_lasttime(jsonobject.getAsJsonPrimitive("lasttime").getAsLong());
		}

		// An absent key leaves the current count untouched.
		if ( jsonobject.has("performedCount") == true )
		{
			set_performedCount( jsonobject.getAsJsonPrimitive("performedCount").getAsLong());
		}

		reminder_timerhelper.deserializeFromJsonObjectForEntryObject(jsonobject);
		
		// A missing history becomes empty; an unreadable one is stored as the literal text
		// "error".
		if ( jsonobject.has("datehistory") == true )
		{
			try
			{
				set_datehistorystring_from_jsonstring(jsonobject.getAsJsonPrimitive("datehistory").getAsString());
			} catch (Exception ex)
			{
				EntryManagerL.logError("deserialize datehistoryexception -----> " + ex.toString());
				set_datehistorystring_from_jsonstring("error");
			}
		}
		else
		{
			set_datehistorystring_from_jsonstring("");
		}

		return true;
	}
	
	
	//--guibones-----------------------------------------------------------------------------------------------------------
	
	public View buildEditLayoutView(Context context, boolean is_addingnewentry)
	{

		LayoutInflater editinflater = LayoutInflater.from(context);
		View layoutview = editinflater.inflate(get_layout_entryedit_viewid(), null);

		setupBaseEditEntryObjectView(context, layoutview, is_addingnewentry);

		// A new entry has no history yet, so that section is hidden.
		if (is_addingnewentry == true)
		{
			LinearLayout historyroot = (LinearLayout) layoutview.findViewById(R.id.historylayout);
			historyroot.setVisibility(View.GONE);
		}

		fillEditViewWithData(layoutview);


		/////

		final EditText historyedittext = (EditText) layoutview.findViewById(R.id.editText_history);

		EntryManagerL.logMessage("history edittext = " + historyedittext.toString());
		
		
		ImageButton clearhistorybutton = (ImageButton) layoutview.findViewById(R.id.imageButton_clearhistory);
		// Clearing only empties the edit box after confirmation; the entry changes only when
		// saveEditsFromView reads the box.
		clearhistorybutton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				doClearHistoryAfterConfirm(historyedittext);
			}
		});


		ImageButton adddatebutton = (ImageButton) layoutview.findViewById(R.id.imageButton_date);
		// Dates added through the picker also go into the edit box only, until saved.
		adddatebutton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				doManuallyAddDate(historyedittext);
			}
		});
		


		/////

		//reminder timer events: typing into an empty length field engages the reminder

		final EditText reminderLengthEditText = (EditText) layoutview.findViewById(R.id.edit_reminder_length);
		final EditText overdueLengthEditText = (EditText) layoutview.findViewById(R.id.edit_overdue_length);
		final CheckBox reminder_engaged_checkbox = (CheckBox)layoutview.findViewById(R.id.checkBox_reminder_engaged);


		// The reminder length field is optional in the layout, so its listener is attached only
		// when the field exists.
		if (reminderLengthEditText != null) //might not be present in the layout
		{
			reminderLengthEditText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					try {
						// An empty field about to receive text engages the reminder; for example,
						// typing the first digit gives s empty and after 1, which ticks the
						// checkbox.
						if (s.length() == 0 && after > 0) {
							if (!reminder_engaged_checkbox.isChecked()) {
								reminder_engaged_checkbox.setChecked(true);
							}
						}
					} catch (Exception e) {
					}
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

			});
		}




		// Same rule for the overdue length field: the first character typed into it engages the
		// reminder.
		overdueLengthEditText.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				try {
					if (s.length() == 0 && after > 0) {
						if (reminder_engaged_checkbox.isChecked() == false) {
							reminder_engaged_checkbox.setChecked(true);
						}
					}
				} catch (Exception e) {
				}

			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

		});
		
		return layoutview;
	}

	public void fillEditViewWithData(View layoutview)
	{
		super.fillEditViewWithData(layoutview);

		/////

		String lasttimehistory_str = this.get_datehistorystring();
		EditText historyedittext = (EditText) layoutview.findViewById(R.id.editText_history);	
		historyedittext.setText(lasttimehistory_str);
		
		/////
		
		//reminder stuff

		if(reminder_timerhelper.calc_reminderOverdueLength() <= 0) //disengage if zero for an engaged timer
		{
			reminder_timerhelper.set_isengaged(false);
		}

		reminder_timerhelper.setViewFieldsFromReminderOptions(layoutview);

		/////////////

		EditText performedCountEditText = (EditText) layoutview.findViewById(R.id.editText_performedCount);
		// The count field is optional in the layout.
		if (performedCountEditText != null)
		{
			performedCountEditText.setText(Long.toString(this.get_performedCount()));
		}

	}
	
	public boolean saveEditsFromView(View layoutview_in)
	{
		// The returned flag comes from the base class; the history, reminder and count changes
		// below do not alter it.
		boolean ret_dirtydata = super.saveEditsFromView(layoutview_in);

		String historyedittext_str = this.get_datehistorystring();
		EditText historyedittext = (EditText) layoutview_in.findViewById(R.id.editText_history);
		
		String historyedittext_newstr = historyedittext.getText().toString();
		
		// The last time is derived from the history only when the history text changed. For
		// example, if the user types a new top line, that line is parsed and becomes the last
		// time.
		if ( historyedittext_str.equals(historyedittext_newstr) == false ) 
		{
			this.set_datehistorystring(historyedittext_newstr);
			
			forceLastDateFromFirstLineInHistoryString(historyedittext_newstr);
		}

		/////////////

		reminder_timerhelper.loadReminderOptionsFromView(layoutview_in);

		/////////////

		EditText performedCountEditText = (EditText) layoutview_in.findViewById(R.id.editText_performedCount);
		if (performedCountEditText != null)
		{
			String performedCountString = performedCountEditText.getText().toString();
			// An empty box gives 0, and so does text that is not a valid long (non-digits or too
			// many digits).
			if (performedCountString.equals("")) set_performedCount(0);
			else try { set_performedCount(Long.parseLong(performedCountString)); } catch (NumberFormatException nfe) { set_performedCount(0); } // too many digits
		}
		
		/////////////

		return ret_dirtydata;
	}

	//--datehistory-stuff--

	public void addLastTimeDateToHistory()
	{
		long addlastdate = get_lasttime();
		String dateadd = convertLongDateToDateString( addlastdate);
		addStringDateToHistory(dateadd);
	}

	public String convertLongDateToDateString(long longdate)
	{
		// The history always uses the fixed dateformat_historyadd pattern, not the display
		// preference, so set_lasttime_from_historydatestring can read it back with its first
		// pattern.
		SimpleDateFormat dateformat = new SimpleDateFormat(dateformat_historyadd);
		return dateformat.format(longdate);
	}

	public void addStringDateToHistory(String dateadd)
	{
		String lasttimehistory_str = this.get_datehistorystring();


		//First, check if the first line in history is what we are adding. We need to do this check so when the user
		//multitouches buttonNow, it doesnt get added a bunch of times
		String firstlineinhistory_string = getFirstLineInDateHistory(lasttimehistory_str);

		// The format has one-second resolution, so repeated presses within the same second produce
		// the same string and only one line is kept, although lasttime is still set each time.
		if (firstlineinhistory_string.equals(dateadd)) return; //just return without doing anything - already exists

		//New dates go at the front of the history
		if (lasttimehistory_str.equals("") == false)
		{
			// The newest date goes first; getFirstLineInDateHistory depends on that order.
			lasttimehistory_str = dateadd + "\n" + lasttimehistory_str;
		}
		else
		{
			lasttimehistory_str = dateadd;
		}

		this.set_datehistorystring(lasttimehistory_str);
	}

	public void forceLastDateFromFirstLineInHistoryString(String lasttimehistory_str)
	{
		String firstlineinhistory_string = getFirstLineInDateHistory(lasttimehistory_str);

		// An empty first line clears the last time and marks the data as modified.
		if ( firstlineinhistory_string.equals("") ) set_lasttime(0, true);
		else set_lasttime_from_historydatestring(firstlineinhistory_string);
	}

	public String getFirstLineInDateHistory(String lasttimehistory_str)
	{
		String firstlineinhistory_string = "";

		// Accepts both \n and \r\n. An empty history splits into one empty element, giving ""; a
		// history made only of line breaks splits into an empty array, which the length check
		// handles.
		String[] lasttimehistory_array = lasttimehistory_str.split("\\r?\\n");

		if (lasttimehistory_array.length >= 1)
		{
			firstlineinhistory_string = lasttimehistory_array[0];
		}

		return firstlineinhistory_string;
	}

	public void set_lasttime_from_historydatestring(String date)
	{
		// A single "-" line clears the last time.
		if (date.equals("-")) { set_lasttime(0, true); return; }

		// try each accepted pattern until one parses
		for (String curform : dateformat_editparse)
		{
			try
			{
				EntryManagerL.logMessage("Trying to parse date with pattern: " + curform);
				SimpleDateFormat myform = new SimpleDateFormat(curform);
				// Passes true because this comes from a user edit, so the change is recorded as
				// modified data.
				set_lasttime(myform.parse(date).getTime(), true); // due to user edit
				EntryManagerL.logMessage("SUCCESS parse date with pattern: " + curform);
				break;
			}
			catch (Exception E)
			{
				EntryManagerL.logError("Failed to parse date with pattern: " + curform);
			}
		}
	}
	
	//--mergin-and-cachin-----------------------------------------------------------------------------------------
	
	@Override
	public void copymerge_structure(EntryObject newcopy)
	{
		// Structure copying brings over the history text and the reminder settings.
		super.copymerge_structure(newcopy);
		EntryObject_LastTime newcopy_cast = (EntryObject_LastTime) newcopy;
		
		//--copy--

		datehistorystring = newcopy_cast.datehistorystring;

		reminder_timerhelper.copymerge_structure(newcopy_cast.get_reminder_timerhelper());
	}

	@Override
	public void copymerge_data(EntryObject newcopy)
	{
		// Data copying goes through set_lasttime so the reminder helper stays in step; nothing is
		// marked modified here.
		super.copymerge_data(newcopy);
		EntryObject_LastTime newcopy_cast = (EntryObject_LastTime) newcopy;
		
		//--copy--

		this.set_lasttime(newcopy_cast.get_lasttime());
		this.set_performedCount(newcopy_cast.get_performedCount());

		datehistorystring = newcopy_cast.datehistorystring;
	}

	//--facadebones-overrides--

	@Override
	public void OnPreBuildSections()
	{
		// Refreshes the reminders-category flag without requesting a rebuild, since sections are
		// about to be built anyway.
		updateShouldShowInRemindersCategory(false);
	}

	//--remote--

	public RemoteViews buildLayoutView_Remote(Context context)
	{
		RemoteViews layoutview = new RemoteViews(context.getPackageName(), get_layout_entryremote_viewid());

		buildLayoutView_GenericEntryLayoutItems_Remote(context, layoutview);

		return layoutview;
	}

	@Override
	public void fillViewWithData_Remote(RemoteViews layoutview, boolean allupdate_slower)
	{
		// The date label is refreshed before the base fill, which may read it.
		updateDateLabel();
		super.fillViewWithData_Remote(layoutview, allupdate_slower);
	}

	@Override
	public void updateValue_Remote(RemoteViews layoutview)
	{
		// Only the label text is pushed to the widget; the elapsed part is recomputed first.
		updateTimeSinceLabel();
		layoutview.setTextViewText(R.id.textView_labelDate, get_minidatelabelstring());
	}
	
	//--objectbones-overrides----

	@Override
	int changeCheck_RefreshForNonTimerChanges()
	{
		// A change in reminders-category membership calls for a major rebuild; otherwise the
		// labels are recomputed and compared, and only a changed label asks for a redraw.
		int refreshType_Return = EntryManager.DEF_ChangeCheckResponse_NoChange; // no refresh needed
		
		boolean prev_shouldShowInRemindersCategory = shouldShowInRemindersCategory;
		updateShouldShowInRemindersCategory(false); //doit now and we will force rebuild below if we change
		if (shouldShowInRemindersCategory != prev_shouldShowInRemindersCategory)
		{
			refreshType_Return = EntryManager.DEF_ChangeCheckResponse_MajorRebuild; // rebuild list
		}
		else
		{
			String prev_value = get_fulldatelabelstring();
			updateDateLabel();
			updateTimeSinceLabel();
			if (get_fulldatelabelstring().equals(prev_value) == false)
			{
				refreshType_Return = EntryManager.DEF_ChangeCheckResponse_ViewsNeedRefresh; // redraw list data
			}
		}
		
		return refreshType_Return;
	}

	@Override
	int changeCheck_AfterPreferencesUpdateCheckNeedsRebuild()
	{
		EntryManagerL.logMessage("In changeCheck_AfterPreferencesUpdateCheckNeedsRebuild for obj " + get_displaylabel());

		int refreshType_Return = EntryManager.DEF_ChangeCheckResponse_NoChange; // no refresh needed

		// Preferences may change the granularity and the date format, so the timer interval and
		// both labels are recomputed.
		updateTimerDetails();

		String prev_value = get_fulldatelabelstring();
		updateDateLabel();
		updateTimeSinceLabel();

		// Re-applies the visibility state so the update timer uses the new interval.
		updateTimers_Visible(get_RecentViewVisibility());

		if (get_fulldatelabelstring().equals(prev_value) == false)
		{
			refreshType_Return = EntryManager.DEF_ChangeCheckResponse_ViewsNeedRefresh; // redraw list data
		}

		return refreshType_Return;
	}


	//--lasttime-objectbones-callbacks----

	//----sticky-callback-helpers----

	void userClicksNow()
	{
	}
	
	//----buttons-callback-helpers----

	String calcButtonLabel()
	{
		return "NOW";
	}

	public void doClearHistoryAfterConfirm(final EditText historyedittext)
    {
        //definition
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                historyedittext.setText("");
            }
        };

        get_emanager().confirmThenAct(
                get_rstring(R.string.dialogTitleConfirmClearHistory),
                get_rstring(R.string.dialogTextConfirmClearHistory),
                dialogClickListener, null);
    }

	public void doManuallyAddDate(final EditText historyedittext)
	{
		// Starts the picker at the last time, or at the edited timestamp for an entry never done.
		Date clicktime = new Date(get_lasttime_fallback());

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(clicktime);

		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, which is the same convention DatePicker.updateDate
		// expects.
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		//////////////////////////////

		final DatePicker mDatePicker = (DatePicker) get_activity().getLayoutInflater().inflate(R.layout.dialog_datepicker, null);
		mDatePicker.updateDate(year, month, day);

		DialogInterface.OnClickListener listen_datesave = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface myDialog, int which) 
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE: 
						
					    int year = mDatePicker.getYear();
					    int month = mDatePicker.getMonth();
					    int day = mDatePicker.getDayOfMonth();
					    // The new calendar starts at the current time and only year, month and day
					    // are replaced, so the added line carries the time of day at the moment OK
					    // is pressed.
					    GregorianCalendar myCal = new GregorianCalendar();
					    
					    myCal.set(myCal.YEAR, year);
					    myCal.set(myCal.MONTH, month);
					    myCal.set(myCal.DAY_OF_MONTH, day);
					    
					    long newlongvalue = myCal.getTimeInMillis();

						String dateadd = convertLongDateToDateString(newlongvalue);
						String currentvalue = historyedittext.getText().toString(); // we add to what is currently in the edit box

						if (!currentvalue.equals(""))
						{
							// Prepended, so after saving this date becomes the first line and
							// therefore the last time.
							currentvalue = dateadd + "\n" + currentvalue;
						}
						else
						{
							currentvalue = dateadd;
						}

						historyedittext.setText(currentvalue);
						break;
	
					case DialogInterface.BUTTON_NEGATIVE:
						myDialog.dismiss();
						break;
				}
			}
		};
		
	    AlertDialog.Builder datetimedialogbuilder = new AlertDialog.Builder(get_activity())
	    .setTitle("Add a custom date")
	    .setView(mDatePicker)
	    .setPositiveButton(android.R.string.ok,listen_datesave)
	    .setNegativeButton(android.R.string.cancel, null);
	   
	    datetimedialogbuilder.create().show();
	}


	/**
	 * Clears the time, history and cached labels but leaves the performed count as it is; timers
	 * are then rescheduled.
	 */
	public boolean resetValue()
	{
		set_lasttime(0);
		datehistorystring = "";
		datelabelstring = "";
		timesincestring = "";

		reminder_timerhelper.set_lastReminderTime(0);
		
		updateTimestamp_Modified_Data();
		updateTimers_Generic();

		return true;
	}

	//--android-expansion----

	//----standardtags----

	@Override
	public void scheduleAndroidOfflineAlarm_AddExtras(ETimerItem timeritem, Bundle alarmBundle)
	{
		// Only reminder alarms get extras, which tell the app to open the reminders section when
		// it starts from the alarm.
		if ( timeritem.get_timerTag().equals(DEF_TimerTag_Reminder) )
		{
			alarmBundle.putString(get_context().getString(R.string.bundleVarname_cbOnStartAction), get_context().getString(R.string.bundleVarval_cbOnStartAction_GotoSection));
			alarmBundle.putString(get_context().getString(R.string.bundleVarname_cbGotoSectionGuid), get_emanager().get_specialsectionguid_reminders());
			alarmBundle.putString(get_context().getString(R.string.bundleVarname_cbGotoSectionLabel), get_context().getString(R.string.specialSectionTitleReminders));
		}
	}

	/**
	 * The constructor's set_lasttime and updateTimerDetails use these helpers, so this must have
	 * run before that code.
	 */
	public void setupTimers()
	{
		update_timerhelper = new ObjectUpdateTimerHelper(get_emanager(), this, DEF_TimerTag_Update);
		reminder_timerhelper = new ObjectReminderTimerHelper(get_emanager(), this, DEF_TimerTag_Reminder);
	}

	@Override
	void updateTimerDetails()
	{
		// The same granularity interval is used for both timer values.
		long my_timerinterval = emanager.get_current_graularity_timerinterval_granularity();
		update_timerhelper.set_vals(false, true, my_timerinterval, my_timerinterval);
		update_timerhelper.set_updateRate(DEF_Timer_UpdateRateMs);
	}

	@Override
	public void updateTimers_Visible(boolean visible_Entry)
	{
		super.updateTimers_Visible(visible_Entry);
		update_timerhelper.updateTimers_Visible(visible_Entry);
	}

	public void triggerTimer(ETimerItem timeritem)
	{
		String timertag = timeritem.get_timerTag();

		if (timertag.equals(DEF_TimerTag_Update))
		{
			// Update ticks refresh the label only while visible; updateTimers_Visible then
			// re-evaluates whether the timer keeps running.
			boolean isVisible = get_RecentViewVisibility();

			if (isVisible == true)
			{
				updateTimeSinceLabel();
				forceViewRefreshData(null); // null refresh
			}

			updateTimers_Visible(isVisible);
		}
		else if (timertag.equals(DEF_TimerTag_Reminder))
		{
			EntryManagerL.logMessage("In triggerTimer " + get_displaylabel() + " triggerTimer with timer message = " + timeritem.get_message() + " scheduled for time " + Long.toString(timeritem.get_timeScheduled()) + " while curtime = " + Long.toString(calcCurrentTimestamp()));
			
			// Recording the firing time makes the next reminder count from now instead of firing
			// again at once.
			reminder_timerhelper.updateLastReminderTimestampNow(); //record that the reminder fired so the next one is scheduled from now

			updateDirtiness_NoSyncModify();
			
			EntryObject entryobj = timeritem.get_entryObject();
			String msg = timeritem.get_message();
			
			// Firing can make the entry overdue, so a rebuild is allowed to move it into the
			// reminders section.
			updateShouldShowInRemindersCategory(true);
			emanager.createInternalNotification(msg, "timer", entryobj);
			// Reschedules the reminder after the notification has been created.
			updateTimers_Generic();
		}
		else
		{
			super.triggerTimer(timeritem);
		}
	}

	@Override
	public void updateTimers_Generic()
	{
		EntryManagerL.logMessage("in updateTimers_Generic for lasttime " + get_displaylabel() + " with reminder_engaged = " + Boolean.toString(reminder_timerhelper.get_isengaged()) + " reminderms = " + Long.toString(reminder_timerhelper.calc_reminderOverdueMs()) + " " + reminder_timerhelper.get_reminder_units());
		// Creates, updates or removes the reminder timer according to the helper's current
		// settings.
		reminder_timerhelper.updateSetCreateDestroy(get_displaylabel(), false);
	}

	@Override
	long calcNextWidgetShouldCheckInterval()
	{
		// Widgets are checked at the current granularity interval.
		return emanager.get_current_graularity_timerinterval();
	}

}
