/*
 * Keeps scheduled timer items in two time-ordered queues and turns them into an in-process
 * java.util.Timer check and a single system AlarmManager alarm. Items enter through addTimer or
 * updateTimer and go to the live queue, or to the postponed queue while the app is paused. Every
 * change calls scheduleForSoonestTimer, which schedules one TimerTask for the head of the live
 * queue and then recomputes the soonest offline item across both queues to set or cancel the
 * system alarm. When the task fires, runCheckTriggers hands off to the UI thread, checkTriggers
 * fires or postpones each due item, and the rescheduling repeats. The system alarm's time,
 * receiver class and extras are saved in default shared preferences through a line-based bundle
 * serializer, so createReceiveAlarmReboot can restore them after a reboot.
 */
package com.quabevan.codybones;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Items should be queued through addTimer or updateTimer so they get their back-reference via
 * set_timerManager and the check task and offline alarm are recomputed.
 */
public class ETimerManager {

	/**
	 * Only the starting capacity of both queues; it is not a limit on how many timers may be held.
	 */
	int DEF_InitialItemCapacity = 100;

	/**
	 * Live queue ordered by timeScheduled through timercomparator; checkTriggers and
	 * scheduleForSoonestTimer treat its head as the soonest timer.
	 */
	PriorityQueueSem<ETimerItem> timerqueue;
	/**
	 * Holds items while the app is paused; the in-process check ignores it, but
	 * buildSortedArrayFromAllOfflineTimers still scans it, so postponed items can still drive the
	 * system alarm.
	 */
	PriorityQueueSem<ETimerItem> postponedqueue;
	ETimerItemComparator timercomparator;

	/**
	 * Created lazily as a daemon Timer in scheduleNextcheck the first time a check is scheduled.
	 */
	Timer androidTimer;
	/**
	 * The single pending check; a fresh instance replaces it on every reschedule.
	 */
	EntryTimerTask timertask;

	EntryManager emanager;

	/**
	 * Levels grow coarser with their value, from 0 for seconds to 6 for years;
	 * convertTemporalGranularityLevelStringToLevelVal maps preference strings onto them.
	 */
	static final int DEF_TemporalGranularityLevel_Seconds = 0;
	static final int DEF_TemporalGranularityLevel_Minutes = 1;
	static final int DEF_TemporalGranularityLevel_Hours = 2;
	static final int DEF_TemporalGranularityLevel_Days = 3;
	static final int DEF_TemporalGranularityLevel_Weeks = 4;
	static final int DEF_TemporalGranularityLevel_Months = 5;
	static final int DEF_TemporalGranularityLevel_Years = 6;

	static final int DEF_TimerThreadRunMode = 1;
	static final int DEF_TimerThreadRunMode_TaskLevel = 1;
	static final int DEF_TimerThreadRunMode_ObjectLevel = 2;
	static final int DEF_TimerThreadRunMode_CallLevel = 3;

	/**
	 * Floor for the Timer delay, so a head that is already overdue is still checked after a short
	 * wait.
	 */
	static int DEF_MinCheckIntervalMs = 100;

	/**
	 * A reschedule to an earlier time is skipped unless it is more than this many milliseconds
	 * earlier than the recorded check time.
	 */
	static int DEF_MinTimerChangeGapMs = 100;
	/**
	 * Added to every non-zero system alarm time in doSetAndroidAlarm.
	 */
	static int DEF_AndroidAlarmTimeDelayMs = 5000;

	/**
	 * Target time of the pending Timer check; 0 means none is pending, and EntryTimerTask clears
	 * it when it runs.
	 */
	long scheduled_nextchecktime = 0;
	/**
	 * Last soonest offline time handed to the system alarm; 0 means the alarm was cancelled or no
	 * offline item existed.
	 */
	long scheduled_nextofflinealarmtime = 0;
	/**
	 * Makes the first offline-alarm pass push its state even when the soonest time is 0, so a
	 * leftover alarm is cancelled and 0 is persisted.
	 */
	boolean flag_firstandroidalarmset = true;

	/**
	 * Until appPauseStateChanges(false) is called, addTimer routes every new item to the postponed
	 * queue.
	 */
	boolean isapppaused = true; // starts out assuming paused, we'll fix it in a minute after object set up

	/**
	 * Both queues share one comparator; no Timer is created until something needs scheduling.
	 */
	ETimerManager(EntryManager emanager_in) {

		emanager = emanager_in;

		timercomparator = new ETimerItemComparator();
		timerqueue = new PriorityQueueSem<ETimerItem>(DEF_InitialItemCapacity,timercomparator);
		postponedqueue = new PriorityQueueSem<ETimerItem>(DEF_InitialItemCapacity,timercomparator);

		androidTimer = null;
	}

	public EntryManager get_emanager() { return(emanager); }
	public CodyBonesPreferenceHelper get_prefhelper() { return (emanager.get_prefhelper()); }
	public Context get_context() { return emanager.get_context(); }
	public Class getAlarmReceiverClass () { return (emanager.get_alarmReceiverClass()); }

	public void logMessage(String m) { EntryManager.logMessage(m); }
	public void logDebug(String m) { EntryManager.logDebug(m); }
	public void logTrace(String m) { EntryManager.logTrace(m); }
	public void logTrace2(String m) { EntryManager.logTrace2(m); }

	/**
	 * Wall-clock milliseconds, the same base that AlarmManager.RTC_WAKEUP uses in
	 * doSetAndroidAlarm.
	 */
	public static long get_nowtime() {
		return (System.currentTimeMillis());
	}
	
	public static String get_nowtime_asString() {
		return (convertTimeToString(get_nowtime()));
	}
	static String dateformat_nice = "MMM d, yyyy 'at' h:mm a";
	/**
	 * A time of 0 marks an unset value and gives "n/a"; any other value is formatted in the
	 * device's local time zone with the quoted word 'at' kept literally.
	 */
	public static String convertTimeToString(long lTime) {
		if (lTime == 0) {
			return ("n/a");
		} 

		return (DateFormat.format(dateformat_nice, new Date(lTime)).toString());
	}

	public boolean get_isapppaused() {
		return isapppaused;
	}

	/**
	 * Removes from both queues because the caller does not need to know which one holds the item;
	 * no rescheduling happens here.
	 */
	public void internal_removeTimer(ETimerItem item) {
		timerqueue.remove(item);
		postponedqueue.remove(item);
	}
	/**
	 * Same removal, then the Timer check and system alarm are recomputed for the new soonest item.
	 */
	public void removeTimer(ETimerItem item) {
		internal_removeTimer(item);
		scheduleForSoonestTimer(false);
	}

	/**
	 * There is no duplicate check; an item whose time changes should go through updateTimer, which
	 * removes it first so it is not queued twice.
	 */
	public void addTimer(ETimerItem item) {
		logMessage("in addTimer with " + item.toString());
		item.set_timerManager(this);
		
		// While paused, even non-postponable items go to the postponed queue and only move back on
		// resume.
		if (get_isapppaused()) {
			postponedqueue.add(item);
		} else {
			timerqueue.add(item);
		}
		scheduleForSoonestTimer(false);
	}
	/**
	 * Matches the owner by reference and removes through each queue's iterator; it does not call
	 * scheduleForSoonestTimer, so the pending check and system alarm stay as they are until the
	 * next change.
	 */
	public void removeAllOwnedByEntryObject(EntryObject entry) {
		for (Iterator iter = timerqueue.iterator(); iter.hasNext(); ) {
			ETimerItem item = (ETimerItem) iter.next();
			if (item.get_entryObject() == entry) {
				iter.remove();
			}
		}
		for (Iterator iter = postponedqueue.iterator(); iter.hasNext(); ) {
			ETimerItem item = (ETimerItem) iter.next();
			if (item.get_entryObject() == entry) {
				iter.remove();
			}
		}
	}
	/**
	 * Rescheduling with both queues empty cancels the pending Timer check and, when the soonest
	 * time changes to 0, the system alarm.
	 */
	public void clearData() {
		// ok this is all we need to do to clear all the data structures
		timerqueue.clear();
		postponedqueue.clear();
		scheduleForSoonestTimer(false);
	}
	/**
	 * A timeScheduled of 0 means unscheduled: the item is only removed, and since
	 * internal_removeTimer does not reschedule, nothing is recomputed on that path.
	 */
	public void updateTimer(ETimerItem item) {
		logMessage("in updateTimer with " + item.toString());

		internal_removeTimer(item);
		// A non-zero time re-adds the item, and addTimer's reschedule then covers both the removal
		// and the add.
		if (item.timeScheduled != 0) {
			addTimer(item);
		}

	}

