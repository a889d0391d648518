/*
 * Abstract broadcast receiver for alarms. Each broadcast builds a fresh EntryManager through the
 * subclass's makeEntryManager, logs the event, then passes both classes, the context and the
 * intent extras to processReceiveAlarmNotification.
 */
package com.quabevan.codybones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class EmAlarmReceiver extends BroadcastReceiver
// - - - - - - - - - -
{

    public abstract EntryManager makeEntryManager();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        EntryManager emanager = makeEntryManager();
        EntryManager.logMessage("GENERIC codybones Android alarm triggerTimerForObject");
        emanager.processReceiveAlarmNotification(get_MainActivityClass(), get_ReceiverClass(), context, intent.getExtras());
    }

    public Class get_MainActivityClass()
    {
            return CodyBonesMainActivity.class;
    }

    public Class get_ReceiverClass()
    {
        // getClass gives the runtime subclass, so the concrete receiver's class is passed on
        // rather than this abstract one.
        return this.getClass();
    }

}
