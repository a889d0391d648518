package com.quabevan.codybones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

// This class is responsible for all the main program management, which is shared between each platform.
// Each extender may have specific additions, especially for syncronization.
public abstract class EntryManager
{

    // -------------------------------------------
    // basic constants we expect each platform will want to override
    public abstract EntryManager makeEntryManager();
    public abstract CodyBonesPreferenceHelper makePreferenceHelper();

    // change check responses (severity increases with value)
    static final int DEF_ChangeCheckResponse_NoChange = 0;
    static final int DEF_ChangeCheckResponse_ViewsNeedRefresh = 1;
    static final int DEF_ChangeCheckResponse_MajorRebuild = 2;

    /**
     * 50 * 1000 = 50000.
     */
    static final long DEF_UserLog_FileSizeLimit = 50 * 1000; // limit the size of the userlog file
    static final boolean DEF_UserLogClearOnCreate = true; // should clear on create?; used for testing. shouldn't be used IRL.

    /**
     * 1000 * 60 * 60 = 3,600,000, one hour when read as milliseconds.
     */
    static final long DEF_MinTimeBetweenAutoTimerSave = (1000*60*60); // how long to wait between saves of timer data. save logic may still decide to run more often if dirty.

    static final long DEF_dirtySaveDelayerDelayMs = 3000; // this delay of the saveifdirty check limits the max frequency of saves for performance reasons

    static final boolean DEF_WipeObjectContentsOnVirtualDelete = false; // default behavior for whether we wipe the content of objects on virutal delete

    // sync modes
    static final String DEF_Option_Syncmode_Disabled = "disabled";
    static final String DEF_Option_Syncmode_Publicfolder = "publicfolder";
    static final String DEF_Option_Syncmode_Privatefolder = "privatefolder";
    static final String DEF_Option_Syncmode_DropboxApi = "dropboxapi";

    // syncprocessing stuff
    static final String DEF_SyncPathPrefix = "sync";

    /**
     * Used by truncateNotificationTextIfTooLong.
     */
    static final int DEF_MaxNotificationTextLength = 1024; //  this is only used internally. alerts can be any lenght.
    String notificationtext;

    // -------------------------------------------

    CodyBonesPreferenceHelper prefhelper;
    EmUserLog userlog;

    Context parent_context; // reference to the Context (in android) we have for doing Context stuff ("any information about its environment" --> Activity, Service, etc)
    CodyBonesActivity parent_activity; // activity can be null if starting from widget onCreate. don't do anything that will need it in that situation.
    Class alarmReceiverClass; // the class of the alarmreceiver that is used in this app
    boolean flag_dosavedata;
    EPageFragment pageFragment; // this can be null in android if we are viewing in dialog or something. should gracefully handle nonexistence

    Class widgetProviderClass; // this should be used rarely - only in rare situations where we dont know which widget we are operating on or some such - mostly used for "get" operations right now

    String manager_basename_initialdata; // file for putting app initial data
    String manager_basename; // for our data files
    HashMap<String, String> filesighash;
    HashMap<String, Integer> userDataHash_int;
    HashMap<String, String> userDataHash_string;


    EmSyncHelper synchelper;

    ETimerManager timermanager;

    // -------------------------------------------
    // important state variables

    boolean dirty_structure; // this indicates whether the overall structure of the manager has changed and if anything constructed from it will need to be rebuilt in total.. - pageentry deletes would make this true. edits do not.
    boolean dirty_data; // this indicates whether the data of the manager has changed and if anything constructed from it will need to be reloaded but not rebuilt - pageentry edits will make this true.

    String label;
    String visualtheme_current; // current visual theme as a string, like "light" or "dark" - which actually gets converted into something different when actually applied to the app
    String visualtheme_previous; // the previous visual theme that we cached, so we can compare

    String lastLoadedDatafile_Name = ""; // current path of the datafile we last loaded, so we can check for file changes for widget refresh purposes
    long lastLoadedDatafile_Date = 0; // filedate of the lastLoadedDatafile_Name file that we last loaded, so we can check for file changes for widget refresh purposes
    public void set_dirty_structure(String reason, boolean val) {logMessage("CALLED set_dirty_structure: " + Boolean.toString(val) + " from " + reason);dirty_structure = val;}
    public void set_dirty_data(String reason, boolean val) {logMessage("CALLED set_dirty_data: " + Boolean.toString(val) + " from " + reason); dirty_data = val;}
    public void set_dirty_all(String reason, boolean val) { logMessage("CALLED set_dirty_all: " + Boolean.toString(val) + " from " + reason); dirty_structure = dirty_data = val;}

    boolean isMainAppVsWidget; // based on app state, we need to know whether we are running in the context of a widget or main app. there are certain operations that are necessary on the main app operation that can entirely be skipped on a widget.
    /**
     * Used by queueDelayedSaveAndPushIfDirty, where each new request restarts this 5000 ms wait.
     */
    int DEF_SaveTimerDelay = 5000; // time delay to hit before we initiate save during push operation. useful so multiple rapid saver wont cause the app to stutter.
    Timer delayedSaveTimer = null; // this is for the code to use when it wants to store save a delay

    String historyLog = "";
    boolean flag_showHistoryLogAsTable = true;

    boolean isapppaused;
    boolean appisreadyfordisplay;

    protected boolean secretAdminMode = false;

    long autosync_lastfiledate; // the date of the last datafile sync import that we loaded. this should be 0 if we havent yet. this way, we can reject sync imports if we have already loaded newer!

    // -------------------------------------------
    public String get_manager_basename_initialdata() { return manager_basename_initialdata; }
    public String get_manager_basename() { return manager_basename; }

    /**
     * The older fixed name is kept so its data can still be loaded and then deleted after a save.
     */
    public String get_manager_basefilename_old() { return "entrymanager" + get_manager_datafileextension(); }
    // this one is used when we try to access data from within the app.
    public String get_manager_basefilename() { return get_manager_basename() + "_data" + get_manager_datafileextension(); }

    public String get_manager_datafileextension() { return get_rstring(R.string.fileExtension_json); }
    // for when we want backup with appended date.
    public String get_manager_basefilename_withdate() { return get_manager_basename() + "_data_" + get_currentdatetimestring_forfilename() + get_manager_datafileextension(); }
    public String get_manager_basefilename_initialdata() { return get_manager_basename_initialdata() + get_manager_datafileextension(); }

    public String get_manager_appfiledir() { return get_context().getFilesDir().getAbsolutePath(); }
    public String get_manager_publicappfiledir()
    {
        // The public directory sits under the Downloads folder, named by the manager basename.
        return get_environment_directory_documents() + File.separator + get_manager_basename();
    }

    public String get_environment_directory_documents()
    {
        String retdir = ""; // this is an absolute path
        retdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(); // use the downloads folder

        return retdir;
    }


    public String get_manager_fileAssetBaseDataFilePath() { return get_rstring(R.string.fileAssetBaseDataFilePath); }
    public String get_manager_absfilename() { return get_manager_appfiledir() + File.separator + get_manager_basefilename(); }
    public String get_manager_absfilename_old() { return get_manager_appfiledir() + File.separator + get_manager_basefilename_old(); }
    public String get_manager_assetfilepath_initialdata() { return get_manager_fileAssetBaseDataFilePath() + File.separator + get_manager_basefilename_initialdata(); }
    public String get_SuggestedSaveFileNameFromDir(String savedir) { return savedir + File.separator + get_manager_basefilename_withdate(); }

    public String get_manager_absPreviouslyAlarmedGuidListFilename() { return get_manager_appfiledir() + File.separator + get_manager_basename() + "_palarms" + get_manager_datafileextension(); }


    public EPageFragment get_pagefragment() { return pageFragment; }
    public Class get_alarmReceiverClass() { return alarmReceiverClass; }

    public String get_rstring(int r) { return get_resources().getString(r); }
    public boolean get_rbool(int r) { return get_resources().getBoolean(r); }
    public int get_rint(int r) { return get_resources().getInteger(r); }
    public String[] get_rstringarray(int r) { return get_resources().getStringArray(r); }
    public int get_codybonesFileVersion()
    {
        return get_resources().getInteger(R.integer.codybonesFileVersion);
    }

    ETimerManager get_timermanager() { return timermanager; }

    public Resources get_resources()
    {
        return get_context().getResources();
    }

    public boolean has_activity()
    {
        return (parent_activity != null);
    }
    public boolean has_pagefragment()
    {
        return (pageFragment != null);
    }


    // -------------------------------------------
    // init

    // calling convention should always be: (parent_activity, alarmreceiver, android context, storagefilename)
    public void init(Bundle savedInstanceState, String _label, CodyBonesActivity _parent_activity, Class _alarmReceiverClass, Context _context, String _manager_basename, boolean _is_mainapp_vs_widget)
    {
        // Half the limit: 50000 / 2 = 25000.
        int DEF_UserLog_FileSizeLimit_shrinkTo = (int)(DEF_UserLog_FileSizeLimit/2) ; // we shrink the file relatively aggressively in order to save on number of writes

        label = _label;
        parent_activity = _parent_activity;
        parent_context= _context;
        alarmReceiverClass = _alarmReceiverClass;
        set_manager_basename(_manager_basename);
        // Only the main app gets a user log. Elsewhere userlog stays null, and every use checks
        // for that.
        if (_is_mainapp_vs_widget)
        {
            // No saved bundle means a fresh start, not a recreation after rotation or process
            // death.
            boolean lisFreshStart = (savedInstanceState == null);
            userlog = new EmUserLog(label + " " + get_manager_basename(), parent_activity, get_userlog_filename(), DEF_UserLog_FileSizeLimit, DEF_UserLog_FileSizeLimit_shrinkTo, get_report_email(), lisFreshStart);
        }

        flag_dosavedata = true;
        dirty_structure = true;
        dirty_data = true;
        // This is overwritten with the parameter by set_isMainAppVsWidget below.
        isMainAppVsWidget = true;
        timermanager = new ETimerManager(this);
        visualtheme_current = "";
        visualtheme_previous = "";

        notificationtext = "";
        autosync_lastfiledate = 0;

        prefhelper = makePreferenceHelper();
        // The preference helper must exist before anything reads options, including the rest of
        // this method.
        prefhelper.init(get_context());

        // The manager starts paused, so the first unpause from onStart counts as a real change and
        // does the resume work.
        isapppaused = true;
        appisreadyfordisplay = false;

        set_isMainAppVsWidget(_is_mainapp_vs_widget);

        // filesighash is later handed to the sync helper's constructor, so it is only cleared and
        // refilled after this, never replaced.
        filesighash = new HashMap<String, String>();
        userDataHash_int = new HashMap<String, Integer>();
        userDataHash_string = new HashMap<String, String>();

        // Runs last because the save callback uses the fully set up manager.
        setup_dirtySaveDelayer();
    }

    // END INIT
    // -------------------------------------------

    // -------------------------------------------
    // basic helper stuff

    public void showToast(final String message)
    {
        Toast.makeText(get_context(), message, Toast.LENGTH_LONG).show();
    }


    public static void showToastStatic(Activity _context, String message)
    {
        Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
    }

    // posts the toast to the ui thread of the activity
    public void showToastOnUiThread(final String message)
    {
        // Needs an activity, unlike showToast.
        get_activity().runOnUiThread(new Runnable() { public void run() { Toast.makeText(get_context(), message, Toast.LENGTH_LONG).show();  } });
    }


    public static void logMessage(String message)
    {
        String classname = "codybones";
        message = "LOG MESSAGE: " + message;
        Log.e(classname, message);
    }

    public static void logTrace(String message)
    {
    }

    public static void logTrace2(String message)
    {
    }

    public static void logDebug(String message)
    {
        String classname = "codybones";
        message = "DEBUG: " + message;
        Log.d(classname, message);
    }

    public static void logError(String message)
    {
        String classname = "codybones";
        message = "ERROR MESSAGE: " + message;
        Log.e(classname, message);
    }


    public CodyBonesActivity get_activity() { return parent_activity; }
    public Context get_context() { return parent_context; }
    public Context get_application_context() { return get_activity().getApplicationContext(); }

    public Class get_WidgetProviderClass()
    {
        return widgetProviderClass;
    }

    public void set_prefFileName(String pfn)
    {
        prefhelper.set_prefFileName(pfn);
    }

    public CodyBonesPreferenceHelper get_prefhelper() { return prefhelper; }


    public void set_isMainAppVsWidget(boolean newvis)
    {
        isMainAppVsWidget = newvis;
    }

    public boolean get_isMainAppVsWidget()
    {
        return isMainAppVsWidget;
    }

    /**
     * Read-only simply means not the main app.
     */
    public boolean get_isReadOnly()
    {
        return (isMainAppVsWidget == false); // for now, we rely on the definition of the main app as the only one that "needs" editing abilities.
    }

    public boolean get_debugbuild() {  return false; } // this is only used for debug purposes


