/*
 * Configures a widget through the shared activity, supplying this app's preference helper, an
 * EntryManager_App and WidgetProvider_App as the widget class.
 */
package com.quabevan.streak;

import com.quabevan.codybones.CodyBonesPreferenceHelper;
import com.quabevan.codybones.CodyBonesWidgetPreferenceActivityL;
import com.quabevan.codybones.EntryManager;

public class WidgetPreferenceActivity_App extends CodyBonesWidgetPreferenceActivityL  {

    @Override
    public CodyBonesPreferenceHelper makePreferenceHelper() { return new PreferenceHelper_App(); }
    @Override
    public EntryManager makeEntryManager(){ return new EntryManager_App();}
    @Override
    public Class get_WidgetClass() {return WidgetProvider_App.class;}
}
