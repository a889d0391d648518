/*
 * Robolectric tests that write a data file into the app's files directory, start the main activity
 * on it, and then check the entry manager's tabs, section rows, sort orders, import merging and
 * the file it saves back. Entries are built as single-quoted JSON text by the static helpers,
 * which swap the quotes and wrap the entries in a file object marked codyBonesFileVersion 6.
 * Preference changes go through the same refresh the activity runs after Settings. Each step that
 * posts work is followed by idling the main looper, so that work has finished before anything is
 * asserted.
 */
package com.quabevan.codybones;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quabevan.streak.AppTestSupport;
import com.quabevan.streak.MainActivity_App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// EntryManagerL as the running app holds it (EntryManager_App from a started MainActivity_App).
@RunWith(RobolectricTestRunner.class)
public class EntryManagerLTest {

    /**
     * DAY is 86,400,000 ms; last times are set as offsets from now, so each overdue or due state
     * holds whatever the wall clock reads.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /**
     * Read once per test instance, before any data is written; every relative last time is
     * computed from this value.
     */
    final long now = System.currentTimeMillis();
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The file the app loads when it starts, so writing it before startMain decides what the entry
     * manager holds.
     */
    final File dataFile = new File(ctx.getFilesDir(), "streak_data.json");

    // ---- helpers: inline data files, tabs and their rows, the saved entries

    static String json(String s) { return s.replace('\'', '"'); }

    /**
     * Fields must begin with a comma because they are appended right after ts_created. For
     * example, ",'ischecked':true" gives ...'ts_created':1000,'ischecked':true}. Guids and labels
     * are pasted in unescaped, so they must not contain quotes.
     */
    static String entry(String classid, String guid, String label, String fields) {
        return "{'classid':'" + classid + "','versionid':1,'guid':'" + guid + "','label':'" + label + "','ts_created':1000" + fields + "}";
    }

    // a LastStreak whose last time is its data-modified time
    static String streak(String guid, String label, boolean deleted, long mods, long modd) {
        // ts_edited copies mods and lasttime copies modd, so streak("g-v","Swim",false,1000,5000)
        // is a streak last done at 5000.
        return entry("LastStreak", guid, label, ",'isvdeleted':" + deleted + ",'ts_mods':" + mods + ",'ts_modd':" + modd + ",'ts_edited':" + mods + ",'lasttime':" + modd);
    }

    static void write(File f, String... entries) throws IOException {
        try (FileWriter w = new FileWriter(f)) {
            // json() runs over the whole text, so the single quotes in every entry become double
            // quotes in one pass.
            w.write(json("{'codyBonesFileVersion':6,'entryObjectList':[" + String.join(",", entries) + "]}"));
        }
    }