    public static String normalizeTagstring(String origtagstring)
    {
        // tags are compared in lowercase
        return origtagstring.toLowerCase();
    }

    /**
     * For example, "hello  WORLD" becomes "Hello  World". Runs of spaces are kept as they are.
     */
    public static String normalizeLabel(String origstr)
    {
        // make first letter after each space be uppercase, the rest lowercase
        boolean shouldcap = true;
        StringBuilder ret = new StringBuilder();
        for (char ch : origstr.toCharArray())
        {
            char retch = ch;

            // isSpaceChar covers Unicode space separators but not tab or newline, so a letter
            // after a tab is lowercased.
            if (Character.isSpaceChar(ch))
            {
                shouldcap = true;
            }
            else
            {
                if (shouldcap)
                {
                    // This uses title case rather than upper case, which differs for a few
                    // combined letters.
                    retch = Character.toTitleCase(retch);
                    shouldcap = false;
                }
                else
                {
                    retch = Character.toLowerCase(retch);
                }
            }

            ret.append(retch);
        }

        return ret.toString();
    }

    // -------------------------------------------
    // manager encounters sync mode or other option changes
    public int cachePreferences()
    {
        String oldSyncMode = prefhelper.get_option_syncmode();
        Boolean oldEnableAutosync = prefhelper.get_option_enable_autosync();
        Boolean oldAutosyncDisableBattery = prefhelper.get_option_autosync_disable_battery();
        Boolean oldAutosyncDisableNonwifi = prefhelper.get_option_autosync_disable_nonwifi();

        int ret = cachePreferencesInnerLoad();


        // now, determine if the sync mode is different, and act accordingly. this is pretty strong - where we will restart synchelper.
        if ((oldSyncMode.equals(prefhelper.get_option_syncmode()) == false)
                || (oldEnableAutosync != prefhelper.get_option_enable_autosync())
                || (oldAutosyncDisableBattery != prefhelper.get_option_autosync_disable_battery())
                || (oldAutosyncDisableNonwifi !=  prefhelper.get_option_autosync_disable_nonwifi())
                )
        {
            syncModeOrOptionChanges_Major();
            ret = DEF_ChangeCheckResponse_MajorRebuild;
        }
        else
        {
            // only do this minor rebuild if appropriate
            if (get_appisreadyfordisplay()) {
                // A minor refresh happens only once the app is displayed and an existing helper is
                // not ready yet.
                if ((synchelper != null) && (synchelper.get_isready() == false)) {
                    syncModeOrOptionChanges_Minor();
                }
            }
        }

        cachePreferences_Other();

        // Receivers are reconsidered on every call, because the autosync options may have changed.
        resetupSyncConnectivityReceivers();


        return ret;
    }

    public void cachePreferences_Other()
    {

    }

    // override in subclases that need it.
    public int cachePreferencesInnerLoad()
    {
        int retchangecheck = DEF_ChangeCheckResponse_NoChange;
        prefhelper.loadFromPreferences();
        return retchangecheck;
    }

    // we do a major rebuild when the syncmode itself changes - and we want to make the sync helper from scratch. otherwise, we do a minor rebuild of the existing one!
    public void syncModeOrOptionChanges_Major()
    {
        setupSyncHelperFromPreferences(); // just tear everything down and rebuild it
    }

    // NOTE: we REQUIRE that synchelper has already been created.
    public void syncModeOrOptionChanges_Minor()
    {
        synchelper.onPreferenceChanges();
    }
    // END manager encounters sync mode or other option changes
    // -------------------------------------------


    // -------------------------------------------
    // ON INITIAL STARTUP (program init and initial data load) PATH:
    public void enforceInitialPreferences()
    {
        // force an update based on all the cached preferences, since we are enforcing them from scratch
        updateStuffAfterPreferencesUpdateCheckNeedsRebuild(); // if it says to rebuild, just ignore!
        update_visualtheme();
    }
    // END ON INITIAL STARTUP PATH
    // -------------------------------------------


    // -------------------------------------------
    // ON PREFERENCES CHANGING PATH:

    public boolean refreshAfterPreferenceChange(boolean force_refresh_display)
    {
        // this function should be called by the preferencefragment whenever the preferences are possibly changed.
        // reload preferences (i.e. update our internal cached values)
        int restartneeds = cachePreferences();

        // inform mainactivity that data has (may have) changed. right now we expect it is always altered.
        set_dirty_all("refreshAfterPreferenceChange", true);

        int needrebuild = updateStuffAfterPreferencesUpdateCheckNeedsRebuild();
        if (!force_refresh_display)
        {
            // The more severe of the two results wins. For example, cachePreferences reporting 2
            // and the update check reporting 0 gives 2, which forces a refresh.
            int needsrefresh = (needrebuild > restartneeds ? needrebuild : restartneeds);
            if (needsrefresh == DEF_ChangeCheckResponse_NoChange) {
                force_refresh_display = false;
            } else {
                force_refresh_display = true;
            }
        }

        // ask the pagefragment to update itself now that the preferences have changed.
        if (has_pagefragment()) {
            get_pagefragment().refreshAfterPreferenceChange(force_refresh_display);
        }

        // change the theme if it is appropriate
        update_visualtheme();

        refreshAfterPreferenceChange_Other();


        get_dirty_any();
        saveStateIfDirty(null);



        // the option for keep screen awake changes here
        updateKeepScreenAwakePreference();

        return force_refresh_display;
    }

    public void refreshAfterPreferenceChange_Other()
    {

    }
    // END refresh after prefernece change
    // -------------------------------------------


    // -------------------------------------------
    // BASIC COMPONENT HANDLER CALLS UP (E.G. CALLED BY DATA OBJECTS THAT CHANGE DATA)
    public void set_manager_basename(String nbasename)
    {
        manager_basename = nbasename;
        // The initial-data basename is derived here, so it must be set again whenever the basename
        // changes.
        manager_basename_initialdata = manager_basename + get_rstring(R.string.fileSuffix_initialdata);
    }


    public void set_flag_dosavedata(boolean newval)
    {
        flag_dosavedata = newval;
    }

    public boolean get_flag_dosavedata()
    {
        return flag_dosavedata; // this is used to indicate whether we can safely write contents
    }


    public void set_alarmReceiverClass(Class _alarmReceiverClass)
    {
        alarmReceiverClass = _alarmReceiverClass;
    }


    // HANDY UTILS:

    public void set_pageFragment(EPageFragment _pageFragment)
    {
        pageFragment = _pageFragment;
    }
    public void set_WidgetProviderClass(Class _widgetProviderClass)
    {
        widgetProviderClass = _widgetProviderClass;
    }


    // set by string
    void set_WidgetProviderClassByName(String widgetclassname)
    {
        set_WidgetProviderClass(ETimerManager.findClassByName(widgetclassname));
    }

    public String get_lastLoadedDatafile_Name() { return lastLoadedDatafile_Name; }
    public Class get_MainActivityClass() { return get_activity().getClass(); }

    // -----------------------------------------------------------------------------------------------------------------------------
    // encapsulated globals of sorts, either for convenience, or for things that differ between platforms etc.

    public boolean get_dirty_any()
    {
        boolean ret = (dirty_structure || dirty_data);
        return ret;
    }

    public long get_autosync_lastfiledate() { return autosync_lastfiledate; }
    public void set_autosync_lastfiledate(long lval) { autosync_lastfiledate = lval;}

    public boolean get_appisreadyfordisplay() { return appisreadyfordisplay;  }
    public void set_appisreadyfordisplay(boolean lval) { appisreadyfordisplay = lval; }

    public String get_label()
    {
        // right now is mainly used just for logging
        return label + ": " + this.toString(); // this gives some debug info about this instance
    }

    String get_report_email()
    {
        String ret = get_rstring(R.string.program_report_email);
        return ret;
    }

    // END basic handlers
    // -----------------------------------------------------------------------------------------------------------------------------


    // -------------------------------------------
    // HANDLING SAVING/LOADING DATA FOR THE PAGE (E.G. CALLED BY ACTIVITY/FRAGMENT)

    public void doneUnbundle()
    {
    }


    // --------------------------
    // BUNDLING STATE (mainly used in android)

    public boolean saveToBundle(Bundle outState)
    {
        // by default we disable the persistance
        logMessage("Ignoring standard saveToBundle");
        return true;
    }

    public boolean loadFromBundle(Bundle savedInstanceState)
    {
        logMessage("loading in standard loadFromBundle");
        loadLastSettings();
        if (null != savedInstanceState)
        {
            // load state from bundle -- important that this happens after standard load --- it overrides some stuff
            onRestoreInstanceState(savedInstanceState);
        }
        else
        {
            // Without a bundle, the subclass may restore its own persistent state instead.
            loadInstanceState_Persistant();
        }
        return true;
    }

    // END BUNDLING STATE
    // --------------------------

    public boolean loadLastSettings()
    {
        // load from the default file, or create initial data if there is none
        boolean retloaded = loadDataFromDefaultFile(false);
        if (!retloaded)
        {
            createInitialDataNoPreviousFound();
        }

        return retloaded;
    }

    public boolean createInitialDataNoPreviousFound()
    {
        // when nothing has been loaded before, so we have to make our own data state from the initial data asset
        try
        {
            // Passing true makes a missing asset return false instead of throwing.
            boolean retload = loadDataFromAssetPath(get_manager_assetfilepath_initialdata(), true, false); // a missing asset just returns false
            logMessage("Codybones: return from load data from asset.");

            // Marked dirty so the first save writes this initial data to the default file.
            set_dirty_all("createInitialDataNoPreviousFound",true);
            return retload;
        }
        catch (Exception ex)
        {
            showToast(ex.toString());
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }


    public void saveStateIfDirty(Bundle outState)
    {
        // call this when you want to possibly save state - this function handles checking for dirty and calling the actual function
        logMessage("In emanager - saveState");
        // With saving disabled, for example after a failed load, or in a read-only manager,
        // nothing is written, not even persistent instance state.
        if (!get_flag_dosavedata()) { return; }
        if (get_isReadOnly()) { return; }

        saveInstanceState_Persistant();
        saveDataToDefaultFile_ifDirty();
    }

    public void restoreState(Bundle savedInstanceState)
    {
        // you must ensure that settings are loaded in from previous preferences before you call this!
        logMessage("In emanager - restoreState");
        loadFromBundle(savedInstanceState);
    }

    public void saveInstanceState_Persistant()
    {
        // by default we dont do anything here
    }

    public void loadInstanceState_Persistant()
    {
        // by default we dont do anything here
    }


    // --------------------------
    // CORE BUNDLING of directly store-able data

    public void onSaveInstanceState(Bundle outState)
    {
        // Keys and types must match the reads in onRestoreInstanceState.
        outState.putString(get_rstring(R.string.serializeVarName_notificationtext), notificationtext);
        outState.putBoolean(get_rstring(R.string.serializeVarName_secretAdminMode), secretAdminMode);

        outState.putLong(get_rstring(R.string.serializeVarName_autosync_lastfiledate), autosync_lastfiledate);


        outState.putLong(get_rstring(R.string.serializeVarName_lastDefaultFileSaveDate), lastDefaultFileSaveDate);
        outState.putLong(get_rstring(R.string.serializeVarName_lastDefaultFileExportDate), lastDefaultFileExportDate);

        onSaveInstanceState_Other(outState);

        saveInstanceState_Persistant();
    }

    public void onSaveInstanceState_Other(Bundle outState)
    {
        // for subclasses to override
    }


    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        notificationtext = savedInstanceState.getString(get_rstring(R.string.serializeVarName_notificationtext));
        secretAdminMode = savedInstanceState.getBoolean(get_rstring(R.string.serializeVarName_secretAdminMode));
        autosync_lastfiledate = savedInstanceState.getLong(get_rstring(R.string.serializeVarName_autosync_lastfiledate));


        lastDefaultFileSaveDate = savedInstanceState.getLong(get_rstring(R.string.serializeVarName_lastDefaultFileSaveDate));
        lastDefaultFileExportDate = savedInstanceState.getLong(get_rstring(R.string.serializeVarName_lastDefaultFileExportDate));


        onRestoreInstanceState_Other(savedInstanceState);

        // After a restore, the page and the notification area are brought in line with the
        // restored values.
        informFrontPanelOfRestoredState();

    }


    public void onRestoreInstanceState_Other(Bundle savedInstanceState)
    {
        // for subclasses to override
    }


    public void informFrontPanelOfRestoredState()
    {
        if (has_pagefragment())
        {
            get_pagefragment().informAboutRestoredState(); // let pageFragment know the restored state has been set
        }

        hideShowNotificationArea();
    }
    // END BUNDLING

    // END HANDLING SAVING/LOADING DATA FOR THE PAGE
    // -------------------------------------------


    // --------------------------
    // lifecycle handling

