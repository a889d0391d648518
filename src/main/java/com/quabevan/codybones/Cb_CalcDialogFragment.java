/*
 * A dialog fragment that lets the user type a new score for one up/down entry. newInstance packs
 * the title, the entry guid, the starting text and a finish flag into arguments. onCreateDialog
 * looks the entry up through the host activity's list manager. On OK, the text goes through
 * calcResultText, and a valid total is written to the entry, which is then refreshed and may be
 * autosaved. Every way of closing the dialog, OK, Cancel or Back, finishes the host activity when
 * the flag is set.
 */
package com.quabevan.codybones;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

// score dialog of EntryObject_UpDown: edits the value as text (an integer, or a simple sum like 12+5)
public class Cb_CalcDialogFragment extends DialogFragment {

    /**
     * Values go into the arguments bundle rather than fields, so they survive the fragment being
     * recreated, for example on rotation.
     */
    public static Cb_CalcDialogFragment newInstance(String title, String eobjGuidString, String originalText, boolean finishActivityOnClose) {
        Cb_CalcDialogFragment frag = new Cb_CalcDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dialogtitle", title);
        bundle.putString("eobjGuidString", eobjGuidString);
        bundle.putString("originalText", originalText);
        bundle.putBoolean("finishActivityOnClose", finishActivityOnClose);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        // The host must be a CodyBonesMainActivityL; the manager is the one shared source for the
        // entry lookup and for the autosave.
        final EntryManagerL em = ((CodyBonesMainActivityL)getActivity()).get_emanagerl();

        String dialogtitle = bundle.getString("dialogtitle");
        String guidstring = bundle.getString("eobjGuidString");
        String originaltext = bundle.getString("originalText");
        final boolean finish_activity_on_close = bundle.getBoolean("finishActivityOnClose", false);

        EntryObject dialogobj = null;
        if (guidstring != null && guidstring.equals("") == false)
            dialogobj = em.findEntryObjectByGuidstring(guidstring);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogtitle);
        builder.setCancelable(true);

        // instanceof is also false for null, so a missing or empty guid, an unknown guid and an
        // entry of another type all end here with a plain titled dialog.
        if (!(dialogobj instanceof EntryObject_UpDown)) {
            EntryManager.logError("ERROR, in Cb_CalcDialogFragment could not find UpDown EntryObject via guid " + guidstring);
            return builder.create(); // return default dialog
        }
        final EntryObject_UpDown upd = (EntryObject_UpDown)dialogobj;

        final EditText edittext = new EditText(getActivity());
        // Typing is limited to digits, '+' and '-'.
        edittext.setKeyListener(DigitsKeyListener.getInstance("0123456789+-"));
        edittext.setSingleLine(true);
        if (originaltext != null) {
            edittext.setText(originaltext);
            // The cursor is placed after the prefilled text, so the user can append "+5" directly.
            edittext.setSelection(originaltext.length());
        }
        builder.setView(edittext);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String resulttext = calcResultText(edittext.getText().toString());
                if (resulttext == null) {
                    EntryManager.logMessage("Cb_CalcDialogFragment: could not evaluate '" + edittext.getText().toString() + "', value unchanged");
                } else if (upd.setValueFromString(resulttext, true)) {
                    upd.forceViewRefreshData(null);
                    em.considerAutoSaveData(false);
                }
                if (finish_activity_on_close) getActivity().finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (finish_activity_on_close) getActivity().finish();
            }
        });

        return builder.create();
    }

    // Back or a tap outside closes the dialog without a button
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This reads the flag from the arguments again because the final local from onCreateDialog
        // is out of scope here.
        if (getArguments().getBoolean("finishActivityOnClose", false)) getActivity().finish();
    }

    // evaluates an integer or a sum/difference of integers ("12+5", "-3", "10-4+2"); null if it is not one
    static String calcResultText(String text) {
        // Spaces are stripped first, so "12 + 5" parses like "12+5".
        String s = text.replace(" ", "");
        if (s.equals("")) return null;

        long total = 0;
        int i = 0;
        while (i < s.length()) {
            int sign = 1;
            char c = s.charAt(i);
            // Each term may start with one sign; a digit is allowed without a sign only at the
            // start. So "12+5" gives 17, "-3" gives -3, and "10-4+2" gives 6 then 8.
            if (c == '+' || c == '-') {
                if (c == '-') sign = -1;
                ++i;
            } else if (i > 0) {
                return null;
            }
            int start = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) ++i;
            // A sign with no digits after it, as in "+-3" or "5+", gives null. The cap of 10
            // digits keeps parseLong within long.
            if (i == start || i - start > 10) return null;
            total += sign * Long.parseLong(s.substring(start, i));
            // The running total is checked after each term, so "2147483648" gives null while
            // "2147483647" is accepted.
            if (total > Integer.MAX_VALUE || total < Integer.MIN_VALUE) return null;
        }
        return Long.toString(total);
    }
}
