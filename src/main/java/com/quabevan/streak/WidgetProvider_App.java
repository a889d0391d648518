/*
 * Ties the shared widget provider to this app's classes: WidgetPreferenceActivity_App as
 * configurator, RemoteViewsService_App for list data, MainActivity_App as the main app class, and
 * PreferenceHelper_App for settings.
 */
package com.quabevan.streak;

import com.quabevan.codybones.CodyBonesPreferenceHelper;
import com.quabevan.codybones.CodyBonesWidgetProvider;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider_App extends CodyBonesWidgetProvider {

    @Override
    public Class get_WidgetClass_Configurator() {return WidgetPreferenceActivity_App.class;}
    @Override
    public Class get_WidgetClass_RemoteViewService(){return RemoteViewsService_App.class;}
    @Override
    public Class get_MainAppClass()
    {
        return MainActivity_App.class;
    }


    @Override
    public CodyBonesPreferenceHelper makePreferenceHelper() { return new PreferenceHelper_App(); }


}
