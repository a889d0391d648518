/*
 * Checks the CbUtils converters and the tag-string parser with plain assertions, then runs one
 * round trip through the running app. In the round trip, a handwritten data file is written first,
 * the main activity loads it and shows its memo text, and the app saves the file again so Gson can
 * parse it back. The two converter tests share only the UNITS array. The round-trip test must
 * write the file before the activity starts, or the activity would show other data.
 */
package com.quabevan.streak;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quabevan.codybones.CbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// CbUtils rules the entry types, spinners, sections and widgets rest on, and the Memo text (SimpleTextSaver) kept in the data file.
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /**
     * Index order matters to the converters: "min" is 0, "hour" 1, "day" 2, "week" 3.
     */
    private static final String[] UNITS = {"min", "hour", "day", "week"};

    @Test
    public void converters_fallBackToDefaults_neverMinusOne_nullSafe() {
        // "day" is found at index 2, so the default "hour" is not consulted.
        assertEquals(2, CbUtils.convert_ArrayValueToPosition("day", UNITS, "hour"));
        assertEquals(1, CbUtils.convert_ArrayValueToPosition(null, UNITS, "hour"));       // uninitialised value: the default's index
        // "year" and "decade" are both missing from UNITS, so the result is clamped to position 0
        // instead of an indexOf-style -1.
        assertEquals(0, CbUtils.convert_ArrayValueToPosition("year", UNITS, "decade"));   // neither found: 0, never -1

        // Position 3 maps straight to UNITS[3].
        assertEquals("week", CbUtils.convert_ArrayPositionToValue(3, UNITS, "day"));
        assertEquals("day", CbUtils.convert_ArrayPositionToValue(-1, UNITS, "day"));      // nothing selected in the spinner

        // labels has only two items, so only UNITS[0] and UNITS[1] have a label.
        String[] labels = {"Minutes", "Hours"};
        // "hour" is at index 1 of UNITS, which picks labels[1], "Hours".
        assertEquals("Hours", CbUtils.convert_ChoiceValueToChoiceLabelArray(UNITS, labels, "hour", ""));
        // "day" is at index 2, past the end of labels, so the fallback "" comes back.
        assertEquals("", CbUtils.convert_ChoiceValueToChoiceLabelArray(UNITS, labels, "day", ""));   // no label for it
        assertEquals("", CbUtils.convert_ChoiceValueToChoiceLabelArray(UNITS, labels, "year", ""));

        // The padded " 12 " is parsed after trimming, while "3 days" is not a whole number and
        // yields the default 7, as null does.
        assertEquals(12, CbUtils.convertStringValToInt(" 12 ", 0));
        assertEquals(7, CbUtils.convertStringValToInt(null, 7));
        assertEquals(7, CbUtils.convertStringValToInt("3 days", 7));

        assertEquals("", CbUtils.convertLongValToString(0, 0, ""));                     // 0 shows as an empty field
        // 45 differs from the zero marker, so it is printed as digits.
        assertEquals("45", CbUtils.convertLongValToString(45, 0, ""));
    }

    @Test
    public void tagString_splitsOnCommas_trims_dropsEmptyTokens_keepsCase() {
        // The split gives " health ", "Habits", "", " ", "reminders" and a trailing empty token.
        // Trimming and dropping the empty ones leaves three tags, with "Habits" still capitalised.
        assertEquals(Arrays.asList("health", "Habits", "reminders"), CbUtils.buildTagStringListFromString(" health ,Habits,, ,reminders,"));
        assertEquals(Collections.emptyList(), CbUtils.buildTagStringListFromString(""));
        assertEquals(Collections.emptyList(), CbUtils.buildTagStringListFromString(null));
        assertEquals(Collections.emptyList(), CbUtils.buildTagStringListFromString(" , ,"));
    }

    @Test
    public void memoText_survivesDataFileLoadAndSave() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The path is the app's private files directory, which the activity reads at start.
        File data = new File(ctx.getFilesDir(), "streak_data.json");
        // The file is at format version 6 and holds two entries tagged health. Only the Memo
        // carries a textstring.
        String json = "{\"codyBonesFileVersion\":6,\"entryObjectList\":["
                + "{\"classid\":\"LastStreak\",\"versionid\":1,\"label\":\"Exercise\",\"tagstring\":\"health\"},"
                + "{\"classid\":\"Memo\",\"versionid\":1,\"label\":\"\",\"tagstring\":\"health\",\"textstring\":\"Stretch before running\"}]}";
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));

        // The activity is started only after the file exists, so it loads these two entries.
        MainActivity_App activity = AppTestSupport.startMain().get();
        assertTrue("memo text on screen", showsText(activity.findViewById(android.R.id.content), "Stretch before running"));

        // saveDataToDefaultFile reports success as a boolean, and the file is then read back from
        // disk.
        assertTrue(activity.get_emanagerl().saveDataToDefaultFile());
        JsonArray entries = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("entryObjectList");
        // saved stays null unless some Memo entry keeps a textstring, in which case the equality
        // check fails.
        String saved = null;
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("classid").getAsString().equals("Memo") && o.has("textstring")) saved = o.get("textstring").getAsString();
        }
        assertEquals("Stretch before running", saved);
    }

    /**
     * Searches the view tree depth-first. contentEquals compares the CharSequence directly, so
     * styled text still matches.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