	/**
	 * The item is only linked to this manager, not queued; it still needs addTimer once its time
	 * is set.
	 */
	public ETimerItem makeTimerItem() {
		ETimerItem e = new ETimerItem();
		e.set_timerManager(this);
		return(e);
	}

	/**
	 * Called from the Timer thread by EntryTimerTask; posting to the activity's UI thread makes
	 * the queue scan and item triggers run there.
	 */
	void runCheckTriggers() {
		emanager.get_activity().runOnUiThread(new Runnable() {
		    public void run() {
		    	checkTriggers();
		    }
		});
	}
	
	/**
	 * Pops every due item from the head of the live queue, then reschedules for the new head. With
	 * nothing due, for example when the Timer fired a few milliseconds early, force=true makes
	 * scheduleNextcheck skip its gap test and schedule a fresh task.
	 */
	void checkTriggers() {
		long nowtime = get_nowtime();

		EntryManager.logTrace("ETimerManager in checkTriggers at time: " + Long.toString(nowtime) + ".");

		boolean atleastonefired = false;
		
		while (true) {
			ETimerItem timeritem = timerqueue.peek();

			if (timeritem == null) break;
			
			// The test is strict, so an item scheduled exactly at nowtime waits for the next
			// check.
			if (timeritem.timeScheduled < nowtime) {
				EntryManager.logTrace("Ok we found one at time " + Long.toString(timeritem.timeScheduled));

				timerqueue.poll();

				atleastonefired = true;
				
				// Items that stay in the live queue during a pause, those without the
				// postpone-till-foreground flag, are moved to the postponed queue when due instead
				// of firing, and fire only after resume.
				if (get_isapppaused()) {
					postponedqueue.add(timeritem);
				} else {
					EntryManager.logTrace("triggerTimerForObject.");
					timeritem.triggerTimerForObject();
				}

			} else {
				break;
			}
		}

		// The force flag only changes which scheduleNextcheck branch runs; in both cases the
		// offline alarm is recomputed as well.
		if (atleastonefired == true) {
			scheduleForSoonestTimer(false);
		} else {
			logTrace("!!!---> Finished checkTriggers but since nothing removed, not rescheduling? Forcing anyway.");
			scheduleForSoonestTimer(true);
		}
		EntryManager.logTrace("ETimerManager DONE checkTriggers at time: " + Long.toString(nowtime) + ".");
		
	}
	
	/**
	 * force is passed through to scheduleNextcheck to bypass its gap test. The early return for
	 * the widget case also skips the offline-alarm update.
	 */
	void scheduleForSoonestTimer(boolean force) {
		logTrace("In scheduleForSoonestTimer: " + Boolean.toString(force));

		if (!emanager.get_isMainAppVsWidget()) {
			// there is no main app, no timers are needed
			return;
		}

		
		// An empty live queue schedules with 0, which cancels any pending check.
		ETimerItem nexttimer = timerqueue.peek();
		if (nexttimer == null) {
			logTrace("No soonest so calling scheduleNextcheck with 0.");
			scheduleNextcheck(0,force);
		} else {
			scheduleNextcheck(nexttimer.get_timeScheduled(),force);
		}
		
		// ok we do this here so ANY TIME A CHANGE IN THE TIMER IS MADE, the corresponding ANDROID-LEVEL OFFLINE ALARM is also checked to see if it needs changing
		scheduleForSoonestTimer_OfflineAlarm();
	}
	
	void record_nextScheduledCheckTime_Clear() {
		record_nextScheduledCheckTime(0);
	}
	
	void record_nextScheduledCheckTime(long lNewScheduledTime) {
		scheduled_nextchecktime = lNewScheduledTime;
	}
	
	/**
	 * Three cases: 0 cancels, a target far enough ahead of the recorded one (or a forced call)
	 * reschedules, and anything else is ignored. Example with recorded 10000: a new 9950 differs
	 * by 50, which is within the 100 ms gap, so it is ignored; 9800 differs by 200 and is
	 * rescheduled. A later target gives a negative difference and is ignored, because the earlier
	 * task will fire first and checkTriggers reschedules then.
	 */
	void scheduleNextcheck(long lnexttime, boolean force) {	
		logTrace("ETimerManager in scheduleNextcheck with timecheck = " + Long.toString(lnexttime));
		// Purging after cancel drops the cancelled task from the Timer's internal queue.
		if (lnexttime == 0) {
			if (scheduled_nextchecktime != 0) {
				if (timertask != null) {
					timertask.cancel();
					timertask = null;
					androidTimer.purge();
				}
				logTrace("ETimerManager in scheduleNextcheck *CANCELING* timercheck.");
				record_nextScheduledCheckTime_Clear();
			} else {
				logTrace("schedulecheck is 0 but ETimerManager in scheduleNextcheck --- NO NEED TO *CANCELING* as requested, already canceled.");
			}
		} else if ((scheduled_nextchecktime == 0) || ((scheduled_nextchecktime - lnexttime) > DEF_MinTimerChangeGapMs) || force) {
			// need to change it, before we determine the next run
			long lnow = get_nowtime();
			// An overdue head gives a negative interval, which the next step raises to
			// DEF_MinCheckIntervalMs; for example, a head 3 s in the past is checked after 100 ms.
			long interval_ms = (lnexttime - lnow);
			if (interval_ms < DEF_MinCheckIntervalMs) {
				interval_ms = DEF_MinCheckIntervalMs;
		    }

			// The previous task is cancelled before its replacement so only one check is ever
			// pending.
			if (timertask != null) {
				timertask.cancel();
				timertask = null;
				androidTimer.purge();
			} else {
				// A daemon Timer thread does not keep the process alive on its own.
				androidTimer = new Timer(true);
			}
			// A java.util.TimerTask can be scheduled only once, so every reschedule needs a new
			// instance.
			timertask = new EntryTimerTask(this);
			androidTimer.schedule(timertask, interval_ms);

			// Recording the target is what lets later calls apply the DEF_MinTimerChangeGapMs test
			// against it.
			record_nextScheduledCheckTime(lnexttime);

			logTrace("ETimerManager in scheduleNextcheck next check in ms: " + Long.toString(interval_ms) + " at " + Long.toString(scheduled_nextchecktime));
		} else {
			logTrace("ETimerManager in scheduleNextcheck --- IGNORING RESCHEDULE -- ALREADY SCHEDULED at " + Long.toString(scheduled_nextchecktime));
		}
	}

	/**
	 * Copies the offline-flagged items from both queues into one list and sorts it earliest first;
	 * the list holds the same item objects, not copies.
	 */
	public ArrayList<ETimerItem> buildSortedArrayFromAllOfflineTimers() {
		ArrayList<ETimerItem> new_sorted_array = new ArrayList<ETimerItem>();
		for (ETimerItem eloop : timerqueue) {
	    	if (eloop.get_flag_offline()) {
	    		new_sorted_array.add(eloop);
	    	}
		}
		for (ETimerItem eloop : postponedqueue) {
	    	if (eloop.get_flag_offline()) {
	    		new_sorted_array.add(eloop);
	    	}
		}
		// Re-sorting is needed because the two queues are merged into one list.
		Collections.sort(new_sorted_array,timercomparator);
		return(new_sorted_array);
	}
	
