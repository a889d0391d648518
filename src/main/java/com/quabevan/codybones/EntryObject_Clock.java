/*
 * Shows the current date and time as an entry's text, re-formatted from the system clock whenever
 * a remote view is updated or the "update" timer fires. The timer helper is configured for
 * one-second ticks; on each tick, if the entry was recently visible, the text is recomputed and
 * views refresh only when it changed, then the timer is re-armed according to visibility. Other
 * timer tags go to the base class.
 */
package com.quabevan.codybones;

import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EntryObject_Clock  extends EntryObject_SimpleText {

static int class_uniqueviewid = -1;	// used to store value for uniqueviewid for class type (i.e., is it TextLine, or Notes, etc.)
public EntryObject_Clock(EntryManagerL emanager_param) {
	super(emanager_param);
	updateTimerDetails();
}
public EntryObject makeNewEntryObject(EntryManagerL emanager_param){
	EntryObject_Clock newobj = new EntryObject_Clock(emanager_param);
	newobj.updateClockString();
	return newobj;
}

public String get_class_uniqueidstr() {
	return get_static_class_uniqueidstr();
}
public int get_class_uniqueviewid() {
	return class_uniqueviewid;
}
public void set_class_uniqueviewid(int classviewid_param){
	class_uniqueviewid = classviewid_param;
}

/**
 * A new formatter per call uses the default locale; the pattern includes milliseconds ('S'), so
 * the text almost always differs between one-second ticks.
 */
public void updateClockString(){
	Date 	curr			= Calendar.getInstance().getTime();
	SimpleDateFormat format = new SimpleDateFormat(DEF_ClockStringFormat);

	textstring		= format.format(curr);
}
/**
 * Text is refreshed before the base class draws it, so the widget shows the time of this update.
 */
public void updateValue_Remote(RemoteViews rview){
	updateClockString();
	super.updateValue_Remote(rview);
}

/**
 * Returns ViewsNeedRefresh only when the freshly formatted text differs from the previous text,
 * otherwise NoChange.
 */
int changeCheck_RefreshForNonTimerChanges(){
	String oldtxt = textstring;
	updateClockString();
	String newtxt = textstring;

	int returnval = EntryManager.DEF_ChangeCheckResponse_NoChange;
	if (!oldtxt.equals(newtxt)){
		returnval = EntryManager.DEF_ChangeCheckResponse_ViewsNeedRefresh;
	}
	return returnval;
}

public void setupTimers(){
	update_timerhelper = new ObjectUpdateTimerHelper(get_emanager(), this, DEF_TimerTag_update);
}
public void updateTimerDetails(){
	update_timerhelper.set_vals(false, true, DEF_Timer_UpdateGranularityMs, DEF_Timer_UpdateGranularityMinMs);
	update_timerhelper.set_updateRate(DEF_Timer_UpdateRateMs);
}
public void triggerTimer(ETimerItem timerItem){
	if (timerItem.get_timerTag().equals(DEF_TimerTag_update)){
		// When not recently visible, formatting and refresh are skipped, but the visibility is
		// still passed on so the timer can pause or continue.
		boolean bVisible	= get_RecentViewVisibility();
		if (bVisible==true){
			int changecheckresult = changeCheck_RefreshForNonTimerChanges();
			if (changecheckresult==EntryManager.DEF_ChangeCheckResponse_ViewsNeedRefresh){
				forceViewRefreshData(null);
			}
		}
		updateTimers_Visible(bVisible);					// keep the update timer going
	} else{
		// call base class implementation
		super.triggerTimer(timerItem);
	}
}
public void updateTimers_Visible(boolean updates_enabled){
	super.updateTimers_Visible(updates_enabled);
	update_timerhelper.updateTimers_Visible(updates_enabled);	
}
public static String get_static_class_uniqueidstr(){
	return "Clock";			// do not change this string, stored data depends on it
}

/**
 * Widget re-check every 1000 ms, matching the timer update rate.
 */
long calcNextWidgetShouldCheckInterval(){
	return 1000L;
}
public int get_class_versionid(){
	return 1;
}
// --------------------------------------- Vars -------------------------------------------
static String DEF_ClockStringFormat						="E, MMMM d, yyyy 'at' h:mm:ss:S a";

// my timer helper stuff (using the object instead of an inner class)
ObjectUpdateTimerHelper update_timerhelper;
static String DEF_TimerTag_update						="update";

static int DEF_Timer_UpdateGranularityMs				=1000;				// 1000ms in a sec

/**
 * Minimum granularity equals the granularity, so ticks are held at exactly 1000 ms.
 */
static int DEF_Timer_UpdateGranularityMinMs				= DEF_Timer_UpdateGranularityMs;
static int DEF_Timer_UpdateRateMs						=1000;
};
