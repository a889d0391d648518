/*
 * Tracks one entry's reminder and overdue deadlines, both measured from the entry's last time, and
 * keeps the inherited timer item set to fire at the next reminder. Lengths are stored as counts in
 * the unit named by reminder_units, and only calc_difMs turns them into milliseconds, so every
 * date method depends on that unit string. Settings arrive from the entry's JSON, from another
 * helper, or from a layout's controls. updateSetCreateDestroy then either destroys the timer or
 * builds a message and schedules the time from calcReminderDate_next. The last time is the cached
 * value when set, or else the entry's edit timestamp.
 */
package com.quabevan.codybones;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

public class ObjectReminderTimerHelper extends ObjectTimerHelper {

    /**
     * Lower bound for the catch-up step in calcReminderDate_next, so repeated reminders are never
     * spaced closer than one minute even when the reminder length is tiny.
     */
    static long DEF_Timer_DefaultNextIntervalMinMs = 60*1000;   //one minute

    /**
     * When false, calc_overdueMs and calcOverdueDate give 0 and is_reminderOverdueEngaged gives
     * false, so updateSetCreateDestroy destroys the timer.
     */
    boolean isengaged = false; //enabled
    /**
     * Zero means no reminder has been delivered. The value -1 makes updateSetCreateDestroy drop
     * the timer, and calcReminderDate_next steps the next reminder past any value later than the
     * last time.
     */
    long lastReminderTime = 0;
    /**
     * Written only by scheduleNextReminder and holds the same time that was handed to the timer.
     */
    long nextReminderTime = 0;
    /**
     * Zero means unset: get_lasttime_fallback then uses the entry's edit timestamp, and the labels
     * treat the entry as never performed.
     */
    long internal_lasttime = 0; //a cache of the lasttime value, if needed to be cached
    /**
     * Count in reminder_units, not milliseconds; it sets the reminder point unless the fraction
     * below is in use.
     */
    long reminder_length = 0;
    /**
     * Count in reminder_units; it sets the due date and is the base for the fractional reminder.
     */
    long overdue_length = 0;
    /**
     * When positive, the reminder point is this fraction of overdue_length and reminder_length is
     * ignored. It is neither serialized nor copied by copymerge_structure.
     */
    float autoreminderintervalfraction = 0; //0 means disabled/none
    /**
     * Must be one of the strings calc_difMs recognises, or any date calculation throws.
     */
    String reminder_units = get_rstring(R.string.lastTimeReminderUnits_Default);

    public ObjectReminderTimerHelper(EntryManagerL p_emanager, EntryObject p_entryobject, String ptimerTag) {
        super(p_emanager, p_entryobject, ptimerTag);
    }

    public boolean get_isengaged() {
        return isengaged;
    }

    public void set_isengaged(boolean p_isengaged) {
        isengaged = p_isengaged;
    }

    public long get_lastReminderTime() {
        return lastReminderTime;
    }

    public void set_lastReminderTime(long val) {
        lastReminderTime = val;
    }

    /**
     * calcReminderDate_next later steps forward past this moment, so the same reminder is not
     * scheduled again.
     */
    public void updateLastReminderTimestampNow() {
        lastReminderTime = calcCurrentTimestamp();
    }

    public String get_reminder_units() {
        return reminder_units;
    }

    public void set_reminder_units(String val) {
        reminder_units = val;
    }

    long get_overdue_length() {
        return overdue_length;
    }

    void set_overdue_length(long val) {
        overdue_length = val;
    }

    long get_reminder_length() {
        return reminder_length;
    }

    void set_reminder_length(long val) {
        reminder_length = val;
    }

    void set_autoreminderintervalfraction(float val) { autoreminderintervalfraction = val; }
    float get_autoreminderintervalfraction() { return autoreminderintervalfraction; }

    long get_lasttime() {
        return internal_lasttime;
    }

    void set_lasttime(long val) {
        internal_lasttime = val;
    }

    /**
     * Returns 0 only when the entry's edit timestamp is also 0, and callers read 0 as "no base
     * time".
     */
    public long get_lasttime_fallback() {   //guaranteed to return entry object time as default at least
        if (internal_lasttime == 0)
            return entryobject.get_timestamp_edited();
        else
            return internal_lasttime;
    }

    String get_rstring(int p_resource) {
        return emanager.get_rstring(p_resource);
    }