	/**
	 * Takes the earliest offline item, or time 0 when alarms are disabled in preferences or no
	 * offline item exists, and pushes it to the system alarm only when that time differs from the
	 * last one pushed.
	 */
	public void scheduleForSoonestTimer_OfflineAlarm() {
		logMessage("scheduleForSoonestTimer_OfflineAlarm with disable all alarms = " + Boolean.toString(get_prefhelper().get_option_disable_all_alarms()));
		long lsoonesttime = 0;
		ETimerItem toffline_to_set = null;
		// With alarms disabled, lsoonesttime stays 0, so the next step cancels the system alarm if
		// one was set.
		if (!get_prefhelper().get_option_disable_all_alarms()) {
			ArrayList<ETimerItem> new_sorted_array = buildSortedArrayFromAllOfflineTimers();
			// Every entry of the sorted list already has the offline flag, so this always takes
			// the first element.
			for (ETimerItem eloop : new_sorted_array) {
		    	if (eloop.get_flag_offline()) {
	    			lsoonesttime = eloop.get_timeScheduled();
	    			toffline_to_set = eloop;
	    			break;
	    		}
			}
		}

		// only touch the android alarm when the soonest offline time changed (or on the very first call)
		if ((lsoonesttime != this.scheduled_nextofflinealarmtime) || this.flag_firstandroidalarmset) {
			// Example: a soonest offline time equal to scheduled_nextofflinealarmtime on a later
			// call changes nothing, so AlarmManager and preferences are written only when the
			// soonest time actually moves.
			flag_firstandroidalarmset = false;

			this.scheduled_nextofflinealarmtime = lsoonesttime;
			
			// bDisplayNowCheck is false, so this always takes the schedule path. With time 0 and a
			// null item, no extras are filled and doSetAndroidAlarm cancels the alarm, while 0 is
			// still persisted for the reboot path.
			scheduleOrDisplayAndroidOfflineAlarm(
					get_context().getString(R.string.bundleVarval_cbTimerCreationMode_Base),
					emanager.get_MainActivityClass(),
					scheduled_nextofflinealarmtime,
					toffline_to_set,
					0,
					false,
					true
					);
		}

	}

	/**
	 * Does nothing when the state is unchanged. On pause, only items flagged
	 * postpone-till-foreground leave the live queue; on resume, everything postponed returns to
	 * it, and each transition reschedules.
	 */
	public void appPauseStateChanges(boolean bPaused) {
		logMessage("TimerManager appPauseStateChanges INVOKED with: " + Boolean.toString(bPaused) + " prev = " + Boolean.toString(isapppaused));
		if (isapppaused != bPaused) {
			isapppaused = bPaused;
			if (isapppaused) {
				logMessage("TimerManager appPauseStateChanges moving timer to postponed.");
				// ok now remove it form the list
				Iterator<ETimerItem> iterator = timerqueue.iterator();
			    // Removing through the iterator is what lets items leave the live queue while it
			    // is being walked.
			    while (iterator.hasNext()) {
			    	ETimerItem eloop = iterator.next();
			    	// Unflagged items stay live, so the Timer check keeps running for them during
			    	// the pause.
			    	if (eloop.get_flag_postponetillforeground()) {
			    		postponedqueue.add(eloop);
			    		logMessage("TimerManager appPauseStateChanges becomes paused, moving timer for item to postponed queue: " + eloop.get_entryObject().get_displaylabel() + " with time " + Long.toString(eloop.get_timeScheduled()));
			    		iterator.remove();
			    	}
			    }
				
				scheduleForSoonestTimer(false);
			} else {
				logMessage("TimerManager appPauseStateChanges moving postponed to timer.");
				// movePostponedQueueToTimerQueue does not reschedule, which is why
				// scheduleForSoonestTimer follows it.
				movePostponedQueueToTimerQueue();
			
				// see if we need to reset our timer
				scheduleForSoonestTimer(false);

			}
		}
	}

	/**
	 * Copies every postponed item into the live queue and only then clears the postponed queue, so
	 * the queue being iterated is never modified mid-loop.
	 */
	public void movePostponedQueueToTimerQueue() {		
		for (ETimerItem eloop : postponedqueue) {
			timerqueue.add(eloop);
			logMessage("TimerManager appPauseStateChanges no longer paused, moving timer for item to LIVE queue: " + eloop.get_entryObject().get_displaylabel() + " with time " + Long.toString(eloop.get_timeScheduled()));
		}
		postponedqueue.clear();

	}

	/**
	 * Formats the gap from s_a to s_b in words via humanReadableTimeDif and appends sAfter, or
	 * sBefore when s_b is earlier. Example: s_a=0, s_b=90000, maxintervals 2, maxgranularity 0,
	 * full names, no safe granularity and no rounding gives "1 minute, 30 seconds" plus a space
	 * and sAfter.
	 */
	public static String calcNiceTimeStringLeft(
			long s_a, long s_b, String sAfter, String sBefore, int maxintervals, int maxgranularity,
			boolean showZeroIntervals_inMiddleString, int abbreviations, boolean safegranularity, 
			String sZerodAfter, String sZerodBefore, boolean round_up_if_close_enough) {

  		// Only the absolute difference is formatted; the sign survives only in the choice of
  		// suffix string.
  		long diff = (s_b-s_a);
  		boolean bLess_than_0 = false;
		if (diff < 0) {
			diff *= -1;
			bLess_than_0 = true;
		}
		
		String biggie = humanReadableTimeDif(diff, maxintervals, maxgranularity, showZeroIntervals_inMiddleString, abbreviations, safegranularity, round_up_if_close_enough, true);

		// Overwriting the parameter keeps the single append below working for both signs.
		if (bLess_than_0) {
			sAfter = sBefore;
		}
		if (biggie.equals("")) {
			if (bLess_than_0) {
				biggie = sZerodBefore;
			} else {
				biggie = sZerodAfter;
			}
		} else if (!sAfter.equals("")) {
			biggie += " " + sAfter;
		}

		return(biggie);
	}
	
