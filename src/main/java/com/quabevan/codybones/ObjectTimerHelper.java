/*
 * Base for helpers that own one timer item from the entry manager's timer manager on behalf of an
 * entry and tag. The timer is created in the constructor, can be removed by destoryTimer and
 * recreated by createTimerIfNeeded. set_vals stamps the tag and entry onto it. Subclasses read the
 * clock through calcCurrentTimestamp.
 */
package com.quabevan.codybones;

public class ObjectTimerHelper {

    /**
     * Null after destoryTimer until createTimerIfNeeded runs; set_vals uses it without a null
     * check.
     */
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

    public void set_vals(boolean p_isOffline, boolean p_isPostponeTillForeground, long p_granularityMs, long p_granularityMinMs) {
        timer.set_vals(timerTag, entryobject, p_isOffline, p_isPostponeTillForeground, p_granularityMs, p_granularityMinMs);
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
