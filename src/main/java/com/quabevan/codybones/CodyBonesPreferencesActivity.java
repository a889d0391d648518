package com.quabevan.codybones;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the preference fragment and builds its content. Subclasses supply the helper, the
 * preference file name and the XML resources, and can hook into each build step.
 */
public abstract class CodyBonesPreferencesActivity extends FragmentActivity {

	// backing fields
	String prefFileName = "";

	/**
	 * Subclasses supply the preference helper used by this activity.
	 */
	public abstract CodyBonesPreferenceHelper makePreferenceHelper();
	CodyBonesPreferencesFragment make_preferencesFragment() {
		return new CodyBonesPreferencesFragment();
	}

	int get_preferencesFragmentPreferencesXmlResourceId_app() {
		// subclasses that need an app-level preferences xml definition install (in addition to the core
		// prefscreen below) should override this
		// NOTE: return -1 to skip the app-level preferences
		return R.xml.prefscreen_app;
	}

	int get_preferencesFragmentPreferencesXmlResourceId() {
		// NOTE: if this function is not overridden by a subclass with their own resource id, this will be the root
		return R.xml.prefscreen_core;
	}

	/**
	 * Installs the preference definitions into the given fragment.
	 */
	public void OnCreateFragment(CodyBonesPreferencesFragment fragment, Bundle savedInstanceState) {
		// set our file name based on subclass's determination
		final String prefFileNameStr = get_prefFileName(); 
		// An empty name leaves the preference manager on its default file. The name is set before
		// any XML is added because preferences bind to the manager's file as they are added.
		if(!prefFileNameStr.equals("")) {
			fragment.getPreferenceManager().setSharedPreferencesName(prefFileNameStr);
		}

		// append app-specific prefs defined in an xml file (if defined)
		if(get_preferencesFragmentPreferencesXmlResourceId_app() != -1) {
			// App-level preferences are added before the core set, so they appear above it on the
			// screen.
			fragment.addPreferencesFromResource(
					get_preferencesFragmentPreferencesXmlResourceId_app()
					);
		}

		// append core preferences defined in an xml file to ensure our standard options structure
		// for the preference screen is present
		fragment.addPreferencesFromResource(
				get_preferencesFragmentPreferencesXmlResourceId()
		);

		// Runs after both XML sets are in place, so an override sees the complete hierarchy.
		this.prepareFragmentPreferences(fragment);
	}

	public void prepareFragmentPreferences(CodyBonesPreferencesFragment fragment) {
		// subclasses can override this to make any initialization changes to the preferences screen they install
	}

	/**
	 * Built-in changes run first, so modifyPreferencesFragment sees the screen with unsupported
	 * sections already removed.
	 */
	public void onActivityCreatedFragment(CodyBonesPreferencesFragment fragment, Bundle savedInstanceState) {

		// overrides can extend this if they want
		modifyPreferencesFragmentBuiltIn(fragment, get_preferencesFragmentTypeString());

		// support subclasses that want access to this point in processing
		modifyPreferencesFragment(fragment, get_preferencesFragmentTypeString());
	}

	String get_preferencesFragmentTypeString() {
		return "main";
	}

	public void modifyPreferencesFragment(CodyBonesPreferencesFragment fragment, String preferencesFragmentTypeStr) {
		// subclass hook to make custom changes to the preferences fragment at build time
	}

	/**
	 * Items are found by their XML keys. A key absent from the installed XML makes the hide call
	 * return false and change nothing.
	 */
	public void modifyPreferencesFragmentBuiltIn(CodyBonesPreferencesFragment fragment, String preferencesFragmentTypeStr) {

		wirePreferenceClickListeners(fragment);

		// if we don't support importexport, remove the sync options
		if(!getResources().getBoolean(R.bool.program_flag_supports_importexport)) {
			HidePreferenceScreen(fragment, "preferencescreen_Sync");
		}

		// hide entry manager display options when the entry manager is not used
		if(!getResources().getBoolean(R.bool.program_flag_use_entrymanager)) {

			// An empty container name removes the category from the root screen.
			HidePreferenceCategory(fragment, "", "preferencescat_em_generaldisplay");

			HidePreferenceCategory(fragment, "", "preferencescat_en_showhide");
		}


		if(!getResources().getBoolean(R.bool.program_flag_show_eventdateconfig)) {
			CodyBonesPreferencesFragment pf = fragment;
			String psoption_advanced = "preferencescreen_Advanced";
			// These categories live inside the advanced subscreen, so they are removed from that
			// screen rather than from the root.
			HidePreferenceCategory(pf, psoption_advanced , "PrefCategory_Reminder");
			HidePreferenceCategory(pf, psoption_advanced , "PrefCategory_DateTime");
		}

		if(!getResources().getBoolean(R.bool.program_flag_show_memoconfig)) {
			CodyBonesPreferencesFragment pf = fragment;
			String psoption_advanced = "preferencescreen_Advanced";
			HidePreferenceCategory(pf, psoption_advanced , "PrefCategory_Memo");
		}

		if(!getResources().getBoolean(R.bool.program_flag_show_progressbarconfig)) {
			CodyBonesPreferencesFragment pf = fragment;
			String psoption_advanced = "preferencescreen_Advanced";
			HidePreferenceCategory(pf, psoption_advanced , "PrefCategory_ProgressBars");
		}

		if(!getResources().getBoolean(R.bool.program_flag_show_customvisconfig)) {
			HidePreferenceCategory(fragment, "", "preferencescat_em_visualcustomization");
		}

		// Passing false asks the sync helper for the linked account, so the unlink entry is shown
		// only when an account exists.
		updateDropboxPreferences(fragment, false);

	}