	/**
	 * Splits ldiff_ into years (365 days), months (30 days), weeks, days, hours, minutes and
	 * seconds, then emits at most maxintervals non-zero units, largest first. A unit is shown only
	 * while maxgranularity is below its threshold, from 8 for years down to 2 for seconds.
	 * safegranularity folds small counts into the next smaller unit, and rounding adds one to the
	 * last shown unit when the next smaller one is large enough.
	 */
	public static String humanReadableTimeDif(long ldiff_, int maxintervals, int maxgranularity,
			boolean includeZeroIntervals, int abbreviations, boolean safegranularity,
			boolean round_up_if_close_enough, boolean showmonths_forshortform) {
		
		List<String> unit_names;
		List<String> unit_names_plural;
		
		String e = "";
		
		// The first seven entries are full names and the next seven are abbreviations in the same
		// order; "month" is the same in both.
		String[] unit_names_tmp = {"year", "month", "week", "day", "hour", "minute", "second", "yr", "month", "wk", "day", "hr", "min", "sec"};
		String[] unit_names_plural_tmp =  {"years", "months", "weeks", "days", "hours", "minutes", "seconds", "yrs", "months", "wks", "days", "hrs", "mins", "secs"};

		unit_names = Arrays.asList(unit_names_tmp);
		unit_names_plural = Arrays.asList(unit_names_plural_tmp);

		// Multipliers are milliseconds per unit, so the input must be in milliseconds.
		long second_mult = 1000;
		long minute_mult = 60*second_mult;
		long hour_mult = 60*minute_mult;
		long day_mult = 24*hour_mult;
		long week_mult = 7*day_mult;
		long month_mult = 30*day_mult;
		long year_mult = 365*day_mult;


		int interval_names_nums_tmp = 7;//< 7 units in each, the short ones start at that number offset

		long milliseconds_left = ldiff_;

		long years_n=-1, months_n=-1, days_n=-1, weeks_n=-1, hours_n=-1, minutes_n=-1, seconds_n=-1;

		int minunit = maxintervals; // number of slots still allowed
		int maxspan = maxgranularity; // smallest unit allowed (higher value = coarser)

		// abbreviations 0 selects the full names and 1 the short ones, by offsetting each index by
		// 7.
		int interval_offset = abbreviations*interval_names_nums_tmp; // which names are we taking

		
		// Each step takes the whole count and subtracts it, so the leftover below each unit feeds
		// the next; for example 90000 ms gives 0 of every unit down to 1 minute, leaving 30000 ms
		// and so 30 seconds.
		years_n = milliseconds_left / year_mult;    		milliseconds_left -= (year_mult*years_n);
		months_n = milliseconds_left / month_mult;    		milliseconds_left -= (month_mult*months_n);
		      
		weeks_n = milliseconds_left / week_mult;    		milliseconds_left -= (week_mult*weeks_n);
		
		days_n = milliseconds_left / day_mult;         milliseconds_left -= (day_mult*days_n);
		      
		hours_n = (milliseconds_left / hour_mult); milliseconds_left -= (hour_mult*hours_n);
		minutes_n = (milliseconds_left / minute_mult); milliseconds_left -= (minute_mult*minutes_n);
		seconds_n = (milliseconds_left / second_mult);
		

		// for the last shown unit, round up if the remainder of the next smaller unit is large enough
		if ((years_n > 0) && (minunit > 0) && (maxspan < 8)) {
			// Rounding applies only when this is the last slot or the granularity floor; months is
			// a whole number, so "> 8.0" means 9 or more.
			if ((minunit == 1) || (maxspan == 7)) {
				if (months_n > 8.0) {
					if (round_up_if_close_enough) {
						++years_n;
					}
				}
			}
			e = addStringWithSep(e, singularPlural(years_n,unit_names.get(interval_offset+0),unit_names_plural.get(interval_offset+0)), ", ", ", ", (minunit == 1));
			minunit--;
		}
		// Months need their own slot and maxgranularity below 7.
		if ((months_n > 0) && (minunit > 0) && (maxspan < 7)) {
			// When months are not shown (showmonths_forshortform false, or safegranularity with
			// only one month), they are folded into weeks at 4 weeks each, so one month and one
			// week becomes 5 weeks.
			if (showmonths_forshortform && ((months_n >= 2) || !safegranularity)) {
				if ((minunit == 1) || (maxspan == 6)) {
					if (weeks_n > 2.857142857142857) {
						if (round_up_if_close_enough) {
							++months_n;
						}
					}
				}
				e = addStringWithSep(e, singularPlural(months_n,unit_names.get(interval_offset+1),unit_names_plural.get(interval_offset+1)), ", ", ", ",
						(minunit == 1));
				minunit--;
			} else {
				// fold months into weeks
				weeks_n = (weeks_n+4*months_n);
			}
		}
		// With safegranularity, fewer than 8 weeks are folded into days (7 each) instead of being
		// shown, and no slot is used.
		if ((weeks_n > 0) && (minunit > 0) && (maxspan < 6)) {
			if ((weeks_n < 8) && (safegranularity)) {
				days_n = (days_n+7*weeks_n);
			} else {
		  		if ((minunit == 1) || (maxspan == 5)) {
		  			// days_n is whole, so this rounds up the weeks only when 5 or more days
		  			// remain.
		  			if ((days_n > 4.666666666666666666666)) {
		  				if (round_up_if_close_enough) {
		  					++weeks_n;
		  				}
		  			}
		  		}
				e = addStringWithSep(e, singularPlural(weeks_n,unit_names.get(interval_offset+2),unit_names_plural.get(interval_offset+2)), ", ", ", ",
						(minunit == 1));
				minunit--;
			}
	  	}
		// Days need a slot and maxgranularity below 5.
		if ((days_n > 0) && (minunit > 0) && (maxspan < 5)) {
			// Only on the last slot with safegranularity: fewer than 4 days become hours. Example:
			// 3 days 5 hours with maxintervals 1 becomes hours 5+72=77, shown as "77 hours".
			if ((minunit == 1) && (days_n < 4) && safegranularity) {
				hours_n = (hours_n+24*days_n);
			} else {
		  		if ((minunit == 1) || (maxspan == 4)) {
		  			// hours_n is whole, so 17 or more leftover hours round the days up.
		  			if ((hours_n > 16.0)) {
		  				if (round_up_if_close_enough) {
		  					++days_n;
		  				}
		  			}
		  		}
				e = addStringWithSep(e, singularPlural(days_n,unit_names.get(interval_offset+3),unit_names_plural.get(interval_offset+3)), ", ", ", ", (minunit == 1));
				minunit--;
			}
	  	} else if ((days_n == 0) && (minunit < maxintervals) && (minunit > 0)){
	  		// Once a larger unit has been shown, a zero here still uses a slot. Example: 1 day 5
	  		// minutes with maxintervals 2 shows "1 day", then zero hours takes the last slot, so
	  		// the minutes are dropped.
	  		minunit--; // we skip this unit and take the next one
	  	}
		// Hours need a slot and maxgranularity below 4.
		if ((hours_n > 0) && (minunit > 0) && (maxspan < 4)) {
			// On the last slot with safegranularity, a single hour is shown as minutes instead;
			// for example, 1 hour 20 minutes becomes "80 minutes".
			if ((minunit == 1) && (hours_n < 2) && safegranularity) {
				minutes_n = (minutes_n+60*hours_n);
			} else {
		  		if ((minunit == 1) || (maxspan == 3)) {
		  			if ((minutes_n > 40.0)) {
		  				if (round_up_if_close_enough) {
		  					++hours_n;
		  				}
		  			}
		  		}
		  		e = addStringWithSep(e, singularPlural(hours_n,unit_names.get(interval_offset+4),unit_names_plural.get(interval_offset+4)), ", ", ", ",
						(minunit == 1));
				minunit--;
			}
	  	} else if ((hours_n == 0) && (minunit < maxintervals) && (minunit > 0)){
	  		minunit--; // we skip this unit and take the next one
	  	}
		// Minutes need a slot and maxgranularity below 3; the round-up needs 41 or more whole
		// seconds left over.
		if ((minutes_n > 0) && (minunit > 0) && (maxspan < 3)) {
	  		if ((minunit == 1) || (maxspan == 2)) {
	  			if (((seconds_n > 40.0))) {
	  				if (round_up_if_close_enough) {
	  					++minutes_n;
	  				}
	  			}
	  		}
			e = addStringWithSep(e, singularPlural(minutes_n,unit_names.get(interval_offset+5),unit_names_plural.get(interval_offset+5)), ", ", ", ",
					(minunit == 1));
			minunit--;
	  	} else if ((minutes_n == 0) && (minunit < maxintervals) && (minunit > 0)){
	  		minunit--; // we skip this unit and take the next one
	  	}
		// Seconds are last, so they are never rounded; they need maxgranularity below 2.
		if ((seconds_n > 0) && (minunit > 0) && (maxspan < 2)) {
			e = addStringWithSep(e, singularPlural(seconds_n,unit_names.get(interval_offset+6),unit_names_plural.get(interval_offset+6)), ", ", ", ",
					(minunit == 1));
		}
		
		// The result is never empty: nothing shown falls back to "less than 1" plus an abbreviated
		// unit name.
		if (e.equals("")) {
				// The index counts back from the end of the 14-entry list; for example,
				// maxgranularity 2 gives index 12, "min", and 1 gives "sec", always in the short
				// form.
				e = "less than 1 " + unit_names.get(unit_names.size()-maxgranularity);
		}
		
		return(e);
	}

