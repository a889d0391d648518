/*
 * Static helpers for the edit and list screens. Three wire methods attach click listeners that
 * write a picked date, time or the current moment into a caller-owned Calendar and then call the
 * updater so the view can redraw. Converters map stored strings to spinner positions and labels,
 * and numbers to and from display text. A few one-off helpers build the guid hash, the tag list,
 * the widget prefs file name and the widget list id.
 */
package com.quabevan.codybones;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// static helpers shared by the framework classes
public class CbUtils {

    //
    // ===================  date / time / now buttons
    //

    // called after a button changed its calendar; v is the whole edit view
    public interface DateViewUpdaterFunc {
        /**
         * Called only after the shared Calendar has been written, so the implementation can read
         * the new values straight from it.
         */
        void update(View v);
    }

    // the calendar is changed in place, the caller keeps its reference
    public static void wireButtonToVariableDateDialog(final Button button, final Calendar cal, final View v, final DateViewUpdaterFunc uf) {
        // A new dialog is built on each click, so it always opens on whatever the Calendar holds
        // at that moment.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DatePickerDialog dialog = new DatePickerDialog(button.getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // Only the date fields are set, so the hour and minute already in the
                        // Calendar survive a date change.
                        cal.set(Calendar.YEAR, year);
                        // Calendar.MONTH and the picker's month are both zero-based, so the value
                        // is stored without adjustment.
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        uf.update(v);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
    }

    public static void wireButtonToVariableTimeDialog(final Button button, final Calendar cal, final View v, final DateViewUpdaterFunc uf) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Context ctx = button.getContext();
                TimePickerDialog dialog = new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker picker, int hour, int minute) {
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are zeroed, so picking 14:30 stores exactly
                        // 14:30:00.000 and two times picked alike compare equal.
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        uf.update(v);
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(ctx));
                dialog.show();
            }
        });
    }

    public static void wireButtonToVariableNowDialog(final Button button, final Calendar cal, final View v, final DateViewUpdaterFunc uf) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Replaces the whole instant, date and time together, with the value from
                // ETimerManager.get_nowtime.
                cal.setTimeInMillis(ETimerManager.get_nowtime());
                uf.update(v);
            }
        });
    }


    //
    // ===================  spinner value <-> position, choice value -> label
    //

    // index of value in values, else index of defaultValue, else 0 (never -1)
    public static int convert_ArrayValueToPosition(String value, String[] values, String defaultValue) {
        // Example: with values {"a","b","c"}, value "x" and default "b", the result is 1; if "b"
        // were also missing, it would be 0.
        int pos = findInArray(value, values);
        if (pos == -1)
            pos = findInArray(defaultValue, values);
        if (pos == -1)
            pos = 0;
        return pos;
    }

    public static String convert_ArrayPositionToValue(int position, String[] values, String defaultValue) {
        // Any position outside the array, such as -1 from an empty spinner, gives the default
        // value.
        if (position >= 0 && position < values.length)
            return values[position];
        return defaultValue;
    }

    public static String convert_ChoiceValueToChoiceLabelArray(String[] choiceValues, String[] choiceLabels, String value, String defaultLabel) {
        int pos = findInArray(value, choiceValues);
        // The second test covers a label array shorter than the value array; a value past the last
        // label falls back to the default label.
        if (pos == -1 || pos >= choiceLabels.length)
            return defaultLabel;
        return choiceLabels[pos];
    }

    static int findInArray(String value, String[] values) {
        // A null value never matches, and null entries in the array are skipped because
        // equals(null) is false.
        if (value == null) return -1;
        for (int i = 0; i < values.length; ++i) {
            if (value.equals(values[i])) return i;
        }
        return -1;
    }


    //
    // ===================  number <-> string
    //

    // empty, null or unparsable text gives the default
    public static int convertStringValToInt(String s, int defaultValue) {
        if (s == null) return defaultValue;
        try {
            // The text is trimmed first, so " 42 " gives 42; "4.2", "" or a number outside the int
            // range throws and gives the default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int safeConvertStringToInt(String s, int defaultValue) {
        return convertStringValToInt(s, defaultValue);
    }

    // the blank value shows as the blank string (0 -> "" for an empty field)
    public static String convertLongValToString(long value, long blankValue, String blankString) {
        // Example: with blankValue 0 and blankString "", the value 0 shows as an empty field and 5
        // shows as "5".
        if (value == blankValue) return blankString;
        return Long.toString(value);
    }


    //
    // ===================  misc
    //

    // deterministic lowercase hex SHA-1 of the input, used as a predictable guid; never empty
    public static String computeSHAHash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The input is hashed as UTF-8 bytes, so the same text gives the same hash on every
            // device.
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed "ff"; two
                // digits per byte give a 40-character result.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            EntryManager.logError("computeSHAHash failed: " + e.toString());
            // If the digest fails, the fallback is the hex of String.hashCode; it is deterministic
            // but shorter and has a different form from the SHA output.
            return Integer.toHexString(input.hashCode());
        }
    }

    // comma separated tags, trimmed, empty tokens dropped
    public static List<String> buildTagStringListFromString(String tagstring) {
        List<String> result = new ArrayList<String>();
        if (tagstring == null) return result;
        // Example: " a, ,b ," gives ["a","b"]; null input gives an empty list, never null.
        for (String tag : tagstring.split(",")) {
            String t = tag.trim();
            if (!t.equals(""))
                result.add(t);
        }
        return result;
    }

    // name (without .xml) of the per-widget shared preferences file
    public static String calc_WidgetPrefFileName(int appWidgetId) {
        // Example: widget id 7 gives "codybones_widget_7".
        return "codybones_widget_" + appWidgetId;
    }

    // the list of entries inside R.layout.codybones_widget
    public static int getWidgetListViewResourceIdIfAppropriate(Context context) {
        // The context is not used; the same id is returned on every call.
        return R.id.listView_entry;
    }
}
