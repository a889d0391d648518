/*
 * Checks the settings screen, the widget configuration screen, and the order in which
 * PreferenceHelper_App reads values. Tests change values through the Preference objects the shown
 * fragment holds. They then read those values back through a freshly loaded helper or straight
 * from SharedPreferences files. A widget's settings live in a file whose name
 * CbUtils.calc_WidgetPrefFileName derives from the widget id. The helper reads that file first,
 * then the default shared preferences, then the resource defaults. An empty file name makes the
 * helper read only the app's settings. Theme and section-list style are checked by their visible
 * effect: a resolved theme colour, and which views are shown.
 */
package com.quabevan.streak;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;

import com.quabevan.codybones.CbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The settings screen, the widget configuration screen, and the read rules of CodyBonesPreferenceHelper.
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Both preference activities place their fragment in android.R.id.content.
     */
    private static PreferenceFragment fragmentOf(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static List<CharSequence> list(CharSequence[] a) {
        return Arrays.asList(a);
    }

    /**
     * init, then set_prefFileName, then loadFromPreferences, in that order, so the load reads the
     * file just named. Each call builds a new helper, so no earlier load is reused.
     */
    private PreferenceHelper_App loadedHelper(String prefFileName) {
        PreferenceHelper_App helper = new PreferenceHelper_App();
        helper.init(ctx);
        helper.set_prefFileName(prefFileName);
        helper.loadFromPreferences();
        return helper;
    }

    /**
     * For a colour attribute, the resolved TypedValue keeps the ARGB value in data.
     */
    private int sidebarColor(Activity activity) {
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.sectionsidebar_background_color, tv, true);
        return tv.data;
    }

    @Test
    public void settingsScreen_showsSections_savesChoices_switchesToDarkTheme_opensSystemSettings() {
        // setup runs the activity through create, start, resume and visible. idle then runs the
        // work it posted.
        ActivityController<PreferenceActivity_App> controller = Robolectric.buildActivity(PreferenceActivity_App.class).setup();
        AppTestSupport.idle();
        PreferenceActivity_App activity = controller.get();
        PreferenceFragment fragment = fragmentOf(activity);

        for (String key : new String[]{"preferencescat_em_generaldisplay", "preferencescat_en_showhide",
                "preferencescat_em_visualcustomization", "preferencescat_general", "preferencescreen_Advanced",
                "PrefCategory_Reminder", "PrefCategory_DateTime", "preferencescreen_Sync", "syncgroup"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // hidden by the program flags (Streak makes no memos or progress bars), and no Dropbox account is linked
        assertNull(fragment.findPreference("PrefCategory_Memo"));
        assertNull(fragment.findPreference("PrefCategory_ProgressBars"));
        assertNull(fragment.findPreference("go_unlink_dropbox"));

        ListPreference sortmode = (ListPreference) fragment.findPreference(ctx.getString(R.string.option_sortmode));
        assertEquals(Arrays.asList("user", "alpha", "datemod_desc", "datemod_asc", "perfdate_desc", "perfdate_asc", "overdue_desc"),
                list(sortmode.getEntryValues()));
        // Entries and values are parallel arrays, so their lengths must match.
        assertEquals(sortmode.getEntryValues().length, sortmode.getEntries().length);

        // what the user picks is stored and read back by the app's helper
        sortmode.setValue("overdue_desc");
        ((CheckBoxPreference) fragment.findPreference(ctx.getString(R.string.option_keepScreenAwake))).setChecked(true);
        PreferenceHelper_App helper = loadedHelper("");
        assertEquals("overdue_desc", helper.get_option_sortmode());
        assertTrue(helper.get_option_keepScreenAwake());

        // The preference's click launches the system details page for this app's package.
        shadowOf(fragment.findPreference("go_app_systemsettings")).click();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
        assertEquals("package:com.quabevan.streak", started.getDataString());

        // choosing the dark theme recreates the screen; the system relaunches it with the activity's intent, which now names the theme
        assertEquals(0xFFCCE5FF, sidebarColor(activity));
        ((ListPreference) fragment.findPreference(ctx.getString(R.string.option_visualtheme))).setValue("dark");
        AppTestSupport.idle();
        // The new theme is passed as the themeResourceId extra in the activity's intent.
        assertEquals(R.style.cbThemeHoloDark, activity.getIntent().getIntExtra("themeResourceId", 0));
        assertTrue("recreated", controller.get() != activity);
        // An activity built from that intent comes up dark and still shows the general category.
        Activity relaunched = Robolectric.buildActivity(PreferenceActivity_App.class, activity.getIntent()).setup().get();
        assertEquals(0xFF33475C, sidebarColor(relaunched));
        assertNotNull(fragmentOf(relaunched).findPreference("preferencescat_general"));
    }

    // the section list style chosen in Settings shows on the return to the main screen: side bar, then tab bar again
    @Test
    public void sectionListStyle_takesEffectOnReturnFromSettings() {
        MainActivity_App main = AppTestSupport.startMain().get();
        // The loop runs twice, so it checks both switching to the side bar and switching back to
        // tabs.
        for (String style : new String[]{"sidebar", "tabbar"}) {
            AppTestSupport.selectMenu(main, "Settings");
            // The settings screen is started for a result. Building it from that intent mirrors
            // what Android would launch.
            Intent screen = shadowOf(main).getNextStartedActivityForResult().intent;
            PreferenceActivity_App prefs = Robolectric.buildActivity(PreferenceActivity_App.class, screen).setup().get();
            ((ListPreference) fragmentOf(prefs).findPreference(ctx.getString(R.string.option_sectionlist_style))).setValue(style);
            prefs.finish();
            // Delivering the result back to the main activity is what applies the new style there.
            shadowOf(main).receiveResult(screen, Activity.RESULT_OK, new Intent());
            AppTestSupport.idle();

            View sidebar = main.findViewById(R.id.listView_sec);
            // Each branch expects exactly one of the two layouts to be shown.
            assertEquals(style, style.equals("sidebar"), sidebar != null && sidebar.isShown());
            assertEquals(style, style.equals("tabbar"), main.findViewById(R.id.epanelpager).isShown() && main.findViewById(R.id.esectiontabs).isShown());
        }
    }

    @Test
    public void widgetConfiguration_showsSections_writesWidgetFile_updatesTheWidget() {
        AppTestSupport.startMain();   // the app has run once: its data file holds the health and habits entries
        int widgetId = 42;
        // The configure intent carries the widget id, which names the widget's own preferences
        // file.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<WidgetPreferenceActivity_App> controller = Robolectric.buildActivity(WidgetPreferenceActivity_App.class, intent).setup();
        AppTestSupport.idle();
        WidgetPreferenceActivity_App activity = controller.get();
        PreferenceFragment fragment = fragmentOf(activity);

        assertNotNull(fragment.findPreference("preferencescat_widget"));
        assertNotNull(fragment.findPreference("preferencescat_widget_display"));
        ListPreference section = (ListPreference) fragment.findPreference(ctx.getString(R.string.option_widget_root_guidstr));
        List<String> labels = new ArrayList<String>();
        // Entries are trimmed before comparing, so padding in the section labels does not matter.
        for (CharSequence label : section.getEntries()) labels.add(label.toString().trim());
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("All", "Health", "Habits")));
        assertEquals(labels.size(), section.getEntryValues().length);
        assertEquals(7, ((ListPreference) fragment.findPreference(ctx.getString(R.string.option_sortmode))).getEntryValues().length);

        // Because entries and values are parallel, the index of the "Habits" label selects its
        // value.
        section.setValue(section.getEntryValues()[labels.indexOf("Habits")].toString());
        ((EditTextPreference) fragment.findPreference(ctx.getString(R.string.option_widget_title))).setText("My streaks");
        // Pausing the activity writes the widget file that is checked next.
        controller.pause();

        SharedPreferences widgetFile = ctx.getSharedPreferences(CbUtils.calc_WidgetPrefFileName(widgetId), Context.MODE_PRIVATE);
        assertEquals("My streaks", widgetFile.getString(ctx.getString(R.string.option_widget_title), null));
        // The title goes only to the widget file, never to the app-wide settings.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).contains(ctx.getString(R.string.option_widget_title)));
        assertEquals(section.getValue(), widgetFile.getString(ctx.getString(R.string.option_widget_root_guidstr), null));
        assertEquals("user", widgetFile.getString(ctx.getString(R.string.option_sortmode), null));   // the screen's defaults are stored too

        // leaving the screen tells the widget to update
        boolean updateSent = false;
        // Searches all broadcasts for an update that names exactly this one widget id.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && Arrays.equals(new int[]{widgetId}, sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))) {
                updateSent = true;
            }
        }
        assertTrue(updateSent);
    }

    @Test
    public void helper_readsWidgetFileThenAppSettingsThenDefault() {
        String widgetFileName = CbUtils.calc_WidgetPrefFileName(3);
        // The app settings give both sortmode and temporal granularity, while the widget file
        // gives only sortmode. This lets each level of the fallback be seen.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.option_sortmode), "alpha")
                .putString(ctx.getString(R.string.option_temporal_granularity), "hour")
                .commit();
        ctx.getSharedPreferences(widgetFileName, Context.MODE_PRIVATE).edit()
                .putString(ctx.getString(R.string.option_sortmode), "overdue_desc")
                .commit();

        PreferenceHelper_App w = loadedHelper(widgetFileName);
        assertEquals("overdue_desc", w.get_option_sortmode());            // widget file first
        assertEquals("hour", w.get_option_temporal_granularity());        // then app settings
        assertEquals(ctx.getString(R.string.option_lasttime_whatshow_defaultval), w.get_option_lasttime_whatshow());   // then R default
        assertEquals("alpha", loadedHelper("").get_option_sortmode());    // the app itself reads only its own settings
    }
}