    //----

    public void set_messages(String p_message) {
        // The timer's message and its alarm notification get the same text.
        timer.set_messsage(p_message);
        timer.set_alarmNotificationMesssage(p_message);
    }

    /**
     * The timer must already exist; updateSetCreateDestroy ensures this through
     * createTimerIfNeeded before calling here.
     */
    public void scheduleNextReminder(long p_timescheduled_remindermoment) {
        nextReminderTime = p_timescheduled_remindermoment;
        timer.set_timeScheduled(nextReminderTime);
    }

    /**
     * Writes flat keys into the entry's own JSON object; the fraction and the cached last time are
     * not written.
     */
    public void serializeToJsonObjectForEntryObject(JsonObject jsonentryobject) {
        jsonentryobject.addProperty("reminder_engaged", isengaged);
        jsonentryobject.addProperty("lastReminderTime", lastReminderTime);
        jsonentryobject.addProperty("reminder_length", reminder_length);
        jsonentryobject.addProperty("overdue_length", overdue_length);
        jsonentryobject.addProperty("reminder_units", reminder_units);
    }

    /**
     * A missing key leaves its field as it was, except lastReminderTime, which drops to 0 when
     * neither spelling of its key is present.
     */
    public void deserializeFromJsonObjectForEntryObject(JsonObject json_entryobject) {
        if (json_entryobject.has("reminder_engaged"))
            isengaged = json_entryobject.getAsJsonPrimitive("reminder_engaged").getAsBoolean();

        if (json_entryobject.has("lastReminderTime"))
            lastReminderTime = json_entryobject.getAsJsonPrimitive("lastReminderTime").getAsLong();
        else if (json_entryobject.has("lastremindertime"))
            lastReminderTime = json_entryobject.getAsJsonPrimitive("lastremindertime").getAsLong();
        else
            lastReminderTime = 0;

        // The legacy "reminderdays" key takes an integer length, forces the default units and
        // engages the reminder. The newer keys are read afterwards, so a present reminder_length
        // or reminder_units still overrides it.
        if (json_entryobject.has("reminderdays")) {
            reminder_length = json_entryobject.getAsJsonPrimitive("reminderdays").getAsInt();
            reminder_units = get_rstring(R.string.lastTimeReminderUnits_Default);   //make sure we work with legacy correctly
            set_isengaged(true);
        }

        if (json_entryobject.has("reminder_length"))
            reminder_length = json_entryobject.getAsJsonPrimitive("reminder_length").getAsLong();

        if (json_entryobject.has("overdue_length"))
            overdue_length = json_entryobject.getAsJsonPrimitive("overdue_length").getAsLong();

        if (json_entryobject.has("reminder_units"))
            reminder_units = json_entryobject.getAsJsonPrimitive("reminder_units").getAsString();
    }

    /**
     * Copies only the configuration. lastReminderTime, the cached last time and the fraction keep
     * this instance's own values.
     */
    public void copymerge_structure(ObjectReminderTimerHelper other_reminertimerhelper) {
        isengaged = other_reminertimerhelper.get_isengaged();
        reminder_length = other_reminertimerhelper.get_reminder_length();
        overdue_length = other_reminertimerhelper.get_overdue_length();
        reminder_units = other_reminertimerhelper.get_reminder_units();
    }

    /**
     * Tests the first reminder point, not calcOverdueDate. A 0 from calcReminderDate_first means
     * not engaged, so the result is false.
     */
    public boolean calcIsOverdue() {
        long remtime = calcReminderDate_first();
        return (remtime > 0 && remtime < calcCurrentTimestamp());
    }

    /**
     * Example: last time 1000 ms, overdue_length 2, units "min" gives 1000 + 120000 = 121000. The
     * result is 0 with no base time, when not engaged, or when there is no overdue length.
     */
    public long calcOverdueDate() {
        long last_time = get_lasttime_fallback();
        if (last_time == 0 || !get_isengaged() || overdue_length <= 0)
            return 0;
        return last_time + calc_overdueMs();
    }

    /**
     * Positive once past due and negative before it. It is 0 both when there is no due date and at
     * the exact due moment.
     */
    public long calcDurationOverdue(long curtime) {
        long od = calcOverdueDate();
        if (od == 0)
            return 0;
        return curtime - od;
    }

