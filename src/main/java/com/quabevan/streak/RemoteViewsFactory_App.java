/*
 * Fills the app's widget list through the shared factory, binding it to WidgetProvider_App and a
 * new EntryManager_App. The constructor passes the context, intent and widget id straight on.
 */
package com.quabevan.streak;

import android.content.Context;
import android.content.Intent;

import com.quabevan.codybones.CodyBonesRemoteViewsFactory;
import com.quabevan.codybones.EntryManagerL;

public class RemoteViewsFactory_App extends CodyBonesRemoteViewsFactory {

    @Override
    public Class get_WidgetProviderClass() {
        return WidgetProvider_App.class;
    }
    @Override
    public EntryManagerL makeEntryManagerL() {
        return new EntryManager_App();
    }

    public RemoteViewsFactory_App(Context context, Intent intent, int widgetid) {
        super(context, intent, widgetid);
    }
}
