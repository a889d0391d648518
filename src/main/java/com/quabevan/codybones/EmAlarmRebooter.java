/*
 * Handles an incoming broadcast by passing the main activity class, the context and the intent to
 * ETimerManager's reboot-alarm handler.
 */
package com.quabevan.codybones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EmAlarmRebooter extends BroadcastReceiver
// - - - - - - - - - -
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        //handle your reboot events here
        ETimerManager.createReceiveAlarmReboot(CodyBonesMainActivity.class, context, intent);
    }

}