    public void onStart()
    {
        logMessage("In emanager - onStart");
        appPauseStateChanges(false, false);
        adjustDisplayBasedOnMode(); // useful for menu
    }

    public void onPause()
    {
        // the app might be killed directly after the call to onPause, so the pause handler does the needed saving
        logMessage("In emanager - onPause");
        appPauseStateChanges(true, false);
    }

    public void onResume()
    {
        logMessage("In emanager - onResume");

        if (appPauseStateChanges(false, false))
        {
            // we should also make sure we do an update here....
            forceVisibleViewsRefreshData();
        }

        // Alarm notifications still shown are cleared whenever the app resumes.
        cancelAllAndroidAlarmNotifications(get_context());

        // This is set before synchelper.init(), so a helper rebuilt later initializes at once
        // instead of waiting for the next resume.
        set_appisreadyfordisplay(true);

        if (synchelper != null) { synchelper.init(); }
    }



    public void onStop()
    {
        logMessage("In emanager - onStop");
        appPauseStateChanges(true, true);
    }

    public void OnMaybeUnPause()
    {
        logMessage("In emanager - OnMaybeUnPause");
    }
    // --------------------------


    public void OnCreateFinishes()
    {
        logMessage("In emanager - OnCreateFinishes");

        doneUnbundle();
    }


    // -------------------------------------------
    // ABSTRACTED SAVING, LOADING, B/U, DATABASE etc etc

    // ----------------------------
    // SECTION: load/save to default location

    public void update_lastDefaultFileExportDate()
    {
        // set date to current date
        lastDefaultFileExportDate = ETimerManager.get_nowtime();
    }

    public void update_lastSaveDefaultDatafile_Date()
    {
        // set date to current date
        lastDefaultFileSaveDate = ETimerManager.get_nowtime();
    }

    public boolean saveDataToDefaultFile()
    {
        // use the default filename to dump data to

        String filename = get_manager_absfilename();

        // This must be read before saveDataToFile, because a successful save goes on to clear the
        // dirty flags.
        boolean wasdirty = get_dirty_any(); // for sync purposes, we want to know whether the data was dirty before this save
        boolean ret = saveDataToFile(filename);

        // Only a successful write updates the save date, may trigger an autosync export and clears
        // the dirty flags.
        if (ret) {
            update_lastSaveDefaultDatafile_Date();
            if ((synchelper != null) && (calc_enable_autosync())) {
                synchelper.autoSyncExportOnFileChange(filename, wasdirty);
            }

           // Clears both dirty flags, so get_dirty_any() stays false after a successful save until
           // the next edit.
           updateAfterDefaultFileLoadOrSave();

            if (get_manager_absfilename() != get_manager_absfilename_old())
            {
                // this seems like a good time to remove the old file...
                String oldfilename = get_manager_absfilename_old();

                // Once data is saved under the current name, any file under the old name is
                // removed.
                if (doesFileExist(oldfilename))
                {
                    File ff = new File(get_manager_absfilename_old());
                    ff.delete();
                }
            }

        }
        return ret;
    }


    public boolean loadDataFromDefaultFile(boolean allow_rebuild_menu)
    {
        // reverts to loading data from our default datafile
        boolean ret = false;
        try {
            // The current file name is tried first, then the older fixed name. A missing file just
            // gives false.
            ret = loadDataFromFile(get_manager_absfilename(), true, allow_rebuild_menu, false, null);
            if (ret == false)
            {
                // try to revert to the old filename if possible
                ret = loadDataFromFile(get_manager_absfilename_old(), true,  allow_rebuild_menu, false, null);
                if (ret)
                {
                    updateAfterDefaultFileLoadOrSave();
                }
            }
        } catch (Exception e) {
            // a missing file just returns false here, since we pass true for returnFalseIfFileDoesntExist
            showToast("Error loading file: " + e.toString());
            set_flag_dosavedata(false); // nothing may be saved over the file we could not read
        }


        return ret;
    }


    // --------------------------
    // CORE core handlers:

    public boolean saveDataToFile(String absfilename)
    {
        // saves data to a general file
        // works like this:
        //   - write to .tmp
        //   - if any problems, halt here and report the error; the .tmp is deleted afterwards
        //   - if succesful, then
        //       - delete .bak if it exists
        //       - delete actual file
        //       - rename .tmp to the actual file
        String tmpfile = absfilename + get_rstring(R.string.fileExtension_tmp);
        String bakfile = absfilename + get_rstring(R.string.fileExtension_bak);

        File fnewtmp = new File(tmpfile);
        File fexistingbak = new File(bakfile);
        File fexisting = new File(absfilename);

        String lastError_Detail = "";
        boolean ret = false;
        FileOutputStream os = null;
        try
        {
            // A .tmp left over from an earlier failed save is removed first.
            if (fnewtmp.exists()) { fnewtmp.delete(); }




            os = new FileOutputStream(tmpfile);
            boolean retSaveNewTmpOkay = saveDataToStream(os);

            if (!retSaveNewTmpOkay)
            {
                lastError_Detail = "Returned from saveDataToStream false.";
            }
            else
            {
                os.close(); // close before rename!
                os = null; // so we don't double close in the finally statement.

                // An empty result counts as a failure, and the existing file is left untouched.
                if (fnewtmp.length() <= 0)
                {
                    retSaveNewTmpOkay = false;
                    lastError_Detail = "Written file was empty.";
                }


                if (retSaveNewTmpOkay)
                {
                    // good. we saved to tmp. now do the safe file wrangling

                    // first, delete the existing bak if needed
                    if (fexistingbak.exists())
                    {
                        // we dont complain if the delete command fails
                        fexistingbak.delete();
                    }

                    // File.renameTo does not replace an existing target on every platform, so the
                    // target is deleted first. The result of delete is ignored.
                    fexisting.delete();

                    if (fnewtmp.renameTo(fexisting) == false)
                    {
                        retSaveNewTmpOkay = false;
                        lastError_Detail = "Rename from '" + tmpfile + "' failed.";
                    }
                }
            }

            ret = retSaveNewTmpOkay;


            if (ret == false)
            {
                // show our error messages
                showToast("ERROR: Failed to save data to file '" + absfilename + "' (" + lastError_Detail + ").");
            }
        }
        catch (FileNotFoundException ex)
        {
            // A missing directory or a denied permission ends here: a toast is shown and false is
            // returned without rethrowing.
            showToast("ERROR: Failed to save data file -- probably do not have permission to save files to target directory (" + absfilename + ").");
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            showToast("ERROR: Failed to save data to file '" + absfilename + "': (" + ex.toString() + ").");
            // Any other failure is rethrown unchecked after the finally block has cleaned up.
            throw new RuntimeException(ex);
        }
        finally
        {

            // just clean up the temp file here if it exists for some reason...
            if (fnewtmp.exists())
            {
                fnewtmp.delete();
            }

            // just a check in case we still have the stream open
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }


        // Widgets are told to refresh after every successful write, exports included.
        if (ret)
        {
            sendNotifyWidgetsToRefresh(); // tell widgets to update after we write successfully
        }

        return ret;
    }



