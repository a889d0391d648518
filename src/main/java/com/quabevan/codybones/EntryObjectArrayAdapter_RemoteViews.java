/*
 * Builds RemoteViews rows for entries by position, using the base adapter's entry list but calling
 * each entry's remote layout and fill methods. A position past the end yields null. A failed
 * lookup instead falls back to a new EntryObject_SimpleString, so a row is still produced.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.widget.RemoteViews;

// -------------------------------------------------------------------------------------------
// EntryObjectArrayAdapter_RemoteViews
// -------------------------------------------------------------------------------------------

public class EntryObjectArrayAdapter_RemoteViews extends EntryObjectArrayAdapter {

    public EntryObjectArrayAdapter_RemoteViews(Context context, EntryObjectListA entryObjectList, EntryManagerL emanager) {
        super(context, entryObjectList, emanager);
    }

    // -----------------------------------------------------------------

    RemoteViews getRemoteViewAt(int position, Context context) {

        // Example: with 5 items, position 5 or higher returns null. A negative position passes
        // this check and reaches getItem.
        if (position >= getCount()) {
            // requested position is beyond the current list
            EntryManager.logDebug("Attempting to remoteview an item beyond our list; this can happen when changing # items shown. Ignoring request.");
            return null;
        }

        EntryObject eobj = null;
        try {
            eobj = getItem(position);
        } catch(Exception e) {
            // After the exception eobj stays null, and buildAndFillViewForObject_Remote replaces
            // it with a placeholder entry.
            EntryManager.logError("Exception in EntryObjectArrayAdapter_RemoteViews.getRemoteViewAt while trying to call getRemoteViewAt: " + e.toString());
        }

        // Because rowView is null, every call here builds a fresh remote layout.
        return buildAndFillViewForObject_Remote(context, eobj, null);
    }

    public RemoteViews buildAndFillViewForObject_Remote(Context context, EntryObject eobj, RemoteViews rowView) {

        if (eobj == null) {
            // fall back to a placeholder object
            eobj = new EntryObject_SimpleString(emanager);
        }

        EntryManager.logMessage("In buildAndFillViewForObject for obj " + eobj.get_displaylabel());

        // Check if an existing view is being reused, otherwise inflate the view
        if (rowView == null) {
            rowView = doEobj_buildLayoutView_Remote(eobj, context);
        }

        doEobj_fillViewWithData_Remote(eobj, rowView);

        return rowView;
    }

    // Subclass Routines

    public void doEobj_fillViewWithData_Remote(EntryObject eobj, RemoteViews rowView) {
        eobj.fillViewWithData_Remote(rowView, true);
    }

    public RemoteViews doEobj_buildLayoutView_Remote(EntryObject eobj, Context context) {
        return eobj.buildLayoutView_Remote(context);
    }
}
