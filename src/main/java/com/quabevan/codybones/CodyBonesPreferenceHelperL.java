/*
 * Holds the list-view and widget display options in fields and reads them from the subapp and app
 * shared preferences, falling back to resource defaults. It also writes subsets of them back
 * through editors made by the base helper, and moves the current and favourite section guids
 * between preferences and an EntryManagerL. loadFromPreferences_App snapshots the options that
 * shape the widget, reloads every field, and sets flag_optionsChangedDuringLoad_widget when any of
 * those options differ. The field initializers are placeholders until init or a load replaces
 * them.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CodyBonesPreferenceHelperL extends CodyBonesPreferenceHelper {

	// our canonical set of program preferences
	boolean option_show_entry_counts = false;
	/**
	 * Stays empty until init copies the resource default into it, and a load may later replace it.
	 */
	String option_sectionlist_style = "";
	/**
	 * The exact value "user" marks user ordering, and any other value, including the empty
	 * placeholder, counts as a non-user sort.
	 */
	String option_sortmode = "";
	boolean option_hide_empty_sections = false;
	boolean option_enable_show_hidden = false;
	boolean option_enable_hide_revise = false;
	boolean option_show_search = false;
	String option_last_search = "";
	String option_temporal_granularity = "";
	int option_temporal_detailcount = 0;
	String option_lasttime_whatshow = "";
	String option_lasttime_dateformat = "";
	/**
	 * No setter exists, so only loadFromPreferences_App changes this value, using the stored value
	 * or the integer resource default.
	 */
	int option_memo_maxlines = 3;
	String option_progressbar_label_displaymode = "";
	
	/**
	 * Part of the widget snapshot in loadFromPreferences_App, so a changed stored value marks the
	 * widget as needing a refresh.
	 */
	int option_widget_memo_maxlines = 1;
	/**
	 * An empty string means no widget root is stored, because the load passes "" as the default.
	 */
	String option_widget_root_guidstr = "";
	boolean option_widget_lasttime_twolines = false;

	
	public boolean		get_option_show_entry_counts() { return option_show_entry_counts; }

	public String 		get_option_sectionlist_style() { return option_sectionlist_style; }

	/**
	 * Compares against the literal "user", so for example "" (before init) gives true.
	 */
	public boolean		get_option_sortmode_isnonuser() { return ! option_sortmode.equals("user"); }

	public String 		get_option_sortmode() { return option_sortmode; }
	public void 		set_option_sortmode(String val_new) { option_sortmode = val_new; }

	public boolean 		get_option_hide_empty_sections() { return option_hide_empty_sections; }
	public void 		set_option_hide_empty_sections(final boolean val_new) { option_hide_empty_sections = val_new; }
	
	public boolean 		get_option_enable_show_hidden() { return option_enable_show_hidden; }
	public void 		set_option_enable_show_hidden(final boolean val_new) { option_enable_show_hidden = val_new; }
	
	public boolean 		get_option_hiderevisebutton() { return option_enable_hide_revise; }
	public void 		set_option_hiderevisebutton(final boolean val_new) { option_enable_hide_revise = val_new; }
	
	public boolean 		get_option_show_search() { return option_show_search; }
	public void 		set_option_show_search(final boolean val_new) { option_show_search = val_new; }
	
	public String 		get_option_last_search() { return option_last_search; }
	public void 		set_option_last_search(final String val_new) { option_last_search = val_new; }

	public String 		get_option_temporal_granularity() { return option_temporal_granularity; }
	public void 		set_option_temporal_granularity(final String val_new) { option_temporal_granularity = val_new; }

	public int 			get_option_temporal_detailcount() { return option_temporal_detailcount; }
	public void 		set_option_temporal_detailcount(final int val_new) { option_temporal_detailcount = val_new; }
	
	/**
	 * Text that CbUtils.safeConvertStringToInt cannot turn into an int gets the fallback 0 passed
	 * here.
	 */
	public void 		set_option_temporal_detailcount_fromString(final String val_new) { option_temporal_detailcount = CbUtils.safeConvertStringToInt(val_new, 0); }
	/**
	 * Preferences store the detail count as a string, as saveToPreferences_Widget_App does, and
	 * the load parses it back with get_preferenceoption_int_fromstring.
	 */
	public String 		get_option_temporal_detailcount_asString() { return Integer.toString(option_temporal_detailcount); }
	
	public String 		get_option_lasttime_dateformat() { return option_lasttime_dateformat; }
	public void 		set_option_lasttime_dateformat(String val_new) { option_lasttime_dateformat = val_new; }
	
	public String 		get_option_lasttime_whatshow() { return option_lasttime_whatshow; }
	public void 		set_option_lasttime_whatshow(String val_new) { option_lasttime_whatshow = val_new; }
	
	/**
	 * Read-only to callers, since the value comes only from preferences.
	 */
	public int 			get_option_memo_maxlines() { return option_memo_maxlines; }

	public String 		get_option_progressbar_label_displaymode() { return option_progressbar_label_displaymode; }

	
	public boolean 		get_option_widget_lasttime_twolines() { return option_widget_lasttime_twolines; }
	
	public int 			get_option_widget_memo_maxlines() { return option_widget_memo_maxlines; }
	public void 		set_option_widget_memo_maxlines(final int val_new) { option_widget_memo_maxlines = val_new; }

	public String 		get_option_widget_root_guidstr() { return option_widget_root_guidstr; }
	public void 		set_option_widget_root_guidstr(String val_new) { option_widget_root_guidstr = val_new; }

	@Override
	public void init(Context ctxIn) {
		// Base initialisation runs first, and the two resource defaults below then replace the
		// empty initializers. Because init already set the sort mode, the first load only flags a
		// sort-mode change when the stored value differs from the resource default.
		super.init(ctxIn);
		
		// other defaults
		option_sectionlist_style = get_rstring(R.string.option_sectionlist_style_defaultval);
		option_sortmode = get_rstring(R.string.option_sortmode_defaultval);
	}


	/**
	 * Copies the EntryManagerL's current and favourite section guids into preferences under
	 * resource-named keys.
	 */
	public void saveToPreferences_CurrentSectionInfo(EntryManagerL em) {
		String guidstr_cursec = em.get_currentSectionGuidstring();
		String guidstr_favsec = em.get_favoriteSectionGuidstring();

		// Both keys go into one editor, so a single apply writes them together.
		SharedPreferences.Editor editor = makePreferencesEditor();

		try {
			set_preferenceoption_string(editor, get_rstring(R.string.serializeVarName_currentSectionGuidstring), guidstr_cursec);
			set_preferenceoption_string(editor, get_rstring(R.string.serializeVarName_favoriteSectionGuidstring), guidstr_favsec);

			// commit changes
			EntryManager.logMessage("Wrote cursection to prefs: " + guidstr_cursec);
			// apply is the asynchronous SharedPreferences write, so the values may reach disk
			// after this method returns.
			editor.apply();
		} catch(final Exception ee) {
			// Any failure is printed and rethrown unchecked, so callers see an exception rather
			// than a silent partial save.
			ee.printStackTrace();			
			throw new RuntimeException(ee);
		}
	}
	
	/**
	 * The manager's present guids serve as defaults, so a missing key hands back the value the
	 * manager already had. The stored current guid goes to the pending slot rather than the
	 * current one, while the favourite guid is set directly.
	 */
	public void loadFromPreferences_CurrentSectionInfo(EntryManagerL em) {
		
		String defaultsval_curguid = em.get_currentSectionGuidstring();
		String defaultsval_favguid = em.get_favoriteSectionGuidstring();
		
		// Get a shared preference object for our subapp.
		SharedPreferences prefs = getSharedPreferencesForSubapp();

		// also get a shared preference object for the application as a whole
		SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(get_context());

		// now, let's pull our information from preferences... either our own app preferences, or subapp
		try {
			// Both the subapp and app preference objects are passed, and
			// get_preferenceoption_string chooses the source.
			String curguidstr_fromprefs = get_preferenceoption_string(prefs, app_prefs, get_rstring(R.string.serializeVarName_currentSectionGuidstring), defaultsval_curguid);
			String favguidstr_fromprefs = get_preferenceoption_string(prefs, app_prefs, get_rstring(R.string.serializeVarName_favoriteSectionGuidstring), defaultsval_favguid);

			// set ourselves to be pending open of this section guid
			em.set_pendingSectionGuidstring(curguidstr_fromprefs);
			em.set_favoriteSectionGuidstring(favguidstr_fromprefs);

			EntryManager.logMessage("Read cursection from prefs: " + curguidstr_fromprefs);
		} catch(final Exception ee) {
			ee.printStackTrace();			
			throw new RuntimeException(ee);
		}
	}
	
	
	/**
	 * Writes the user-toggled view options, the last search text and the sort mode, lets the
	 * subclass hook add its own keys, and then applies everything once.
	 */
	public void saveToPreferences_ViewOptions() {
		
		try {
			SharedPreferences.Editor editor = makePreferencesEditor();

			// set our preferences
			set_preferenceoption_boolean(editor, get_rstring(R.string.option_hide_empty_sections), get_option_hide_empty_sections());
			set_preferenceoption_boolean(editor, get_rstring(R.string.option_enable_show_hidden), get_option_enable_show_hidden());
			set_preferenceoption_boolean(editor, get_rstring(R.string.option_enable_hide_revise), get_option_hiderevisebutton());
			set_preferenceoption_boolean(editor, get_rstring(R.string.option_show_search), get_option_show_search());
			set_preferenceoption_string(editor, get_rstring(R.string.option_last_search), get_option_last_search());
			set_preferenceoption_string(editor, get_rstring(R.string.option_sortmode), get_option_sortmode());
			
			// The hook runs before apply, so subclass keys land in the same write as the keys
			// above.
			saveToPreferences_ViewOptions_App(editor);
			
			// commit changes
			editor.apply();

		} catch(final Exception ee) {
			ee.printStackTrace();			
			throw new RuntimeException(ee);
		}
	}
	
	/**
	 * Empty by default, and overrides only add to the editor because this method's caller calls
	 * apply.
	 */
	public void saveToPreferences_ViewOptions_App(SharedPreferences.Editor editor) {
		// subclass hook for saving app-specific view options
	}
	
	/**
	 * Stores the manager's current section as the widget root key.
	 */
	public void saveToPreferences_WidgetRootSection(EntryManagerL em) {
		String guidstr_cursec = em.get_currentSectionGuidstring();

		// also get a shared preference object for the application as a whole
		SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(get_context());

		try {
			SharedPreferences.Editor editor = makePreferencesEditor();
			// Only the preference is written here, so option_widget_root_guidstr keeps its old
			// value until a later load reads this key back.
			set_preferenceoption_string(editor, get_rstring(R.string.option_widget_root_guidstr), guidstr_cursec);

			// commit changes
			editor.apply();
		} catch(final Exception ee) {
			ee.printStackTrace();			
			throw new RuntimeException(ee);
		}
	}
	
	/**
	 * Reloads every option field from preferences with resource or literal defaults, after the
	 * base class has done its own shared loading.
	 */
	@Override
	public void loadFromPreferences_App(SharedPreferences subapp_prefs, SharedPreferences app_prefs) {
		// load processing common across any kind of process (activity/widget)
		super.loadFromPreferences_App(subapp_prefs, app_prefs);

		// now handle any listview-specific info that needs to be read
		
		// backup fields so that we can compare old to new
		// these are used during widget rendering to determine if substantive settings changed
		// requiring an update of the widget list even if no new entries on the device
		int olddata_option_widget_memo_maxlines = option_widget_memo_maxlines;
		// Only these snapshotted options feed the widget-change test. A change to entry counts,
		// list style, search fields, the hide-revise toggle or the list memo line count alone
		// leaves the flag untouched.
		boolean olddata_option_hide_empty_sections = option_hide_empty_sections;
		boolean olddata_option_enable_show_hidden = option_enable_show_hidden;
		String olddata_option_sortmode = option_sortmode;
		String olddata_option_progressbar_label_displaymode = option_progressbar_label_displaymode;
		String olddata_option_widget_root_guidstr = option_widget_root_guidstr;
		String olddata_option_lasttime_dateformat = option_lasttime_dateformat;
		String olddata_option_lasttime_whatshow = option_lasttime_whatshow;
		int olddata_option_temporal_detailcount = option_temporal_detailcount;
		String olddata_option_temporal_granularity = option_temporal_granularity;
		boolean olddata_option_widget_lasttime_twolines = option_widget_lasttime_twolines;


		// our canonical set of program preferences defaults

		option_show_entry_counts = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_show_entry_counts), get_rbool(R.bool.option_show_entry_counts_defaultval));
		
		// Each read names the option by a string resource and supplies a default, used when the
		// key is absent.
		option_sectionlist_style = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_sectionlist_style), get_rstring(R.string.option_sectionlist_style_defaultval));
		
		option_hide_empty_sections = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_hide_empty_sections), get_rbool(R.bool.option_hide_empty_sections_defaultval));
		
		option_enable_show_hidden = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_enable_show_hidden), get_rbool(R.bool.option_enable_show_hidden_defaultval));
		
		option_enable_hide_revise = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_enable_hide_revise), get_rbool(R.bool.option_enable_hide_revise_defaultval));
		
		// The search toggle and the last search text use literal defaults, false and "", instead
		// of resources.
		option_show_search = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_show_search), false);
		
		option_last_search = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_last_search), "");
		
		option_temporal_granularity = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_temporal_granularity), get_rstring(R.string.option_temporal_granularity_defaultval));
		
		// The value is stored as text, so it is read through the string-to-int variant.
		option_temporal_detailcount = get_preferenceoption_int_fromstring(subapp_prefs, app_prefs, get_rstring(R.string.option_temporal_detailcount), get_rint(R.integer.option_temporal_detailcount_defaultval));
		
		option_lasttime_whatshow = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_lasttime_whatshow), get_rstring(R.string.option_lasttime_whatshow_defaultval));
		
		option_lasttime_dateformat = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_lasttime_dateformat), get_rstring(R.string.option_lasttime_dateformat_defaultval));
		
		option_sortmode = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_sortmode), get_rstring(R.string.option_sortmode_defaultval));
		
		option_memo_maxlines = get_preferenceoption_int_fromstring(subapp_prefs, app_prefs, get_rstring(R.string.option_memo_maxlines), get_rint(R.integer.option_memo_maxlines_defaultval));
		
		option_progressbar_label_displaymode = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_progressbar_label_displaymode), get_rstring(R.string.option_progressbar_label_displaymode_defaultval));
		

		// An empty default keeps "no root section" when the key was never saved.
		option_widget_root_guidstr = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_widget_root_guidstr), "");

		option_widget_memo_maxlines = get_preferenceoption_int_fromstring(subapp_prefs, app_prefs, get_rstring(R.string.option_widget_memo_maxlines), get_rint(R.integer.option_widget_memo_maxlines_defaultval));

		// This is the last field read, so the comparison below sees every new value.
		option_widget_lasttime_twolines = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_widget_lasttime_twolines), get_rbool(R.bool.option_widget_lasttime_twolines_defaultval));
		
		
		// see if major settings changed which would require us to update the widget
		if
		(
			!olddata_option_widget_root_guidstr.equals(option_widget_root_guidstr)
		|| !olddata_option_lasttime_dateformat.equals(option_lasttime_dateformat)
		|| !olddata_option_lasttime_whatshow.equals(option_lasttime_whatshow)
		|| option_temporal_detailcount != olddata_option_temporal_detailcount
		|| !olddata_option_temporal_granularity.equals(option_temporal_granularity)
		|| option_widget_memo_maxlines != olddata_option_widget_memo_maxlines
		|| option_hide_empty_sections != olddata_option_hide_empty_sections
		|| option_enable_show_hidden != olddata_option_enable_show_hidden
		|| !olddata_option_sortmode.equals(option_sortmode)
		|| option_widget_lasttime_twolines != olddata_option_widget_lasttime_twolines
		|| !olddata_option_progressbar_label_displaymode.equals(option_progressbar_label_displaymode)
		)
		{
			// set flag that we understand a data change occurred which requires the widget to be updated
			// due to the fact that our settngs used to render the widget were changed, EVEN though
			// the underlying data did not change
			flag_optionsChangedDuringLoad_widget = true;
		}
	}

	/**
	 * Adds the shared view options and the widget-specific options to the caller's editor. The
	 * caller owns the editor, so nothing is applied here.
	 */
	@Override
	public void saveToPreferences_Widget_App(SharedPreferences.Editor editor) {
		// subapp settings
		set_preferenceoption_boolean(editor, get_rstring(R.string.option_hide_empty_sections), get_option_hide_empty_sections());
		set_preferenceoption_boolean(editor, get_rstring(R.string.option_enable_show_hidden), get_option_enable_show_hidden());
		set_preferenceoption_boolean(editor, get_rstring(R.string.option_enable_hide_revise), get_option_hiderevisebutton());
		set_preferenceoption_string(editor, get_rstring(R.string.option_sortmode), get_option_sortmode());

		set_preferenceoption_string(editor, get_rstring(R.string.option_progressbar_label_displaymode), get_option_progressbar_label_displaymode());

		// widget-specific
		set_preferenceoption_string(editor, get_rstring(R.string.option_widget_root_guidstr), get_option_widget_root_guidstr());
		// This count goes in as an int, while the temporal detail count two lines below goes in as
		// a string.
		set_preferenceoption_int(editor, get_rstring(R.string.option_widget_memo_maxlines), get_option_widget_memo_maxlines());
		set_preferenceoption_string(editor, get_rstring(R.string.option_temporal_granularity), get_option_temporal_granularity());
		// Writing the string form keeps this key in the text form that the load parses with
		// get_preferenceoption_int_fromstring.
		set_preferenceoption_string(editor, get_rstring(R.string.option_temporal_detailcount), get_option_temporal_detailcount_asString());
		set_preferenceoption_string(editor, get_rstring(R.string.option_lasttime_whatshow), get_option_lasttime_whatshow());
		set_preferenceoption_string(editor, get_rstring(R.string.option_lasttime_dateformat), get_option_lasttime_dateformat());
		set_preferenceoption_boolean(editor, get_rstring(R.string.option_widget_lasttime_twolines), get_option_widget_lasttime_twolines());
	}

}