    /**
     * Example: units "day", reminder_length 3, overdue_length 5 and no fraction give min(3, 5) = 3
     * days, so the result is last time + 259200000.
     */
    public long calcReminderDate_first() {
        long last_time = get_lasttime_fallback();
        if (last_time == 0 || !is_reminderOverdueEngaged())
            return 0;
        return last_time + calc_reminderOverdueMs();
    }

    /**
     * Catch-up runs only when the first point has passed and a reminder was delivered after the
     * last time. It then steps by calc_reminderNextIntervalMs until strictly after that reminder.
     * Example: reminder length 40 min gives a 20 min step; first point at minute 100 and last
     * reminder at minute 130 step to 120, then 140. If now is minute 150, the result is clamped to
     * 150. The step is at least one minute, so the loop ends.
     */
    public long calcReminderDate_next() {
        long calcRemDate = calcReminderDate_first();
        if (calcRemDate != 0) {
            long curtime = calcCurrentTimestamp();
            long lasttime = get_lasttime_fallback();
            long last_remindertime = get_lastReminderTime();
            if (calcRemDate < curtime) {
                if (last_remindertime > lasttime) {
                    //catch up
                    long next_remindertime_inc = calc_reminderNextIntervalMs();
                    while (calcRemDate <= last_remindertime) {
                        calcRemDate += next_remindertime_inc;
                    }
                }
            }
            // A non-zero result is therefore never earlier than the current timestamp.
            if (calcRemDate < curtime)
                calcRemDate = curtime;  //our next reminder time should be upcoming... so forceit to the nearest upcoming time
        }
        return calcRemDate;
    }

    /**
     * Empty when there is no base time. When a due date exists and has passed, or the cached time
     * is unset, the label counts toward or past the due date. Otherwise the label counts since the
     * cached time, not the fallback. With no due date and no cached time, the label stays empty.
     */
    public String calcTimeSinceLabel() {
        String timesince_label = "";
        long lasttime = get_lasttime_fallback();
        if (lasttime == 0) {
            timesince_label = "";
        } else {
            long curtime = calcCurrentTimestamp();
            calcReminderDate_first();
            long timedue = calcOverdueDate();
            // Detail count and granularity come from preferences and the manager and are passed
            // straight to the formatter.
            int detail = emanager.get_prefhelperl().get_option_temporal_detailcount();
            int granularity_level = emanager.get_current_granularity_level_asnicetimelevel();

            long lasttime_interval = get_lasttime();

            if (timedue != 0 && (timedue <= curtime || lasttime_interval == 0)) {
                timesince_label += ETimerManager.calcNiceTimeStringLeft(curtime, timedue, "until due", "overdue", detail, granularity_level, false, 1, true, "due soon", "overdue", false);  // "3d overdue"
            } else if (lasttime_interval != 0) {
                timesince_label += ETimerManager.calcNiceTimeStringLeft(lasttime_interval, curtime, "ago", "", detail, granularity_level, false, 1, true, "recently", "", false);  // "3d ago"
            }
        }
        return timesince_label;
    }

    //----

    boolean is_validOverdueSet() {
        // The unit "none" disables everything even when lengths are set. Otherwise the setting
        // needs an explicit reminder length, or a fraction together with an overdue length.
        if (reminder_units.equals("none"))
            return false;
        return (reminder_length > 0) || (autoreminderintervalfraction > 0 && overdue_length > 0);
    }

    /**
     * All three tests matter. Example: reminder_length 4, fraction 0.5 and overdue_length 0 pass
     * the validity check, but the length is 0.5 × 0 = 0, so the reminder is not engaged.
     */
    boolean is_reminderOverdueEngaged() {
        return get_isengaged() && (calc_reminderOverdueLength() > 0) && is_validOverdueSet();
    }

    /**
     * Result is in units, not ms. Examples: fraction 0.25 with overdue 8 gives 2; no fraction,
     * reminder 3 and overdue 5 give 3; reminder 0 and overdue 5 give 5.
     */
    float calc_reminderOverdueLength() {
        if (autoreminderintervalfraction > 0)
            return (float)overdue_length * autoreminderintervalfraction;
        else if (reminder_length > 0 && overdue_length > 0)
            return Math.min((float)reminder_length, (float)overdue_length);
        else
        if (reminder_length > 0)
            return (float)reminder_length;
        else
            return (float)overdue_length;
    }

