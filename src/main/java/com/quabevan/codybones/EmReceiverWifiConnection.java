package com.quabevan.codybones;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class EmReceiverWifiConnection extends EmRuntimeBroadcastReceiver
// - - - - - - - - - -
{

    // registered at runtime by EntryManager.resetupSyncConnectivityReceivers
    public static IntentFilter buildIntentFilter()
    {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ifilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return ifilter;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // wifi state changed: recheck whether autosync may run now (rebuilds the sync helper only if that changed)
        EntryManager.logMessage("EmReceiverWifiConnection received: " + intent.getAction());
        emanager.autoSyncEnableMayDynamicallyChanges(false); // set before registering
    }

}
