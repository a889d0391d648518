/*
 * Preference screen for configuring one home-screen widget. The widget id comes from the launching
 * intent's extras, and settings are stored in a preference file named from that id. Whenever the
 * screen pauses, an update broadcast for that id goes to the subclass's widget class so the widget
 * redraws with the new settings. Subclasses supply the widget class, the preference helper and the
 * entry manager.
 */
package com.quabevan.codybones;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

public abstract class CodyBonesWidgetPreferenceActivity extends CodyBonesPreferencesActivity {

    protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    protected EntryManager emanager;
    protected CodyBonesPreferenceHelper prefhelper;

    @Override
    int get_preferencesFragmentPreferencesXmlResourceId() {
        return R.xml.prefscreen_widget_core;
    }

    @Override
    int get_preferencesFragmentPreferencesXmlResourceId_app() {
        return R.xml.prefscreen_widget_app;
    }

    @Override
    String get_preferencesFragmentTypeString() {
        return "widget";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Relies on mAppWidgetId having been read from the intent before this point; otherwise the
        // file name is built from INVALID_APPWIDGET_ID.
        set_prefFileName(CbUtils.calc_WidgetPrefFileName(mAppWidgetId));

        // The helper is pointed at the same per-widget file as the activity, so both work on this
        // widget's settings only.
        prefhelper = makePreferenceHelper();
        prefhelper.init(getContext());
        prefhelper.set_prefFileName(get_prefFileName());


    }

    public void tellWidgetToUpdate() {
        requestWidgetRebuildUpdate(mAppWidgetId);
    }
    public void requestWidgetRebuildUpdate(int widgetid)
    {
        // build widget update for widgets id's
        Intent updateIntent = new Intent(this, get_WidgetClass());
        // ACTION_APPWIDGET_UPDATE with an EXTRA_APPWIDGET_IDS array holding just one id limits the
        // update to this widget.
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] idArray = new int[]{widgetid};
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
        sendBroadcast(updateIntent);
    }
    public abstract Class get_WidgetClass();


    @Override
    public void getExtrasFromIntent()
    {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Without a valid id there is no widget to configure, so the activity finishes.
            EntryManager.logError("codybones Fatal error: mAppWidgetId is invalid in CodyBonesWidgetProvider_ConfigureActivity.");
            finish();
        }
    }

    @Override
    public void setupReturnValue(Intent retval) {
        // Tells the receiver of the result which widget was configured.
        retval.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause, including leaving the screen, asks the widget to rebuild so it picks up
        // changed settings.
        tellWidgetToUpdate();
    }


    @Override
    public abstract CodyBonesPreferenceHelper makePreferenceHelper();

    public abstract EntryManager makeEntryManager();

}
