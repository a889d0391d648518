/*
 * Holds one in-memory copy of the base program options, each read through a two-level lookup. init
 * stores the context and fills every option from its resource default; it must run first, because
 * every resource helper and every prefs access uses the context. loadFromPreferences then reads
 * each key from the current settings file, either the app-wide default prefs or a per-widget file
 * chosen by set_prefFileName. A key missing there falls back to the app-wide prefs, and a key
 * missing from both falls back to the resource default. Only the sync mode has a setter and a
 * matching save method; saveToPreferences_Widget_App is an empty hook.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class CodyBonesPreferenceHelper {

    // backing fields
    Context ctx;
    String prefFileName = "";   // "" = app-wide default prefs, else the per-widget file
    /**
     * init and each load reset this to false; nothing in this class sets it to true, so only a
     * subclass's load step can raise it.
     */
    boolean flag_optionsChangedDuringLoad_widget = false;

    // our canonical set of base program preferences (set to their R defaults in init)
    String option_visualtheme = "";
    String option_syncmode = "";
    boolean option_enable_autosync = false;
    boolean option_autosync_disable_battery = false;
    boolean option_autosync_disable_nonwifi = false;
    String option_devicename = "";
    boolean option_keepScreenAwake = false;
    boolean option_disable_all_alarms = false;
    float option_userFontScaleSize = 1.0f;
    String option_widget_title = "";
    boolean option_widget_custom_border = false;
    boolean option_widget_custom_background = false;
    int option_widget_custom_background_colorval = 0;
    boolean option_widget_lock_update_rate = false;


    public void init(Context ctxIn) {
        ctx = ctxIn;
        flag_optionsChangedDuringLoad_widget = false;

        // defaults, so getters are valid before the first load (and match the load defaults)
        option_visualtheme = get_rstring(R.string.option_visualtheme_defaultval);
        option_syncmode = get_rstring(R.string.option_syncmode_defaultval);
        option_enable_autosync = get_rbool(R.bool.option_enable_autosync_defaultval);
        option_autosync_disable_battery = get_rbool(R.bool.option_autosync_disable_battery_defaultval);
        option_autosync_disable_nonwifi = get_rbool(R.bool.option_autosync_disable_nonwifi_defaultval);
        option_devicename = get_rstring(R.string.option_devicename_defaultval);
        option_keepScreenAwake = get_rbool(R.bool.option_keepScreenAwake_defaultval);
        option_disable_all_alarms = get_rbool(R.bool.option_disable_all_alarms_defaultval);
        option_userFontScaleSize = calc_userFontScaleSizeFromString(get_rstring(R.string.option_userFontScaleSize_defaultval));
        option_widget_title = get_rstring(R.string.option_widget_title_defaultval);
        option_widget_custom_border = get_rbool(R.bool.option_widget_custom_border_defaultval);
        option_widget_custom_background = get_rbool(R.bool.option_widget_custom_background_defaultval);
        option_widget_custom_background_colorval = calc_colorvalFromString(get_rstring(R.string.option_widget_custom_background_colorval_defaultval));
        option_widget_lock_update_rate = get_rbool(R.bool.option_widget_lock_update_rate_defaultval);
    }

    public Context get_context() { return ctx; }

    /**
     * Null is stored as "", so the equals test in getSharedPreferencesForSubapp never meets null.
     */
    public void set_prefFileName(String val_new) { prefFileName = (val_new == null) ? "" : val_new; }

    public boolean get_flag_optionsChangedDuringLoad_widget() { return flag_optionsChangedDuringLoad_widget; }

    // resource helpers
    public String get_rstring(int resourceId) { return ctx.getResources().getString(resourceId); }
    public boolean get_rbool(int resourceId) { return ctx.getResources().getBoolean(resourceId); }
    public int get_rint(int resourceId) { return ctx.getResources().getInteger(resourceId); }


    public String get_option_visualtheme() { return option_visualtheme; }

    public String get_option_syncmode() { return option_syncmode; }
    /**
     * Changes only the in-memory value; saveToPreferences_SyncMode must be called to store it.
     */
    public void set_option_syncmode(String val_new) { option_syncmode = val_new; }

    public boolean get_option_enable_autosync() { return option_enable_autosync; }
    public boolean get_option_autosync_disable_battery() { return option_autosync_disable_battery; }
    public boolean get_option_autosync_disable_nonwifi() { return option_autosync_disable_nonwifi; }

    public String get_option_devicename() { return option_devicename; }

    public boolean get_option_keepScreenAwake() { return option_keepScreenAwake; }

    public boolean get_option_disable_all_alarms() { return option_disable_all_alarms; }

    public float get_userFontScaleSize() { return option_userFontScaleSize; }

    public String get_option_widget_title() { return option_widget_title; }
    public boolean get_option_widget_custom_border() { return option_widget_custom_border; }
    public boolean get_option_widget_custom_background() { return option_widget_custom_background; }
    public int get_option_widget_custom_background_colorval() { return option_widget_custom_background_colorval; }
    public boolean get_option_widget_lock_update_rate() { return option_widget_lock_update_rate; }


    // the settings file: app-wide default prefs, or the per-widget file
    public SharedPreferences getSharedPreferencesForSubapp() {
        // With no file name, both lookup levels of a load are the same default prefs, so the
        // fallback adds nothing.
        if (prefFileName.equals("")) {
            return PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        return ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor makePreferencesEditor() {
        return getSharedPreferencesForSubapp().edit();
    }


    public void loadFromPreferences() {
        // subclasses only ever set this flag during the load, so clear it first
        flag_optionsChangedDuringLoad_widget = false;

        SharedPreferences subapp_prefs = getSharedPreferencesForSubapp();
        // The app-wide prefs are always passed as the second level, even when a per-widget file is
        // the first.
        SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        loadFromPreferences_App(subapp_prefs, app_prefs);
    }

    /**
     * Each option is read from its key, which comes from a string resource, and falls back to its
     * matching default resource. Font scale and colour are stored as text and converted after the
     * lookup.
     */
    public void loadFromPreferences_App(SharedPreferences subapp_prefs, SharedPreferences app_prefs) {
        option_visualtheme = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_visualtheme), get_rstring(R.string.option_visualtheme_defaultval));

        option_syncmode = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_syncmode), get_rstring(R.string.option_syncmode_defaultval));

        option_enable_autosync = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_enable_autosync), get_rbool(R.bool.option_enable_autosync_defaultval));

        option_autosync_disable_battery = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_autosync_disable_battery), get_rbool(R.bool.option_autosync_disable_battery_defaultval));

        option_autosync_disable_nonwifi = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_autosync_disable_nonwifi), get_rbool(R.bool.option_autosync_disable_nonwifi_defaultval));

        option_devicename = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_devicename), get_rstring(R.string.option_devicename_defaultval));

        option_keepScreenAwake = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_keepScreenAwake), get_rbool(R.bool.option_keepScreenAwake_defaultval));

        option_disable_all_alarms = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_disable_all_alarms), get_rbool(R.bool.option_disable_all_alarms_defaultval));

        option_userFontScaleSize = calc_userFontScaleSizeFromString(get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_userFontScaleSize), get_rstring(R.string.option_userFontScaleSize_defaultval)));

        option_widget_title = get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_widget_title), get_rstring(R.string.option_widget_title_defaultval));

        option_widget_custom_border = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_widget_custom_border), get_rbool(R.bool.option_widget_custom_border_defaultval));

        option_widget_custom_background = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_widget_custom_background), get_rbool(R.bool.option_widget_custom_background_defaultval));

        option_widget_custom_background_colorval = calc_colorvalFromString(get_preferenceoption_string(subapp_prefs, app_prefs, get_rstring(R.string.option_widget_custom_background_colorval), get_rstring(R.string.option_widget_custom_background_colorval_defaultval)));

        option_widget_lock_update_rate = get_preferenceoption_boolean(subapp_prefs, app_prefs, get_rstring(R.string.option_widget_lock_update_rate), get_rbool(R.bool.option_widget_lock_update_rate_defaultval));
    }

    public void saveToPreferences_SyncMode() {
        SharedPreferences.Editor editor = makePreferencesEditor();
        set_preferenceoption_string(editor, get_rstring(R.string.option_syncmode), option_syncmode);
        // apply() writes to disk in the background. The editor comes from
        // getSharedPreferencesForSubapp, so the sync mode goes to the current file: the per-widget
        // file when one is set.
        editor.apply();
        EntryManager.logMessage("Wrote syncmode to prefs: " + option_syncmode);
    }

    public void saveToPreferences_Widget_App(SharedPreferences.Editor editor) {
        // subclass hook for saving app-specific widget options
    }


    // font scale is stored as a string (the value of its list preference)
    float calc_userFontScaleSizeFromString(String val) {
        // Example: "1.25" gives 1.25f.
        return Float.parseFloat(val);
    }

    // colour is stored as a "#AARRGGBB" string (the value of its list preference)
    int calc_colorvalFromString(String val) {
        // Example: "#80FF0000" gives a half-transparent red as an ARGB int.
        return Color.parseColor(val);
    }


    // raw stored value: subapp (widget) file first, then app prefs; null if in neither
    Object get_preferenceoption_raw(SharedPreferences subapp_prefs, SharedPreferences app_prefs, String key) {
        // A key in the per-widget file hides the same key in the app prefs, even when the stored
        // types differ.
        if (subapp_prefs.contains(key)) {
            return subapp_prefs.getAll().get(key);
        }
        if (app_prefs.contains(key)) {
            return app_prefs.getAll().get(key);
        }
        return null;
    }

    public String get_preferenceoption_string(SharedPreferences subapp_prefs, SharedPreferences app_prefs, String key, String defval) {
        Object val = get_preferenceoption_raw(subapp_prefs, app_prefs, key);
        if (val == null) {
            return defval;
        }
        // Any stored type is turned into text, so a stored Boolean true comes back as "true".
        return val.toString();
    }

    public boolean get_preferenceoption_boolean(SharedPreferences subapp_prefs, SharedPreferences app_prefs, String key, boolean defval) {
        Object val = get_preferenceoption_raw(subapp_prefs, app_prefs, key);
        // A value of another type under the key gives the default rather than a cast error.
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        return defval;
    }

    public int get_preferenceoption_int_fromstring(SharedPreferences subapp_prefs, SharedPreferences app_prefs, String key, int defval) {
        Object val = get_preferenceoption_raw(subapp_prefs, app_prefs, key);
        if (val instanceof String) {
            // String values are trimmed and parsed, so " 3 " gives 3 and unparsable text gives the
            // default.
            return CbUtils.safeConvertStringToInt((String) val, defval);
        }
        if (val instanceof Integer) {
            // tolerate an int written by set_preferenceoption_int
            return (Integer) val;
        }
        return defval;
    }

    public void set_preferenceoption_string(SharedPreferences.Editor editor, String key, String val) {
        editor.putString(key, val);
    }

    public void set_preferenceoption_boolean(SharedPreferences.Editor editor, String key, boolean val) {
        editor.putBoolean(key, val);
    }

    public void set_preferenceoption_int(SharedPreferences.Editor editor, String key, int val) {
        editor.putInt(key, val);
    }

}