	/**
	 * Attaches click handlers to the action preferences.
	 */
	public void wirePreferenceClickListeners(CodyBonesPreferencesFragment fragment) 
	{
		{
			Preference pref = findOurPreference(fragment.getPreferenceManager(), "go_app_systemsettings");
			if(pref !=null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						CodyBonesPreferencesActivity.this.openAppSystemSettings();
						return true; // True returned means we've handled the click, False means we haven't - default action will ensue
					}
				});
			}
		}
		{
			// Captured for the listener, where "this" would refer to the anonymous class.
			final CodyBonesPreferencesActivity activity = this;
			Preference pref = findOurPreference(fragment.getPreferenceManager(), "go_unlink_dropbox");
			if(pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						EmSyncHelper_DropboxApi.linkOrunLinkDropboxAccount(activity);
						return true; // True returned means we've handled the click, False means we haven't - default action will ensue
					}
				});
			}
		}
	}

	/**
	 * With revertToUnlinkedState true, the account lookup is skipped and the entry is removed as
	 * though no account were linked. Otherwise the entry is removed from "othersyncgroup" when no
	 * user is linked, or retitled with the account name.
	 */
	public void updateDropboxPreferences(CodyBonesPreferencesFragment fragment, boolean revertToUnlinkedState) {

		PreferenceManager prefmgr = fragment.getPreferenceManager();

		Preference pref = findOurPreference(prefmgr, "go_unlink_dropbox");
		if(pref != null) {

			String linked_user = "";
			if(!revertToUnlinkedState) {
				linked_user = EmSyncHelper_DropboxApi.getLinkedUserDisplayName(this);
			}
			if(linked_user.equals("")) {
				// no user currently logged in... hide option
				PreferenceGroup sync_cat = findOurPreferenceGroup(prefmgr, "othersyncgroup");
				sync_cat.removePreference(pref);
			}
			else {
				// show the linked account name
				String newtitle = String.format(
						getResources().getString(R.string.preference_unlinkdropbox_title_withname)
						, linked_user); 
				String newsummary = 
						getResources().getString(R.string.preference_unlinkdropbox_summary);
				pref.setTitle(newtitle);
				pref.setSummary(newsummary);
			}
		}
	}

	/**
	 * Removes the category keyed settings_obj_basename, either from the subscreen keyed
	 * settings_containing_obj_basename or, when that name is "", from the root screen. Returns
	 * true only if the category was found and removed.
	 */
	public boolean HidePreferenceCategory(
		CodyBonesPreferencesFragment pf
		, String settings_containing_obj_basename
		, String settings_obj_basename) {
		{
			PreferenceManager prefmgr = pf.getPreferenceManager();
			@SuppressWarnings("deprecation") PreferenceScreen screen_root = pf.getPreferenceScreen();
			if(prefmgr == null) {
				return false;
			}
			if(screen_root == null) {
				return false;
			}

			{
				PreferenceGroup pset_toremove = findOurPreferenceGroup(prefmgr, settings_obj_basename);
				if(pset_toremove != null) {
					if(settings_containing_obj_basename != "") {
						PreferenceScreen psc_toearch_forsubscreen = findOurPreferenceScreen(prefmgr, settings_containing_obj_basename);
						psc_toearch_forsubscreen.removePreference(pset_toremove);
					}
					else {
						screen_root.removePreference(pset_toremove);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Empties, disables and removes the named preference screen.
	 */
	public boolean HidePreferenceScreen(
		CodyBonesPreferencesFragment pf
		, String settings_obj_basename) {
		PreferenceManager prefmgr = pf.getPreferenceManager();
		@SuppressWarnings("deprecation") PreferenceScreen screen_root = pf.getPreferenceScreen();
		if(prefmgr == null) {
			return false;
		}
		if(screen_root == null) {
			return false;
		}

		{
			PreferenceScreen pset_toremove = findOurPreferenceScreen(prefmgr, settings_obj_basename);
			if(pset_toremove == null) {
				return false;
			}

			// remove all the children first
			pset_toremove.removeAll();
			// Emptied and disabled so that, if the screen is still reachable from another parent,
			// it opens as an empty, inactive entry.
			pset_toremove.setEnabled(false);

			// try to make preference screen show "n/a" support for when the screen DOES still show up
			pset_toremove.setTitle("Multi-device sync options not available for this application.");			

			// now remove entry on root screen
			screen_root.removePreference(pset_toremove);

			// and from the screen registered as "rootprefscreen"
			findOurPreferenceScreen(prefmgr, "rootprefscreen").removePreference(pset_toremove);
			return true;
		}
	}


	void set_prefFileName(String val_new) {prefFileName = val_new; }
	String get_prefFileName() { return prefFileName;}

	public String get_rstring(int resourceId) { return getString(resourceId); }

	public Context getContext() { return getApplicationContext(); }

	public Preference findOurPreference(PreferenceManager prefmgr, String name) {
		return prefmgr.findPreference(name);
	}

	// looks up a preference group by key
	public PreferenceGroup findOurPreferenceGroup(PreferenceManager prefmgr, String name) {
		// A null lookup passes through the cast as null. A key naming a preference of another type
		// throws ClassCastException.
		return (PreferenceGroup)prefmgr.findPreference(name);
	}

	// looks up a preference screen by key
	public PreferenceScreen findOurPreferenceScreen(PreferenceManager prefmgr, String name) {
		// As with findOurPreferenceGroup, null stays null and a preference that is not a screen
		// throws ClassCastException.
		return (PreferenceScreen) prefmgr.findPreference(name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclass extras are read first, so setupReturnValue can draw on them.
		getExtrasFromIntent();

		{
			// setup our return value
			Intent returnIntent = new Intent();

			// The result is set to RESULT_OK at creation, so the caller gets OK with this intent
			// however the screen is left.
			setupReturnValue(returnIntent);

			// ensure we return the necessary info
			setResult(RESULT_OK, returnIntent);
		}

		CodyBonesPreferencesFragment fragment = make_preferencesFragment();

		// Uses the platform fragment manager, not the support one, and the fragment fills the
		// whole content view.
		getFragmentManager().beginTransaction()
			.replace(android.R.id.content, fragment)
			.commit()
			;

		setThemeFromIntent();
	}
	
	/**
	 * Reads the theme placed in the intent by updateActivitytThemeAndRecreate. Without that extra
	 * the theme is left as it is.
	 */
	public void setThemeFromIntent() {
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("themeResourceId")) {
			int themeResourceId = extras.getInt("themeResourceId");
			setTheme(themeResourceId);
		}
	}

	public void updateActivitytThemeAndRecreate(int themeResourceId) {
		// make sure our intent has the current theme in it so that next time, onCreate knows
		getIntent().putExtra("themeResourceId", themeResourceId);
		// recreate() keeps the same intent, so the extra added above reaches the new instance's
		// onCreate.
		recreate();
	}

	public void onSharedPreferenceChangedFragment(CodyBonesPreferencesFragment fragment, SharedPreferences sharedPreferences, String key) {
		// a theme change requires the activity to be rebuilt
		if(key.equals(get_rstring(R.string.option_visualtheme))) {
			// The helper's return value is the theme resource id carried into the recreated
			// activity.
			updateActivitytThemeAndRecreate(EntryManager.setVisualThemeForActivityFromString(this, sharedPreferences.getString(key, ""), true));
		}
	}

	public void openAppSystemSettings() {
		try {
			// open the system details page for this app
			String packageName = getPackageName();
			// The "package:" URI points the details page at this app. If no activity handles it,
			// the general applications list opens instead.
			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.parse("package:" + packageName));
			startActivity(intent);
		} catch(ActivityNotFoundException ee) {
			// fall back to the general applications list
			startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
		}
	}


	@Override
	public void onNewIntent(Intent intent) {	
		// Without setIntent, getIntent() would keep returning the first intent, and its extras,
		// including the theme, would be stale.
		setIntent(intent);
	}

	public void getExtrasFromIntent() {
		// subclass hook to read extras from the launching intent
	}

	public void setupReturnValue(Intent intent) { 
		// subclass hook to fill in the result intent
	}
}
