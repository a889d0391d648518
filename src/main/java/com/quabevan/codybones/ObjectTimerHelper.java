package com.quabevan.codybones;

public class ObjectTimerHelper {

    ETimerItem timer = null;
    EntryManagerL emanager;
    EntryObject entryobject;
    String timerTag;

    ObjectTimerHelper(EntryManagerL p_emanager, EntryObject p_entryobject, String ptimerTag) {
        emanager = p_emanager;
        entryobject = p_entryobject;
        timerTag = ptimerTag;
        createTimerIfNeeded();
    }

    //--------------

    public void createTimerIfNeeded() {
        if (timer == null) {
            timer = emanager.get_timermanager().makeTimerItem();
        }
    }

    public void set_vals(boolean p_isEnabled, boolean p_isSkipBetweenSleeps, long p_timeScheduled, long p_timeLastTriggered) {
        timer.set_vals(timerTag, entryobject, p_isEnabled, p_isSkipBetweenSleeps, p_timeScheduled, p_timeLastTriggered);
    }

    public void destoryTimer() {
        if (timer != null) {
            emanager.get_timermanager().removeTimer(timer);
            timer = null;
        }
    }

    //--------------

    long calcCurrentTimestamp() {
        return ETimerManager.get_nowtime();
    }


}