    /**
     * Unlike calc_dueMs below, this returns 0 when the reminder is not engaged.
     */
    long calc_overdueMs() {
        if (get_isengaged() && overdue_length > 0)
            return calc_difMs(overdue_length);
        return 0;
    }

    public long calc_dueMs() {
        if (overdue_length > 0)
            return calc_difMs(overdue_length);
        return 0;
    }

    long calc_reminderOverdueMs() {
        if (is_reminderOverdueEngaged())
            return calc_difMs(calc_reminderOverdueLength());
        return 0;
    }

    /**
     * The argument is a count in the current units, whatever the parameter name says. A month is
     * 30 days, a year 365 days, "none" yields 0 and any other string throws AssertionError. The
     * float product is truncated to long; for example 1.5 with "hour" gives 5400000.
     */
    long calc_difMs(float reminderdays) {
        float lengthinms = 0;
        if (reminder_units.equals("none")) {
            lengthinms = 0;
        } else if (reminder_units.equals("ms")) {
            lengthinms = (float)1;
        } else if (reminder_units.equals("sec")) {
            lengthinms = (float)1000;
        } else if (reminder_units.equals("min")) {
            lengthinms = (float)1000 * (float)60;
        } else if (reminder_units.equals("hour")) {
            lengthinms = (float)1000 * (float)60 * (float)60;
        } else if (reminder_units.equals("day")) {
            lengthinms = (float)1000 * (float)60 * (float)60 * (float)24;
        } else if (reminder_units.equals("week")) {
            lengthinms = (float)1000 * (float)60 * (float)60 * (float)24 * (float)7;
        } else if (reminder_units.equals("month")) {
            lengthinms = (float)1000 * (float)60 * (float)60 * (float)24 * (float)30;
        } else if (reminder_units.equals("year")) {
            lengthinms = (float)1000 * (float)60 * (float)60 * (float)24 * (float)365;
        } else {
            throw new AssertionError("calc_reminderMs error: reminder_units unknown: " + reminder_units);
        }

        return (long)(lengthinms * reminderdays);
    }

    /**
     * Half the reminder offset, but at least one minute. When not engaged the offset is 0, so the
     * step is exactly one minute.
     */
    long calc_reminderNextIntervalMs() {
        long reminder_next_increment = calc_reminderOverdueMs()/2;
        reminder_next_increment = Math.max(reminder_next_increment, DEF_Timer_DefaultNextIntervalMinMs);
        return reminder_next_increment;
    }

    //----

    public void loadReminderOptionsFromView(View p_layout_with_reminder_options) {
        // Each control is optional, and an absent one leaves its field untouched, so one method
        // serves layouts with different sets of options.
        CheckBox chkbox = (CheckBox) p_layout_with_reminder_options.findViewById(R.id.checkBox_reminder_engaged);
        if (chkbox != null)
            set_isengaged(chkbox.isChecked());

        EditText edittext;
        View layout = p_layout_with_reminder_options;
        edittext = (EditText)layout.findViewById(R.id.edit_reminder_length);
        // Parsed with 0 passed as the fallback value.
        if(edittext!=null)
            set_reminder_length(CbUtils.convertStringValToInt(edittext.getText().toString(), 0));

        edittext = (EditText)layout.findViewById(R.id.edit_overdue_length);
        if(edittext!=null)
            set_overdue_length(CbUtils.convertStringValToInt(edittext.getText().toString(), 0));

        // Both spinners write reminder_units. If a layout holds both, the streak spinner is read
        // last and its value wins.
        Spinner spinner = (Spinner)layout.findViewById(R.id.spinner_reminder_units);
        if (spinner != null) {
            int selected_position = spinner.getSelectedItemPosition();
            String[] values = emanager.get_rstringarray(R.array.lasttime_spinner_reminder_units_choicevalues);
            set_reminder_units(CbUtils.convert_ArrayPositionToValue(selected_position, values, get_rstring(R.string.lastTimeReminderUnits_Default)));
        }

        spinner = (Spinner)layout.findViewById(R.id.spinner_streak_units);
        if (spinner != null) {
            int selected_position = spinner.getSelectedItemPosition();
            String[] values = emanager.get_rstringarray(R.array.laststreak_spinner_reminder_units_choicevalues);
            set_reminder_units(CbUtils.convert_ArrayPositionToValue(selected_position, values, get_rstring(R.string.lastStreakReminderUnits_Default)));
        }
    }

