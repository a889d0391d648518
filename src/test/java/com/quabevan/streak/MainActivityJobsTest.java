/*
 * Drives the main screen the way a user would: it picks options-menu items, clicks tabs, presses
 * row buttons and answers dialogs. It then checks the visible rows, toasts, dialogs and the data
 * file on disk. Each test calls start to create the activity. Every helper that clicks something
 * then calls settle, so that posted UI work has run before the next assertion. Rows are found by
 * their label text inside the page of the selected tab. The data file is written before start, or
 * read after the activity is paused or destroyed. A test that restarts the app destroys the old
 * controller first, so the new activity loads the file afresh.
 */
package com.quabevan.streak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.quabevan.codybones.EManagerPagerAdapter;
import com.quabevan.codybones.UserLogViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quabevan.codybones.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The user jobs of the main screen, driven through MainActivity_App: its options menu, tabs, rows and dialogs.
// (a tall screen, so every row of a section is laid out)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityJobsTest {

    /**
     * Both fields are replaced on every start. After a configuration change, act must be re-read
     * from ctl because the activity is a new instance.
     */
    ActivityController<MainActivity_App> ctl;
    MainActivity_App act;

    void start() {
        ctl = AppTestSupport.startMain();
        act = ctl.get();
        settle();
    }

    /**
     * Advances the paused main looper by 300 ms and runs every task that falls due in that window,
     * including delayed posts.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * This is the same file FoundationTest writes, in the application's files directory.
     */
    File dataFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "streak_data.json");
    }

    String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Shorthand for the main activity.
     */
    void menu(String title) {
        menu(act, title);
    }

    // builds the options menu as Android does and selects the item with that title
    void menu(Activity a, String title) {
        // A fresh RoboMenu is filled by onCreateOptionsMenu on each call, so items added or
        // removed by the current state are seen. If no title matches, the test fails.
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                settle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    /**
     * Collects TextViews depth-first into out and returns it, so callers can pass a new list
     * inline. An id of 0 matches TextViews with any id.
     */
    static List<TextView> texts(View v, int id, List<TextView> out) {
        if (v instanceof TextView && (id == 0 || v.getId() == id)) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), id, out);
        }
        return out;
    }

    static List<String> strings(List<TextView> tvs) {
        List<String> out = new ArrayList<>();
        for (TextView tv : tvs) out.add(tv.getText().toString());
        return out;
    }

    /**
     * These are the tab titles in view order, as shown in the tab strip.
     */
    List<String> tabs() {
        return strings(texts(act.findViewById(esectiontabs), 0, new ArrayList<TextView>()));
    }

    void tab(String title) {
        // Clicks the first tab whose text equals the title, then settles so the pager shows that
        // section.
        for (TextView tv : texts(act.findViewById(esectiontabs), 0, new ArrayList<TextView>())) {
            if (tv.getText().toString().equals(title)) { tv.performClick(); settle(); return; }
        }
        fail("no tab " + title + " in " + tabs());
    }

    // the page of the selected tab
    View page() {
        // The current pager item indexes the fragment registered by EManagerPagerAdapter, and that
        // fragment's root view is the section's list.
        ViewPager vp = (ViewPager) act.findViewById(epanelpager);
        return ((EManagerPagerAdapter) vp.getAdapter()).getRegisteredFragment(vp.getCurrentItem()).getView();
    }

    List<String> rows() {
        return strings(texts(page(), textView_label, new ArrayList<TextView>()));
    }

    /**
     * Starting at the matching label, walks up through the parents until a view contains a
     * buttonNow. The first such ancestor is the row holding that label's buttons.
     */
    View row(String label) {
        for (TextView tv : texts(page(), textView_label, new ArrayList<TextView>())) {
            if (tv.getText().toString().equals(label)) {
                View v = tv;
                while (v.findViewById(buttonNow) == null) v = (View) v.getParent();
                return v;
            }
        }
        // The failure message lists the labels that are present, to show what the page held.
        throw new AssertionError("no row " + label + " in " + rows());
    }

    AlertDialog editDialog() {
        // The add and revise dialogs are both shown as the fragment tagged "editdialog".
        DialogFragment f = (DialogFragment) act.getFragmentManager().findFragmentByTag("editdialog");
        return (AlertDialog) f.getDialog();
    }

    void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        settle();
    }

    /**
     * entries is spliced in as a comma-separated list of JSON objects. historyLog is placed raw
     * inside a JSON string, so it must not contain quotes or backslashes.
     */
    void writeData(String entries, String historyLog) throws Exception {
        Files.write(dataFile().toPath(), ("{\"codyBonesFileVersion\": 6, \"historyLog\": \"" + historyLog
                + "\", \"entryObjectList\": [" + entries + "]}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstRunShowsInitialDataLaterRunsTheSavedFile() throws Exception {
        // No data file exists yet, so the initial entries load. Their tags appear as tabs after
        // All, Untagged and Reminders.
        start();
        assertEquals(Arrays.asList("All", "Untagged", "Reminders", "Health", "Habits"), tabs());
        assertEquals(Arrays.asList("Exercise", "Drink water", "Read a book", "Call family"), rows());
        // The activity is destroyed before the next start so that the new activity reads the file
        // just written.
        ctl.pause().stop().destroy();

        // A single entry tagged "mind" shows up as the tab "Mind".
        writeData("{\"classid\": \"LastStreak\", \"versionid\": 1, \"label\": \"Meditate\", \"tagstring\": \"mind\"}", "");
        start();
        assertEquals(Arrays.asList("All", "Untagged", "Reminders", "Mind"), tabs());
        assertEquals(Arrays.asList("Meditate"), rows());
        ctl.pause().stop().destroy();

        // a data file the app cannot read is reported, and nothing is saved over it
        Files.write(dataFile().toPath(), "{\"entryObjectList\": [".getBytes(StandardCharsets.UTF_8));
        start();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error loading file"));
        ctl.pause().stop().destroy();
        assertEquals("{\"entryObjectList\": [", read(dataFile()));
    }

    @Test
    public void addFromMenuShowsInItsSectionAndAllCancelAddsNothing() {
        start();
        // Add from the All tab opens the empty edit dialog.
        menu("Add");
        AlertDialog d = editDialog();
        ((EditText) d.findViewById(edit_label)).setText("Meditate");
        ((EditText) d.findViewById(edit_tags)).setText("mind");
        click(d, DialogInterface.BUTTON_POSITIVE);
        // The new entry is appended after the four initial entries.
        assertEquals(Arrays.asList("Exercise", "Drink water", "Read a book", "Call family", "Meditate"), rows());
        tab("Mind");
        assertEquals(Arrays.asList("Meditate"), rows());

        // from a section's tab the new entry starts in that section; Cancel adds nothing
        tab("Habits");
        menu("Add");
        ((EditText) editDialog().findViewById(edit_label)).setText("Stretch");
        click(editDialog(), DialogInterface.BUTTON_POSITIVE);
        menu("Add");
        ((EditText) editDialog().findViewById(edit_label)).setText("Nope");
        click(editDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Habits held "Read a book" and "Call family", and "Stretch" is added there. "Nope" was
        // cancelled, so it never appears.
        assertEquals(Arrays.asList("Read a book", "Call family", "Stretch"), rows());
    }

    @Test
    public void editHideDeleteAndSwitchSections() {
        start();
        tab("Habits");
        assertEquals(Arrays.asList("Read a book", "Call family"), rows());
        // Revise opens the edit dialog, and settle is needed before editDialog can find the
        // fragment.
        row("Read a book").findViewById(buttonRevise).performClick();
        settle();
        AlertDialog d = editDialog();
        ((EditText) d.findViewById(edit_label)).setText("Read a novel");
        ((EditText) d.findViewById(edit_tags)).setText("health");
        // Replacing the tags with health moves the entry out of the Habits list.
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Call family"), rows());

        tab("Health");
        row("Drink water").findViewById(buttonRevise).performClick();
        settle();
        ((CheckBox) editDialog().findViewById(checkBox_ishidden)).setChecked(true);
        click(editDialog(), DialogInterface.BUTTON_POSITIVE);
        row("Exercise").findViewById(buttonRevise).performClick();
        settle();
        // The neutral button asks for deletion through a separate confirm AlertDialog, taken as
        // the latest dialog.
        click(editDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Exercise?", shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // In Health, "Drink water" is hidden and "Exercise" is deleted, which leaves only the
        // renamed entry.
        assertEquals(Arrays.asList("Read a novel"), rows());
    }

    @Test
    public void exportThenImportBringsTheDataBackWithASummary() throws Exception {
        start();
        menu("Import data");
        // Before any export, import finds no backup and only shows a toast.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("No backup files found in "));
        menu("Add");
        ((EditText) editDialog().findViewById(edit_label)).setText("Meditate");
        click(editDialog(), DialogInterface.BUTTON_POSITIVE);
        menu("Export data");
        // The toast ends with the path of the written backup, so removing its prefix gives the
        // path.
        String exported = ShadowToast.getTextOfLatestToast().replace("Success! Exported data to ", "");
        assertTrue(new File(exported).isFile());

        // the data is lost (e.g. a new phone): the next start has only the initial data
        ctl.pause().stop().destroy();
        assertTrue(dataFile().delete());
        start();
        assertEquals(Arrays.asList("Exercise", "Drink water", "Read a book", "Call family"), rows());

        menu("Import data");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        String name = new File(exported).getName();
        // The picker lists only the backup just exported.
        assertEquals(Arrays.asList(name), Arrays.asList(shadowOf(list).getItems()));
        shadowOf(list).clickOnItem(0);
        settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Merge the entries of " + name + " into your data?", shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // Of the backup's five entries, the toast counts only Meditate as added.
        assertEquals("Imported: 1 item added, 0 items modified, 0 items deleted, 0 items undeleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Exercise", "Drink water", "Read a book", "Call family", "Meditate"), rows());
    }

    @Test
    public void historyLogShowsAndClearsDiagnosticLogOpensViewer() throws Exception {
        // The log text carries an HTML line break, as the log view renders HTML.
        writeData("{\"classid\": \"LastStreak\", \"versionid\": 1, \"label\": \"Meditate\"}", "Ran 5 km<br/>");
        start();
        menu("History log");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The log is loaded into a WebView inside the dialog. getLastLoadData returns what
        // loadData received.
        assertTrue(shadowOf(findWebView(d.getWindow().getDecorView())).getLastLoadData().data.contains("Ran 5 km"));
        click(d, DialogInterface.BUTTON_NEUTRAL);
        // the dialog reopens with the cleared log, which is saved
        String shown = shadowOf(findWebView(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())).getLastLoadData().data;
        assertTrue(shown.contains("Log cleared") && !shown.contains("Ran 5 km"));
        // Pausing the activity is enough to write the file, so the saved historyLog is read
        // straight after pausing.
        ctl.pause();
        String savedLog = JsonParser.parseString(read(dataFile())).getAsJsonObject().get("historyLog").getAsString();
        assertTrue(savedLog.contains("Log cleared") && !savedLog.contains("Ran 5 km"));

        menu("View diagnostic log");
        // The diagnostic viewer is launched by an intent, and a viewer activity is then built from
        // that same intent.
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(UserLogViewActivity.class.getName(), started.getComponent().getClassName());
        UserLogViewActivity viewer = Robolectric.buildActivity(UserLogViewActivity.class, started).setup().get();
        // The viewer's first TextView holds the whole log.
        String log = strings(texts(viewer.findViewById(android.R.id.content), 0, new ArrayList<TextView>())).get(0);
        assertTrue(log, log.contains("--- STARTING UP ON BEHALF OF: "));
        // its menu sends the log by e-mail
        menu(viewer, "Email log");
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The e-mail chooser wraps the send intent in EXTRA_INTENT, and that inner intent's
        // EXTRA_TEXT must equal the shown log.
        assertEquals(log, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Searches depth-first and returns the first WebView found, or null.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void superchargeShowsItsToast() {
        start();
        menu("Supercharge");
        assertEquals("SUPERCHARGE!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataAndSectionSurviveRotationAndRestart() {
        start();
        tab("Habits");
        // Pressing Now sets the button text to "  1 day ", padding included. That exact string is
        // compared again after rotation and after restart.
        row("Read a book").findViewById(buttonNow).performClick();
        settle();
        String button = ((TextView) row("Read a book").findViewById(buttonNow)).getText().toString();
        assertEquals("  1 day ", button);

        // Adding the land qualifier makes configurationChange recreate the activity in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange();
        ctl.visible(); // Robolectric's configurationChange leaves the new window unattached
        // The recreated activity is a new object, so lookups must use it.
        act = ctl.get();
        settle();
        assertEquals(Arrays.asList("Read a book", "Call family"), rows());
        assertEquals(button, ((TextView) row("Read a book").findViewById(buttonNow)).getText().toString());

        ctl.pause().stop().destroy();
        // After a full destroy and restart, the selected section and the button text come back
        // from the saved state.
        start();
        assertEquals(Arrays.asList("Read a book", "Call family"), rows());
        assertEquals(button, ((TextView) row("Read a book").findViewById(buttonNow)).getText().toString());
    }
}
