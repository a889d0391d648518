/*
 * Shows a read-only dialog for one entry, found by the guid in the fragment arguments, with an
 * Edit button that hands the entry to the EntryManagerL and a Close button. The arguments are
 * "dialogtitle", an optional "eobjGuidString" and an optional "finishActivityOnClose". When no
 * entry matches, a dialog with only the title is returned. The host activity must be a
 * CodyBonesMainActivityL, because the manager is taken from it.
 */
package com.quabevan.codybones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class ViewObjectDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();


        EntryManagerL em = ((CodyBonesMainActivityL)getActivity()).get_emanagerl();
        Context cx = em.get_context();

        String dialogtitle = bundle.getString("dialogtitle");

        String guidstring = "";
        if (bundle.containsKey("eobjGuidString"))
            guidstring = bundle.getString("eobjGuidString");

        EntryObject dialogobj = null;
        // An empty or absent guid skips the lookup, so dialogobj stays null and the title-only
        // dialog below is returned.
        if (guidstring.equals("") == false)
            dialogobj = em.findEntryObjectByGuidstring(guidstring);


        boolean finish_activity_on_close = false;
        if (bundle.containsKey("finishActivityOnClose"))
            finish_activity_on_close = bundle.getBoolean("finishActivityOnClose");


        EntryManager.logMessage("DEBUG: finding object with guid = " + guidstring);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(dialogtitle);
        builder.setCancelable(true);

        if (dialogobj == null)
        {
            EntryManager.logError("ERROR, in ViewObjectDialogFragment could not find edit dialog EntryObject via guid " + guidstring);
            return builder.create(); // return default dialog
        }

        View viewitem = dialogobj.buildDialogViewLayoutView(cx);
        // Final copies let the click listeners capture the entry and the close flag.
        final EntryObject eobj = dialogobj;
        builder.setNegativeButton(em.get_rstring(R.string.buttonEdit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                em.editEntryObject(eobj, null);
            }
        });

        final boolean finish_activity_on_close_inside = finish_activity_on_close;
        builder.setPositiveButton(em.get_rstring(R.string.buttonClose), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // With the flag false, Close adds nothing to the dialog's own dismissal when a
                // button is pressed.
                if (finish_activity_on_close_inside == true) {
                    dialog.cancel();
                    getActivity().finish();
                }
            }
        });
        builder.setView(viewitem);

        // Create the AlertDialog object and return it
        AlertDialog adialog = builder.create();
        // Touches outside do not dismiss the dialog, but setCancelable(true) still lets Back
        // cancel it.
        adialog.setCanceledOnTouchOutside(false);
        return adialog;
    }
}
