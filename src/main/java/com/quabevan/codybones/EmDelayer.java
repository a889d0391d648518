package com.quabevan.codybones;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a Runnable once after a delay. Each backed-off queue doubles the delay up to delayMs_max,
 * and any other queue resets it to delayMs_initial. One Timer is reused for every task.
 */
public class EmDelayer
//***** - - - - - - - - - - - - - - - - - - - -
{

    Timer timer;
    TimerTask timertask;
    Runnable runnable;
    boolean runOnUiThread = true;
    boolean resetTimerEachQueue = true;
    boolean currentlyScheduled = false;
    boolean rescheduleOnUnPause = false;

    long delayMs;
    long delayMs_initial;
    long delayMs_max; // maximum value to backoff to

    Activity activity;

    EmDelayer(long delayMs_initial, long delayMs_max, boolean runOnUiThread, boolean resetTimerEachQueue, Activity activity, Runnable runnable) {

        // set our user settings
        this.delayMs_initial = delayMs_initial;
        this.delayMs_max = delayMs_max;
        // delayMs_initial is assigned first because every queue that is not backed off resets
        // delayMs to it.
        set_delayMs(delayMs_initial);
        set_runOnUiThread(runOnUiThread);
        set_resetTimerEachQueue(resetTimerEachQueue);
        set_activity(activity);
        set_runnable(runnable);
        init();
    }

    public void init()
    {
        resetupTask();
    }

    public void set_delayMs(long delayMs)
    {
        this.delayMs = delayMs;
    }

    public void set_runOnUiThread(boolean runOnUiThread)
    {
        this.runOnUiThread = runOnUiThread;
    }

    public void set_resetTimerEachQueue(boolean resetTimerEachQueue) {
        this.resetTimerEachQueue = resetTimerEachQueue;
    }

    public void set_runnable(Runnable runnable) {
        this.runnable = runnable;
    }
    public void set_activity(Activity activity) {
        this.activity = activity;
    }
    public Activity get_activity() {
        return this.activity;
    }


    /**
     * A TimerTask cannot be scheduled twice, so every schedule needs a fresh task. The old task is
     * cancelled before it is replaced.
     */
    public void resetupTask()
    {
        taskCancel();

        timertask = new TimerTask()
        {
            @Override
            public void run()
            {
                // the task has just executed, so assume we are unscheduled now
                currentlyScheduled = false;

                // do the task now
                runTask(runOnUiThread);
            }
        };

        // create the timer
        if(timer==null) { timer=new Timer(); }
    }

    /**
     * Cancels only the pending task. The Timer and its thread stay alive so they can be reused.
     */
    public void taskCancel()
    {
        // assume we are unscheduled now
        currentlyScheduled = false;

        if(timertask!=null)
        {
            timertask.cancel();
            timertask=null;
        }
    }

    /**
     * Remembers whether a task was pending so unPauseTimerTask can queue it again.
     */
    public void pauseTimerTask()
    {
        // set the flag based on whether the task is currently scheduled
        if(currentlyScheduled==true) { rescheduleOnUnPause=true; }

        // cancel any current task
        taskCancel();
    }

    /**
     * The requeue resets the delay to delayMs_initial and does not keep the backed-off value.
     */
    public void unPauseTimerTask()
    {
        if(rescheduleOnUnPause)
        {
            // queue up the task
            queueScheduleTimerTask(false);
        }
    }

    public void queueScheduleTimerTask(boolean updateSpeedForNextTime)
    {
        if(updateSpeedForNextTime)
        {
            // Example: initial 500 and max 4000 give 1000, 2000, 4000, 4000 on successive
            // backed-off queues.
            long new_value = this.delayMs * 2;
            if(new_value > this.delayMs_max) { new_value = this.delayMs_max; }
            set_delayMs(new_value);
        }
        else
        {
            set_delayMs(this.delayMs_initial);
        }

        // When resetTimerEachQueue is false and a task is already pending, the delay still changes
        // here, but the pending task keeps its original schedule.
        EntryManager.logMessage("Queuing at speed: " + Long.toString(this.delayMs));

        // queue up a new task, but only if marked to or we were not currently scheduled (normal case)
        if((resetTimerEachQueue==true)||(currentlyScheduled==false))
        {
            // (re)setup the task
            resetupTask();

            // schedule the new task
            timer.schedule(timertask, delayMs);
            currentlyScheduled = true;
            // A fresh schedule replaces any reschedule request that was left from a pause.
            rescheduleOnUnPause = false;
        }
    }

    public void scheuldeRunTaskNow()
    {
        taskCancel();
        runTask(runOnUiThread);
    }

    /**
     * The caller chooses the thread for this run only. The stored runOnUiThread setting is
     * unchanged.
     */
    public void scheuldeRunTaskNowWithUiThread(boolean runOnUiThread)
    {
        taskCancel();
        runTask(runOnUiThread);
    }

    public void runTask(boolean runOnUiThread)
    {
        if(runOnUiThread)
        {
            // TimerTask runs on the Timer's background thread, so work that must run on the UI
            // thread goes through the activity. The activity must be non-null whenever
            // runOnUiThread is true.
            get_activity().runOnUiThread(runnable);
        }
        else
        {
            runnable.run();
        }
    }

}
