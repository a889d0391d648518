package com.quabevan.codybones;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One factory serves one widget id and owns its own entry manager and visible list. A Timer thread
 * also refills that list, so reads and refills synchronize on entryObjectList_visible.
 */
public abstract class CodyBonesRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static String logtag = "codybones";

    /**
     * All intervals are milliseconds: 15000 is 15 s, and 1000 * 60 * 60 = 3,600,000 is one hour.
     */
    private static final long DEF_DefaultTimerInterval = 15000;
    private static final boolean DEF_Default_flag_usetimer = true;
    private static final long DEF_MinNextCheckInterval = 1000 * 60 * 60;
    private static final long DEF_MinIntervalBeforeRecheckDataChange = 10000;

    private Context mContext;
    private int mAppWidgetId;
    private EntryManagerL emanager;
    private EntryObjectListA entryObjectList_visible;
    private EntryObjectArrayAdapter_RemoteViews eadapter;

    SectionObject current_section;
    String current_section_label;
    String current_section_guidstr;
    String current_section_tag;

    Timer checkTimer;
    TimerTask checkTimerTask; // the one pending check
    long timerinterval;
    boolean flag_usetimer;

    long lastDataChangeCheckTime;

    /**
     * Order matters here. The entry manager must exist before loadWidgetOptions, because
     * get_prefhelperl reads it. Options supply current_section_guidstr before the section is
     * resolved. The section is loaded before the timer is set up, because the interval is computed
     * from the visible list.
     */
    public CodyBonesRemoteViewsFactory(Context context, Intent intent, int widgetID) {

        mContext = context;
        mAppWidgetId = widgetID;
        factoryDebug("in factory - in CodyBonesRemoteViewsFactory created with widget "+Integer.toString(mAppWidgetId));

        createEntryManagerAndAdapters();
        loadEntryManagerData();

        timerinterval = DEF_DefaultTimerInterval;
        flag_usetimer = DEF_Default_flag_usetimer;

        loadWidgetOptions();
        setCurrentSectionByGuid(current_section_guidstr);
        loadCurrentSectionIntoAdapter();

        setupTimerToCheckForUpdatedDatafile();

        sendInitialCustomAppNotifications();

    }

    //OVERRIDE IN A CUSTOM CLASS BELOW
    public void sendInitialCustomAppNotifications() {}; //used by sublcasses

    //OVERRIDE ONE OF THESE IN CHILD BELOW
    public Class get_WidgetProviderClass() { return CodyBonesWidgetProvider.class; }
    public Class get_intentTestClass() { return CodyBonesRemoteViewsFactory.class; }

    public Context get_context() { return mContext; }
    public int get_widgetId() { return mAppWidgetId; };
    public EntryManager get_emanager() { return emanager; };
    public EntryObjectArrayAdapter_RemoteViews get_eadapter() { return eadapter; };
    public SectionObject get_current_section() { return current_section; };

    public CodyBonesPreferenceHelperL get_prefhelperl() { return emanager.get_prefhelperl(); }

    public void createEntryManagerAndAdapters()
    {
        entryObjectList_visible = new EntryObjectListA();
        emanager = makeEntryManagerL(); //main thing the child class must supply the widget

        emanager.init(null, "CodyBonesRemoteViewsFactory", null, null, mContext, mContext.getResources().getString(R.string.program_datafilename), false);
        // The preference file name is derived from the widget id, so each widget keeps its own
        // options.
        emanager.set_prefFileName(CbUtils.calc_WidgetPrefFileName(mAppWidgetId));
        eadapter = new EntryObjectArrayAdapter_RemoteViews(
                mContext, entryObjectList_visible, emanager);
    }

    //LOAD OUR DATA AND DO ANY ONE TIME PREPARATION
    //OVERRIDE AND ADD A CALL TO SUPER
    public void loadEntryManagerData(){

        emanager.simpleWidgetSetupLoadData();
        updateLastDataChangeCheckTime();
    }
    public void loadCurrentSectionIntoAdapter()
    {

        emanager.fillEntryListFromSection(current_section, entryObjectList_visible);
        eadapter.notifyDataSetChanged();
    }

    /**
     * Resolves the guid to a section, falling back through the entry manager's fixup if that
     * section no longer exists. Returns false and clears the label and guid to "" when even the
     * fallback finds nothing.
     */
    public boolean setCurrentSectionByGuid(String sectionguidstr){
        current_section = emanager.findSectionObjectByGuidstring(sectionguidstr);
        if (null==current_section) {
            //our category is no longer there; use fixup to pick a fallback category
            factoryDebug("in factory - setCurrentSectionByGuid guid not found, trying fallback.");
            // Fixup works from the guid stored in the entry manager, so it must be set first.
            emanager.set_currentSectionGuidstring(sectionguidstr); //we need this for fixup to work
            emanager.fixupCurrentSectionGuidstring();
            current_section = emanager.find_currentSectionObject();
            if (null != current_section) {
                // From here on the fallback's guid replaces the requested one, so the fallback is
                // what gets stored.
                sectionguidstr = current_section.get_guidstring();
            }
        }

        String prevguidstr = current_section_guidstr;

        boolean setup_worked=false;
        if (null != current_section) {
            current_section_guidstr = sectionguidstr;
            current_section_label = current_section.get_displaylabel();
            current_section_tag = current_section.get_sectiontagstring();
            factoryDebug("in factory - setCurrentSectionByGuid stage 2 displaylabel = " + current_section_label);
            emanager.set_currentSectionGuidstring(current_section_guidstr); //needs to be done before resave of prefs
            setup_worked=true;
        } else { //must be invalid guidstring
            factoryDebug("in factory - setCurrentSectionByGuid guid not found, doing nothing.");
            current_section_label="";
            current_section_guidstr="";
        }

        // Preferences are rewritten only when the guid actually changed, for example after a
        // fallback or after clearing to "".
        if (!prevguidstr.equals(current_section_guidstr)) {
            reSaveCurrentGuidstrPreference();
        }

        factoryDebug("in factory - setCurrentSectionByGuid with #"+Integer.toString(mAppWidgetId)+" and seclabel = " + current_section_label);

        return setup_worked;

    }

    public void reSaveCurrentGuidstrPreference()
    {
        get_prefhelperl().saveToPreferences_CurrentSectionInfo(emanager);
    }

    /***********************
    RemoteViewsFactory INTERFACE OVERRIDES
    ***********************/

    @Override
    public int getCount() {
        synchronized (entryObjectList_visible) { // the timer thread refills the list
            return eadapter.getCount();
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // returning null indicates we are using the default loading view
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return eadapter.getViewTypeCount();
    }

    @Override
    public long getItemId(int i) {
        return eadapter.getItemId(i);
    }

    @Override
    public boolean hasStableIds() {
        return eadapter.hasStableIds();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        synchronized (entryObjectList_visible) { // the timer thread refills the list

            // The count can shrink between the host's getCount and this call. An out-of-range
            // position yields null instead of an index error.
            if (position >= getCount()) {
                factoryDebug("*** Attempting to getViewAt an item beyond our list; this can happen when changing # items shown. Ignoring request.");
                return null;
            }

            RemoteViews remoteViews = eadapter.getRemoteViewAt(position, mContext);

            //** hook up onclick response when they go to the app
            wireItemOnClickExtras(remoteViews, position);

            return remoteViews;
        }
    }


    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        factoryDebug("in factory - in remoteviewsfactory onDataSetChanged");
        // Passing false keeps need_notify_refresh false. This path therefore never calls
        // notifyAppWidgetViewDataChanged, the call that leads the host to invoke onDataSetChanged.
        checkForDatafileChangeAndReloadIfRequired(false); //to look for signal & clear it
    }

    @Override
    public void onDestroy() {
        // This is done under the list lock, so a check running on the timer thread finishes first.
        // Any reschedule it makes then sees flag_usetimer false and cancels.
        synchronized (entryObjectList_visible) {
            flag_usetimer = false; // the widget is gone: stop checking
            setupTimerToCheckForUpdatedDatafile();
        }
    }

    //
    // ONCLICK EXTRAS
    //
    public void wireItemOnClickExtras(RemoteViews rviews, int position) {

        // Same range guard as getViewAt, because the list can shrink between calls.
        if (position >= getCount()) {
            factoryDebug("Attempting to wireItemOnClickExtras an item beyond our list; this can happen when changing # items shown. Ignoring request.");
            return;
        }

        EntryObject eobj=null;

        try {
            eobj = eadapter.getItem(position);
        } catch(Exception ex) {
            EntryManagerL.logError("Exception in CodyBonesRemoteViewsFactory.wireItemOnClickExtras while trying to call getItem: "+ex.toString());
        }


        // If getItem threw or returned null, no fill-in intent is set, and the item gets no click
        // response.
        if (null != eobj) {

            boolean flag_wantsRemoteViewPopup = eobj.get_wantsRemoteViewPopupOnClick();


        Intent fillInIntent = new Intent();

        fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        fillInIntent.putExtra(mContext.getString(R.string.widgetExtraVarname_wantsRemoteViewPopup), flag_wantsRemoteViewPopup);

        String eguidstr = eobj.get_guidstring();
        fillInIntent.putExtra(mContext.getString(R.string.widgetExtraVarname_EntryGuid), eguidstr);

        //if viewing MAIN or DONE case, then vById to traverse will be the section itself:
        SectionObject vbySection = emanager.findTrueSectionContainingEntryObject(current_section, eobj, position);
        // The section extras are omitted when no containing section is found.
        if (null != vbySection) {
            fillInIntent.putExtra(mContext.getString(R.string.widgetExtraVarname_SectionGuid), vbySection.get_guidstring());
            fillInIntent.putExtra(mContext.getString(R.string.widgetExtraVarname_SectionLabel), vbySection.get_displaylabel());
        }

            rviews.setOnClickFillInIntent(R.id.layout_ListItemRoot, fillInIntent);
        }
    }


    //checks for any needed changes AND clears the "heavy change signal if it is set
    //for example, if a signle widget wants to decide it needs to rebuild itself
    //it can set the signal and then we will clear it here. this is important.
    public void checkForDatafileChangeAndReloadIfRequired(boolean flag_triggerbytimer)
    {
        synchronized (entryObjectList_visible) {
            checkForDatafileChangeAndReloadIfRequired_syncd(flag_triggerbytimer);
        }
    }

    //this syncd version is so the widgetprovider can go through the same code, but synchronized with the timer
    //reloadds options, checks, rebuilds, reloads, and refreshes the list and increases timer
    public void checkForDatafileChangeAndReloadIfRequired_syncd(boolean flag_triggerbytimer)
    {
        // Options are reloaded before the data check so that either kind of change can force a
        // rebuild. The one-shot timer is always rescheduled at the end, whichever branch ran.
        factoryDebug("in factory "+this.toString()+" - checkForDatafileChangeAndReloadIfRequired flag_triggeredbytimer = "+ Boolean.toString(flag_triggerbytimer));

        boolean hasWidgetOptionsChangedNeedReload = reloadWidgetOptionsCheckIfNeedsReload();
        factoryDebug("in factory - hasWidgetOptionsChangedNeedReload = "+Boolean.toString(hasWidgetOptionsChangedNeedReload));

        //we call change check, which calls heavy change check, which reloads the data file
        int changecheck_result = emanager.changeCheck_RefreshForWidgets_AndReloadChangedDataFile();
        updateLastDataChangeCheckTime();

        factoryDebug("in factory - IMPORTANT - called emanager change check, reply: "+ Integer.toString(changecheck_result));

        //if our options changed OR if we need a heavy rebuild from changecheck (reply 2) then rebuild.
        if (hasWidgetOptionsChangedNeedReload || changecheck_result == EntryManager.DEF_ChangeCheckResponse_MajorRebuild) //emanager can see multiple options of this result and some are not requiring heavy rebuild
        {
            // When only the options changed, the preferences are cached again so the rebuild sees
            // the new widget options.
            if (changecheck_result != EntryManager.DEF_ChangeCheckResponse_MajorRebuild)
            {
                factoryDebug("in factory - doesnt need section rebuld.");
                emanager.cachePreferences(); //this will cache the new widgtprefs too. tho not the best place for it
            }

            factoryDebug("in factory "+this.toString()+"- checkForDatafileChangeAndReloadIfRequired - doing heavy rebuild.");
            rebuildEmanagerAfterHeavyChanges();

            // A rebuild can remove the current section. Re-resolving the guid applies the fallback
            // and saves it if it differs.
            setCurrentSectionByGuid(current_section_guidstr); //sets it as it should be and fixups section up. in case of tree change for example
            loadCurrentSectionIntoAdapter(); //this will reload current section we are in but any child widgets will have to pick up the current section from options
        }

        // Only timer-driven checks notify the widget. Host-driven calls come from a refresh that
        // is already under way.
        boolean need_notify_refresh = flag_triggerbytimer && changecheck_result != EntryManager.DEF_ChangeCheckResponse_NoChange;


        if (need_notify_refresh) {
            factoryDebug("in factory - notifying widgets to refresh now.");
            notifyOurWidgetToRefresh();
        }

        // TimerTask runs once per schedule, so rescheduling after every check is what keeps the
        // checks repeating.
        updateDataCheckTimer();

    }

    public void rebuildEmanagerAfterHeavyChanges() {

        EntryManagerL.logError("Calling rebuild from remoteviews factory rebuildEmanagerAfterHeavyChanges.");
        emanager.nonVisibleRebuildAfterChanges();

    }

    public void notifyOurWidgetToRefresh() {
        AppWidgetManager appwidgetmgr = AppWidgetManager.getInstance(mContext);
        factoryDebug("in factory "+this.toString()+" - in notifyWidgetToRefresh sending to widget "+Integer.toString(mAppWidgetId)+").");
        appwidgetmgr.notifyAppWidgetViewDataChanged(mAppWidgetId, CbUtils.getWidgetListViewResourceIdIfAppropriate(mContext));
    }

    public void loadWidgetOptions() {
        factoryDebug("In factory "+this.toString()+" with loadWidgetOptions for widget id = "+Integer.toString(mAppWidgetId));
        get_prefhelperl().loadFromPreferences();
        current_section_guidstr = get_prefhelperl().get_option_widget_root_guidstr();

    }
    /**
     * Returns the change flag set during the load just performed.
     */
    boolean reloadWidgetOptionsCheckIfNeedsReload() {
        loadWidgetOptions();
        if (get_prefhelperl().get_flag_optionsChangedDuringLoad_widget() ) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * True once at least 10000 ms (10 s) have passed since the last data check.
     */
    boolean calc_hasLongEnoughPassedToDoDataChangeCheck()
    {
        long currenttime = EntryObject.calcCurrentTimestamp();
        long elapsed = currenttime - lastDataChangeCheckTime;
        return (elapsed >= DEF_MinIntervalBeforeRecheckDataChange);
    }
    public void updateLastDataChangeCheckTime()
    {
        lastDataChangeCheckTime = EntryObject.calcCurrentTimestamp();
    }

    /**************************************************
    CHECK TIMER
    ***************************************************/

    public void setupTimerToCheckForUpdatedDatafile() {

        // Timer.cancel discards the pending task and ends the timer thread. A cancelled Timer
        // cannot be scheduled again, so the reference is cleared and a new Timer is made next
        // time.
        if (!flag_usetimer) {
            if (null != checkTimer ){
                checkTimer.cancel();
                checkTimer = null;
            }
            return;
        }

        final long nextinterval = calc_CheckTimerInterval();

        factoryDebug("in factory "+this.toString()+" - setting up timer at interval: "+Long.toString(nextinterval));
        // A negative interval stops checking altogether. It can only arrive here when the update
        // rate is locked, because the unlocked path replaces negatives.
        if (nextinterval<0) {
            if (null != checkTimer)
                checkTimer.cancel();
            checkTimer = null;
            return;
        }
        if (null == checkTimer)
            checkTimer = new Timer();
        // This keeps at most one check pending; the earlier one is dropped in favour of the new
        // delay.
        if (null != checkTimerTask)
            checkTimerTask.cancel(); // replaced by the check scheduled below
        checkTimerTask = new TimerTask() {
                @Override
                public void run() {
                    checkForDatafileChangeAndReloadIfRequired(true);

                }
            };
        checkTimer.schedule(checkTimerTask,  nextinterval);
    }

    public void updateDataCheckTimer() {
        setupTimerToCheckForUpdatedDatafile();
    }

    /**
     * The base is the manager's granularity interval. Unless the rate is locked, the list's
     * suggested interval is used instead, capped at DEF_MinNextCheckInterval. For example,
     * 7,200,000 and -1 both become 3,600,000, while 30,000 stays 30,000.
     */
    long calc_CheckTimerInterval() {
        long nextinterval;

        nextinterval = emanager.get_current_graularity_timerinterval();

        if (!get_prefhelperl().get_option_widget_lock_update_rate()) {
            long bestinterval = emanager.calcNextWidgetShouldCheckIntervalForList(entryObjectList_visible);
            if ((bestinterval > DEF_MinNextCheckInterval) || (bestinterval < 0)) {
                bestinterval = DEF_MinNextCheckInterval;
            }

            nextinterval = bestinterval;
        }

        // Zero becomes 1 ms, so the check runs almost at once.
        if (0==nextinterval)
            nextinterval=1; //given our never setup if null rules, maybe it's better to do it always vs never

        return nextinterval;
    }

    public void factoryDebug(String msg){
        EntryManagerL.logDebug(msg);
    }


    //OVERRIDE
    public abstract EntryManagerL makeEntryManagerL();

}