    // loadflags:
    //  boolean returnFalseIfFileDoesntExist - if false, a missing file throws; if true, we just return false.
    //  boolean isForImport - so we know not to overwrite our current file name.
    //  boolean updateonly - passed on to the stream loader.
    public boolean loadDataFromFile(String absfilename, boolean returnFalseIfFileDoesntExist, boolean isForImport, boolean updateonly, EmImportResultSummary import_summary) throws Exception
    {
        // import_summary is an optional way to store a summary of changes that can later be consulted for user results etc
        if (!doesFileExist(absfilename))
        {
            // returnFalseIfFileDoesntExist decides whether a missing file throws or just returns
            // false.
            if (!returnFalseIfFileDoesntExist)
            {
                throw new Exception("codybones exception: File '" + absfilename + "' does not exist.");
            }
            return false;
        }

        FileInputStream fis = null;
        boolean ret = false;
        try {
            fis = new FileInputStream(absfilename);
            ret = loadDataFromStream(fis, isForImport, updateonly, import_summary);
        } catch (FileNotFoundException ex) {
            if (!returnFalseIfFileDoesntExist) { throw new RuntimeException(ex); }
            ret = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            showToast(ex.toString());
            throw new RuntimeException(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (ret)
        {
            // Imports do not replace the tracked file, so the widget change check keeps watching
            // the file that was loaded normally.
            if (!isForImport)
            {
                setLastLoadedFileInfo(absfilename);
            }
        }

        return ret;
    }

    // load from the given asset path
    public boolean loadDataFromAssetPath(String assetpath, boolean returnFalseIfFileDoesntExist, boolean isForImport) throws Exception
    {
        InputStream is = null;
        boolean ret = false;
        try {
            is = get_context().getAssets().open(assetpath);

            ret = loadDataFromStream(is, isForImport, false, null);
        } catch (IOException ex) {
            if (!returnFalseIfFileDoesntExist) {
                throw new RuntimeException(ex);
            }
            ret = false;
        } catch (Exception ex) {
            showToast(ex.toString());
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }


    public boolean doesFileExist(String absfilename)
    {
        File fileinfo = new File(absfilename);
        return fileinfo.exists();
    }


    // -------------------------------------------
    // SAVING TO STREAM STUFF
    public boolean saveDataToStream(OutputStream outputStream) throws Exception
    {
        // thin helper function that locks saveload operations through the lifetime of the actual stream save
        synchronized (get_saveloadSynchronizationObject())
        {
            return saveDataToStream_syncd(outputStream);
        }
    }

    public void registerGBuilderStreamAdapters(GsonBuilder gb)
    {
        // this should be kept parallel with the loading version
    }


    /**
     * Overriding this changes the lock for all three paths at once.
     */
    public Object get_saveloadSynchronizationObject()
    {
        // right now, we synchronize on the entire entrymanager
        return this;
    }

    public boolean saveDataToStream_syncd(OutputStream outputStream) throws Exception
    {
        boolean ret = true;

        // The writer uses the platform default charset, as does the reader in
        // loadDataFromStream_syncd, so the two must stay in step.
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);

        // gson stuff
        GsonBuilder gb = new GsonBuilder();
        gb.setPrettyPrinting();
        registerGBuilderStreamAdapters(gb);

        final Gson gson = gb.create();

        // Keys come from string resources. Renaming one changes the file format, and files written
        // earlier will no longer supply that value.
        JsonObject topobj = new JsonObject();

        // file version (codybones owned meta info)
        topobj.addProperty(get_rstring(R.string.serializeVarName_codyBonesFileVersion), get_codybonesFileVersion());

        topobj.addProperty(get_rstring(R.string.serializeVarName_autosync_lastfiledate), autosync_lastfiledate);


        // The write time is stored on every save. The loader looks it up but does not use it.
        topobj.addProperty(get_rstring(R.string.serializeVarName_writedate), ETimerManager.get_nowtime());

        topobj.addProperty(get_rstring(R.string.serializeVarName_devicename), get_devicename_nice()); // write out a nice devicename for this device so we can know where things came from



        logMessage("Saved autosync_lastfiledate to file: " + Long.toString(autosync_lastfiledate));



        // The subclass hook runs before the processed-file hash, notification text and history log
        // are added, and before the app hook.
        saveDataToStream_syncd_Other(outputStream, gson, topobj);


        JsonElement jele = syncProcessedFileHash_buildJsonElementForSave();
        topobj.add(get_rstring(R.string.serializeVarName_synchelper_processedFileHash), jele);
        topobj.addProperty(get_rstring(R.string.serializeVarName_notificationtext), this.notificationtext);
        topobj.addProperty(get_rstring(R.string.serializeVarName_historyLog), this.historyLog);


        saveDataToStream_syncd_AppAddToJson(topobj);

        // the main dump of the file
        gson.toJson(topobj, JsonObject.class, writer);


        writer.flush();
        // Closing the writer also closes the stream passed in, so callers must not write to it
        // afterwards.
        writer.close();


        return ret;
    }

    public boolean saveDataToStream_syncd_Other(OutputStream outputStream, final Gson gson, JsonObject topobj) throws Exception
    {
        // this can be used by subclasses to add to the topobj, or do other stuff
        return true;
    }


    public boolean saveDataToStream_syncd_AppAddToJson(JsonObject topobj) throws Exception
    {
        // this is for app subclasses to modify the save file

        return true;
    }

    // END SAVING TO STREAM STUFF
    // -------------------------------------------




    public boolean loadDataFromStream(InputStream inputStream, boolean isForImport, boolean updateonly, EmImportResultSummary import_summary) throws Exception
    {
        // thin helper function that locks saveload operations through the lifetime of the actual stream load
        synchronized (get_saveloadSynchronizationObject())
        {
            return loadDataFromStream_syncd(inputStream, isForImport, updateonly, import_summary);
        }
    }

    public void clearInternalDataBeforeLoad()
    {
        // this can be called by the app to wipe stuff out before reloading (not during imports!)
    }


    public boolean loadDataFromStream_syncd(InputStream inputStream, boolean isForImport, boolean updateonly, EmImportResultSummary import_summary) throws Exception
    {
        boolean ret = true;


        // An import merges into the existing data, so only a normal load clears first.
        if (!isForImport)
        {
            // a normal (non-import) load starts fresh
            clearInternalDataBeforeLoad();
        }

        InputStreamReader isr = new InputStreamReader(inputStream);

        // gson stuff
        GsonBuilder gb = new GsonBuilder();
        gb.setPrettyPrinting();

        final Gson gson = gb.create();

        // the main load of the file
        JsonObject topobj = gson.fromJson(isr, JsonObject.class);

        // Gson returns null for an empty stream, so an empty file throws here instead of loading
        // nothing.
        if (topobj == null) { throw new Exception("codybones exception: jsonObject not found at root."); }

        JsonElement jele = null;
        int codyBonesFileVersion = 0;


        // codybones fileversion
        jele = topobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_codyBonesFileVersion));
        // A file without a version number is read as version 0.
        if (jele != null) { codyBonesFileVersion = jele.getAsInt(); }

        // the writedate is looked up but not used
        jele = topobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_writedate));

        if (import_summary != null)
        {
            jele = topobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_devicename));
            if (jele != null) { import_summary.set_sourcehint(jele.getAsString()); }
        }

        // Only a normal load takes the autosync date from the file. An import keeps the current
        // one.
        if (!isForImport) {
            jele = topobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_autosync_lastfiledate));
            if (jele != null) { set_autosync_lastfiledate(jele.getAsLong()); logMessage("LOADED autosync_lastfiledate from file: " + Long.toString(get_autosync_lastfiledate())); }
        }


        // The subclass hook sees the base metadata already set. It runs before the processed-file
        // hash and the app hook.
        loadDataFromStream_syncd_Other(inputStream, isForImport, updateonly, import_summary, codyBonesFileVersion, topobj);

        // The processed-file hash is read only from version 6 files onward. Older or versionless
        // files leave the current map as it was.
        if ((!isForImport) && (codyBonesFileVersion >= 6))
        {
            try
            {
                JsonObject jele2 = topobj.getAsJsonObject(get_rstring(R.string.serializeVarName_synchelper_processedFileHash));
                boolean retload = syncProcessedFileHash_loadFromJsonElement(jele2);
                if (!retload)
                {
                    logError("failed to parse serializeVarName_synchelper_processedFileHash.");
                }
            }
            catch (Exception ex) { logError("couldnt read json serializeVarName_synchelper_processedFileHash: " + ex.toString()); }
        }


        loadDataFromStream_syncd_AppGetFromJson(topobj, isForImport);


        if (!isForImport)
        {
            jele = topobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_notificationtext));
            if (jele != null) { notificationtext = jele.getAsString(); }

        }


        // Unlike the values above, the history log is taken from imported files as well.
        jele = topobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_historyLog));
        if (jele != null) { historyLog = jele.getAsString(); }

        // Closing the reader closes the caller's stream too, and the callers close it again in
        // their finally blocks.
        isr.close();


        // hide the notification area if it has no text
        hideShowNotificationArea();


        return ret;
    }



    public boolean loadDataFromStream_syncd_AppGetFromJson(JsonObject topobj, Boolean isForImport) throws Exception
    {
        // this is called at the end of load data from stream. this is to support app-specific load information
        return true;
    }

    public boolean loadDataFromStream_syncd_Other(InputStream inputStream, boolean isForImport, boolean updateonly, EmImportResultSummary import_summary, int codyBonesFileVersion, JsonObject topobj) throws Exception
    {
        // this is called at the proper portion of loadDataFromStream_syncd, for subclasses to load their objects

        return true;

    }


    public boolean doDeleteDataFiles()
    {
        // deletes the file!
        String filename = get_manager_absfilename();

        File f = new File(filename);
        boolean retok = f.delete();

        // clear the data regardless...
        clearData();


        return retok;
    }


    public void clearData()
    {
        timermanager.clearData();
    }



    /////////////////////////////////////////////////////////////////////
    // interface helper
    public void confirmThenAct(String confirmTitle, String confirmMessage, DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick)
    {
        confirmThenActStatic(get_activity(), confirmTitle, confirmMessage, okClick, cancelClick);
    }


    public static void confirmThenActStatic(Activity atype, String confirmTitle, String confirmMessage, DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(atype);

        // Setting Dialog Title
        alertDialog.setTitle(confirmTitle);

        // Setting Dialog Message
        alertDialog.setMessage(confirmMessage);

        // Setting Icon to Dialog
        alertDialog.setIcon(android.R.drawable.ic_menu_info_details);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(atype.getResources().getString(R.string.buttonYes), okClick);

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(atype.getResources().getString(R.string.buttonNo), cancelClick);

        // Showing Alert Message
        AlertDialog alertDialogShown = alertDialog.create();
        // Touching outside does not dismiss the dialog, so a stray tap never acts as yes or no.
        alertDialogShown.setCanceledOnTouchOutside(false);
        alertDialogShown.show();
    }

    /////////////////////////////////////////////////////////////////////
    // interface helper
    public void showSimpleDialog(String confirmTitle, String confirmMessage)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(get_activity());

        // Setting Dialog Title
        alertDialog.setTitle(confirmTitle);

        // Setting Dialog Message
        alertDialog.setMessage(confirmMessage);

        // Setting Icon to Dialog
        alertDialog.setIcon(android.R.drawable.ic_menu_info_details);

        // Setting Positive "Ok" Button
        alertDialog.setPositiveButton(get_activity().getResources().getString(R.string.buttonOk), null);

        // Showing Alert Message
        AlertDialog alertDialogShown = alertDialog.create();
        // Unlike the confirm dialog, a touch outside dismisses this one.
        alertDialogShown.setCanceledOnTouchOutside(true);
        alertDialogShown.show();
    }

    public void recreateRestartActivity(boolean goNow)
    {
        if (has_activity())
        {
            get_activity().recreateRestartActivity(goNow);
        }
    }

    public void adjustDisplayBasedOnMode()
    {
        // The menu is rebuilt because sync state may have changed its headers.
        forceRebuildMenu(); // sync possibly changed so headers change.
        appSpecificDisplayRefresh();
    }

    public void appSpecificDisplayRefresh()
    {

    }

    public void forceRebuildMenu()
    {
        if (has_activity())
        {
            get_activity().forceRebuildMenu();
        }
    }


    public void update_visualtheme()
    {
        visualtheme_current = prefhelper.get_option_visualtheme();

        // Does nothing while the theme is unchanged.
        if (visualtheme_current.equals(visualtheme_previous)) { return; }

        if (has_activity())
        {
            setVisualThemeForActivity(get_activity(), true);

            // a changed theme (not the initial setting) needs the activity to be recreated
            if ((visualtheme_previous.equals("") == false) && (visualtheme_previous.equals(visualtheme_current) == false))
            {
                get_activity().recreateRestartActivity(true);
            }
        }

        visualtheme_previous = visualtheme_current;

    }

    public void addThemeResourceIdToIntent(Intent intent)
    {
        intent.putExtra("themeResourceId", getCurrentThemeResourceId()); // allows us to alter the current theme for the intended activity creation
    }

    public static void setThemeForActivityFromIntent(Activity activity, Intent intent)
    {
        // get the theme resource id from the intent
        if (intent.getExtras().containsKey("themeResourceId"))
        {
            activity.setTheme(intent.getExtras().getInt("themeResourceId"));
        }
    }

    public int setVisualThemeForActivity(Activity activity, boolean alsoSetForApp)
    {
        return setVisualThemeForActivityFromString(activity, visualtheme_current, alsoSetForApp);
    }

    public int getCurrentThemeResourceId()
    {
        return getCurrentThemeResourceIdFromString(visualtheme_current);
    }

    public static int setVisualThemeForActivityFromString(Activity activity, String visthemestring, boolean alsoSetForApp)
    {
        int styleid = getCurrentThemeResourceIdFromString(visthemestring);

        activity.setTheme(styleid);
        if (alsoSetForApp)
        {
            activity.getApplication().setTheme(styleid);
        }

        logMessage("Setting visual theme resource id to " + Integer.toString(styleid) + " app? " +  Boolean.toString(alsoSetForApp));

        return styleid;
    }

    public static int getCurrentThemeResourceIdFromString(String visthemestring)
    {
        // Any unknown string, including "", gives the light theme.
        int styleid = R.style.cbThemeHoloLight;

        if (visthemestring.equals("light")) { styleid = R.style.cbThemeHoloLight; }
        else if (visthemestring.equals("dark")) { styleid = R.style.cbThemeHoloDark; }

        return styleid;
    }



    public void preMainViewSetup()
    {
        cachePreferences();

        enforceInitialPreferences();
    }

    public void postMainPageSetup()
    {
        cacheActivityReferences();
    }

    protected void cacheActivityReferences()
    {
        if (has_activity())
        {
            // Without an activity the fragment reference is cleared, and all notification-area
            // calls then do nothing.
            set_pageFragment(get_activity().get_pagefragment());
        }
        else
        {
            set_pageFragment(null);
        }
    }


    public int convertPixelsToDp(int _Pixels)
    {
        // given a number of screen pixels, convert it to # of DP's
        final float scale = get_resources().getDisplayMetrics().density;
        // Truncates. For example, 100 px at density 2.625 gives 38 dp (38.09).
        int ldp = (int) (_Pixels / scale );

        return ldp;
    }

    public int convertDpToPixels(int _DP)
    {
        // given a number of DP's, convert it to # of pixels
        final float scale = get_resources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 38 dp at density 2.625 gives 99.75 + 0.5,
        // which becomes 100 px.
        int lpixels = (int) (_DP * scale + 0.5f);

        return lpixels;
    }



    // returns if it worked or not
    public boolean importDataFileGoWithFilename(String targetfilename, EmImportResultSummary import_summary, boolean retainHostContent)
    {
        boolean ret = false;
        try
        {
            // A missing file throws here, so it ends in the toast below. retainHostContent is
            // passed as updateonly.
            ret = loadDataFromFile(targetfilename, false, true, retainHostContent, import_summary);
        }
        catch (Exception ex)
        {
            showToast("Error importing file '" + targetfilename + "': " + ex.toString());
            return false;
        }

        if (ret)
        {
            postImportOnSuccess(import_summary);
        }

        return ret;
    }


    public void postImportOnSuccess(EmImportResultSummary import_summary)
    {
        // merely calls the appropriate rebuild function.
        if (import_summary.hasChangedStructure()) { set_dirty_structure("postImportOnSuccess", true); }
        if (import_summary.hasChangedData()) { set_dirty_data("postImportOnSuccess", true); }

        RebuildAfterDataChanges();
    }

    public void RebuildAfterDataChanges()
    {
        CodyBonesActivity activity = get_activity();

        if (activity != null)
        {
            // Without an activity, as in widget or alarm contexts, nothing is rebuilt.
            activity.RebuildAfterDataChanges();
        }
    }


    // returns if it worked or not
    public boolean exportDataFileGoWithSavedir(String targetdirectoryname)
    {
        boolean ret = false;
        // The export file name carries the current date and time. Saving there leaves the dirty
        // flags and the tracked file unchanged.
        String destfilename = get_SuggestedSaveFileNameFromDir(targetdirectoryname);


        ret = saveDataToFile(destfilename);

        if (ret)
        {
            showToast("Success! Exported data to " + destfilename);
        }
        return ret;
    }

    public String get_currentdatetimestring_forfilename()
    {
        Date curdate = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat(get_rstring(R.string.filenameDefaultSaveDateFormat));
        return dateFormat.format(curdate);
    }

    // --------------------------
    public void forceVisibleViewsRefreshData()
    {
        if (has_pagefragment())
        {
            get_pagefragment().forceVisibleViewsRefreshData();
        }
    }


    public void scheduleForSoonestTimer()
    {
        // Widget and alarm contexts never schedule timers from here.
        if (!get_isMainAppVsWidget())
        {
            // passively ignore this outside the main app
            return;
        }

        timermanager.scheduleForSoonestTimer(false);
    }

    public boolean get_isapppaused() { return isapppaused; }

    // central handler for pause/unpause; returns true if the pause state actually changed
    public boolean appPauseStateChanges(boolean lappisgoingtopause, boolean stoppingApp)
    {
        boolean retok = false;

        ulogMessage("In entrymanager appPauseStateChanges with " + Boolean.toString(lappisgoingtopause) + " previous = " + Boolean.toString(isapppaused));
        // Only a real change of pause state does the save, sync and receiver work. Repeated calls
        // such as onPause then onStop, or onStart then onResume, land in the else branch.
        if (isapppaused != lappisgoingtopause) {
            // store whether we have dirty settings before we do anything fancy...
            boolean laste_dirty = get_dirty_any();

            // first, always save any old state
            saveStateIfDirty(null);

            isapppaused = lappisgoingtopause;

            // tell entry objects to do what they should in response to pausing / unpausing
            timermanager.appPauseStateChanges(isapppaused);


            if (!lappisgoingtopause)
            {
                // we are coming back; recalc our connectivity status
                calc_CurrentConnectivityStatus();
            }

            if ((synchelper != null))
            {
                if (calc_enable_autosync()) {
                    if (lappisgoingtopause) {
                        synchelper.autoSyncExportOnPause(laste_dirty);
                    } else {
                        synchelper.autoSyncImportCheckAndPerform(false, false, laste_dirty);
                    }
                }
                synchelper.appPauseStateChanges(lappisgoingtopause);

                // Saves again after the sync helper has handled the pause, because the app may be
                // killed right after onPause.
                if (lappisgoingtopause) { saveStateIfDirty(null); }
            }

            if (lappisgoingtopause) {
                // The delayed-save timer and the connectivity receivers stop while paused and come
                // back on unpause. The receivers are registered on the activity, so they must not
                // outlive its visible life.
                dirtySaveDelayer.pauseTimerTask();
                unregisterSyncConnectivityReceivers();
            } else {
                dirtySaveDelayer.unPauseTimerTask();
                resetupSyncConnectivityReceivers();
            }

            {
                if (lappisgoingtopause) {
                    System.gc();

                    // close our user log
                    if (userlog != null) { userlog.closeFile(); }
                } else {
                    if (userlog != null) { userlog.trimFileIfNeeded(); }
                }
            }
            // onResume uses this true result to refresh the visible views.
            retok = true;
        } else {
            if ((synchelper != null)) {
                // The helper is told the pause state even when nothing changed.
                synchelper.appPauseStateChanges(isapppaused);
            }
        }

        return retok;
    }


    public void sendNotifyWidgetsToForceUpdate()
    {
        // push data update to the widgets
        notifyWidgetsToRefreshForceUpdate(get_context(), get_WidgetProviderClass().getCanonicalName(), get_WidgetProviderClass());
    }

    public void sendNotifyWidgetsToRefresh()
    {
        // push data update to the widgets
        notifyWidgetsToRefresh(get_context(), get_WidgetProviderClass().getCanonicalName());
    }

    public static void notifyWidgetsToRefresh(Context parent, String widgetProviderClassName)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(parent);

        // Each placed widget is told that its list view data changed, without a full update
        // broadcast.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(parent, widgetProviderClassName));
        int lcount = appWidgetIds.length;
        for (int i=0; i<lcount; i++)
        {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i],  CbUtils.getWidgetListViewResourceIdIfAppropriate(parent));
        }
    }


    public static void notifyWidgetsToRefreshForceUpdate(Context parent, String widgetProviderClassName, Class providerclass)
    {
        // push data update to the widgets by broadcasting an update action to the widget provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(parent);

        ComponentName cn = new ComponentName(parent, widgetProviderClassName);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);

        // With no widgets placed, nothing is broadcast.
        if (appWidgetIds.length == 0)
        {
            return;
        }

        for (int appWidgetId : appWidgetIds) {
            Intent updateIntent = new Intent(parent, providerclass);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            parent.sendBroadcast(updateIntent);
        }

    }

    // END ABSTRACTED SAVING, LOADING, B/U, DATABASE etc etc
    // -------------------------------------------


    // -------------------------------------------
    // RELOADING / UPDATING SYSTEM

    int updateStuffAfterPreferencesUpdateCheckNeedsRebuild()
    {
        // return value indicates whether we did anything that would require a page rebuild

        int possible_needrebuild = DEF_ChangeCheckResponse_NoChange; // no changes, by default

        return possible_needrebuild;
    }
    // END reloading / updating system


    public static void cancelAllAndroidAlarmNotifications(Context parent)
    {
        // Cancels every notification this app has posted.
        NotificationManager nm = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public boolean get_secretAdminMode()
    {
        return secretAdminMode;
    }

    public void set_secretAdminMode(boolean newval)
    {
        // The menu is rebuilt only on an actual change.
        if (newval != secretAdminMode)
        {
            secretAdminMode = newval;
            forceRebuildMenu();
        }
    }


    /**
     * Both streams are closed even on failure. The destination is overwritten and copied in
     * 1024-byte chunks.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(destFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }


    public static void makePathIfNeeded(String destfolder)
    {
        File fd = new File(destfolder);
        // An existing directory is fine, and the result of mkdirs is ignored.
        fd.mkdirs();
    }

    /**
     * This never returns false: success returns true and any failure throws.
     */
    public static boolean copyFileFromPaths(final String infile, final String outfile, final String customMessage)
    {
        // returns success, throws on failure
        File fl = new File(infile);
        File flout = new File(outfile);

        try
        {
            copyFile(fl, flout);

            return true;
        }
        catch (Exception ex)
        {
            logError("Error while trying to " + customMessage + " from '" + infile + "' to '" + outfile + "': " + ex.toString());
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }


    // -------------------------------------------
    // SYNC STUFF


    public void autoSyncExportNow(boolean flag_show_progress_in_notificationarea)
    {
        // Recorded before the save below clears the dirty flags.
        boolean laste_dirty = get_dirty_any(); // store whether our data was dirty before we started...
        saveDataToDefaultFile_ifDirty();

        if (synchelper != null) {
            if (!calc_enable_autosync()) {
                // manual export: only export if we changed something
                if (laste_dirty || calc_needsExportRefresh()) {
                    ulogMessage("Exporting current file.");
                    synchelper.autoSyncExport(flag_show_progress_in_notificationarea);
                } else {
                    ulogMessage("SKIPPING export of current file since it is not new.");
                }
            } else {
                synchelper.autoSyncExportIfPending(flag_show_progress_in_notificationarea);
            }
        }
    }


    public void autoSyncImportNow(boolean flag_show_progress_in_notificationarea, boolean allowPromptOverwriteCurrentFile)
    {
        if (synchelper != null)
        {
            synchelper.autoSyncImportCheckAndPerform(true, allowPromptOverwriteCurrentFile, flag_show_progress_in_notificationarea);
        }
    }

    public void autoSyncDataFilesNow()
    {
        boolean laste_dirty = get_dirty_any(); // store whether our data was dirty before we started...

        // do this first to ensure we have proper connectivity
        if (synchelper != null)
        {
            // Nothing syncs if the connectivity check fails.
            if (synchelper.checkConnectivityAndReconnectIfAppropriate(true) == false)
            {
                return;
            }


            if (!calc_enable_autosync()) { showToast("Performing manual synchronization..."); }

            if (calc_enable_autosync())
            {
                autoSyncExportNow(laste_dirty);
                // In autosync mode the local file is exported before the import.
                autoSyncImportNow(laste_dirty, true);
            }
            else
            {
                // import before we export so we never clobber the synced file
                autoSyncImportNow(laste_dirty, !laste_dirty);
                autoSyncExportNow(laste_dirty);

                initiateCleverTimedSyncStatusReport();
            }
        }
    }

    public boolean calc_needsExportRefresh() {
        // returns true if the default file was saved after the last export (or there is no synchelper)
        if (synchelper == null) { return true; }

        // For example, an export at time 1000 followed by a save at 1500 gives true.
        if (lastDefaultFileExportDate < lastDefaultFileSaveDate) {
            ulogMessage("Returning true from calc_needsExportRefresh because lastDefaultFileExportDate = " + Long.toString(lastDefaultFileExportDate) + " and lastDefaultFileSaveDate=" + Long.toString(lastDefaultFileSaveDate));
            return true;
        }

        ulogMessage("Returning false from calc_needsExportRefresh because lastDefaultFileExportDate = " + Long.toString(lastDefaultFileExportDate) + " and lastDefaultFileSaveDate=" + Long.toString(lastDefaultFileSaveDate));
        return false;
    }

    // this is important so the user knows the status of the manual sync...
    public void initiateCleverTimedSyncStatusReport() {
        if (synchelper != null) { synchelper.initiateCleverTimedSyncStatusReport(); }
    }

    void setupSyncHelperFromPreferences()
    {
        // A sync helper exists only for a writable manager with a sync mode other than disabled.
        // In every other case it ends up null.
        if ((get_isReadOnly() == false) && (prefhelper.get_option_syncmode().equals(DEF_Option_Syncmode_Disabled) == false))
        {
            // only attempt to constuct synchronization helper if we aren't disabled
            String absfilename = get_manager_absfilename();

            // verify right now since the chosen variable is critical
            calc_CurrentConnectivityStatus();

            logMessage("Setting up synchelper and autosync = " + Boolean.toString(calc_enable_autosync()));

            // The old helper releases its file handlers and watchers before it is replaced.
            if (synchelper != null) {
                // close the old filehandlers etc first
                synchelper.releaseAllBeforeKill();
            }

            if (prefhelper.get_option_syncmode().equals(DEF_Option_Syncmode_Publicfolder))
            {
                synchelper = new EmSyncHelper_FileObserver(this, filesighash, absfilename, calc_enable_autosync(), get_syncpath_public());
            }
            else if (prefhelper.get_option_syncmode().equals(DEF_Option_Syncmode_Privatefolder))
            {
                synchelper = new EmSyncHelper_FileObserver(this, filesighash, absfilename, calc_enable_autosync(), get_syncpath_private());
            }
            else if (prefhelper.get_option_syncmode().equals(DEF_Option_Syncmode_DropboxApi))
            {
                synchelper = new EmSyncHelper_DropboxApi(this, filesighash, absfilename, calc_enable_autosync());
            }
            else
            {
                // This throws an AssertionError, which catch (Exception) blocks do not catch.
                throwFatalAssertionError("codybones Fatal error: unknown option_syncmode: '" + prefhelper.get_option_syncmode() + "'.");
            }


            // Before the app is ready for display, init is left to onResume.
            if (get_appisreadyfordisplay())
            {
                synchelper.init();
            }
        }
        else
        {
            if (synchelper != null) { synchelper.releaseAllBeforeKill(); } // stop its folder watching
            synchelper = null;
        }

        // A freshly built helper also gets onPreferenceChanges, so it starts with the current
        // options.
        if (synchelper != null) {
            synchelper.onPreferenceChanges();
        }
    }


    public String get_syncpath_public()
    {
        // The path ends with a separator, so file names can be appended directly.
        String ret = get_manager_publicappfiledir() + File.separator + DEF_SyncPathPrefix + File.separator;

        return ret;
    }


    public String get_syncpath_private()
    {
        String ret = get_manager_appfiledir() + File.separator + DEF_SyncPathPrefix + File.separator;


        return ret;
    }


    public void syncCallbackResult(int retvalue)
    {
        synchelper.onSyncCallbackResult(retvalue);
    }


    // device name hint for sync: "." or " " mean no name, empty means use the build's manufacturer/model
    public String get_devicename_nice()
    {
        String ret = prefhelper.get_option_devicename();

        // "." and " " both give an empty name. Only a truly empty option falls back to the build's
        // manufacturer and model.
        if (ret.equals(".")) { ret = ""; }
        else if (ret.equals(" ")) { ret = ""; }
        else if (ret.equals("")) { ret = getDeviceName_fallback(); }


        return ret;
    }

    public String getDeviceName_fallback()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. For example, manufacturer "maker" with model "maker m1"
        // gives "Maker M1", and with model "M1" gives "Maker M1".
        if (model.startsWith(manufacturer)) {
            return normalizeLabel(model);
        } else {
            return normalizeLabel(manufacturer) + " " + model;
        }
    }

    public void changeSyncMode(String newsyncmode)
    {
        // The mode is persisted before the helper, receivers and menu are rebuilt from it.
        prefhelper.set_option_syncmode(newsyncmode);
        prefhelper.saveToPreferences_SyncMode();
        syncModeOrOptionChanges_Major();
        resetupSyncConnectivityReceivers();
        forceRebuildMenu();
    }

    // END SYNC STUFF
    // -------------------------------------------


    // -------------------------------------------
    // FATAL EXCEPTION HANDLING

    public void reportFatalException(String message, Exception ex)
    {
        ex.printStackTrace();

        showToast("Fatal Error: Please report this error to support@mail.example - " + message);
        showSimpleDialog("Fatal Error: Please report this error to support@mail.example", message + ": " + ex.toString());

        // The error is rethrown after the toast and dialog are shown.
        throw new RuntimeException(ex);
    }

    // END FATAL EXCEPTION HANDLING
    // -------------------------------------------



    // -------------------------------------------
    // BEGIN DELAY TRIGGERED SAVE

    EmDelayer dirtySaveDelayer;


    void setup_dirtySaveDelayer()
    {
        // this only needs to and can be setup once, for performance reasons
        Runnable dirtySaveCheck = new Runnable() {
            public void run() {
                logMessage("dirtySaveDelayer triggering dirtysavecheck.");
                saveDataToDefaultFile_ifDirty();
            }
        };

        // Both delays are 3000 ms. get_activity() is null when init ran without an activity, as in
        // alarm processing.
        dirtySaveDelayer = new EmDelayer(DEF_dirtySaveDelayerDelayMs, DEF_dirtySaveDelayerDelayMs, true, true, get_activity(), dirtySaveCheck);

        logMessage("SETTING UP dirtySaveDelayer.");
    }


    public void considerAutoSaveData(boolean cancellable)
    {
        logMessage("In considerAutoSaveData");

        // A read-only (widget) manager never saves.
        if (get_isReadOnly())
        {
            // we don't save anything if we are read only!
            return;
        }


        if (!get_dirty_any())
        {
            return;
        }


        // queue a delayed save through the delayer
        dirtySaveDelayer.queueScheduleTimerTask(false);
    }


    public void reScaleFontSizeForRadioGroup(View view, int id)
    {
        // nothing, for android, but subclasses can perform here
    }


    public void reScaleFontSizeByIdForSpinner(View frag, int id)
    {
        // nothing, for android, but subclasses can perform here
    }


    public boolean genericEntryObjectTriggerCallback(EntryObject eobject, String description)
    {

        // nothing, for android, but subclasses can perform here
        return false;
    }

    public void queueRebuildRefresh()
    {
        // nothing, for android, but subclasses can perform here
    }

    // END DELAY TRIGGERED SAVE
    // -------------------------------------------



    // --------------------------
    // AUTOSYNC DATA FILES - START
    // --------------------------

    public void autoSyncEnableMayDynamicallyChanges(boolean suppress_user_messages)
    {
        // helper called when connectivity changes

        if (get_isapppaused())
        {
            logMessage("In autoSyncEnableMayDynamicallyChanges -- ignoring since we are paused.");
            return;
        }

        logMessage("In autoSyncEnableMayDynamicallyChanges -- recalculating.");

        if (suppress_user_messages == false)
        {
            // The decision is recorded before the connectivity is recalculated. If it comes out
            // the same, the helper is left alone and no toast is shown.
            boolean prevEnablePostRecalc = calc_enable_autosync();
            calc_CurrentConnectivityStatus();
            if (prevEnablePostRecalc == calc_enable_autosync())
            {
                // nothing to do, since it is unchanged
                return;
            }

            showAutoSyncStatus();
        }

        // With suppress_user_messages true this is reached without a change check, so the helper
        // is always rebuilt.
        setupSyncHelperFromPreferences();
    }

    public void showAutoSyncStatus()
    {
        String statusString = "";

        if (calc_enable_autosync())
        {
            statusString = "Autosync enabled: " + calc_connectivitystring() + ".";
        }
        else
        {
            statusString = "Autosync disabled: " + calc_connectivitystring() + ".";
        }

        showToast(statusString);
    }


    public String calc_connectivitystring()
    {
        String labelstr = "";
        if (connectivity_onbattery)
        {
            labelstr += "on battery power";
        }
        else
        {
            labelstr += "powered by usb or charger";
        }

        if (connectivity_onwifi)
        {
            labelstr += ", connected to wi-fi";
        }
        else
        {
            labelstr += ", no wi-fi connection";
        }

        return labelstr;
    }

    /**
     * Both start false. Until calc_CurrentConnectivityStatus() runs, an enabled wifi-only
     * restriction keeps autosync off.
     */
    boolean connectivity_onbattery = false; // last cached state of this info, so we can decide if auto-sync is right to do even...
    boolean connectivity_onwifi = false; // last cached state of this info, so we can decide if auto-sync is right to do even...

    /**
     * Autosync runs only when it is enabled and no active restriction applies. For example,
     * enabled with disable_battery set while unplugged gives false.
     */
    public boolean calc_enable_autosync()
    {
        // this makes final decision based on preferences and connectivity
        if (prefhelper.get_option_enable_autosync() == false) { return false; }

        if ((prefhelper.get_option_autosync_disable_battery() == true) && (connectivity_onbattery == true)) { return false; }

        if ((prefhelper.get_option_autosync_disable_nonwifi() == true) && (connectivity_onwifi == false)) { return false; }

        return true;
    }

    public void calc_CurrentConnectivityStatus()
    {
        {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything.
            Intent batteryStatus = get_application_context().registerReceiver(null, ifilter);

            // How are we charging?
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;


            connectivity_onbattery = (usbCharge == false) && (acCharge == false);
        }

        {
            // This uses the activity, so it needs one. get_application_context() above also goes
            // through the activity.
            ConnectivityManager cm = (ConnectivityManager)get_activity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Missing wifi network info counts as not on wifi.
            if (info != null)
            {
                if (info.isConnected())
                {
                    connectivity_onwifi = true;
                }
                else
                {
                    connectivity_onwifi = false;
                }
            }
            else
            {
                connectivity_onwifi = false;
            }
        }

        logMessage("On battery: " + Boolean.toString(connectivity_onbattery) + " On wifi: " + Boolean.toString(connectivity_onwifi));
    }


    // -------------------------------------------
    // broadcast receiver stuff
    EmReceiverWifiConnection breceiver_wifi = null;
    EmReceiverPowerConnection breceiver_power = null;


    public void resetupSyncConnectivityReceivers()
    {
        // receivers are only used by the main app

        if ((get_isReadOnly() == true) || (get_isMainAppVsWidget() == false))
        {
            return;
        }

        // Receivers are needed only when autosync is on and one of its restrictions depends on
        // power or wifi. Otherwise any registered ones are dropped.
        if ((prefhelper.get_option_enable_autosync() == true) && ((prefhelper.get_option_autosync_disable_battery() == true) || (prefhelper.get_option_autosync_disable_nonwifi() == true)))
        {
            // The null checks keep a receiver from being registered twice when this is called
            // repeatedly.
            if (breceiver_wifi == null)
            {
                logMessage("in resetupSyncConnectivityReceivers createing wifi receiver");
                breceiver_wifi = new EmReceiverWifiConnection();
                breceiver_wifi.setCodyBonesEntryManager(this);

                IntentFilter firstIntentFilter = EmReceiverWifiConnection.buildIntentFilter(); // this gets consulted when the wifi info has changed
                get_activity().registerReceiver(breceiver_wifi, firstIntentFilter);
            }

            if (breceiver_power == null)
            {
                logMessage("in resetupSyncConnectivityReceivers createing power receiver");
                breceiver_power = new EmReceiverPowerConnection();
                breceiver_power.setCodyBonesEntryManager(this);

                IntentFilter firstIntentFilter = EmReceiverPowerConnection.buildIntentFilter(); // this gets consulted when the power info has changed
                get_activity().registerReceiver(breceiver_power, firstIntentFilter);
            }
        }
        else
        {
            unregisterSyncConnectivityReceivers();
        }
    }

    public void unregisterSyncConnectivityReceivers()
    {
        logMessage("in unregisterSyncConnectivityReceivers");
        // Each receiver is unregistered only if it was registered, then cleared, so repeated calls
        // are harmless.
        if (breceiver_wifi != null)
        {
            get_activity().unregisterReceiver(breceiver_wifi);
            breceiver_wifi = null;
        }

        if (breceiver_power != null)
        {
            get_activity().unregisterReceiver(breceiver_power);
            breceiver_power = null;
        }
    }

    // --------------------------
    // AUTOSYNC DATA FILES - END
    // --------------------------


    // ///////////////////////////////////
    // USER LOG


    public String get_userlog_filename()
    {
        return get_manager_appfiledir() + File.separator + get_manager_basename() + "_log.txt";
    }


    public void viewUserLog()
    {
        if (userlog != null) { userlog.launchViewActivity(); }
    }

    /**
     * Goes to logcat only. Only ulogDebug also writes to the user log file.
     */
    public void ulogMessage(String msg)
    {
        logMessage(msg);
    }


    public void ulogError(String msg)
    {
        logError(msg);
    }

    public void ulogDebug(String msg)
    {
        logDebug(msg);

        // Lines are added only when the main app created a user log.
        if (userlog != null) { userlog.addLine(msg); }
    }


    // END USER LOG



    // ///////////////////////////////////
    // Keep Screen Awake Pref
    public void updateKeepScreenAwakePreference() {
        if (has_activity()) {
            if (get_activity().getWindow() != null) {
                if (prefhelper.get_option_keepScreenAwake()) {
                    get_activity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    get_activity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }


    // ///////////////////////////////////
    // USER DATA

    public void save_userValue_int(String name, int val)
    {
        userDataHash_int.put(name, val);
    }

    public int load_userValue_int(String name, int defval)
    {
        if (userDataHash_int.containsKey(name))
        {
            // Stored values are boxed Integers. A missing name returns the default rather than
            // null.
            return userDataHash_int.get(name);

        }
        else
        {
            // just return the default, since we don't have a saved value
            return defval;
        }
    }


    // ----------------------------------------
    // WIDGET SUPPORT - START
    // ----------------------------------------


    // for use in widget contexts.
    void initForWidgetData(String _prefFileName)
    {
        set_prefFileName(_prefFileName);

        // Order matters: preferences first, then the restore without a bundle, which loads the
        // data file, then the fragment references.
        preMainViewSetup();
        restoreState(null);
        postMainPageSetup();

        nonCentralActivityFinalSetup();
    }


    public void nonCentralActivityFinalSetup()
    {
        // subclasses can do final setup after creating a non-main activity, such as in a widget context
    }

    // END WIDGET SUPPORT
    // ----------------------------------------



    // ----------------------------------------
    // ALARM AND NOTIFICATION HANDLING
    // ----------------------------------------

    // returns the smallest non-negative check interval of the list, or -1 if none
    long calcNextWidgetShouldCheckIntervalForList(EntryObjectListA elist)
    {
        // -1 means no interval. For example, intervals -1, 300 and 120 give 120. An empty list or
        // all -1 gives -1, and 0 counts as a real interval.
        long ret = -1;

        for (EntryObject eobject : elist)
        {
            long nexttmp = eobject.calcNextWidgetShouldCheckInterval();
            if (nexttmp > -1)
            {
                if ((nexttmp < ret) || (ret == -1))
                {
                    ret = nexttmp;
                }
            }
        }

        return ret;
    }


    public void processReceiveAlarmNotification(Class CallingActivity, Class AlarmReceiverClass, Context context, Bundle extras)
    {

        // variables referenced from intent
        String widgetprovidername = "";
        String creationmode = "";
        int basealarmindex = 0;
        ArrayList<String> PreviouslyAlarmedGuidList = new ArrayList<String>();

        logMessage("In processReceiveAlarmNotification.");

        // decode parms from intent
        creationmode = "";
        // Missing extras keep their defaults: an empty mode, an empty widget class name and index
        // 0.
        if (extras.containsKey(context.getString(R.string.bundleVarname_cbTimerCreationMode)))
        {
            creationmode = extras.getString(context.getString(R.string.bundleVarname_cbTimerCreationMode));
        }

        widgetprovidername = "";
        if (extras.containsKey(context.getString(R.string.bundleVarname_cbTimerWidgetClassName)))
        {
            widgetprovidername = extras.getString(context.getString(R.string.bundleVarname_cbTimerWidgetClassName));
        }

        basealarmindex = 0;
        if (extras.containsKey(context.getString(R.string.bundleVarname_cbTimerNotifyIndex)))
        {

            basealarmindex = extras.getInt(context.getString(R.string.bundleVarname_cbTimerNotifyIndex));
        }


        // continue with the operation by processing the arguments appropriately
        init(null, "processReceiveAlarmNotification", null, AlarmReceiverClass, context, context.getResources().getString(R.string.program_datafilename), false);

        set_WidgetProviderClassByName(widgetprovidername);


        simpleWidgetSetupLoadData();


        // Only the base and follow-up modes go on. An unknown mode returns before any scheduling
        // or widget refresh.
        if ((creationmode.equals(context.getString(R.string.bundleVarval_cbTimerCreationMode_Base))))
        {
            // new alarms to walk
        }
        else if ((creationmode.equals(context.getString(R.string.bundleVarval_cbTimerCreationMode_Followup))))
        {
            // load up the previously alarmed list from file
            get_timermanager().loadPreviouslyAlarmedGuidListFromFile(PreviouslyAlarmedGuidList);
        }
        else
        {
            logMessage("In processReceiveAlarmNotification - received UNKNOWN creationmode = " + creationmode);
            return;
        }

        scheduleSubsequentAndroidAlarmFromOffline(CallingActivity, widgetprovidername, AlarmReceiverClass, context, PreviouslyAlarmedGuidList, basealarmindex);

        notifyWidgetsToRefresh(context, widgetprovidername);
    }


    public static void displayBundledAlarmNotificationNow(Class CompleteClass, Class AlarmReceiverClass, Context context, Bundle extras, boolean refreshwidgets)
    {
        String widgetprovidername = "";
        String alarmNotificationMessage = "";
        String alarmSubject = "";
        int basealarmindex = 0;

        logMessage("In displayBundledAlarmNotificationNow.");

        // read the appropriate values from the bundle

        alarmNotificationMessage = "";
        if (extras.containsKey(context.getString(R.string.bundleVarname_cbTimerAlarmNotificationMessage)))
        {
            alarmNotificationMessage = extras.getString(context.getString(R.string.bundleVarname_cbTimerAlarmNotificationMessage));
        }

        alarmSubject = "";
        if (extras.containsKey(context.getString(R.string.bundleVarname_cbTimerAlarmNotificationSubject)))
        {
            alarmSubject = extras.getString(context.getString(R.string.bundleVarname_cbTimerAlarmNotificationSubject));
        }



        widgetprovidername = "";
        if (extras.containsKey(context.getString(R.string.bundleVarname_cbTimerWidgetClassName)))
        {
            widgetprovidername = extras.getString(context.getString(R.string.bundleVarname_cbTimerWidgetClassName));
        }


        basealarmindex = 0;
        if (extras.containsKey(context.getString(R.string.bundleVarname_cbTimerNotifyIndex)))
        {

            basealarmindex = extras.getInt(context.getString(R.string.bundleVarname_cbTimerNotifyIndex));
        }

        // fallback
        if (alarmNotificationMessage.equals("")) { alarmNotificationMessage = context.getString(R.string.defaultAlarmNotificationString); }

        if ((alarmSubject.equals(""))) { alarmSubject = context.getString(R.string.program_name); }

        displayBundledAlarmNotificationNow_Sendit(CompleteClass, AlarmReceiverClass, context, extras, refreshwidgets, widgetprovidername, alarmSubject, alarmNotificationMessage, basealarmindex);
    }

    public static void displayBundledAlarmNotificationNow_Sendit(Class CompleteClass, Class AlarmReceiverClass, Context context, Bundle extras, boolean refreshwidgets, String widgetprovidername, String alarmSubject, String alarmNotificationMessage, int basealarmindex)
    {
        // we encode a unique uri so each intent is distinct
        Intent thisIntent = new Intent(context, CompleteClass);
        if (extras != null)
        {
            thisIntent.putExtras(extras);
        }
        // Intents that match in action, data, type, class and categories count as equal whatever
        // their extras. With request code 0 and FLAG_UPDATE_CURRENT, an equal intent would reuse
        // the earlier pending intent and overwrite its extras. The current time in the data makes
        // each call's intent differ.
        thisIntent.setData(Uri.withAppendedPath(Uri.parse("dummyuri://widget/id/"), String.valueOf(ETimerManager.get_nowtime())));


        // this will navigate to the proper activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(CompleteClass);
        stackBuilder.addNextIntent(thisIntent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification of this app is cancelled first, so only the one posted below stays
        // shown.
        notificationManager.cancelAll();


        Notification.Builder notificationBuilder = new Notification.Builder(context);


        String contenttext = alarmNotificationMessage;
        // let's strip all the newlines since they dont even work anyway
        contenttext = contenttext.replace("\n", "... ");

        Resources res = context.getResources();
        notificationBuilder
                .setContentIntent(resultPendingIntent)
                .setContentTitle(alarmSubject)
                .setContentText(contenttext)
                .setSmallIcon(R.drawable.appicon)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.appicon))
                .setGroup(alarmSubject)
                .setAutoCancel(true);

        // set the notification to show the full message
        notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(alarmNotificationMessage));

        Notification notification = notificationBuilder.build();



        logMessage("In displayBundledAlarmNotificationNow displaying notification index = " + Integer.toString(basealarmindex) + "subject = " + alarmSubject + " and mesg = " + alarmNotificationMessage);
        // The alarm index is the notification id, so a later call with the same index replaces
        // this notification.
        notificationManager.notify(basealarmindex, notification);



        if (refreshwidgets) { notifyWidgetsToRefresh(context, widgetprovidername); }
    }


    // basically this is for use with resuming from notification context
    public void scheduleSubsequentAndroidAlarmFromOffline(Class CallingActivity, String cbWidgetProviderName, Class AlarmReceiverClass, Context context, ArrayList<String> PreviouslyAlarmedGuidList, int baserequestcode)
    {
        logMessage("In scheduleSubsequentAndroidAlarmFromOffline.");

        scheduleSubsequentAndroidAlarmFromOffline_Other();


        get_timermanager().scheduleOrDisplaySubsequent_OfflineAlarms(CallingActivity, PreviouslyAlarmedGuidList, baserequestcode, true);


    }

    public void scheduleSubsequentAndroidAlarmFromOffline_Other()
    {
        // nothing in android scenario
    }

    public void createInternalNotification(String Prefix, String message, EntryObject eobject)
    {
        final boolean showarea = true;
        addNotificationText(Prefix, message, eobject, showarea);
    }

    public void clearNotificationText(boolean immediate_hide)
    {
        logMessage("Clearing notification text.");

        // Clearing text that is already empty does nothing, not even a hide.
        if (notificationtext.equals("") == false)
        {
            notificationtext = "";
            updateNotificationTextview();

            if (immediate_hide == true)
            {
                hideNotificationArea();
            }
        }
    }

    public void addNotificationText(String Prefix, String message, EntryObject eobject, boolean show_notifcation_area)
    {
        String newarrivaltext = Prefix + "...";

        if (notificationtext.equals(""))
        {
            notificationtext = newarrivaltext;
        }
        else
        {
            // don't add duplicate texts
            if (notificationtext.contains(newarrivaltext) == false)
            {
                // remove older text for the same entry, then append
                notificationtext = removeOldNotificationSubstring(newarrivaltext, eobject);

                // Entries are separated by four spaces. Each ends with the "..." that
                // removeOldNotificationSubstring and the truncation rely on.
                notificationtext = notificationtext + "    " + newarrivaltext;
            }
        }

        // Truncation runs after the append, so the newest entry is the one that gets cut first.
        truncateNotificationTextIfTooLong();

        updateNotificationTextview();

        if (show_notifcation_area) { showNotificationArea(); }
    }

    // removes any earlier notification text for the same entry (matched by its display label)
    public String removeOldNotificationSubstring(String newarrivaltext, EntryObject eobject)
    {
        String attribshortname = eobject.get_displaylabel();


        String removelookfor = "...";
        // The leading "..." lets the first entry match the same pattern as the later ones, since
        // each later entry follows the trailing dots of the entry before it.
        removelookfor += notificationtext;

        String tmppfx = "\\.\\.\\.";
        String lpoint = Pattern.quote(attribshortname);

        // Matches "...", optional whitespace, the entry's quoted label, one or more colons, at
        // least one whitespace, then a message with no dots, up to the next "...". An old message
        // that contains a dot does not match, so it stays in the text.
        String lremoveregex = tmppfx + "[\\s]*" + lpoint + "[\\:]+[\\s]+[^\\.]*" + "\\.\\.\\.";

        logMessage("Searching for regex: '" + lremoveregex + "' in '" + removelookfor + ".");
        // For example, label "Tea" in "...Tea: done...    Eggs: boil..." gives "...    Eggs:
        // boil...". The added dots are stripped below, which leaves "    Eggs: boil...".
        String retstring = removelookfor.replaceAll(lremoveregex, "...");
        logMessage("Done replace result1: '" + retstring + "'.");

        // If only the added dots are left, every entry was removed, so the result is empty rather
        // than "...".
        if (retstring.length() <= "...".length())
        {
            retstring = "";
        }
        else
        {
            if (retstring.substring(0, "...".length()).equals("..."))
            {
                retstring = retstring.substring("...".length());
            }
            logMessage("Done replace result2: '" + retstring + "'.");
        }

        return retstring;
    }



    // snips the text back to the last "..." delimiter at or below the max length
    public void truncateNotificationTextIfTooLong()
    {
        int size = notificationtext.length();
        if (size > DEF_MaxNotificationTextLength)
        {

            int lastchar = DEF_MaxNotificationTextLength;
            // Scans back from index 1024 (the max length) to the nearest '.', then back over that
            // run of dots, keeps everything before it and appends "...". The result can be up to
            // 1027 chars long. If the first 1025 chars hold no '.', the whole text becomes "...".
            while (lastchar >= 0)
            {
                if (notificationtext.charAt(lastchar) == '.')
                {
                    break;
                }
                lastchar--;
            }

            while (lastchar >= 0)
            {
                if (notificationtext.charAt(lastchar) == '.')
                {
                    // skip back over the dots
                    lastchar--;
                }
                else
                {
                    break;
                }
            }

            notificationtext = notificationtext.substring(0, lastchar + 1);
            notificationtext += "...";
        }
    }

    public void hideShowNotificationArea()
    {

        logMessage("DEBUG in hideShowNotificationArea");
        // Empty text hides the area, and any text shows it.
        if (notificationtext.length() == 0)
        {
            hideNotificationArea();
        }
        else
        {
            showNotificationArea();
        }
    }

    public void hideNotificationArea()
    {
        logMessage("DEBUG in hideNotificationArea");

        EPageFragment lpagefragment = get_pagefragment();
        // Without a page fragment or its view, as in widgets or before layout, the area is left
        // alone.
        if (lpagefragment == null) { return; }
        View rootView = lpagefragment.getView();
        if (rootView == null) { return; }

        LinearLayout layoutObj = (LinearLayout) rootView.findViewById(R.id.layout_notificationlayout);
        layoutObj.setVisibility(View.GONE);
    }

    public void showNotificationArea()
    {
        logMessage("DEBUG in ShowNotificationArea");

        EPageFragment lpagefragment = get_pagefragment();
        if (lpagefragment == null) { return; }

        View rootView = lpagefragment.getView();
        if (rootView == null) { return; }

        logMessage("DEBUG in ShowNotificationArea 2");


        LinearLayout layoutObj = (LinearLayout) rootView.findViewById(R.id.layout_notificationlayout);

        if (layoutObj.getVisibility() != View.VISIBLE)
        {
            layoutObj.setVisibility(View.VISIBLE);
        }
        updateNotificationTextview();

        // Listeners are set again on every call. setOnClickListener replaces the previous one, so
        // they do not pile up.
        final EntryManager em = this;
        ((TextView) rootView.findViewById(R.id.textView_notification)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                em.clickNotificationText();
            }
        });

        layoutObj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                em.clickNotificationText();
            }
        });

        ImageButton button = (ImageButton)rootView.findViewById(R.id.button_closenotification);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                em.clearNotificationText(true);
            }
        });
        // button_closenotification2
        Button button2 = (Button)rootView.findViewById(R.id.button_closenotification2);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                em.clearNotificationText(true);
            }
        });

    }

    public void updateNotificationTextview()
    {
        EPageFragment lpagefragment = get_pagefragment();
        if (lpagefragment == null) { return; }

        View rootView = lpagefragment.getView();
        if (rootView == null) { return; }

        TextView NotifyTextView = (TextView) rootView.findViewById(R.id.textView_notification);
        NotifyTextView.setText(notificationtext);

        // A TextView scrolls marquee text only while it is selected.
        NotifyTextView.setSelected(true);
    }

    public void clickNotificationText()
    {
        logMessage("clicked on notificationtext.");
    }
    // END NOTIFICATIONS


    // -------------------------------------------
    // FILESTATE EVENT STUFF

    long lastSaveOrLoadDefaultDatafile_Date = 0;   // this is for save and load of the main datafile only
    long lastDefaultFileExportDate = 0;             // the last time the default file was exported
    long lastDefaultFileSaveDate = 0;             // the last time we saved the default file
    public void updateAfterDefaultFileLoadOrSave()
    {
        // A successful save or load of the default file clears both dirty flags.
        set_dirty_all("updateAfterDefaultFileLoadOrSave", false);
        lastSaveOrLoadDefaultDatafile_Date = ETimerManager.get_nowtime();
    }

    public boolean saveDataToDefaultFile_ifDirty()
    {
        // A false result can also mean nothing was due: the manager is read-only, saving is
        // disabled, or the data is clean.
        if (get_isReadOnly() || !get_flag_dosavedata())
        {
            // no saving!
            return false;
        }

        if (get_dirty_any())
        {
            return saveDataToDefaultFile();
        }
        else
        {
            return false;
        }
    }


    // --------------------------
    // SECTION: hash helpers for syncing

    public void processedFileHashSetup() {
    }

    JsonElement syncProcessedFileHash_buildJsonElementForSave() {
        JsonElement jfiles_done = new Gson().toJsonTree(filesighash);
        ulogMessage("In syncProcessedFileHash_buildJsonElementForSave saving json : " + jfiles_done.toString());
        return jfiles_done;
    }



    boolean syncProcessedFileHash_loadFromJsonElement(JsonElement jfiles_done)
    {
        boolean ret = true;

        ulogMessage("In syncProcessedFileHash_loadFromJsonElement loadFromJsonElement.");

        // The map is emptied in place. On a parse failure it stays empty and false is returned.
        filesighash.clear();

            try
            {
                HashMap<String, String> loadedhash = new Gson().fromJson(jfiles_done, HashMap.class);
                if (loadedhash != null) { filesighash.putAll(loadedhash); } // keep the map the sync helper shares; the key may be missing


                ulogMessage("In syncProcessedFileHash_loadFromJsonElement Read element count: " + Integer.toString(filesighash.size()));
            }
            catch (Exception ex)
            {
                ulogError("Error trying to parse json of processedFileHash: " + ex.toString());
                ret = false;
            }




        return ret;
    }

    // END HASH STUFF
    // --------------------------


    // the return value indicates the worst level of update that we found
    public int changeCheck_RefreshForWidgets_AndReloadChangedDataFile()
    {
        int changecheckreply = DEF_ChangeCheckResponse_NoChange;
        logMessage("In changeCheck_RefreshForWidgets_AndReloadChangedDataFile.");

        // if something major changed, ask for major rebuild
        changecheckreply = changeCheck_RebuildDataIfDatafileChanged();
        logMessage("In changeCheck_RefreshForWidgets_AndReloadChangedDataFile FIRST changecheckreply = " + Integer.toString(changecheckreply));

        // if we havent said we need to do a major rebuild yet, also check for minor stuff.
        if (changecheckreply != DEF_ChangeCheckResponse_MajorRebuild)
        {
            int changecheckreply_entries = changeCheck_RefreshForNonTimerChanges();

            logMessage("In changeCheck_RefreshForWidgets_AndReloadChangedDataFile now changecheckreply_entries = " + Integer.toString(changecheckreply_entries));
            if (changecheckreply_entries > changecheckreply)
            {
                logMessage("In changeCheck_RefreshForWidgets_AndReloadChangedDataFile severity changecheckreply = " + Integer.toString(changecheckreply_entries));
                changecheckreply = changecheckreply_entries;
            }
        }


        if (changecheckreply == DEF_ChangeCheckResponse_MajorRebuild)
        {
            logMessage("rebuilding data entries inchangeCheck_RefreshForWidgets_AndReloadChangedDataFile");
            // Preferences are reloaded before the major rebuild, because the file may have changed
            // settings that affect the display.
            cachePreferences(); // make sure we have latest configuration settings which might alter display
            changeCheck_RefreshForWidgets_AndReloadChangedDataFile_DoMajorRebuild();
        }

        return changecheckreply;
    }

    // the subclasses can override to actually handle the major rebuilds of data
    public void changeCheck_RefreshForWidgets_AndReloadChangedDataFile_DoMajorRebuild() {

    }


    // only callable for readonly managers: reloads the datafile if it changed since we loaded it
    int changeCheck_RebuildDataIfDatafileChanged()
    {
        int retcode = DEF_ChangeCheckResponse_NoChange;
        // Only read-only (widget) managers may reload here. A writable manager stops with an
        // AssertionError.
        if (!get_isReadOnly())
        {
            throwFatalAssertionError("codybones Fatal error: in reloadRebuildDataIfDatafileChanged but not readonly.");
        }

        // getFiledate gives 0 for a missing file, so a file that disappeared never triggers a
        // reload.
        long origDatafileDate = getFiledate(lastLoadedDatafile_Name);

        // only reload if the file date is newer - never if the file disappeared
        if ((origDatafileDate != 0) && (origDatafileDate > lastLoadedDatafile_Date))
        {
            logMessage("Datafile (" + lastLoadedDatafile_Name + ") has changed!");
            retcode = DEF_ChangeCheckResponse_MajorRebuild;

            try {
                // The load records the new file date, so the next check reports no change until
                // the file is written again.
                loadDataFromFile(lastLoadedDatafile_Name, false, false, false, null);
            } catch (Exception ex) {
                showToast(ex.toString());
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
        }
        else
        {
            logMessage("Datafile (" + lastLoadedDatafile_Name + ") has NOT changed (filedate = " + Long.toString(origDatafileDate) + "!");
        }

        return retcode;
    }


    public static long getFiledate(String filename)
    {
        long origDatafileDate = 0;
        File origfilename = new File(filename);
        if (!origfilename.exists()) {
            return 0;
        } else {
            origDatafileDate = origfilename.lastModified();
        }

        return origDatafileDate;
    }


    void setLastLoadedFileInfo(String targetfilename)
    {
        lastLoadedDatafile_Name = targetfilename;
        lastLoadedDatafile_Date = getFiledate(lastLoadedDatafile_Name);
    }


    // return value: 0 - nochange. 1 - nontimer change. 2 - change all.
    public int changeCheck_RefreshForNonTimerChanges()
    {
        synchronized (get_saveloadSynchronizationObject())
        {
            return changeCheck_RefreshForNonTimerChanges_syncd();
        }
    }

    public int changeCheck_RefreshForNonTimerChanges_syncd()
    {
        return DEF_ChangeCheckResponse_NoChange;
    }



    public void simpleWidgetSetupLoadData()
    {
        // Same order as initForWidgetData, without setting a preference file name.
        preMainViewSetup();

        // there is no bundled state here
        restoreState(null);

        postMainPageSetup();

        nonCentralActivityFinalSetup();
    }


    void processOnCreateIntentExtras(Intent incomingIntent, boolean isRotated)
    {


    }


    public void postInit()
    {
    }


    public float calcScaledFontSize(float original_size) {
        float factor = get_userFontScaleSize();
        float newsize = original_size*factor;
        return newsize;
    }

    public float calcScaledFontSizeGentle(float original_size) {
        // Moves the user scale halfway toward 1. For example, scale 1.5 gives 1.25, so 14 sp
        // becomes 17.5 sp instead of 21 sp.
        float factor = (get_userFontScaleSize() + 1)/2;
        float newsize = original_size*factor;
        return newsize;
    }

    public float get_userFontScaleSize() {
        return get_prefhelper().get_userFontScaleSize();
    }


    // converts a pixel text size back into sp using the view's scaled density, then applies the user scale
    public float calcRescaleFontSize(View rootView, float original_size) {
        final Context localcontext = rootView.getContext();
        final Resources r = localcontext.getResources();
        final DisplayMetrics metrics = r.getDisplayMetrics();

        // For example, 42 px at scaledDensity 3.0 gives 14 sp, and a user scale of 1.5 then gives
        // 21 sp.
        float original_size_in_points = original_size / metrics.scaledDensity;


        float newsize = calcScaledFontSize(original_size_in_points);

        return newsize;
    }


    public void setFontSizeForView(TextView view, float newsize) {
        view.setTextSize(newsize);
    }

    public void setScaledFontSizeForView(TextView view, float newsize) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcScaledFontSize(newsize));
    }


    public void setScaledFontSizeForViewGentle(TextView view, float newsize) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcScaledFontSizeGentle(newsize));
    }


    // NOTE: calling this a second time on the same view scales it again
    public void reScaleFontSizeForView(TextView view) {
        if (view == null) { return; }

        // getTextSize is in pixels and includes any earlier scaling. With a scale of 1.5, 14 sp
        // becomes 21 sp and then 31.5 sp on a second call.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcRescaleFontSize(view, view.getTextSize()));
    }


    public void reScaleFontSizeByIdForTextView(View frag, int id) {
        if (frag == null) {
            return;
        }
        TextView valuefilter = (TextView) frag.findViewById(id);

        reScaleFontSizeForView(valuefilter);
    }

    public void reScaleFontSizeByIdForButton(View frag, int id) {
        if (frag == null) {
            return;
        }
        Button valuefilter = (Button) frag.findViewById(id);

        reScaleFontSizeForView(valuefilter);
    }


    public void setScaleFontSizeByIdForTextView(View frag, int id, float newsize, boolean gentle) {
        if (frag == null) {
            return;
        }
        TextView valuefilter = (TextView) frag.findViewById(id);

        if (gentle == true) {
            setScaledFontSizeForViewGentle(valuefilter, newsize);
        } else {
            setScaledFontSizeForView(valuefilter, newsize);
        }
    }


    public void throwFatalAssertionError(String errorMessage)
    {
        final String programtitle =  get_resources().getString(R.string.program_label) + " - FATAL ERROR";
        showToastOnUiThread(programtitle + "\n" + errorMessage);

        logError(errorMessage);

        // give the toast and log a moment before we throw
        try
        {
            // Blocks the calling thread for 500 ms so the toast can be posted before the throw.
            Thread.sleep(500);
        }
        catch (Exception ex2)
        {

        }

        // AssertionError is an Error, so the catch (Exception) handlers in this class let it pass.
        throw new AssertionError(errorMessage);
    }

    // helper function
    public View getPageFragmentView() {
        EPageFragment frag = this.get_pagefragment();

        if (frag == null) {
            return null;
        }

        View rootView = frag.getView();
        return rootView;
    }


    // saves after a delay if dirty; a newer request replaces a pending one
    public void queueDelayedSaveAndPushIfDirty()
    {
        // Nothing is scheduled while the data is clean.
        if (!get_dirty_any())
        {
            return;
        }

        // Only the newest request survives. Cancelling the old Timer also ends its thread.
        if (delayedSaveTimer != null)
        {
            delayedSaveTimer.cancel();
            delayedSaveTimer = null;
        }

        // With DEF_SaveTimerDelay of 5000, calls made 1 s apart lead to a single save, 5 s after
        // the last call. This needs a non-null activity when the timer fires.
        delayedSaveTimer = new Timer();
        delayedSaveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // on the ui thread, where the data is edited
                get_activity().runOnUiThread(new Runnable() { public void run() { saveDataToDefaultFile_ifDirty(); } });
            }
        }, DEF_SaveTimerDelay);
    }



    public void addHistoryLogEntryWithDate(String entry)
    {
        String timestr = ETimerManager.get_nowtime_asString();
        String addedline = "";

        if (flag_showHistoryLogAsTable) {
            // Table mode adds one table row per entry, with spaces in the time made non-breaking
            // so the time stays on one line.
            addedline = "<tr> <td>" + timestr.replace(" ", "&nbsp;") + "&nbsp;&nbsp;</td> <td align=\"right\">" + entry + "</td> </tr>\n";
        } else {
            addedline = String.format("%30s", timestr)  + " --- " + entry  + ".<br/>\n";
        }

        // newest entries go on top
        historyLog = addedline + historyLog;


        // Marks the data dirty so the log is written with the next save.
        set_dirty_data("log update", true);
    }

    public void clearHistoryLog()
    {
        historyLog = "";
        // After a clear, the log always holds this one entry.
        addHistoryLogEntryWithDate("Log cleared");
    }

    public void doView_showLog()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(get_activity());

        adb.setTitle(get_resources().getString(R.string.program_name) + " - History Log");

        WebView wv = new WebView(get_activity());

        String titletag = "HISTORY LOG";
        String displaydata = "";
        if (flag_showHistoryLogAsTable) {
            displaydata = "<!DOCTYPE html>\n" +
                    "<html lang=\"en\">\n" +
                    "  <head>\n" +
                    "    <meta charset=\"utf-8\">\n" +
                    "    <title>" + titletag + "</title>\n" +
                    "  </head>\n" +
                    "  <body><table height=\"100%\" width=\"100%\"> " + historyLog +  "</table>";
        } else {
            displaydata = "<!DOCTYPE html>\n" +
                    "<html lang=\"en\">\n" +
                    "  <head>\n" +
                    "    <meta charset=\"utf-8\">\n" +
                    "    <title>" + titletag + "</title>\n" +
                    "  </head>\n" +
                    "  <body>" + historyLog;
        }

        // trailing blank lines so the end of the log isn't hidden
        String webData=  displaydata + "<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>";
        webData += "</body>";
        webData += "</html>";

        wv.loadData(webData,  "text/html", null);

        // load urls inside the webview
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        adb.setView(wv);

        adb.setPositiveButton(get_resources().getString(R.string.buttonDismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });


        adb.setNeutralButton(get_resources().getString(R.string.buttonClearLogLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                clearHistoryLog();
                dialog.dismiss(); // close and reopen the dialog to show the cleared log
                doView_showLog();
            }
        });

        // do any customization etc
        customizeLogDialog(adb);

        adb.show();



        // The layout params exist only once the dialog is shown and the WebView is attached.
        FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams)wv.getLayoutParams();
        lparam.width = FrameLayout.LayoutParams.FILL_PARENT;
        double doublevalue = get_context().getResources().getDisplayMetrics().heightPixels;
        // 95% of the screen height. For example, 2000 px gives 1900.
        lparam.height = (int) (doublevalue * 0.95);
        wv.setLayoutParams(lparam);
    }

    public void customizeLogDialog(AlertDialog.Builder adb)
    {
        // can be used by subclasses for helper stuff like adding buttons
    }

}