	/**
	 * Only a count of exactly 1 takes the singular, so 0 gives the plural, for example "0
	 * minutes".
	 */
	static String singularPlural(long nbr, String sSinularPartIfNeedingAn, String sPluralPartIfNeeded) {
		String e;
		if (nbr == 1) {
			e = Long.toString(nbr) + " " + sSinularPartIfNeedingAn;
		} else {
			e = Long.toString(nbr) + " " + sPluralPartIfNeeded;
		}
		return(e);
	}
	/**
	 * The separator is added only before a piece that is not the first; every caller here passes
	 * ", " for both, so bIsLast does not change the output.
	 */
	static String addStringWithSep(String e, String eToAdd, String sCommaNotLast, String sLastComma, boolean bIsLast) {
		if (e != "") {
			if (bIsLast) {
				e += sLastComma;
			} else {
				e += sCommaNotLast;
			}
		}
		e += eToAdd;
		return (e);
	}
	
	
	
	/**
	 * Formats a countdown as an optional day line, then hours and minutes as "HHh:MMm", or only
	 * "SSs" when under a minute. Example: 90061000 ms gives "1 DAY\n01h:01m"; 5000 ms gives "05s".
	 * A negative input is formatted by its size with a leading "+".
	 */
	public static String calcNiceTimeLeftClockStyle(long milliseconds_left_in) {

  		String e = "";

  		boolean bless_than_zero = false;
  		long milliseconds_left;
  		if (milliseconds_left_in < 0) {
			bless_than_zero = true;
			milliseconds_left = (milliseconds_left_in*-1);
  		} else {
  			milliseconds_left = milliseconds_left_in;
  		}
      
      // number of millisecs in a
      long second_mult = (1000);
      long minute_mult = (60*second_mult);
      long hour_mult = (60*minute_mult);
      long day_mult = (24*hour_mult);
      
      long days_n=0, hours_n=0, minutes_n=0, seconds_n=0;
      
      // Days are peeled off first, so the hour field is always below 24.
      days_n = milliseconds_left / day_mult;         milliseconds_left -= (day_mult*days_n);
      
      if (days_n > 0) {
    	  if (days_n == 1) {
    		  e += Long.toString(days_n) + " DAY\n";
    	  } else {
    		  e += Long.toString(days_n) + " DAYS\n";
    	  }
      }

      hours_n = (milliseconds_left / hour_mult); milliseconds_left -= (hour_mult*hours_n);
      minutes_n = (milliseconds_left / minute_mult); milliseconds_left -= (minute_mult*minutes_n);
      seconds_n = (milliseconds_left / second_mult);
 
      // Seconds are dropped here; they appear only when days, hours and minutes are all zero.
      e += String.format("%02dh:%02dm", hours_n, minutes_n);

      if ((days_n == 0) && (hours_n == 0) && (minutes_n == 0)) {
    	  e = String.format("%02ds", seconds_n);
      }
      
      // The "+" marks a time already past, because the sign was removed earlier.
      if (bless_than_zero) {
    	  e = "+" + e;
      }
  	
      return(e);
  	
  }
	
	/**
	 * Fills the notification bundle with string-resource keys. The values added here are Strings,
	 * one long and one int, which are types unserializeStringIntoBundle can restore after a
	 * reboot. A null entry stores an empty guid string, but timeritem must be non-null.
	 */
	public void fillExtrasForAlarmNotification(
			Bundle sendBundle, String sCreationMode, EntryObject entry, ETimerItem timeritem,
			long ScheduledAlarmTime, String sNotificationMessage, int notifyIndex
			) {
		
		
		sendBundle.putString(get_context().getString(R.string.bundleVarname_cbIntentCause), get_context().getString(R.string.bundleVarval_cbIntentCause_ReminderNotification));
		sendBundle.putString(get_context().getString(R.string.bundleVarname_cbTimerTag), timeritem.get_timerTag());
		String sEntryGuid = "";
		if (entry != null) {
			sEntryGuid = entry.get_guidstring();
		}
		sendBundle.putString(get_context().getString(R.string.bundleVarname_cbTimerCreationMode),sCreationMode);
		sendBundle.putString(get_context().getString(R.string.bundleVarname_cbTimerEntryGuid),sEntryGuid);
		sendBundle.putString(get_context().getString(R.string.bundleVarname_cbTimerAlarmNotificationMessage),sNotificationMessage);

		sendBundle.putString(get_context().getString(R.string.bundleVarname_cbTimerWidgetClassName),emanager.get_WidgetProviderClass().getCanonicalName());
		sendBundle.putString(get_context().getString(R.string.bundleVarname_cbTimerEmanagerBasename),emanager.get_manager_basename());
		
		sendBundle.putLong(get_context().getString(R.string.bundleVarname_cbTimerEntryTime),ScheduledAlarmTime);

		sendBundle.putInt(get_context().getString(R.string.bundleVarname_cbTimerNotifyIndex),notifyIndex);
		
		// The item adds its own extras last, so it can override any key set above.
		timeritem.scheduleAndroidOfflineAlarm_AddExtras(sendBundle);
		
	}
	
	/**
	 * Returns true when the alarm went to AlarmManager and to preferences, including the cancel
	 * case, and false when it was displayed at once. Display happens only when bDisplayNowCheck is
	 * set and the time is not after now; with time 0, no extras are filled and item is not read.
	 */
	public boolean scheduleOrDisplayAndroidOfflineAlarm(
			String sCreationMode, Class activityClass, long lAlarmTimeOffline, ETimerItem item,
			int notifyIndex,
			boolean bDisplayNowCheck,
			boolean bJustAlarmViaDialog) {
		// if lAlarmTimeOffline is 0, we cancel any offline alarm
		logMessage("ANDROID ALARM SCHEDULING for time: " + Long.toString(lAlarmTimeOffline));

		boolean bReturnTrueIfScheduled = false;
		
		Bundle sendBundle = new Bundle();
		String sMsg="";
		// With time 0 the bundle stays empty, since it is only used to cancel.
		if (lAlarmTimeOffline != 0) {
			EntryObject entry = item.get_entryObject();
			sMsg = item.get_alarmNotificationMesssage();
			fillExtrasForAlarmNotification(sendBundle, sCreationMode, entry, item, lAlarmTimeOffline, sMsg, notifyIndex);
			logMessage("Telling android alarm with message " + sMsg);
		}
		
		Class receiverClass = getAlarmReceiverClass();

		// An item due within a second in the future is not displayed here; it gets a system alarm
		// set, which doSetAndroidAlarm pushes out by the fixed delay.
		boolean bdisplayit = (bDisplayNowCheck);
		if (bdisplayit && (lAlarmTimeOffline <= get_nowtime())) {
			bReturnTrueIfScheduled = false;
			EntryManager.displayBundledAlarmNotificationNow(activityClass,receiverClass,get_context(),sendBundle,bJustAlarmViaDialog);
		} else {
			// The persisted copy is written right after the alarm is set, so the reboot path
			// restores the same time, receiver and extras.
			bReturnTrueIfScheduled = true;
			ETimerManager.doSetAndroidAlarm(get_context(),lAlarmTimeOffline, sendBundle, receiverClass);
			storeAlarmInfoAndExtrasInApplicationsPreferencesForReboot(get_context(),lAlarmTimeOffline, sendBundle, receiverClass);
		}
		return (bReturnTrueIfScheduled);
		
	}

	// STATIC HELPER FUNCTIONS
	
