/*
 * Robolectric tests that write a data file, start the main activity and drive the visible entry
 * list as a user would. Rows are moved with a long-press followed by hand-fed drag events, and
 * each framework entry type is exercised through its row controls and dialogs. Rows are found by
 * their label text or by the class of their view tag. The saved file is read after pausing the
 * activity, which writes it. The controller field is set by start and read by the other helpers,
 * so start must run first. The 480 by 1600 dp screen gives the list room for every row as a child
 * view.
 */
package com.quabevan.streak;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quabevan.codybones.DraggingListView;
import com.quabevan.codybones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.quabevan.streak.AppTestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Drag and drop of rows (Activities.md job 8) and the other framework entry types loaded from a data file (job 26).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class DragAndEntryTypesTest {

    /**
     * Two health streaks, a separator for the habits section and one habits streak, shown in file
     * order: Drink water, Exercise, Habits, Read a book.
     */
    static final String STREAKS = "{'classid':'LastStreak','versionid':1,'label':'Drink water','tagstring':'health','guid':'gb'},"
            + "{'classid':'LastStreak','versionid':1,'label':'Exercise','tagstring':'health','guid':'ga'},"
            + "{'classid':'SectionStarter','versionid':1,'label':'Habits','tagstring':'habits','guid':'gs'},"
            + "{'classid':'LastStreak','versionid':1,'label':'Read a book','tagstring':'habits','guid':'gc'}";

    /**
     * One entry of each framework type, each carrying the field its row displays; choices hold an
     * escaped newline, so the JSON text contains \n between options.
     */
    static final String TYPES = "{'classid':'Checkbox','versionid':1,'label':'Box','ischecked':false,'guid':'g1'},"
            + "{'classid':'UpDown','versionid':1,'label':'Score','value':3,'guid':'g2'},"
            + "{'classid':'PointScorer','versionid':1,'label':'Points','pointvalue':5,'guid':'g3'},"
            + "{'classid':'Memo','versionid':1,'label':'','textstring':'Buy milk','guid':'g4'},"
            + "{'classid':'Dropdown','versionid':1,'label':'Pick','choices':'red\\ngreen\\nblue','selection':'green','guid':'g5'},"
            + "{'classid':'RadioGroup','versionid':1,'label':'Size','choices':'S\\nM\\nL','selection':'M','guid':'g6'},"
            + "{'classid':'ProgressBar','versionid':1,'label':'Bar','bartype':'manual','position':30,'maxposition':100,'guid':'g7'},"
            + "{'classid':'ProgressBarOfLife','versionid':1,'label':'Life','bartype':'manual','position':20,'maxposition':100,'guid':'g8'},"
            + "{'classid':'ProgressBarOfLife','versionid':1,'label':'Minute','bartype':'auto_interval','intervalType':'minute','guid':'g9'},"
            + "{'classid':'ProgressBarOfLife','versionid':1,'label':'Target','bartype':'auto_targetdate','startdate':1000000,'enddate':2000000,'guid':'g10'},"
            + "{'classid':'Clock','versionid':1,'label':'Now','guid':'g11'}";

    /**
     * Set by start; shownList and saved use it, so it is null until start has run.
     */
    ActivityController<MainActivity_App> controller;

    // ---------------------------------------------------------------- drag and drop (job 8)

    @Test
    public void dragInUserSortModeReordersTheRowsAndSavesTheOrder() throws Exception {
        DraggingListView list = start(STREAKS);
        drag(list, 1, 0, false);           // Exercise dropped on the upper half of Drink water
        assertEquals("[Exercise, Drink water, Habits, Read a book]", rowLabels(shownList()).toString());
        // savedLabels skips Section entries but keeps the separator, so the saved order lines up
        // with the rows.
        assertEquals("[Exercise, Drink water, Habits, Read a book]", savedLabels().toString());
    }

    @Test
    public void dragInAnotherSortModeIsRefusedWithTheReason() throws Exception {
        // Committed before start, so the activity opens already in alpha mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("option_sortmode", "alpha").commit();
        DraggingListView list = start(STREAKS);
        List<String> before = rowLabels(list);
        drag(list, 1, 0, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't move items in current sort mode", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("'User' sort mode"));
        // The refused drag leaves every row where it was.
        assertEquals(before, rowLabels(list));
    }

    @Test
    public void dropOnASectionSeparatorMovesTheEntryIntoThatSection() throws Exception {
        DraggingListView list = start(STREAKS);
        drag(list, 1, 2, true);            // Exercise dropped on the "Habits" separator
        assertEquals("[Drink water, Habits, Exercise, Read a book]", rowLabels(shownList()).toString());
        // Dropping on the separator gives the entry that section's tag, habits in place of health.
        assertEquals("habits", saved().get("ga").get("tagstring").getAsString());
    }

    // ---------------------------------------------------------------- other entry types (job 26)

    @Test
    public void everyFrameworkEntryTypeShowsItsRowFromTheDataFile() throws Exception {
        DraggingListView list = start(TYPES);
        // Box was stored with ischecked false.
        assertFalse(((CheckBox) row(list, "Box").findViewById(R.id.checkBox)).isChecked());
        assertEquals("3", text(row(list, "Score"), R.id.textView_currentValue));
        assertEquals("+5", text(row(list, "Points"), R.id.buttonPoints));
        // Memo's label is empty, so its row is found by the class of its tag instead.
        assertEquals("Buy milk", text(rowWithTag(list, "EntryObject_Memo"), R.id.textView_textstring));
        // Dropdown and RadioGroup rows show their label followed by a colon, so the lookups use
        // "Pick:" and "Size:".
        assertEquals("green", ((Spinner) row(list, "Pick:").findViewById(R.id.spinner)).getSelectedItem());
        RadioGroup radios = (RadioGroup) row(list, "Size:").findViewById(R.id.radiogroup);
        assertEquals("M", ((RadioButton) radios.findViewById(radios.getCheckedRadioButtonId())).getText());
        assertEquals("30", text(row(list, "Bar"), R.id.textView_currentValue));
        assertEquals("20", text(row(list, "Life"), R.id.textView_currentValue));
        assertEquals(59, ((ProgressBar) row(list, "Minute").findViewById(R.id.seekBar)).getMax());    // position within the minute
        ProgressBar target = (ProgressBar) row(list, "Target").findViewById(R.id.seekBar);
        assertEquals(target.getMax(), target.getProgress());                                           // target date passed: full
        // The clock text changes every second, so only its shape is checked: some text, a
        // four-digit year, "at", four colon-separated numbers, then more text.
        assertTrue(text(row(list, "Now"), R.id.textView_textstring).matches(".+ \\d{4} at \\d+:\\d\\d:\\d\\d:\\d+ .+"));
    }

    @Test
    public void rowControlsChangeTheirEntriesAndTheChangesAreSaved() throws Exception {
        start(TYPES);
        // Each control is reached through row(label), which looks up the shown list again every
        // time.
        row("Box").findViewById(R.id.checkBox).performClick();
        row("Score").findViewById(R.id.buttonUp).performClick();
        row("Score").findViewById(R.id.buttonUp).performClick();
        // Two ups and one down take Score from 3 to 4.
        row("Score").findViewById(R.id.buttonDown).performClick();
        ((Spinner) row("Pick:").findViewById(R.id.spinner)).setSelection(2);
        ((RadioGroup) row("Size:").findViewById(R.id.radiogroup)).getChildAt(2).performClick();
        // Taps the bar at three quarters of its width; the exact value is not asserted, only that
        // it moved off 30 and matches what was saved.
        touch(row("Bar").findViewById(R.id.seekBar), 0.75f);
        idle();
        assertEquals("4", text(row("Score"), R.id.textView_currentValue));
        String bar = text(row("Bar"), R.id.textView_currentValue);
        assertNotEquals("30", bar);
        Map<String, JsonObject> saved = saved();
        // The click toggled a box that was stored unchecked, so it is saved as true.
        assertTrue(saved.get("g1").get("ischecked").getAsBoolean());
        assertEquals(4, saved.get("g2").get("value").getAsInt());
        // Spinner index 2 of red, green, blue is blue, and radio child 2 of S, M, L is L.
        assertEquals("blue", saved.get("g5").get("selection").getAsString());
        assertEquals("L", saved.get("g6").get("selection").getAsString());
        // The saved number is compared as text with the value the row shows.
        assertEquals(bar, saved.get("g7").get("position").getAsString());
    }

    @Test
    public void entryDialogsScoreEditAndViewTheirEntries() throws Exception {
        start(TYPES);
        // Tapping the value opens a dialog whose view is an EditText; typing "3+14" there sets the
        // score to 17.
        row("Score").findViewById(R.id.textView_currentValue).performClick();          // UpDown score dialog
        idle();
        AlertDialog calc = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(calc).getView()).setText("3+14");
        calc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("17", text(row("Score"), R.id.textView_currentValue));

        AlertDialog edit = openEditDialog("Points");                                      // PointScorer value: a lone "-" is 0
        ((EditText) edit.findViewById(R.id.editText_pointValue)).setText("-");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("+0", text(row("Points"), R.id.buttonPoints));
        // Reopened after the first change, so this second edit starts from the value just saved.
        edit = openEditDialog("Points");
        ((EditText) edit.findViewById(R.id.editText_pointValue)).setText("12");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("+12", text(row("Points"), R.id.buttonPoints));

        edit = openEditDialog("Target");                                                  // ProgressBarOfLife target date
        // The saved start is later checked to be past the old end of 2000000.
        edit.findViewById(R.id.buttonStartNow).performClick();
        edit.findViewById(R.id.buttonEndDate).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the end date to 1 January of next year, so the bar cannot be full.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ProgressBar target = (ProgressBar) row("Target").findViewById(R.id.seekBar);
        assertTrue(target.getProgress() < target.getMax());

        rowWithTag(shownList(), "EntryObject_Memo").findViewById(R.id.textView_textstring).performClick();   // Memo viewer
        idle();
        // The viewer dialog shows the memo's full text.
        assertEquals("Buy milk", text(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView(), R.id.textView_textstring));

        Map<String, JsonObject> saved = saved();
        assertEquals(17, saved.get("g2").get("value").getAsInt());
        assertEquals(12, saved.get("g3").get("pointvalue").getAsInt());
        // The new start lies past the old end of 2000000 ms, and the new end is later than the new
        // start.
        long start = saved.get("g10").get("startdate").getAsLong();
        assertTrue(start > 2000000 && saved.get("g10").get("enddate").getAsLong() > start);
    }

    // ---------------------------------------------------------------- helpers

    DraggingListView start(String entries) throws Exception {
        // Written before the activity starts, so the app loads these entries.
        try (FileWriter w = new FileWriter(dataFile())) {
            // Single quotes in the entries become double quotes; the backslash-n in choices stays
            // a JSON newline escape.
            w.write("{\"codyBonesFileVersion\":6,\"entryObjectList\":[" + entries.replace('\'', '"') + "]}");
        }
        controller = AppTestSupport.startMain();
        return shownList();
    }

    static File dataFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "streak_data.json");
    }

    // the entry list of the page in front
    DraggingListView shownList() {
        List<View> all = new ArrayList<View>();
        // Walks the whole content tree, because more than one entry list can be present, for
        // example one per page.
        collect(controller.get().findViewById(android.R.id.content), all);
        for (View v : all) {
            // Only a list with a visible rectangle counts, so a page that is not in front is
            // skipped.
            if (v instanceof DraggingListView && v.getGlobalVisibleRect(new Rect())) return (DraggingListView) v;
        }
        throw new AssertionError("no list shown");
    }

    static void collect(View v, List<View> out) {
        out.add(v);
        // Depth first, each parent before its children.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> rowLabels(ListView list) {
        List<String> labels = new ArrayList<String>();
        // Reads child views rather than adapter items, so only laid-out rows count; a row with no
        // textView_label makes text() throw.
        for (int i = 0; i < list.getChildCount(); i++) labels.add(text(list.getChildAt(i), R.id.textView_label));
        return labels;
    }

    static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the first matching row, so with duplicate labels the topmost one wins.
            if (label.equals(text(list.getChildAt(i), R.id.textView_label))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + label + " in " + rowLabels(list));
    }

    View row(String label) {
        return row(shownList(), label);
    }

    AlertDialog openEditDialog(String label) {
        // Opens the row's revise dialog and returns it, because it is the newest dialog shown.
        row(label).findViewById(R.id.buttonRevise).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // a tap on the bar at a fraction of its width
    static void touch(View bar, float fraction) {
        // For example, a 400 px bar at 0.75 is touched at x 300, at half its height.
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so the pair reads as a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static View rowWithTag(ListView list, String classname) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is expected to have a tag; a row without one makes getTag() return null
            // and this line throw.
            if (list.getChildAt(i).getTag().getClass().getSimpleName().equals(classname)) return list.getChildAt(i);
        }
        throw new AssertionError("no row of " + classname);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // long-press the row at position from, then the drag events the system sends the list, dropped over row to
    void drag(DraggingListView list, int from, int to, boolean lowerHalf) {
        View source = list.getChildAt(from);
        // x is 20 px from the left edge, and sy is the middle of the source row.
        float x = 20, sy = source.getTop() + source.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, sy, 0));
        // Advances the looper clock two seconds while the pointer is still down, so the long-press
        // fires before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // held past the long-press timeout
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, sy, 0));
        // Fetches the drag listener from View's private fields, because the events below are
        // passed to it directly instead of through a system drag.
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mListenerInfo"), "mOnDragListener");
        View target = list.getChildAt(to);
        // The drop point is a quarter or three quarters down the target row. For example, a 100 px
        // row with its top at 200 gives y 225 for the upper half and 275 for the lower.
        float y = target.getTop() + target.getHeight() * (lowerHalf ? 3 : 1) / 4f;
        // The clip carries the source position as text under this label; only the drop event
        // receives the clip data.
        ClipData clip = ClipData.newPlainText("EntryObject_ListviewPosition", Integer.toString(from));
        // The events come in the order a single drag produces them: started, entered, location,
        // drop, ended.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            listener.onDrag(list, DragEventBuilder.newBuilder().setAction(action).setX(20).setY(y)
                    .setClipDescription(clip.getDescription()).setClipData(action == DragEvent.ACTION_DROP ? clip : null).build());
        }
        idle();
    }

    // leaving the app saves the data file: its entries by guid, in file order
    Map<String, JsonObject> saved() throws Exception {
        // Pausing the activity writes the data file, so this call changes the activity's state
        // before reading.
        controller.pause();
        Map<String, JsonObject> entries = new LinkedHashMap<String, JsonObject>();
        try (FileReader r = new FileReader(dataFile())) {
            for (JsonElement e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("entryObjectList")) {
                // A LinkedHashMap keeps file order; a repeated guid would keep its first position
                // but hold the later object.
                entries.put(e.getAsJsonObject().get("guid").getAsString(), e.getAsJsonObject());
            }
        }
        return entries;
    }

    List<String> savedLabels() throws Exception {
        List<String> labels = new ArrayList<String>();
        for (JsonObject e : saved().values()) {
            // Section entries are skipped, so only entries shown as list rows, separators
            // included, are compared.
            if (!e.get("classid").getAsString().equals("Section")) labels.add(e.get("label").getAsString());
        }
        return labels;
    }
}
