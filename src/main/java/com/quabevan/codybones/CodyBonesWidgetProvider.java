package com.quabevan.codybones;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Map;

/**
 * Base for home-screen widget providers. Subclasses supply the preference helper and normally the
 * main activity class; the remaining methods are hooks that can be overridden.
 */
abstract public class CodyBonesWidgetProvider extends AppWidgetProvider {
	public static final String DEF_WidgetProviderAction_Launch = "com.quabevan.codybones.LAUNCH";
	public static final String DEF_WidgetProviderAction_AppCustom= "com.quabevan.codybones.appCustom";
	public static final String DEF_WidgetProviderAction_ListClick= "com.quabevan.codybones.listclick";
	public static final String DEF_WidgetProviderAction_Add= "com.quabevan.codybones.add";

	
	RemoteViews rememberedRemoteViews=null;
	CodyBonesPreferenceHelper prefhelper;

	public Class get_WidgetClass() { return this.getClass(); }
	public Class get_WidgetClass_Configurator() { return CodyBonesWidgetPreferenceActivity.class; }
	public Class get_WidgetClass_RemoteViewService() { return CodyBonesRemoteViewService.class; }
	/**
	 * The base version returns null, so subclasses must override it before any tap or launch path
	 * below can start an activity.
	 */
	public Class get_MainAppClass() { EntryManager.logMessage("in widgetprovider - In non-derived based get_MainAppClass returning null.");  return null; }
	public RemoteViews get_rememberedRemoteViews() { return rememberedRemoteViews; } 

	public abstract CodyBonesPreferenceHelper makePreferenceHelper();
	public CodyBonesPreferenceHelper get_prefhelper() { return prefhelper; }

	public EntryManager makeEntryManager() { return null; }

	public CodyBonesWidgetProvider() {
		super();
		// makePreferenceHelper is called from the superclass constructor, before subclass fields
		// are initialized, so implementations must not rely on their own instance fields.
		prefhelper=makePreferenceHelper();
	}
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		// for each of the widget instances on home screen(s) (e.g. user may drop more than one on the homescreen)
		for (int i=0; i<N; ++i) {
			int appWidgetId=appWidgetIds[i];
			// The return value is ignored here; the call only reads the per-widget preferences
			// file.
			hasPreferences(context, appWidgetId);
			
			RemoteViews views = new RemoteViews(context.getPackageName(), get_widgetLayoutId());			
			// Overwritten for each id, so after the loop this holds the views of the last widget
			// in appWidgetIds.
			rememberedRemoteViews=views;
			
			loadWidgetOptions(appWidgetId);
			
			appUpdateWidget(context, views, appWidgetId);
			setupWidgetViewOnUpdate(context, appWidgetManager, appWidgetId, views);
			setRemoteViewBackground(context, views, appWidgetId);
			// Runs after the standard wiring and background, so a subclass hook can override any
			// visibility or background set above.
			customizeWidgetLayout(context, appWidgetManager, appWidgetId, views);
			pushWidgetUpdate(context, views, appWidgetId);
			// Runs after updateAppWidget has delivered the views carrying the remote adapter, so
			// the list reloads its data through the service for this widget.
			notifyWidgetManagerToCheckForViewDataChange(context, appWidgetManager, appWidgetId);
		}
		
		//as per dev docs for App Widgets, let default implementation update.
		 super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	

	public int get_widgetLayoutId() {
		return R.layout.codybones_widget;
	}
	
	public void loadWidgetOptions(int appWidgetId) {}
	
