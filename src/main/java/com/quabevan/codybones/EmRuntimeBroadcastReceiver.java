/*
 * Keeps an EntryManager reference given through setCodyBonesEntryManager, but onReceive is empty,
 * so every broadcast it receives is ignored.
 */
package com.quabevan.codybones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EmRuntimeBroadcastReceiver extends BroadcastReceiver
// - - - - - - - - - -
{
    EntryManager emanager=null;


    void setCodyBonesEntryManager(EntryManager emanager)
    {
        this.emanager = emanager;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

}
