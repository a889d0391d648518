/*
 * Robolectric tests in which the test acts as both the widget host and the user of the app's
 * home-screen widget. placeWidget creates a widget through the shadow AppWidgetManager.
 * addConfiguredWidget then drives the configure activity's preferences and destroys the activity,
 * which pushes a widget update. factoryFor builds the list's RemoteViewsFactory from the exact
 * intent the provider set, and rows, texts, tapRow and tap turn rows and clicks into strings and
 * started intents to assert on. Every test shares the one application and shadow manager, and
 * AppTestSupport.idle follows each lifecycle step so posted work has run before anything is
 * checked.
 */
package com.quabevan.streak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.quabevan.codybones.CbUtils;
import com.quabevan.codybones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Jobs 3, 15 and 16 (Activities.md section 8): the home-screen widget, with the test as the widget host and the user.
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test's widgets are created and looked up through this shadow of the application's
     * AppWidgetManager.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    // the user drops the widget on the home screen
    private int placeWidget() {
        // With views recreated on every update, a View taken from getViewFor before an update goes
        // stale, so the tests fetch it again after each change.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        return widgets.createWidget(WidgetProvider_App.class, R.layout.codybones_widget);
    }

    // the host starts the configure activity; the user picks a section and a title, then leaves it
    private int addConfiguredWidget(String title, String sectionLabel) {
        int id = placeWidget();
        ActivityController<WidgetPreferenceActivity_App> conf = startConfig(id);
        ListPreference section = (ListPreference) pref(conf, R.string.option_widget_root_guidstr);
        // Entries carry a trailing space (for example "Habits "), so each one is trimmed before
        // comparing; if no entry matches, k runs past the array and an
        // ArrayIndexOutOfBoundsException ends the test.
        int k = 0;
        while (!section.getEntries()[k].toString().trim().equals(sectionLabel)) k++;
        section.setValueIndex(k);
        ((EditTextPreference) pref(conf, R.string.option_widget_title)).setText(title);
        // The chosen values only reach the widget once the activity has been torn down and the
        // queued update has run.
        leave(conf);
        return id;
    }

    private static ActivityController<WidgetPreferenceActivity_App> startConfig(int id) {
        // This is the intent a host sends to the configure activity: the configure action plus the
        // widget id extra.
        return startConfig(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private static ActivityController<WidgetPreferenceActivity_App> startConfig(Intent intent) {
        // setup runs create through resume, and the idle afterwards lets pending fragment work
        // finish, so pref() can find the preference fragment.
        ActivityController<WidgetPreferenceActivity_App> conf = Robolectric.buildActivity(WidgetPreferenceActivity_App.class, intent).setup();
        AppTestSupport.idle();
        return conf;
    }

    private static void leave(ActivityController<WidgetPreferenceActivity_App> conf) {
        conf.pause().stop().destroy();
        AppTestSupport.idle();
    }

    private Object pref(ActivityController<WidgetPreferenceActivity_App> conf, int key) {
        // The preference fragment sits in android.R.id.content, and keys are resolved from string
        // resources so they match the keys the fragment uses.
        PreferenceFragment f = (PreferenceFragment) conf.get().getFragmentManager().findFragmentById(android.R.id.content);
        return f.findPreference(app.getString(key));
    }

    private ListView list(int id) {
        return widgets.getViewFor(id).findViewById(R.id.listView_entry);
    }

    // the host binds the RemoteViewsService with the intent the provider set on the widget's list
    private RemoteViewsService.RemoteViewsFactory factoryFor(int id) {
        // Reads the list's private mRemoteAdapter and asks it for its service intent, so the
        // factory is built with the same extras (such as the widget id) the provider put there.
        Intent intent = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(list(id), "mRemoteAdapter"), "getRemoteViewsServiceIntent");
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(RemoteViewsService_App.class, intent).create().get().onGetViewFactory(intent);
        // A host calls onCreate before reading any rows, and the factory's count and views depend
        // on it.
        factory.onCreate();
        return factory;
    }

    private List<String> rows(RemoteViewsService.RemoteViewsFactory factory) {
        List<String> rows = new ArrayList<>();
        // Each row is applied with no parent and flattened by texts, so a row becomes one string
        // such as "Read a book|Never||".
        for (int i = 0; i < factory.getCount(); i++) rows.add(texts(factory.getViewAt(i).apply(app, null)));
        return rows;
    }

    private static String texts(View v) {
        // The visibility check comes first, so a GONE TextView adds nothing, while a visible but
        // empty TextView still adds "|"; that is why rows end in "||".
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        // Children are visited depth-first in layout order, and a view that is neither a TextView
        // nor a ViewGroup adds "".
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    // the host fills the widget's list from the factory (marking the rows as collection items) and the user taps row i
    private Intent tapRow(int id, RemoteViewsService.RemoteViewsFactory factory, int i) {
        ListView list = list(id);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int p) { return null; }
            public long getItemId(int p) { return p; }
            public View getView(int p, View v, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(p);
                // Rows are flagged the way a host's collection adapter flags the rows it applies,
                // so the row's click is handled as a list-item click rather than a standalone
                // widget view click.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(app, parent);
            }
        });
        // ListView only creates child views during layout, so without the fixed 480x800 measure
        // and layout, getChildAt(i) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The id passed equals the position, matching getItemId above.
        list.performItemClick(list.getChildAt(i), i, i);
        return nextStarted(MainActivity_App.class);
    }

    private Intent tap(int id, int viewId, Class<? extends Activity> expected) {
        // Clicking a widget view fires the PendingIntent the provider attached to it.
        widgets.getViewFor(id).findViewById(viewId).performClick();
        return nextStarted(expected);
    }

    private Intent nextStarted(Class<? extends Activity> expected) {
        AppTestSupport.idle();
        // getNextStartedActivity takes the next recorded start; if nothing was started it returns
        // null and getComponent throws.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private static String shownSection(MainActivity_App activity) {
        ViewPager pager = activity.findViewById(R.id.epanelpager);
        // The title is read from the adapter for the pager's current page and trimmed, so it
        // compares against bare labels such as "All".
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString().trim();
    }

    private static boolean clickNow(View v, String label) {
        // The label must match exactly and the TextView must be shown, so a hidden copy of the
        // label is skipped.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label) && v.isShown()) {
            // Two levels above the label is the entry's row, and that row holds its buttonNow; the
            // result of performClick tells whether a click listener ran.
            return ((View) v.getParent().getParent()).findViewById(R.id.buttonNow).performClick();
        }
        if (v instanceof ViewGroup) {
            // The search stops at the first subtree whose click succeeded.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickNow(((ViewGroup) v).getChildAt(i), label)) return true;
        }
        return false;
    }

    private static String entry(String classid, String label, String tag, String more) {
        // Values are pasted in without escaping, so labels must not contain quotes; more goes
        // inside the object and must start with ", ". For example, entry("Memo", "Note", "habits",
        // ", \"textstring\": \"x\"") gives {"classid": "Memo", "versionid": 1, "label": "Note",
        // "tagstring": "habits", "textstring": "x"}.
        return "{\"classid\": \"" + classid + "\", \"versionid\": 1, \"label\": \"" + label + "\", \"tagstring\": \"" + tag + "\"" + more + "}";
    }

    private File dataFile() {
        return new File(app.getFilesDir(), "streak_data.json");
    }

    private void writeDataFile(String... entries) throws Exception {
        try (FileWriter w = new FileWriter(dataFile())) {
            // The entries are wrapped in the top-level object with file version 6; with no entries
            // the list is [].
            w.write("{\"codyBonesFileVersion\": 6, \"entryObjectList\": [" + String.join(",", entries) + "]}");
        }
    }

    @Test
    public void configuredWidgetShowsTitleAndSectionRowsAndFollowsTheDataFile() {
        ActivityController<MainActivity_App> main = AppTestSupport.startMain();
        dataFile().setLastModified(System.currentTimeMillis() - 60000); // saved a minute ago: later saves are newer on any file system
        int id = placeWidget();
        // the host binds the list as soon as the widget is placed: unconfigured, it lists everything
        RemoteViewsService.RemoteViewsFactory factory = factoryFor(id);
        // This count of 4 comes from the data the app starts with.
        assertEquals(4, factory.getCount());

        ActivityController<WidgetPreferenceActivity_App> conf = startConfig(id);
        ListPreference section = (ListPreference) pref(conf, R.string.option_widget_root_guidstr);
        // The lookup uses the entry text with its trailing space; without an exact match indexOf
        // returns -1.
        section.setValueIndex(Arrays.asList(section.getEntries()).indexOf("Habits "));
        ((EditTextPreference) pref(conf, R.string.option_widget_title)).setText("My habits");
        leave(conf);
        // A configure activity must return RESULT_OK with the widget id, or the host drops the
        // widget.
        assertEquals(Activity.RESULT_OK, shadowOf(conf.get()).getResultCode());
        assertEquals(id, shadowOf(conf.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        factory.onDataSetChanged(); // the provider's update tells the host the list data changed

        TextView title = widgets.getViewFor(id).findViewById(R.id.textView_Titlebar);
        // The expected title text has one space after the entered title.
        assertEquals("My habits ", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.textView_ClickToConfigure).getVisibility());
        assertEquals(Arrays.asList("Read a book|Never - 23 hrs, 59 mins until due||", "Call family|Never - 6 days, 23 hrs until due||"), rows(factory));

        // the user marks "Read a book" done in the app, which saves the data file as it goes to the background
        assertTrue(clickNow(main.get().findViewById(android.R.id.content), "Read a book"));
        // Pausing saves the data file, and because the file was back-dated a minute, the new
        // save's modified time is newer, so the factory reloads the file.
        main.pause();
        factory.onDataSetChanged();
        List<String> after = rows(factory);
        // The row is used as the failure message so a mismatch shows its text.
        assertTrue(after.get(0), after.get(0).startsWith("Read a book|") && after.get(0).contains("less than 1 min ago"));
        assertEquals("Call family|Never - 6 days, 23 hrs until due||", after.get(1));
    }

    @Test
    public void tappingTheTitleOpensThisWidgetsConfigurationAgain() {
        // before it is configured the widget shows a hint that opens the configuration too
        int fresh = placeWidget();
        assertEquals(View.GONE, widgets.getViewFor(fresh).findViewById(R.id.textView_Titlebar).getVisibility());
        // Even before the widget is configured, the hint's intent carries this widget's id.
        Intent first = tap(fresh, R.id.textView_ClickToConfigure, WidgetPreferenceActivity_App.class);
        assertEquals(fresh, first.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        int id = addConfiguredWidget("My habits", "Habits");
        // Starting the configure activity with the intent from the title tap shows the stored
        // values, which proves the settings are kept per widget id.
        ActivityController<WidgetPreferenceActivity_App> conf = startConfig(tap(id, R.id.textView_Titlebar, WidgetPreferenceActivity_App.class));
        assertEquals("My habits", ((EditTextPreference) pref(conf, R.string.option_widget_title)).getText());
        assertEquals("Habits", ((ListPreference) pref(conf, R.string.option_widget_root_guidstr)).getEntry().toString().trim());
    }

    @Test
    public void tappingARowOpensTheAppAtThatEntrysSection() {
        ActivityController<MainActivity_App> main = AppTestSupport.startMain();
        assertEquals("All", shownSection(main.get()));
        // With main stopped, the row's intent arrives through newIntent and a restart, as when the
        // app returns to the front.
        main.pause().stop(); // the user goes to the home screen
        int id = addConfiguredWidget("My habits", "Habits");

        // Row 1 belongs to Habits, so the pager has to move there from All.
        Intent open = tapRow(id, factoryFor(id), 1);
        main.newIntent(open).restart().resume();
        AppTestSupport.idle();
        assertEquals("Habits", shownSection(main.get()));
    }

    @Test
    public void tappingAMemoRowPopsUpItsViewer() throws Exception {
        writeDataFile(entry("LastStreak", "Read a book", "habits", ""), entry("Memo", "Note", "habits", ", \"textstring\": \"Buy running shoes\""));
        int id = addConfiguredWidget("Notes", "Habits");
        RemoteViewsService.RemoteViewsFactory factory = factoryFor(id);
        // A memo row shows only its text, not its label "Note".
        assertEquals(Arrays.asList("Read a book|Never||", "Buy running shoes||"), rows(factory));

        // The app is started fresh from the row's intent, and it opens the memo viewer at once.
        MainActivity_App activity = AppTestSupport.startMain(tapRow(id, factory, 1)).get();
        AlertDialog viewer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(viewer.isShowing());
        assertEquals("MEMO", shadowOf(viewer).getTitle().toString());
        assertTrue(texts(viewer.getWindow().getDecorView()).contains("|Buy running shoes|"));
        // closing the viewer closes the app that was opened only for it
        viewer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePlusButtonOpensTheAppsAddDialog() {
        int id = addConfiguredWidget("My habits", "Habits");
        AppTestSupport.startMain(tap(id, R.id.button_addFromWidget, MainActivity_App.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New Item", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void deletingTheWidgetRemovesItsSettingsFile() {
        int id = addConfiguredWidget("My habits", "Habits");
        // Each widget keeps its settings in its own SharedPreferences file, named from the widget
        // id.
        String name = CbUtils.calc_WidgetPrefFileName(id);
        File file = app.getSharedPreferencesPath(name);
        assertTrue(file.exists());

        // The delete broadcast is sent straight to the provider class, as the host does when a
        // widget is removed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetProvider_App.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        AppTestSupport.idle();
        assertFalse(file.exists());
        // The in-memory preferences must be empty as well, not only the file gone from disk.
        assertTrue(app.getSharedPreferences(name, 0).getAll().isEmpty());
    }

    @Test
    public void displaySettingsReachTheWidgetAndItsRows() throws Exception {
        writeDataFile(entry("LastStreak", "Read a book", "habits", ""), entry("Memo", "Note", "habits", ", \"textstring\": \"Buy running shoes\""));
        int id = placeWidget();
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.layout_main1).getBackground()); // border by default
        // By default row 0 lays out its parts side by side.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) factoryFor(id).getViewAt(0).apply(app, null)).getOrientation());

        ActivityController<WidgetPreferenceActivity_App> conf = startConfig(id);
        ((CheckBoxPreference) pref(conf, R.string.option_widget_custom_border)).setChecked(false);
        ((CheckBoxPreference) pref(conf, R.string.option_widget_custom_background)).setChecked(true);
        ((ListPreference) pref(conf, R.string.option_widget_custom_background_colorval)).setValue("#FF333333");
        ((CheckBoxPreference) pref(conf, R.string.option_widget_lasttime_twolines)).setChecked(true);
        ((ListPreference) pref(conf, R.string.option_widget_memo_maxlines)).setValue("3");
        leave(conf);

        View widget = widgets.getViewFor(id);
        // Turning the border off removes layout_main1's background, while the custom color goes on
        // layout_main2.
        assertNull(widget.findViewById(R.id.layout_main1).getBackground());
        assertEquals(0xFF333333, ((ColorDrawable) widget.findViewById(R.id.layout_main2).getBackground()).getColor());
        // A new factory is built so the rows read the settings saved above.
        RemoteViewsService.RemoteViewsFactory factory = factoryFor(id);
        // Two-line last times make the streak row vertical, and the memo row (row 1) takes the
        // 3-line limit.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) factory.getViewAt(0).apply(app, null)).getOrientation());
        assertEquals(3, ((TextView) factory.getViewAt(1).apply(app, null).findViewById(R.id.textView_textstring)).getMaxLines());
    }

    // the list checks the data file on one timer with one check pending, and the timer stops when the widget goes
    @Test
    public void theListKeepsOneCheckPendingAndStopsCheckingWhenRemoved() {
        RemoteViewsService.RemoteViewsFactory factory = factoryFor(placeWidget());
        final List<TimerTask> checks = new ArrayList<>();
        final boolean[] stopped = {false};
        // The factory's private checkTimer is swapped for a daemon Timer that records every
        // scheduled task and whether cancel was called.
        ReflectionHelpers.setField(factory, "checkTimer", new Timer(true) {
            @Override public void schedule(TimerTask task, long delay) { checks.add(task); super.schedule(task, delay); }
            @Override public void cancel() { stopped[0] = true; super.cancel(); }
        });
        for (int i = 0; i < 3; i++) factory.onDataSetChanged();   // each update of the widget asks again
        int pending = 0;
        // TimerTask.cancel returns true only for a task that was scheduled, has not run and was
        // not already cancelled, so tasks the factory replaced count as false.
        for (TimerTask t : checks) if (t.cancel()) pending++;
        assertEquals(1, pending);
        // onDestroy must cancel the timer, which sets stopped[0].
        factory.onDestroy();
        assertTrue(stopped[0]);
    }

    @Test
    public void aSectionThatLeavesTheDataFallsBackToOneThatExists() throws Exception {
        writeDataFile(entry("LastStreak", "Read a book", "habits", ""), entry("LastStreak", "Exercise", "health", ""));
        dataFile().setLastModified(System.currentTimeMillis() - 60000);
        int id = addConfiguredWidget("My habits", "Habits");
        RemoteViewsService.RemoteViewsFactory factory = factoryFor(id);
        // Only the habits entry is listed before the move.
        assertEquals(Arrays.asList("Read a book|Never||"), rows(factory));

        // another device moves the last habit to health: the data file changes and Habits is gone
        writeDataFile(entry("LastStreak", "Read a book", "health", ""), entry("LastStreak", "Exercise", "health", ""));
        factory.onDataSetChanged();
        // Once no entry is tagged habits, the widget shows a section that still exists and lists
        // both health entries instead of an empty list.
        assertEquals(Arrays.asList("Read a book|Never||", "Exercise|Never||"), rows(factory));
    }
}