	public void customizeWidgetLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views) {}


	public boolean get_showAddButton(Context context) {
		return context.getResources().getBoolean(R.bool.program_flag_show_widgetAddButton);
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		for (int appWidgetId:appWidgetIds) {	
			deletePreferencesForWidget(context, appWidgetId);
		}
		
	}
	
	public void deletePreferencesForWidget(Context context, int appWidgetId) {
		// Entries are cleared and committed first because the SharedPreferences instance for this
		// name stays cached in the process. Deleting only the file would leave the old values
		// visible until restart.
		SharedPreferences prefs = get_SharedPreferencesForWidget(context,appWidgetId);
		 
		SharedPreferences.Editor editor = prefs.edit();
		Map<String, ?> entries = prefs.getAll();
		for (Map.Entry<String, ?> entry : entries.entrySet()) {
			editor.remove(entry.getKey());
		}
		editor.commit();
		 
		// also remove the preference file itself
		String prefFileName=CbUtils.calc_WidgetPrefFileName(appWidgetId);
		// getFilesDir().getParent() is the app data directory; SharedPreferences files live in its
		// shared_prefs folder as <name>.xml.
		String prefDir = context.getFilesDir().getParent() + File.separator + "shared_prefs";
		String prefFile = prefDir + File.separator + prefFileName+".xml" ;
		try {
			File f=new File(prefFile) ;
			// A missing file is skipped quietly. The result of delete() is not checked, and
			// exceptions are only logged.
			if (f.exists()) {
				f.delete();
				EntryManager.logDebug("Deleted widget preference file: '" + prefFile+ ".");
			}
		} catch (Exception ex) {
			EntryManager.logError("Error while trying to delete widget preference file: '" + prefFile+ ".");
		}

		EntryManager.logMessage("in widgetprovider - in delete prefs of #"+Integer.toString(appWidgetId));
	}


	public boolean hasPreferences(Context context, int appWidgetId) {
		SharedPreferences prefs =get_SharedPreferencesForWidget(context,appWidgetId);
		String prefname=context.getResources().getString(R.string.option_widget_root_guidstr);
		return prefs.contains(prefname);
	}
	

	public SharedPreferences get_SharedPreferencesForWidget(Context context, int appWidgetId) {
		String prefFileName=CbUtils.calc_WidgetPrefFileName(appWidgetId);
		return context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
	}
	
	// /********************************************************************************************************************************
	// /*																																*
	// /*								Below here, the methods have to do with invokers up in the OS thread							*
	// /*																																*
	// ********************************************************************************************************************************/	
	
	/**
	 * public methods dealing with stuff that happens in the OS control thread (non-activity)
	 */
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		EntryManager.logDebug("in DCWIDGET widgetprovider - In onReceive for widget with action:" +intent.getAction());
		
		// List clicks return early. The preference-change branch below does not, so that intent
		// still goes through the following checks and, matching none, reaches super.onReceive.
		if (intent.getAction().equals(CodyBonesWidgetProvider.DEF_WidgetProviderAction_ListClick)) {
			dealwithListClickAction(context, intent);			
			return;
		}
		if (intent.getAction().equals(context.getResources().getString(R.string.intentActionName_widgetPreferenceChange))) {
			dealWithPreferencesChange(context,intent);
		} 

		if (intent.getAction().equals(CodyBonesWidgetProvider.DEF_WidgetProviderAction_Add)) {
			dealwithListAddClickAction(context, intent);			
		} else if (intent.getAction().equals(context.getString(R.string.intentActionName_widgetCustomApp))) {
			handleAppCustomIntentNotification(context, intent);
		} else {
			super.onReceive(context, intent);
		}
	}

	public void dealWithPreferencesChange(Context context, Intent intent) { }
	
	public void handleAppCustomIntentNotification(Context context, Intent intent) {
		EntryManager.logDebug("ATTN:TESTING APP DCWIDGET BASE CLASS CUSTOM NOTIFICATION EVENT RECEIVED TEXT.");
	}

	
	public void appUpdateWidget(Context context, RemoteViews views, int appWidgetId) {  }

	public void setupWidgetViewOnUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views) {
		setupWidgetViewOnUpdate_WireListView(context, appWidgetManager, appWidgetId, views);
		setupWidgetViewOnUpdate_WireConfigurationButton(context, appWidgetManager, appWidgetId, views);
		if (get_showAddButton(context)) {
			views.setViewVisibility(R.id.button_addFromWidget, View.VISIBLE); 
			setupWidgetViewOnUpdate_WireAddButton(context, appWidgetManager, appWidgetId, views);
		} else {
			views.setViewVisibility(R.id.button_addFromWidget, View.GONE); 			
		}
	}
	
	public void  setupWidgetViewOnUpdate_WireConfigurationButton(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views) {
		// wire up prefs to fire pref editor if user hits widget
		final Intent configintent = new Intent().setClass(context, get_WidgetClass_Configurator());
		configintent.setAction("config");
		configintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		configintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // If set, and the activity being launched is already running in the current task, then instead of launching a new instance of that activity, all of the other activities on top of it will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent. 
		
		// The config PendingIntent uses appWidgetId as its request code, and the intent also
		// carries a per-widget data URI.
		putExtraWidgetIdAndUniqueifyIntent(configintent,appWidgetId);

		final PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configintent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.textView_Titlebar, configPendingIntent);
		views.setOnClickPendingIntent(R.id.textView_ClickToConfigure, configPendingIntent);
	}

	public void setupWidgetViewOnUpdate_WireListView(Context context, AppWidgetManager appWidgetManager,int appWidgetId,  RemoteViews views) {
	    // Here we setup the intent which points to the RemoteViewsService which will supply the remote collection view with data.
		Intent remotelistintent = new Intent(context, get_WidgetClass_RemoteViewService());//NOTE WE SEND INTENT TO RemoteViewsService, not back to us
	    // The data URI makes intents for different widgets unequal, so RemoteViewsService keeps a
	    // separate factory for each widget.
	    putExtraWidgetIdAndUniqueifyIntent(remotelistintent, appWidgetId);		
	    // When this flag is false, neither the list adapter nor the item-click template is set.
	    if (context.getResources().getBoolean(R.bool.program_flag_use_entrymanager)) {
		    views.setRemoteAdapter(CbUtils.getWidgetListViewResourceIdIfAppropriate(context), remotelistintent);
		    setupWidgetViewOnUpdate_WireListViewClick(context, appWidgetManager,appWidgetId, views);
	    }
	
	}

	public void setupWidgetViewOnUpdate_WireListViewClick(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views) {
	    // The template below is merged with each row's fill-in intent. Extras such as the entry
	    // guid come from the row, while this intent's component and action stay.
	    Intent clickIntent = new Intent(context, get_WidgetClass());//NOTE WE SEND INTENT BACK TO US
	    clickIntent.setAction(CodyBonesWidgetProvider.DEF_WidgetProviderAction_ListClick);
	    
	    putExtraWidgetIdAndUniqueifyIntent(clickIntent, appWidgetId);
	    
		// Request code 0 is shared by all widgets; only the data URI set above keeps their
		// PendingIntents apart. FLAG_UPDATE_CURRENT replaces the extras of a matching one.
		final PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0,           
		clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    // Set the pending intent template for the clicked widget item. When the item 
	    // is clicked, this pending intent will merge in a specified fill-in intent 
	    // and the broadcast intent will be restored 
	    views.setPendingIntentTemplate(CbUtils.getWidgetListViewResourceIdIfAppropriate(context), clickPendingIntent);
	}

	


	public void setupWidgetViewOnUpdate_WireAddButton(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views) {
	    Intent clickIntent = new Intent(context, get_WidgetClass());//NOTE WE SEND INTENT BACK TO US
	    clickIntent.setAction(CodyBonesWidgetProvider.DEF_WidgetProviderAction_Add);
	    
	    putExtraWidgetIdAndUniqueifyIntent(clickIntent, appWidgetId);
	    PendingIntent clickPendingIntent =  PendingIntent.getBroadcast(context, 0,clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.button_addFromWidget, clickPendingIntent);
	}
	
	
	public void pushWidgetUpdate(Context context, RemoteViews views, int appWidgetId) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		mgr.updateAppWidget(appWidgetId, views);		
	}
	
	
	public void dealwithListClickAction(Context context, Intent intent) {
		// Read from the broadcast built from the list template plus the clicked row's fill-in
		// intent.
		String nodeguidstr=intent.getStringExtra(context.getString(R.string.widgetExtraVarname_EntryGuid));

		//find out who sent us the event
	    int appWidgetId = intent.getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);



		// construct and fire the top-level MainActivity here and pass extras
	    Intent onTapIntent = new Intent(context, get_MainAppClass());//NOTE WE SEND INTENT TO MainListActivity
	    // NEW_TASK is required because this starts an activity from a receiver context, not from
	    // an activity.
	    onTapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    onTapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // If set, and the activity being launched is already running in the current task, then instead of launching a new instance of that activity, all of the other activities on top of it will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent. 
	    onTapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//  If set, the activity will not be launched if it is already running at the top of the history stack.    
	    onTapIntent.putExtra(context.getString(R.string.bundleVarname_cbIntentCause), context.getString(R.string.bundleVarval_cbIntentCause_WidgetEntryItemClick));
	    onTapIntent.putExtra(context.getString(R.string.bundleVarname_cbOnStartAction), context.getString(R.string.bundleVarval_cbOnStartAction_GotoEntry));
	    onTapIntent.putExtra(context.getString(R.string.bundleVarname_cbAction),  "goto");
	    // pass along whichever target details the clicked item supplied
	    if (intent.hasExtra(context.getString(R.string.widgetExtraVarname_EntryGuid))) {
	    	onTapIntent.putExtra(context.getString(R.string.bundleVarname_cbGotoEntryGuid), nodeguidstr);
	    }
	    if (intent.hasExtra(context.getString(R.string.widgetExtraVarname_SectionGuid))) {
	    	String sectionguidstr=intent.getStringExtra(context.getString(R.string.widgetExtraVarname_SectionGuid));
	    	onTapIntent.putExtra(context.getString(R.string.bundleVarname_cbGotoSectionGuid), sectionguidstr);
	    }
	    if (intent.hasExtra(context.getString(R.string.widgetExtraVarname_SectionLabel))) {
	    	String sectionlabel=intent.getStringExtra(context.getString(R.string.widgetExtraVarname_SectionLabel));
	    	onTapIntent.putExtra(context.getString(R.string.bundleVarname_cbGotoSectionLabel), sectionlabel);
	    }
	    
	    if (intent.hasExtra(context.getString(R.string.widgetExtraVarname_wantsRemoteViewPopup))) {
	    	boolean wantsRemoteViewPopup=intent.getBooleanExtra(context.getString(R.string.widgetExtraVarname_wantsRemoteViewPopup), false);
	    	onTapIntent.putExtra(context.getString(R.string.widgetExtraVarname_wantsRemoteViewPopup), wantsRemoteViewPopup);
	    }

	    
	    context.startActivity(onTapIntent);
	}
	
	public void dealwithListAddClickAction(Context context, Intent intent) {

		//find out who sent us the event
	    int appWidgetId = intent.getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);



		// construct and fire the top-level MainActivity here and pass extras
	    Intent onTapIntent = new Intent(context, get_MainAppClass());//NOTE WE SEND INTENT TO MainListActivity
	    // Same launch flags and cause extras as a list click; only the cbAction value differs
	    // ("add" instead of "goto").
	    onTapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    onTapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // If set, and the activity being launched is already running in the current task, then instead of launching a new instance of that activity, all of the other activities on top of it will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent. 
	    onTapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//  If set, the activity will not be launched if it is already running at the top of the history stack.    
	    onTapIntent.putExtra(context.getString(R.string.bundleVarname_cbIntentCause), context.getString(R.string.bundleVarval_cbIntentCause_WidgetEntryItemClick));
	    onTapIntent.putExtra(context.getString(R.string.bundleVarname_cbOnStartAction), context.getString(R.string.bundleVarval_cbOnStartAction_GotoEntry));
	    onTapIntent.putExtra(context.getString(R.string.bundleVarname_cbAction),  "add");
	    

	    context.startActivity(onTapIntent);
	}
	
	
	
	public void notifyWidgetManagerToCheckForViewDataChange(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
				CbUtils.getWidgetListViewResourceIdIfAppropriate(context));
	}

	
	// /********************************************************************************************************************************
	// /*																																*
	// /*								Below here, there are 'utility' methods														*
	// /*																																*
	// /*																																*
	// ********************************************************************************************************************************/	

	
	public static void putExtraWidgetIdAndUniqueifyIntent(Intent intent, int appWidgetId ) {
		// PendingIntent and intent equality ignore extras but compare data. Without a distinct
		// URI, widgets would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the
		// earlier widget id.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// unique data uri so intents for different widgets are not treated as equal
		intent.setData(ContentUris.withAppendedId(Uri.EMPTY, appWidgetId));
	}
	
	
	 
	public void setRemoteViewBackground(Context context, RemoteViews views, int appWidgetId) {
		// One shared helper is re-pointed at this widget's file and reloaded on every update. Its
		// loaded state therefore belongs to the widget processed most recently.
		prefhelper.init(context);
		prefhelper.set_prefFileName(CbUtils.calc_WidgetPrefFileName(appWidgetId));
		prefhelper.loadFromPreferences();  // pull up pref every time - it could have changed
		
		if (prefhelper.get_option_widget_custom_border()) {
			views.setInt(R.id.layout_main1, "setBackgroundResource", R.drawable.backgroundshape_border);
		} else {
			// Resource id 0 removes the border drawable.
			views.setInt(R.id.layout_main1, "setBackgroundResource", 0);
		}

		if (prefhelper.get_option_widget_custom_background()) {
			int color = prefhelper.get_option_widget_custom_background_colorval();
			views.setInt(R.id.layout_main2, "setBackgroundColor",color);
		} else {
			// Color 0 is fully transparent, which clears any earlier custom color.
			views.setInt(R.id.layout_main2, "setBackgroundColor",0);
		}
		
		
		String titlestr=prefhelper.get_option_widget_title();
		// show the title bar only if the title has some text, otherwise show the click-to-configure hint
		if (titlestr.length()<2) {
			views.setViewVisibility(R.id.textView_Titlebar,View.GONE);
			views.setViewVisibility(R.id.textView_ClickToConfigure,View.VISIBLE);
			
		} else {
			views.setViewVisibility(R.id.textView_Titlebar,View.VISIBLE);
			// A trailing space is appended to the title before display.
			views.setTextViewText(R.id.textView_Titlebar,titlestr+" ");
			views.setInt(R.id.textView_Titlebar, "setPaintFlags",
					Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);	
			views.setViewVisibility(R.id.textView_ClickToConfigure,View.GONE);
		}
	}
	
	
	
	/**
	 * Starts the main app with the launch action.
	 * @param context
	 * @param intent
	 */
	public void handleLaunchApp(Context context, Intent intent) {
		Intent onTapIntent = new Intent(context, get_MainAppClass());//NOTE WE SEND INTENT TO MainListActivity
		onTapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		onTapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // If set, and the activity being launched is already running in the current task, then instead of launching a new instance of that activity, all of the other activities on top of it will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent. 
		onTapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//  If set, the activity will not be launched if it is already running at the top of the history stack.   
			
		// The launch action string is passed as the value of the cbAction extra, not as the
		// intent's action.
		onTapIntent.putExtra(context.getResources().getString(R.string.bundleVarname_cbAction),DEF_WidgetProviderAction_Launch);

		context.startActivity(onTapIntent);
	}
}
