/*
 * Binds the shared alarm receiver to this app by naming MainActivity_App as its activity and
 * building an EntryManager_App whenever it needs a manager.
 */
package com.quabevan.streak;

import com.quabevan.codybones.EmAlarmReceiver;
import com.quabevan.codybones.EntryManager;

public class EmAlarmReceiver_App extends EmAlarmReceiver {
    @Override
    public Class get_MainActivityClass() {
        return MainActivity_App.class;
    }

    @Override
    public EntryManager makeEntryManager() {
        return new EntryManager_App();
    }
}
