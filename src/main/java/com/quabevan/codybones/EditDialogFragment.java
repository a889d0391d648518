/*
 * Builds an edit dialog for one entry object and routes its buttons to the entry manager taken
 * from the hosting activity. The entry is the manager's last-edited object when the
 * "flag_objectisnew" argument is set or no guid is given; otherwise it is looked up by the
 * "eobjGuidString" argument. OK saves through doneObjectEditSave, and Cancel releases a new,
 * unsaved object. Existing entries that allow it also get a delete button, which asks for
 * confirmation.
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

public class EditDialogFragment extends DialogFragment  {
	
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}
	  
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	// Arguments must have been set before the dialog is created, because the title and the
    	// new-object flag are read from them here.
    	Bundle b = getArguments();

    	// The hosting activity must be a CodyBonesMainActivityL; any other host makes this cast
    	// throw ClassCastException.
    	final EntryManagerL emanager = ((CodyBonesMainActivityL) getActivity()).get_emanagerl();
    	
    	Context con = emanager.get_context();
    	
    	final String dialogtitle = b.getString("dialogtitle");
    	
    	String guidstr = "";

		final boolean objectisnew = b.getBoolean("flag_objectisnew");
    	
		if(b.containsKey("eobjGuidString"))
		{
	    	guidstr = b.getString("eobjGuidString");
		}

    	// For example, with flag_objectisnew true the guid is ignored and the last-edited object
    	// is used even if a guid is present.
    	final EntryObject eobj = (objectisnew || guidstr.equals(""))
		    	?
		    	emanager.get_lastEditEntryObject()
		    	:
		     	emanager.findEntryObjectByGuidstring(guidstr);
    	
    	EntryManager.logMessage("DEBUG: finding object with guid = " + guidstr);

    	
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                getActivity());
    	
 		dialogBuilder.setTitle(dialogtitle);
 		dialogBuilder.setIcon(android.R.drawable.ic_menu_edit);
 		dialogBuilder.setCancelable(true);

 		// This view is read once here and passed to both the save and delete handlers.
 		final View current_entry_view_assoc = emanager.get_lastEditEntryView();
 		
    	// If no entry is found, the dialog that is returned has a title and icon but no buttons or
    	// content.
    	if(eobj == null)
    	{
    		EntryManager.logError("ERROR, could not find edit dialog EntryObject via guid " + guidstr);
    		return dialogBuilder.create();
    	}

     	final View subview = eobj.buildEditLayoutView(con, objectisnew);
     	
     	// Add action buttons
     	dialogBuilder
                .setPositiveButton(emanager.get_rstring(R.string.buttonOk),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	emanager.doneObjectEditSave(eobj, current_entry_view_assoc, subview, objectisnew);
                            }
                        });
     	

        dialogBuilder.setNegativeButton(emanager.get_rstring(R.string.buttonCancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                   	 if(objectisnew)
                   	 {
                   		// the new object was never saved, so release it
                   		emanager.release_lastEditEntryObject(); 
                   	 }
                    }
                });
 	
        // New objects never get a delete button; the label is the delete string plus the class
        // hint, upper-cased.
        if(!objectisnew && eobj.get_allowuserdelete() == true)
        {
        	String deletetxt = emanager.get_rstring(R.string.buttonDeleteThing) + " " + eobj.get_class_displayhintlabel();
        	deletetxt = deletetxt.toUpperCase();
            dialogBuilder.setNeutralButton(
         					deletetxt,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	emanager.deleteVisibleEntryObjectWithConfirmation(eobj, current_entry_view_assoc);
                        }
                    });
        }

     
     	dialogBuilder.setView(subview);
        
     	AlertDialog nalertDialog = dialogBuilder.create();
     	// A touch outside the dialog does not dismiss it, while the back key still can because the
     	// builder was set cancelable.
     	nalertDialog.setCanceledOnTouchOutside(false);
        return nalertDialog;
    }
    
}
