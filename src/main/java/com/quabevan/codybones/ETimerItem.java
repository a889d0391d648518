package com.quabevan.codybones;

import android.os.Bundle;

/**
 * One timer for an entry object. Times are in milliseconds. Every change of the scheduled time is
 * snapped to the granularity and handed to the timer manager.
 */
public class ETimerItem  {

	EntryObject entryobject;
	
	String timerTag;
	
	long timeScheduled = 0;
	
	long granularityms;
	long granularityminms;
	
	boolean flag_offline = false;
	boolean flag_postponetillforeground = false;
	
	// this is passed to timer manager which will use it to notify user
	String alarmNotificationMesssage = "";
	
	// internal code can put something here regarding why timer occurred
	String message = "";
	
	ETimerManager timerManager;
	
	public EntryObject get_entryObject()
	{
		return entryobject;
	}
	
	/**
	 * peobj must be non-null, because it is used in the log call here and again in
	 * set_timeScheduled.
	 */
	public void set_vals(String ptag, EntryObject peobj, boolean offline_offscreen, boolean postponetillforeground, long pgranularityms, long pgranularityminms)
	{
		EntryManager.logMessage("DEBUG: In ETimerItem with set_vals for " + peobj.get_displaylabel());

		
		timerTag = ptag;
		this.entryobject = peobj;
		flag_offline = offline_offscreen;
		flag_postponetillforeground = postponetillforeground;
		granularityms = pgranularityms;
		granularityminms = pgranularityminms;
	}


	public void set_timerManager(ETimerManager mgr)
	{
		timerManager = mgr;
	}
	
	public ETimerManager get_timerManager()
	{
		return timerManager;
	}

	public String get_timerTag()
	{
		return timerTag;
	}
	
	public boolean get_flag_offline()
	{
		return flag_offline;
	}
	
	public boolean get_flag_postponetillforeground()
	{
		return flag_postponetillforeground;
	}
	
	public void set_messsage(String val)
	{
		message = val;
	}
	
	public String get_message()
	{
		return message;
	}
	
	// this will be used with setTimer as notification to user
	public void set_alarmNotificationMesssage(String alarmNotificationMesssage_)
	{
		alarmNotificationMesssage = alarmNotificationMesssage_;
	}
	
	public String get_alarmNotificationMesssage()
	{
		return alarmNotificationMesssage;
	}
	
	long get_timeScheduled()
	{
		return timeScheduled;
	}
	
	public void triggerTimerForObject()
	{
    	entryobject.triggerTimer(this);
	}
	

	public void set_timeScheduled(long time_)
	{
		long maybenewtime = time_;
		
		EntryManager.logTrace("ETimerItem set_timeScheduled to " + Long.toString(time_) + " objname = " + get_entryObject().get_displaylabel());
		
		// A time of 0 means "cancelled" and is never rounded.
		if(time_ == 0)
		{
			// we commonly reset scheduled time for 0 when a timer is being canceled
		}
		else
		{
			long gran = granularityms;
			// Worked example with gran 60000 and time 125000: the remainder is 5000 and
			// wholeperiods is 2. With minleftover 0 the result is 180000. With minleftover 10000
			// it rounds down to 120000, unless that is within DEF_MinCheckIntervalMs of now, in
			// which case it becomes 180000. Exact multiples are left unchanged.
			if(gran > 0)
			{
				long remainder = time_ % gran;
				if(remainder > 0)
				{
					long wholeperiods = time_ / gran;

					long minleftover  = granularityminms;
					if(minleftover == 0)
					{
						// go ahead and adjust up by default
						maybenewtime = (wholeperiods + 1) *gran;
					}
					else if(remainder < minleftover)
					{
						// decide if it's "close enough" to just change it to previous
						maybenewtime = wholeperiods * gran;
						
						// but if rounding down puts it at or too close to the current time, round up to the next period instead
						if(maybenewtime <= ETimerManager.get_nowtime()+ETimerManager.DEF_MinCheckIntervalMs)							
						{
							maybenewtime = (wholeperiods + 1) *gran;
						}
					}
					else
					{
						maybenewtime = (wholeperiods + 1) *gran;
					}
						
				}
				
			}	
			
		}
		
		EntryManager.logTrace("ETimerItem FINAL set_timeScheduled to " + Long.toString(maybenewtime) + " objname = " + get_entryObject().get_displaylabel());
		
		timeScheduled = maybenewtime;
		// Every call, cancel included, goes to the manager, so set_timerManager must have been
		// called first.
		reschedule();
	}

	
	public void set_timeScheduledCancel()
	{
		set_timeScheduled(0);
	}
	
	/**
	 * For example, msfromnow 30000 schedules the timer 30 seconds after the manager's current
	 * time, before rounding.
	 */
	public void set_timeScheduledAfterMs(long msfromnow)
	{
		long now = ETimerManager.get_nowtime();
		set_timeScheduled(now + msfromnow);
	}


	// hands this item back to the timer manager so it can update its scheduling
	public void reschedule()
	{
		ETimerManager mgr = get_timerManager();
		
		mgr.updateTimer(this);
	}
	
	public void scheduleAndroidOfflineAlarm_AddExtras(Bundle bun)
	{
		EntryObject eobj = this.get_entryObject();
		if(eobj != null)
		{
			eobj.scheduleAndroidOfflineAlarm_AddExtras(this, bun);
		}
	}

}
