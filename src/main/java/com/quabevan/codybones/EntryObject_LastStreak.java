package com.quabevan.codybones;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class EntryObject_LastStreak extends EntryObject_LastTime
// TODO: consider adding class Entry_LastStreak, and have this one extend it ...
{
    long streakstarttime = 0;
    long streakcount = 0;
    String buttonlabel = "";

    @Override
    public EntryObject_LastStreak makeNewEntryObject(EntryManagerL entrymanager)
    {
        return new EntryObject_LastStreak(entrymanager);
    }

    public EntryObject_LastStreak(EntryManagerL entrymanager)
    {
        super(entrymanager);
        // below changes the default frequency
        reminder_timerhelper.set_autoreminderintervalfraction((float) 0.75);
    }

    void updateButtonLabel()
    {
        if (streakstarttime == 0)
            buttonlabel = "START";
        else if (reminder_timerhelper.calc_dueMs() == 0)
        {
            // "%3d" pads to three characters, so 5 becomes "  5 times ".
            buttonlabel = String.format("%3d", get_performedCount()) + " time";
            if (get_performedCount() != 1)
                buttonlabel += "s ";
            else
                buttonlabel += " ";
        }
        else
        {
            // use "day" etc if their reminder period was a day; otherwise use "streak" to just note current streak
            if (reminder_timerhelper.get_overdue_length() == 1)
            {
                buttonlabel = String.format("%3d",streakcount) + " " + reminder_timerhelper.get_reminder_units();
                if (1 != streakcount)
                {
                    buttonlabel += "s";
                }
                buttonlabel += " ";
            }
            else
                buttonlabel = String.format("%3d",streakcount) + " streak ";
        }
    }

    @Override
    public void updateLabelView(View entryview)
    {
        super.updateLabelView(entryview);
        updateButtonLabelView(entryview);
    }

    void updateButtonLabelView(View entryview)
    {
        TextView buttonnow = (TextView) entryview.findViewById(R.id.buttonNow);
        buttonnow.setText(buttonlabel);
    }

    @Override
    void userClicksNow()
    {
        super.userClicksNow();
        updateStreakStart();
    }

    void clearStreak()
    {
        streakcount = 0;
        // set streakstart to zero so that our display knows it will need to reset the streak on next entry press
        streakstarttime = 0;
        updateButtonLabel();
    }

    // given this latest screen push, update our streak data
    void updateStreakStart()
    {
        // Only the first press of a streak sets the start; later presses leave it unchanged so the
        // span keeps growing.
        if (streakstarttime == 0)
        {
            streakstarttime = calcCurrentTimestamp();
            streakcount = 1;
            updateButtonLabel();
        }
    }

    void updateStreakStatus() // realtime anytime display timer is updated
    {
        // if we've never had a click; eg startup -- no need to update anything, we're already at zero
        if (streakstarttime <= 0)
            return;

        long due_ms = reminder_timerhelper.calc_dueMs();

        // if no reminder, just do simple counter instead so multiple clicks in a day make sense
        if (due_ms == 0)
        {
            // Without an interval the count simply follows the number of presses.
            streakcount = get_performedCount();
            return;
        }

        // safety valve for a missing last time
        if (get_lasttime() <= 0)
        {
            clearStreak();
            return;
        }

        // if we're past the last-time plus reminder interval; our streak is busted -- clear it
        if (get_lasttime() + due_ms <= calcCurrentTimestamp())
        {
            clearStreak();
            showToast("Resetting streak for " + get_displaylabel() + ", too much time has elapsed.");
            return;
        }

        long streaklength_ms = get_lasttime() - streakstarttime;

        // failsafe to avoid stupid crash
        // TODO: should probably detect illegal data and IMMEDIATELY reset streak, instead of just adjust the distance!
        if (streaklength_ms < 0)
        {
            // A last time earlier than the streak start would give a negative length; moving the
            // start up to it makes the count 1.
            streakstarttime = get_lasttime();
            streaklength_ms = 0;
        }

        double streakcnt_fraction;
        if (due_ms == 0)
            streakcnt_fraction = 1.0;
        else
            streakcnt_fraction = ((double) streaklength_ms) / ((double) due_ms);

        // Rounds the elapsed span to whole reminder intervals and counts the first press as one;
        // e.g. with a one-day interval and 2.6 days since the streak began, round(2.6) = 3, giving
        // a count of 4.
        streakcount = Math.round(streakcnt_fraction) + 1;
    }


    @Override
    public void updateTimeSinceLabel()
    {
        // The status must be recomputed before the label is rebuilt, or the label would show the
        // previous count.
        updateStreakStatus();
        updateButtonLabel();
        super.updateTimeSinceLabel();
    }

    @Override
    public String get_class_uniqueidstr()
    {
        return get_static_class_uniqueidstr();
    }

    public static String get_static_class_uniqueidstr()
    {
        return "LastStreak";
    }

    @Override
    public int get_class_uniqueviewid()
    {
        return class_uniqueviewid;
    }

    @Override
    public void set_class_uniqueviewid(int viewid)
    {
        class_uniqueviewid = viewid;
    }

    @Override
    public int get_class_versionid()
    {
        return 1;
    }

    @Override
    public int get_layout_entry_viewid()
    {
        return R.layout.fragment_entry_lasttime;
    } // just reuse the existing lasttime entry layout

    @Override
    public int get_layout_entryedit_viewid()
    {
        return R.layout.fragment_entryedit_laststreak;
    }

    @Override
    public int get_layout_entryremote_viewid()
    {
        if (get_prefhelperl().get_option_widget_lasttime_twolines())
            return R.layout.fragment_entry_lasttime_remote_twoline;
        else
            return R.layout.fragment_entry_lasttime_remote;
    }


    public long get_streakstarttime()
    {
        return streakstarttime;
    }

    public void set_streakstarttime(long streakstarttime_)
    {
        streakstarttime = streakstarttime_;
    }


    @Override
    public boolean serializeToJsonObject(JsonObject jobj)
    {
        super.serializeToJsonObject(jobj); // kick it upstairs

        // Only the start time is stored; the count is rebuilt from it by updateStreakStatus.
        jobj.addProperty("streakstarttime", get_streakstarttime());

        return true;
    }
    @Override
    public boolean deserializeFromJsonObject(JsonObject jobj, String classid, Integer version)
    {
        super.deserializeFromJsonObject(jobj, classid, version);

        // If the key is absent, the current start time is kept, which is 0 for a new object,
        // meaning no streak.
        if (jobj.has("streakstarttime")) { JsonPrimitive jo = jobj.getAsJsonPrimitive("streakstarttime"); set_streakstarttime(jo.getAsLong()); }

        return true;
    }

    @Override
    public void copymerge_data(EntryObject newcopy)
    {
        super.copymerge_data(newcopy);
        // Throws ClassCastException unless the copy is also an EntryObject_LastStreak.
        set_streakstarttime(((EntryObject_LastStreak) newcopy).get_streakstarttime());
    }

}