	public static void doSetAndroidAlarm(Context ctx, long lAlarmTimeOffline, Bundle sendBundle, Class activityClass) {
		// The PendingIntent is built the same way for set and cancel. Intent matching ignores
		// extras, and the request code is always 0, so each call replaces or cancels the one alarm
		// for this receiver class.
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pintent = create_pendingAlarmIntent(ctx, sendBundle,activityClass);
		
		// Time 0 is the cancel signal used throughout this class.
		if (lAlarmTimeOffline == 0) {
			EntryManager.logMessage("KILLING android alarm.");
			am.cancel(pintent);
		} else {
			long lalarmtimewithbuffer = lAlarmTimeOffline;
			long lnow = get_nowtime();
			// never schedule in the past, and add a fixed delay on top
			if (lalarmtimewithbuffer < lnow) {
				lalarmtimewithbuffer = lnow;
			}
			// Example: an alarm time one minute in the past becomes now plus 5000 ms; a future
			// time simply gains 5000 ms.
			lalarmtimewithbuffer += ETimerManager.DEF_AndroidAlarmTimeDelayMs;
			// RTC_WAKEUP uses wall-clock time and wakes the device, matching get_nowtime's base.
			am.set(AlarmManager.RTC_WAKEUP,lalarmtimewithbuffer, pintent);
			EntryManager.logMessage("Set offline android alarm for " + Long.toString(lalarmtimewithbuffer));
		}

		
	}
	
	/**
	 * getBroadcast means the class passed in must be a BroadcastReceiver. FLAG_UPDATE_CURRENT
	 * replaces the extras of an existing matching PendingIntent with this bundle's.
	 */
	public static PendingIntent create_pendingAlarmIntent(Context ctx, Bundle sendBundle, Class activityClass ) {
		Intent intent = new Intent(ctx, activityClass);
		if (sendBundle != null) {
			intent.putExtras(sendBundle);
		}
		PendingIntent pintent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		return (pintent);
	}

	/**
	 * Returns null for any failure of Class.forName, so callers must check the result.
	 */
	public static Class findClassByName(String sClassnamePathToFind) {
		Class somefoundclass = null;
		try {
			somefoundclass = Class.forName(sClassnamePathToFind);
		} catch (Exception e) {
			// no worries if we don't find it
		}
		return(somefoundclass);
	}
	