    static JsonArray savedEntries(File f) throws IOException {
        // Decodes the whole file as UTF-8 and returns only the entry array; the file version is
        // ignored.
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), "UTF-8")).getAsJsonObject().getAsJsonArray("entryObjectList");
    }

    static List<String> tabs(EntryManagerL em) {
        List<String> ret = new ArrayList<String>();
        // Labels come in display order, so index i here matches get_visibleSectionGuidstring(i),
        // which rows() relies on.
        for (int i = 0; i < em.get_visibleSectionCount(); i++) ret.add(em.get_visibleSectionTabLabel(i));
        return ret;
    }

    static List<String> rows(EntryManagerL em, String tab) {
        EntryObjectListA list = new EntryObjectListA();
        // The tab label becomes its index, then the section guid, then the section object; a label
        // that is not shown gives index -1.
        em.fillEntryListFromSection(em.findSectionObjectByGuidstring(em.get_visibleSectionGuidstring(tabs(em).indexOf(tab))), list);
        List<String> ret = new ArrayList<String>();
        // Uses display labels, so a header row shows up exactly as the list shows it.
        for (EntryObject e : list) ret.add(e.get_displaylabel());
        return ret;
    }

    static void setPrefsThenRefresh(EntryManagerL em, String key, Object value) {
        // Booleans go to putBoolean and every other value is cast to String, so any other type
        // throws here; commit writes synchronously, so the refresh reads the new value.
        if (value instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(em.get_context()).edit().putBoolean(key, (Boolean) value).commit();
        else PreferenceManager.getDefaultSharedPreferences(em.get_context()).edit().putString(key, (String) value).commit();
        em.refreshAfterPreferenceChange(false); // what the activity does on return from Settings
        // Lets the refresh's posted work run before the caller reads tabs or rows.
        AppTestSupport.idle();
    }

    static void clickLatestDialog(int which) {
        // Takes the most recently shown AlertDialog, so it must be called right after the step
        // that opens the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        AppTestSupport.idle();
    }

    // ---- tests

    @Test
    public void saveThenLoadKeepsEveryEntryAndItsFields() throws Exception {
        // A user category, a hidden streak with two tags and reminder fields, a checkbox and a
        // deleted streak; each must come back from saving with identical fields.
        String[] in = {
            entry("Section", "g-cat", "Sports", ",'ishidden':false,'isvdeleted':false,'tagstring':'sport','infotext':'Moving','ts_mods':1100,'ts_modd':1200,'ts_edited':1100"),
            entry("LastStreak", "g-run", "Run", ",'ishidden':true,'isvdeleted':false,'tagstring':'sport, outdoor','infotext':'5 km','ts_mods':2000,'ts_modd':3000,'ts_edited':2500"
                    + ",'lasttime':" + (now - HOUR) + ",'performedCount':7,'reminder_engaged':true,'lastReminderTime':1500,'reminder_length':2,'overdue_length':3"
                    + ",'reminder_units':'day','datehistory':'2026-01-01 10:00','streakstarttime':" + (now - 3 * DAY)),
            entry("Checkbox", "g-box", "Stretch", ",'ishidden':false,'isvdeleted':false,'tagstring':'','infotext':'','ts_mods':1000,'ts_modd':1000,'ts_edited':1000,'ischecked':true"),
            entry("LastStreak", "g-old", "[deleted] Old", ",'ishidden':false,'isvdeleted':true,'tagstring':'gone','infotext':'','ts_mods':4000,'ts_modd':1000,'ts_edited':4000"
                    + ",'lasttime':0,'performedCount':0,'reminder_engaged':false,'lastReminderTime':0,'reminder_length':0,'overdue_length':0,'reminder_units':'day','datehistory':'','streakstarttime':0"),
        };
        write(dataFile, in);

        ActivityController<MainActivity_App> c = AppTestSupport.startMain();
        c.pause(); // saves: the special categories were added
        JsonArray saved = savedEntries(dataFile);
        for (String e : in) {
            JsonObject expected = JsonParser.parseString(json(e)).getAsJsonObject();
            JsonObject found = null;
            // Matches by guid rather than by position, because the saved list also holds the
            // special categories added at start; a missing entry leaves found null and fails the
            // assert.
            for (JsonElement s : saved) if (s.getAsJsonObject().get("guid").equals(expected.get("guid"))) found = s.getAsJsonObject();
            // JsonObject equality compares every member, so a field that is dropped or altered in
            // the round trip fails here.
            assertEquals(expected, found);
        }

        // a second start loads what was saved and saves it back unchanged (no duplicated special categories)
        c.stop().destroy();
        EntryManagerL em = AppTestSupport.startMain().get().get_emanagerl();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Saves to memory instead of the file, so the second start's output can be compared with
        // the first save.
        em.saveDataToStream(os);
        // Equal arrays mean the reload neither added nor reordered entries, special categories
        // included.
        assertEquals(saved, JsonParser.parseString(os.toString("UTF-8")).getAsJsonObject().getAsJsonArray("entryObjectList"));
        // Sports is the category whose tag is sport; Outdoor exists only through the second tag of
        // the hidden Run entry.
        assertEquals(Arrays.asList("All", "Sports", "Untagged", "Reminders", "Outdoor"), tabs(em));
    }

    @Test
    public void sectionsComeFromTagsWithSpecialSectionsHideEmptyAndShowHidden() throws Exception {
        // Keeps reminders off on the plain streaks, so only Late can qualify for Reminders.
        String plain = ",'reminder_engaged':false";
        write(dataFile,
            entry("Section", "g-job", "Job", ",'tagstring':'work'"),
            entry("Section", "g-later", "Later", ",'tagstring':'someday','infotext':'Some day'"),
            entry("LastStreak", "g-desk", "Desk", ",'tagstring':'Work, home','lasttime':" + now + plain),
            entry("LastStreak", "g-nap", "Nap", ",'tagstring':'','lasttime':" + now + plain),
            entry("LastStreak", "g-secret", "Secret", ",'ishidden':true,'tagstring':'work','lasttime':" + now + plain),
            entry("LastStreak", "g-old", "Old", ",'isvdeleted':true,'tagstring':'gone','lasttime':" + now + plain),
            entry("LastStreak", "g-late", "Late", ",'tagstring':'home','lasttime':" + (now - 3 * DAY)
                    + ",'reminder_engaged':true,'reminder_length':1,'overdue_length':1,'reminder_units':'day'"));
        EntryManagerL em = AppTestSupport.startMain().get().get_emanagerl();

        // user categories keep their label, tags are matched case-insensitively, other tags get their own tab
        assertEquals(Arrays.asList("All", "Job", "Later", "Untagged", "Reminders", "Home"), tabs(em));
        // Secret is hidden and Old is deleted, so All lists only the other three, in file order.
        assertEquals(Arrays.asList("Desk", "Nap", "Late"), rows(em, "All"));
        // Desk's tag "Work" matches Job's "work" despite the case; Secret also carries work but is
        // hidden.
        assertEquals(Arrays.asList("Desk"), rows(em, "Job"));
        assertEquals(Arrays.asList("Later"), rows(em, "Later")); // only its info header row
        assertEquals(Arrays.asList("Nap"), rows(em, "Untagged"));
        assertEquals(Arrays.asList("Late"), rows(em, "Reminders")); // overdue
        // Home has no user category, so it gets its own tab, named from the tag with a capital
        // letter.
        assertEquals(Arrays.asList("Desk", "Late"), rows(em, "Home"));

        setPrefsThenRefresh(em, "option_hide_empty_sections", true);
        setPrefsThenRefresh(em, "option_enable_show_hidden", true);
        // With empty sections hidden, Later disappears even though it has its own header row;
        // showing hidden entries puts Secret back into Job and All.
        assertEquals(Arrays.asList("All", "Job", "Untagged", "Reminders", "Home"), tabs(em));
        assertEquals(Arrays.asList("Desk", "Secret"), rows(em, "Job"));
        assertEquals(Arrays.asList("Desk", "Nap", "Secret", "Late"), rows(em, "All"));
    }

    @Test
    public void eachSortModeOrdersTheEntries() throws Exception {
        // Four rows whose edit times, last times and due states give a different order in each
        // mode.
        write(dataFile,
            entry("LastStreak", "g-b", "Bravo", ",'ts_edited':2000,'lasttime':" + (now - 3 * DAY)
                    + ",'reminder_engaged':true,'reminder_length':1,'overdue_length':1,'reminder_units':'day'"),
            entry("LastStreak", "g-a", "alpha", ",'ts_edited':3000,'lasttime':" + (now - HOUR) + ",'reminder_engaged':false"),
            entry("LastStreak", "g-c", "Charlie", ",'ts_edited':1000,'lasttime':" + (now - 5 * HOUR)
                    + ",'reminder_engaged':true,'overdue_length':1,'reminder_units':'day'"), // due in 19 hours
            entry("Checkbox", "g-d", "Delta", ",'ts_edited':4000")); // not a LastTime: after them in the Streak modes
        MainActivity_App a = AppTestSupport.startMain().get();
        EntryManagerL em = a.get_emanagerl();

        // Each row holds a mode value followed by the expected order in All. For example,
        // perfdate_desc puts alpha (1 hour ago) before Charlie (5 hours ago) and Bravo (3 days
        // ago).
        String[][] expected = {
            {"user", "Bravo", "alpha", "Charlie", "Delta"},
            {"alpha", "alpha", "Bravo", "Charlie", "Delta"},
            {"datemod_desc", "Delta", "alpha", "Bravo", "Charlie"},
            {"datemod_asc", "Charlie", "Bravo", "alpha", "Delta"},
            {"perfdate_desc", "alpha", "Charlie", "Bravo", "Delta"},
            {"perfdate_asc", "Bravo", "Charlie", "alpha", "Delta"},
            {"overdue_desc", "Bravo", "Charlie", "alpha", "Delta"}, // most overdue first, then due later, then no due time
        };
        // The offered modes must equal the table in count, and each tested mode must be among
        // them.
        List<String> offered = EntryManagerL.build_sortmode_choicevalues(a.getResources());
        assertEquals(expected.length, offered.size());
        for (String[] mode : expected) {
            assertTrue(offered.contains(mode[0]));
            setPrefsThenRefresh(em, "option_sortmode", mode[0]);
            // The mode value is the assert message, so a failure names the mode that failed.
            assertEquals(mode[0], Arrays.asList(mode).subList(1, 5), rows(em, "All"));
        }
    }

    @Test
    public void importMergesNewChangedAndDeletedEntriesAndCountsThem() throws Exception {
        // Five local streaks, all at time 1000; the backup below changes four of them, adds Skate
        // and leaves Row unchanged.
        write(dataFile,
            streak("g-x", "Walk", false, 1000, 1000),
            streak("g-v", "Swim", false, 1000, 1000),
            streak("g-y", "Bike", false, 1000, 1000),
            streak("g-u", "[deleted] Yoga", true, 1000, 1000),
            streak("g-z", "Row", false, 1000, 1000));
        File backup = new File(ctx.getFilesDir(), "backup.json");
        // Expected counts: g-w is new (1 added), g-x renamed and g-v done later (2 modified), g-y
        // now deleted (1 deleted), g-u restored (1 undeleted), and g-z equal (not counted).
        write(backup,
            streak("g-w", "Skate", false, 1000, 1000),
            streak("g-x", "Long walk", false, 5000, 1000), // renamed
            streak("g-v", "Swim", false, 1000, 5000), // done later
            streak("g-y", "[deleted] Bike", true, 5000, 1000),
            streak("g-u", "Yoga", false, 5000, 1000),
            streak("g-z", "Row", false, 1000, 1000));
        MainActivity_App a = AppTestSupport.startMain().get();

        a.doImportDataFileAfterConfirm(backup); // the Import menu, once the file is picked
        // Confirms the import in the dialog opened by the previous call.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Imported: 1 item added, 2 items modified, 1 item deleted, 1 item undeleted.", ShadowToast.getTextOfLatestToast());
        EntryManagerL em = a.get_emanagerl();
        // Bike, now deleted, is gone; Yoga is back under its undeleted label; Skate, the new
        // entry, follows the existing ones.
        assertEquals(Arrays.asList("Long walk", "Swim", "Yoga", "Row", "Skate"), rows(em, "All"));
        // The backup's later data time of 5000 became Swim's last time.
        assertEquals(5000L, ((EntryObject_LastTime) em.findEntryObjectByGuidstring("g-v")).get_lasttime());
    }
}
