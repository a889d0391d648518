package com.quabevan.codybones;

public class ObjectUpdateTimerHelper extends ObjectTimerHelper {

    long updateRateMs = 0;

    ObjectUpdateTimerHelper(EntryManagerL p_emanager, EntryObject p_entryobject, String ptimerTag) {
        super(p_emanager, p_entryobject, ptimerTag);
    }

    //--------------

    public void set_updateRate(long p_updateRateMs) {
        updateRateMs = p_updateRateMs;
    }

    /**
     * Visible schedules the timer updateRateMs from now, and hidden cancels it. The rate stays 0
     * until set_updateRate is called, and the timer must exist.
     */
    public void updateTimers_Visible(boolean p_visible) {
        EntryManager.logTrace("In updateTimers_Visible of ObjectUpdateTimerHelper: " + this.toString() + " with visible = " + Boolean.toString(p_visible));
        //when visible == true, we tell the timer to schedule itself
        //when visible = false, we tell the timer to un-schedule itself

        if (p_visible) {
            EntryManager.logTrace("Scheduling timer.");
            timer.set_timeScheduledAfterMs(updateRateMs);
        } else {
            EntryManager.logTrace("Stopping timer.");
            timer.set_timeScheduledCancel();
        }
    }


}