	/**
	 * Restores the system alarm after a reboot from the three values saved by
	 * storeAlarmInfoAndExtrasInApplicationsPreferencesForReboot. A stored time of 0 does nothing;
	 * a positive time whose receiver class cannot be found throws AssertionError.
	 */
	public static void createReceiveAlarmReboot(Class myActivityClass, Context context, Intent intent) {
        // ok this device was just rebooted. we need to restart the substituted OS level alarm since it vanishes on reboot...
        Bundle sendBundle = new Bundle();
        
        // Android Alarm information... persistent so we can schedule the system AlarmManager after the reboot
    	long lAlarmTimeOffline = 0;
    	String sAlarmRecevierClassName = "";
    	Class alarmReceiverClass = null;
    	
        // These are the application's default shared preferences, the same store the save method
        // writes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        try {
        	lAlarmTimeOffline = prefs.getLong(context.getResources().getString(R.string.appPreference_Persistent_AndroidAlarm_Time), 0);
        	sAlarmRecevierClassName = prefs.getString(context.getResources().getString(R.string.appPreference_Persistent_AndroidAlarm_ReceiverClassName), "");
        	String sBundleEncodedBytes = prefs.getString(context.getResources().getString(R.string.appPreference_Persistent_AndroidAlarm_ExtrasBundle), "");
        	unserializeStringIntoBundle(sBundleEncodedBytes, sendBundle);
        } catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
        }

        // An empty name leaves the class null, which is only fatal if a time is also stored.
        if (!sAlarmRecevierClassName.equals("")) {
        	alarmReceiverClass = findClassByName(sAlarmRecevierClassName);
        }
        
    	if ((lAlarmTimeOffline > 0) && (alarmReceiverClass == null)) {
    		throw new AssertionError("codybones Fatal error: alarmReceiverClass is null, not found class: " + sAlarmRecevierClassName);
    	}

		// Returning after the class check means a stored 0 never sets or cancels anything.
		if (lAlarmTimeOffline == 0) {
			return;
		}
        
		// doSetAndroidAlarm adds its delay again, so a time passed during the reboot still fires 5
		// s after this call.
		doSetAndroidAlarm(context, lAlarmTimeOffline, sendBundle, alarmReceiverClass);

	}

	/**
	 * Writes the alarm time, receiver class name and serialized extras together; receiverClass
	 * must be non-null. A cancel stores 0 so the reboot path does nothing.
	 */
	public static void storeAlarmInfoAndExtrasInApplicationsPreferencesForReboot(Context ctx,
			long lAlarmTimeOffline, Bundle extras, Class receiverClass) {
		String recevierClassName = receiverClass.getCanonicalName();
		EntryManager.logMessage("In storeAlarmInfoAndExtrasInApplicationsPreferencesForReboot 2 with canoncical recevier classname = " + recevierClassName);
		
       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
       try {
           SharedPreferences.Editor editor = prefs.edit();
           editor.putLong(ctx.getResources().getString(R.string.appPreference_Persistent_AndroidAlarm_Time), lAlarmTimeOffline);
           editor.putString(ctx.getResources().getString(R.string.appPreference_Persistent_AndroidAlarm_ReceiverClassName), recevierClassName);
           
           String sBundleEncodedBytes = serializeBundleToString(extras);
           editor.putString(ctx.getResources().getString(R.string.appPreference_Persistent_AndroidAlarm_ExtrasBundle), sBundleEncodedBytes);

           // commit() writes synchronously, so the values are on disk before the method returns.
           editor.commit();
       } catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
   }
	  
  	/**
  	 * Emits one line per key as mode|key|type|value with a trailing newline. For example, a Long
  	 * 42 under key "k" gives "p|k|java.lang.Long|42". Each value must be non-null, since its class
  	 * name is read.
  	 */
  	static String serializeBundleToString(Bundle bundledata) {
  	  	String eret = "";
    	for (String key : bundledata.keySet())
    	{
    	    Object value = bundledata.get(key);

    	    // getName gives names like java.lang.Integer, java.lang.Long and java.lang.String, the
    	    // type tags unserializeStringIntoBundle accepts.
    	    String svartype = value.getClass().getName();

    		String valuedatatosave = value.toString();  	  			
    	    
    		String sMode = "p";
    		// ok a stored piece of data may have RETURN CHAR's or separators in it, so we will encode these out
			if (valuedatatosave.contains("\n") || valuedatatosave.contains("|")) {
		    	try {

		    		// A value containing a newline or "|" would break the line and field
		    		// splitting, so it is stored as UTF-8 Base64 with mode "b64".
		    		sMode = "b64";
		    		byte[] data = valuedatatosave.getBytes("UTF-8");
		    		String base64 = Base64.encodeToString(data, Base64.NO_WRAP); // one line: the rows are split on newlines
		    		valuedatatosave = base64;
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}

    		// The key is not encoded, so keys must not contain "|" or a newline.
    		String onerow = sMode + "|" + key + "|" + svartype + "|" + valuedatatosave + "\n";
    		eret += onerow;
    		
    	}
    	return(eret);
    }
  	
  	/**
  	 * Reverses serializeBundleToString into the given bundle, adding to what is already there. An
  	 * empty string trims to one blank line, which is skipped, so the bundle is left unchanged.
  	 */
  	static void unserializeStringIntoBundle(String serializedString, Bundle sendBundle) {

	  			// Only the newline split matters here; the list round trip yields the same array.
	  			String[] findlines = Arrays.asList(serializedString.trim().split("\\n")).toArray(new String[0]);
				for (String findline : findlines) {
					findline = findline.trim();
					// Blank lines, such as the end left after the last newline, are skipped.
					if (findline.equals("")) {
						continue;
					}
					// Fields past the fourth are ignored; a line with fewer than four fields
					// throws ArrayIndexOutOfBoundsException.
					String[] parts = findline.split("\\|", -1); // -1 keeps an empty value as the last part
					EntryManager.logMessage("Processing line to unserialize: " + findline + " split into parts numbering: " + Integer.toString(parts.length));
					String sMode = parts[0];
					String key = parts[1];
					String svartype = parts[2];
					String valuedatatosave =  parts[3];

					if (sMode.equals("b64")) {
				    	try {
				    		byte[] data = Base64.decode(valuedatatosave, Base64.DEFAULT);
				    		String text = new String(data, "UTF-8");
				    		valuedatatosave = text;
						} catch (Exception e) {
							EntryManager.logMessage("Exception while trying to base64 decode  the var '" + key + "' of type '" + svartype + "' with value encoded'" + valuedatatosave + "'.");
							e.printStackTrace();
							throw new RuntimeException(e);
						}
					} else if (sMode.equals("p")) {
						// do nothing
		    		} else {
						throw new AssertionError("codybones error: UNKNOWN ENCODE TYPE '" + sMode + "' unserializeStringIntoBundle and do not know how to save in a bundle the var '" + key + "' of type '" + svartype + "' with value '" + valuedatatosave + "'.");
		    		}
					// Only Integer, Long and String values are restored; any other type tag throws
					// AssertionError.
					if (svartype.equals("int") || svartype.equals("java.lang.Integer")) {
				    	sendBundle.putInt(key,Integer.parseInt(valuedatatosave));
					} else if (svartype.equals("long") || svartype.equals("java.lang.Long")) {
				    	sendBundle.putLong(key, Long.parseLong(valuedatatosave));
					} else if (svartype.equals("stroing") || svartype.equals("java.lang.String")) {
				    	sendBundle.putString(key, valuedatatosave);
					} else {
						throw new AssertionError("codybones error: unserializeStringIntoBundle and do not know how to save in a bundle the var '" + key + "' of type '" + svartype + "' with value '" + valuedatatosave + "'.");
					}
	  			}
  	}
  	
	/**
	 * Maps a granularity string to a level constant; "none" and "sec" both give seconds, and any
	 * other unknown string throws AssertionError.
	 */
	public static int convertTemporalGranularityLevelStringToLevelVal(String sGranularityLevel) {
		int currentlevel = 0;
		if (sGranularityLevel.equals("none")) {
			currentlevel = DEF_TemporalGranularityLevel_Seconds;
		} else if (sGranularityLevel.equals("sec")) {
			currentlevel = DEF_TemporalGranularityLevel_Seconds;
		} else if (sGranularityLevel.equals("min")) {
			currentlevel = DEF_TemporalGranularityLevel_Minutes;
		} else if (sGranularityLevel.equals("hour")) {
			currentlevel = DEF_TemporalGranularityLevel_Hours;
		} else if (sGranularityLevel.equals("day")) {
			currentlevel = DEF_TemporalGranularityLevel_Days;
		} else if (sGranularityLevel.equals("week")) {
			currentlevel = DEF_TemporalGranularityLevel_Weeks;
		} else if (sGranularityLevel.equals("month")) {
			currentlevel = DEF_TemporalGranularityLevel_Months;
		} else if (sGranularityLevel.equals("year")) {
			currentlevel = DEF_TemporalGranularityLevel_Years;
		} else {
			throw new AssertionError("codybones error: convertTemporalGranularityLevelStringToLevelVal with unknown granularity level of " + sGranularityLevel);
		}
		return(currentlevel);
	}
	
	/**
	 * Returns a check interval in milliseconds for a granularity level; for example, Minutes gives
	 * 30*1000 = 30000 and Hours gives 15*60*1000 = 900000. Weeks and Months share one value, and
	 * an unknown level throws AssertionError.
	 */
	static long convertTemporalGranularityLevelToSafeTimerInterval(int n) {
		long dont_check_automatically_anyway_amount_interval;
		
		if (n == DEF_TemporalGranularityLevel_Seconds) {
			dont_check_automatically_anyway_amount_interval = (1*1000);
		} else if (n == DEF_TemporalGranularityLevel_Minutes) {
			dont_check_automatically_anyway_amount_interval = (30*1000);
		} else if (n == DEF_TemporalGranularityLevel_Hours) {
			dont_check_automatically_anyway_amount_interval = (15*60*1000);
		} else if (n == DEF_TemporalGranularityLevel_Days) {
			dont_check_automatically_anyway_amount_interval = (216000L*1000);
		} else if (n == DEF_TemporalGranularityLevel_Weeks) {
			dont_check_automatically_anyway_amount_interval = (5184000L*1000);
		} else if (n == DEF_TemporalGranularityLevel_Months) {
			dont_check_automatically_anyway_amount_interval = (5184000L*1000);
		} else if (n == DEF_TemporalGranularityLevel_Years) {
			// The L suffix keeps the product in long: 5184000*30*1000 is 155,520,000,000, far past
			// the int range.
			dont_check_automatically_anyway_amount_interval = (5184000L*30*1000);	
		} else {
			throw new AssertionError("codybones error: convertTemporalGranularityLevelToSafeTimerInterval with unknown granularity level of " + Integer.toString(n));
		}

		return(dont_check_automatically_anyway_amount_interval);
	}
	/**
	 * Currently identical to convertTemporalGranularityLevelToSafeTimerInterval.
	 */
	static long convertTemporalGranularityLevelToSafeTimerIntervalGranularity(int n) {
		return(convertTemporalGranularityLevelToSafeTimerInterval(n));
		
	}
	
    /**
     * One instance is scheduled per check; it holds the manager it reports back to.
     */
    public class EntryTimerTask extends TimerTask {
    	
    	ETimerManager timermanager;

        EntryTimerTask(ETimerManager timermanager_in) {
			timermanager = timermanager_in;
		}
        
        public void run() {
        	// this runs on the timer thread, so the trigger check is handed over to the UI thread
    		timermanager.record_nextScheduledCheckTime_Clear();
        	// The recorded time is cleared before the check is posted, so the reschedule in
        	// checkTriggers sees no pending check and is not rejected by the gap test.
        	timermanager.runCheckTriggers();
        }
    }

    /**
     * Replaces the list contents with the tokens saved in the manager's guid list file; a missing
     * file leaves the list empty, and read errors are rethrown as RuntimeException.
     */
    public void loadPreviouslyAlarmedGuidListFromFile(ArrayList<String> guidstrs) {
		logMessage("in loadPreviouslyAlarmedGuidListFromFile.");
		
		String filetoread = get_emanager().get_manager_absPreviouslyAlarmedGuidListFilename();
		// Clearing first means the list ends up holding only what the file holds.
		guidstrs.clear();
		File file = new File(filetoread);
		Scanner scan;
		 try {
			if (file.exists()) {
				 scan = new Scanner(file);
				 // Scanner.next splits on any whitespace, which matches the one-guid-per-line
				 // format save writes.
				 while(scan.hasNext()) {
				 String readString = scan.next();
				 guidstrs.add(readString);
				 logMessage("read previous guidstr: " + readString);
				} 
				scan.close();
			}
		 } catch(Exception ex) {
			 ex.printStackTrace();
			 throw new RuntimeException(ex);
		 }
	}

	/**
	 * Overwrites the guid list file with one entry per line; write errors are rethrown as
	 * RuntimeException.
	 */
	public void savePreviouslyAlarmedGuidListToFile(ArrayList<String> guidstrs) {
		logMessage("in savePreviouslyAlarmedGuidListToFile itemcount = " + Integer.toString(guidstrs.size()));
		String filetowrite = get_emanager().get_manager_absPreviouslyAlarmedGuidListFilename();

		try {
			   // FileWriter without an append flag truncates the file, so the file always mirrors
			   // the list passed in.
			   BufferedWriter br = new BufferedWriter(new FileWriter(filetowrite));
			   for (String guidstr : guidstrs) {
					logMessage("writing previous guidstr: " + guidstr);
				   br.write(guidstr);
				   br.newLine();
			   }
			   br.close();
		} catch(Exception ex) {
			 ex.printStackTrace();
			 throw new RuntimeException(ex);
		}
	}

	
    /**
     * Walks the sorted offline items once and sorts each into one of three outcomes. Those due
     * within a second can be gathered into one combined notification when the flag is set.
     * Otherwise they are shown individually once, tracked by guid in alreadyalarmedguidstrs, which
     * is then saved. The earliest future item is set as the next system alarm. Example with
     * notifyIndex 0 and no combining: two due new items get indices 1 and 2, and the future one
     * gets 3.
     */
    public void scheduleOrDisplaySubsequent_OfflineAlarms(Class activityClass, ArrayList<String> alreadyalarmedguidstrs, int notifyIndex, boolean bFlagDisplayAllOldOldAlarmsInOneCollection) {
		long lnow = get_nowtime();

		logMessage("scheduleOrDisplaySubsequent_OfflineAlarms.");
		
		String stacked_messages = "";
		int stacked_message_count = 0;
		ETimerItem tlaststack = null;
		ETimerItem tremainingbestchoice = null;
		
		long lscheduletime = 0;
		EntryObject eoffline = null;
		EntryObject eofflineStacked = null;

		// With alarms disabled no item is examined, but the guid list is still saved and nothing
		// is displayed or scheduled.
		if (!get_prefhelper().get_option_disable_all_alarms()) {
			// The list is already sorted, so the order warning below is only a log check.
			ArrayList<ETimerItem> new_sorted_array = buildSortedArrayFromAllOfflineTimers();
			long lLastOfflineTimerSeen = 0;
			for (ETimerItem eloop : new_sorted_array) {
				
		    	if (eloop.get_flag_offline()) {
		    		
		    		eoffline = eloop.get_entryObject();
		    		
					logMessage("Found one to examine: " + eoffline.get_displaylabel());
		    		if (eloop.get_timeScheduled() < lLastOfflineTimerSeen) {
		    			logMessage("WARNING -- times for items is out of order, this one is earlier than last!!: " + eoffline.get_displaylabel() + " with timestamp: " + Long.toString(eloop.get_timeScheduled()));
		    		}
		    		lLastOfflineTimerSeen = eloop.get_timeScheduled();
		    		
		    		// Combined items skip the already-alarmed check and are not added to the guid
		    		// list; tlaststack and eofflineStacked keep the last one, which supplies the
		    		// bundle's timer extras.
		    		if (bFlagDisplayAllOldOldAlarmsInOneCollection && (eloop.get_timeScheduled() <= (lnow+1000/*1 second error factor*/))) {
		    			String sNotificationMessage = eloop.get_alarmNotificationMesssage();
		    			if (stacked_messages.equals("")) {
		    				stacked_messages = sNotificationMessage;
		    			} else {
		    				stacked_messages += "\n" + sNotificationMessage;
		    			}
						stacked_message_count++;
		    			
		    			logMessage("Doing all as one adding: " + sNotificationMessage);

		    			tlaststack = eloop;
		    			eofflineStacked = eoffline;
						
						continue;

					}
					
					// Matching is by the entry's guid, so another due timer on the same entry is
					// skipped too.
					boolean bAlreadyDone = alreadyalarmedguidstrs.contains(eoffline.get_guidstring());
					if (bAlreadyDone) {
						logMessage("Found OLD one we have already done, skipping it: " + eoffline.get_displaylabel());
					} else {
						// The guid is recorded before display so a repeated pass skips it; with
						// bDisplayNowCheck true, an item only up to a second ahead is set as an
						// alarm instead.
						if (eloop.get_timeScheduled() <= (lnow+1000/*1 second error factor*/)) {
							logMessage("Found NEW next one to to offline alarm run immediately: " + eoffline.get_displaylabel());
							alreadyalarmedguidstrs.add(eoffline.get_guidstring());

							String sMode = get_context().getString(R.string.bundleVarval_cbTimerCreationMode_Followup);
							long lAlarmTimeOffline = eloop.get_timeScheduled();
							int notifyIndexNew = ++notifyIndex;
							// Each individual notification takes the next notifyIndex, which also
							// advances the value used later.
							scheduleOrDisplayAndroidOfflineAlarm(sMode, activityClass, lAlarmTimeOffline, eloop, notifyIndexNew,
									true,
									false
									);
						} else if ((eloop.get_timeScheduled() < lscheduletime) || (lscheduletime == 0)) {
				    		// Because the list is sorted, the first future item normally wins and
				    		// later ones fail this test.
				    		if (eloop.get_timeScheduled() < lscheduletime) {
				    			logMessage("WARNING -- OLDER ITEM FOUND LATER IN QUEUE!!!!!!!!!!!!!");
				    		}
				    		logMessage("Found next one to to offline schedule: " + eoffline.get_displaylabel() + " with timestamp: " + Long.toString(eloop.get_timeScheduled()));
				    		
				    		// Only the earliest future item is kept; one system alarm exists at a
				    		// time, so later items wait for follow-up passes.
				    		lscheduletime = eloop.get_timeScheduled();
				    		tremainingbestchoice = eloop;
						}


					}
		    	}
			}
    	}
    	
		// save the new ones
		savePreviouslyAlarmedGuidListToFile(alreadyalarmedguidstrs);
			
		// first do a stacked message if necessary
		if (!stacked_messages.equals("")) {
			// The combined notification uses the app name as its title, adding the item count when
			// there is more than one.
			String appname = get_context().getString(R.string.program_name);
			String sMode = get_context().getString(R.string.bundleVarval_cbTimerCreationMode_Base);
			Bundle sendBundle = new Bundle();
			fillExtrasForAlarmNotification(sendBundle, sMode, eofflineStacked, tlaststack, lnow, stacked_messages, notifyIndex);

			logMessage("trying to display alarm:" + stacked_messages);
			
			String sDefaultAppTitle = appname;
			if (stacked_message_count > 1) {
				sDefaultAppTitle += " (" + Integer.toString(stacked_message_count) + " items)";
			}
			// The bundle above already carries the index from before this reset, while the send
			// call gets 0, and the scheduled item below then gets 1.
			notifyIndex = 0;
			EntryManager.displayBundledAlarmNotificationNow_Sendit(
					activityClass, getAlarmReceiverClass(), get_context(), sendBundle, 
					true, get_emanager().get_WidgetProviderClass().getCanonicalName(),
					sDefaultAppTitle, stacked_messages, notifyIndex
					);
		}

		
		// now schedule the soonest remaining future one, if any
		if (tremainingbestchoice != null) {
			// This is set as a system alarm (display flag false) even if already due, which
			// replaces any previously set alarm for the receiver.
			ETimerItem toffline_to_set = tremainingbestchoice;
			
			String sMode = get_context().getString(R.string.bundleVarval_cbTimerCreationMode_Followup);
			long lAlarmTimeOffline = toffline_to_set.get_timeScheduled();
			int notifyIndexNew = notifyIndex;
			// The pre-increment gives this alarm the index right after the last one used.
			scheduleOrDisplayAndroidOfflineAlarm(sMode, activityClass, lAlarmTimeOffline, toffline_to_set, ++notifyIndexNew
					,
					false,
					false
					);

		}
		
		logMessage("DONE scheduleSubsequent_OfflineAlarm.");

	}
	
  /**
   * Orders items by timeScheduled, earliest first, for both queues and for the sorted offline
   * list.
   */
  public class ETimerItemComparator implements Comparator<ETimerItem> {
	  
    	ETimerItemComparator() {
    	}
    	
 	   // sorts by scheduled time, earliest first
    	public int compare(ETimerItem d, ETimerItem d1) {
			// Explicit comparisons avoid casting a long difference to int, which could overflow
			// and flip the order.
			if (d.timeScheduled < d1.timeScheduled){
				return -1;
			} else if (d.timeScheduled > d1.timeScheduled){
				return 1;
			}
			return 0;
		}
    }

}