    /**
     * The reverse of loadReminderOptionsFromView: each control is filled only if the layout
     * contains it.
     */
    public void setViewFieldsFromReminderOptions(View p_layout_showing_reminder_options) {
        CheckBox chkbox = (CheckBox) p_layout_showing_reminder_options.findViewById(R.id.checkBox_reminder_engaged);
        if (chkbox != null)
            chkbox.setChecked(get_isengaged());

        EditText edittext;
        View layout = p_layout_showing_reminder_options;
        edittext = (EditText)layout.findViewById(R.id.edit_reminder_length);
        if(edittext!=null)
            edittext.setText(CbUtils.convertLongValToString(get_reminder_length(), 0, ""));

        edittext = (EditText)layout.findViewById(R.id.edit_overdue_length);
        if(edittext!=null)
            edittext.setText(CbUtils.convertLongValToString(get_overdue_length(), 0, ""));

        Spinner spinner = (Spinner)layout.findViewById(R.id.spinner_reminder_units);
        if (spinner != null) {
            String[] values = emanager.get_rstringarray(R.array.lasttime_spinner_reminder_units_choicevalues);
            // Maps the stored unit back to a spinner position, with the default unit passed as the
            // fallback.
            spinner.setSelection(CbUtils.convert_ArrayValueToPosition(get_reminder_units(), values, get_rstring(R.string.lastTimeReminderUnits_Default)));
        }

        spinner = (Spinner)layout.findViewById(R.id.spinner_streak_units);
        if (spinner != null) {
            String[] values = emanager.get_rstringarray(R.array.laststreak_spinner_reminder_units_choicevalues);
            spinner.setSelection(CbUtils.convert_ArrayValueToPosition(get_reminder_units(), values, get_rstring(R.string.lastStreakReminderUnits_Default)));
        }
    }

    /**
     * Destroys the timer when no reminder is engaged or there is no base time. Otherwise it
     * creates and configures the timer and stops again on the opt-out cases below. Only then does
     * it build the label and schedule the next reminder.
     */
    public void updateSetCreateDestroy(String remindertag_display_label, boolean override_allowoverdueonly) {
        long lasttime = get_lasttime_fallback();
        if (!is_reminderOverdueEngaged() || lasttime == 0) {
            destoryTimer();
            return;
        }
        createTimerIfNeeded();
        // The timer is marked offline and postponed until foreground, with zero granularity
        // values.
        set_vals(true, true, 0, 0);

        // a last reminder time of -1 means no reminder should be scheduled
        if (get_lastReminderTime() == -1 || (override_allowoverdueonly && get_lastReminderTime() > lasttime)) {
            destoryTimer();
            return;
        }

        // In overdue-only mode, any reminder already delivered after the last time ends
        // scheduling. This gives one reminder per last time.
        calcReminderDate_first();
        long timereminder = calcReminderDate_next();

        long timedue = calcOverdueDate();

        int detail = emanager.get_prefhelperl().get_option_temporal_detailcount();
        int granularity_level = emanager.get_current_granularity_level_asnicetimelevel();

        String timer_message = remindertag_display_label + ": ";
        // When the reminder falls after the due date, the message gives the gap between them as
        // "overdue by at least". A gap that formats to empty gives plain "overdue".
        if (timereminder > timedue && timedue > 0) {
            String timerstr = ETimerManager.calcNiceTimeStringLeft(timereminder, timedue, "", "", detail, granularity_level, false, 1, true, "", "", false);
            if (timerstr.equals(""))
                timer_message += "overdue";
            else
                timer_message += "overdue by at least " + timerstr;  // "3d overdue
        } else {
            String timerstr;
            // An unset cached time means the entry has never been done, so no elapsed time is
            // formatted.
            if (get_lasttime() == 0)
                timerstr = "Not yet performed";
            else
                timerstr = ETimerManager.calcNiceTimeStringLeft(timereminder, get_lasttime_fallback(), "", "ago", detail, granularity_level, false, 1, true, "soon", "recently", false);
            timer_message += timerstr;   // "3d ago"
        }

        set_messages(timer_message);
        // Receives the same time calcReminderDate_next returned, which is never in the past.
        scheduleNextReminder(timereminder);
    }




}
