package com.quabevan.codybones;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class EmReceiverPowerConnection extends EmRuntimeBroadcastReceiver
// - - - - - - - - - -
{

    // registered at runtime by EntryManager.resetupSyncConnectivityReceivers
    public static IntentFilter buildIntentFilter()
    {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        return ifilter;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // power source changed: recheck whether autosync may run now (rebuilds the sync helper only if that changed)
        EntryManager.logMessage("EmReceiverPowerConnection received: " + intent.getAction());
        emanager.autoSyncEnableMayDynamicallyChanges(false); // set before registering
    }

}
