/*
 * Android service that gives the widget host a list-item factory for one widget. It reads the
 * widget id from the intent extras, defaulting to AppWidgetManager.INVALID_APPWIDGET_ID, and has
 * the subclass create the factory.
 */
package com.quabevan.codybones;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public abstract class CodyBonesRemoteViewService extends RemoteViewsService {

    /**
     * Holds the most recently created factory; each onGetViewFactory call replaces it.
     */
    CodyBonesRemoteViewsFactory viewfactory = null;

    public CodyBonesRemoteViewService() {
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        int widgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        EntryManager.logMessage("in remoteviewservice - make factory with widgetid = " + Integer.toString(widgetID));
        EntryManager.logMessage("INTENTHASH of makeNewFactoryInstance is "+Integer.toString(intent.filterHashCode()));
        viewfactory = makeNewFactoryInstance(getApplicationContext(), intent, widgetID);
        return viewfactory;
    }

    /**
     * Subclasses supply the concrete factory, which receives the application context rather than
     * the service itself.
     */
    public abstract CodyBonesRemoteViewsFactory makeNewFactoryInstance(Context context, Intent intent, int widgetID);

}
