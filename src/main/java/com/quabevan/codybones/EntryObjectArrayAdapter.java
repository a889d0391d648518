/*
 * Supplies entry rows to a ListView from an EntryObjectListA and hands layout building, filling
 * and updating to each EntryObject through overridable doEobj_ hooks. View types come from the
 * manager and from each entry, so the list only passes back a recycled row that was built for the
 * same type. The refresh methods walk the rows now on screen, match them to entries through each
 * row's tag, and update them in place.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class EntryObjectArrayAdapter extends ArrayAdapter<EntryObject> {

    EntryManagerL emanager;

    /**
     * While this is false, both refresh methods below do nothing unless called with force set to
     * true.
     */
    static boolean DEF_AreNearbyPanelsConsideredVisible;

    public EntryObjectArrayAdapter(Context context, EntryObjectListA entryObjectList, EntryManagerL emanager) {
        super(context, 0, entryObjectList);
        this.emanager = emanager;
    }

    @Override
    public int getViewTypeCount() {
        // Every entry's view id number must lie between 0 and this count minus one, as Adapter
        // requires of getItemViewType.
        return emanager.getViewTypeCount_etype();
    }

    @Override
    public int getItemViewType(int position) {
        EntryObject eobj = getItem(position);
        return eobj.get_viewidnumber();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntryObject eobj = getItem(position);

        String dbgstr = "label = " + eobj.get_displaylabel();
        EntryManagerL.logMessage("In getView with position:" + Integer.toString(position) + " " + dbgstr);

        EntryManager.logMessage("In getView pos " + Integer.toString(position) + " for obj " + eobj.get_displaylabel());

        return buildAndFillViewForObject(eobj, convertView, parent);
    }

    // -----------------------------------------------------------------

    public View buildAndFillViewForObject(EntryObject eobj, View rowView, ViewGroup parent) {
        Context context = getContext();

        EntryManager.logMessage("In buildAndFillViewForObject for obj " + eobj.get_displaylabel());

        // Check if an existing view is being reused, otherwise inflate the view
        if (rowView == null) {
            rowView = doEobj_buildLayoutView(eobj, context);
        }

        // A recycled row is refilled in every case, since it has the same view type but may have
        // shown a different entry.
        doEobj_fillViewWithData(eobj, rowView);

        return rowView;
    }

    // -----------------------------------------------------------------

    // refreshes every visible row showing this object (other than updateViewPrime); returns whether any was found
    public boolean forceVisibleViewsRefreshDataForEntryObject(ListView listview, EntryObject eobj, View updateViewPrime, boolean force) {
        // When gated it returns false without scanning, the same result as when no row matches.
        if (!DEF_AreNearbyPanelsConsideredVisible && !force) return false;

        int childCount= listview.getChildCount();
        boolean wasUpdatedSomewhere = false;
        for (int idx = 0; idx < childCount; idx++) {
            View childview = listview.getChildAt(idx);
            EntryObject ceobj = (EntryObject)childview.getTag();
            // Rows match by identity, not equals. The prime view is not updated but still counts
            // as found, so true can mean that only that row shows the object.
            if (ceobj != null && eobj == ceobj) {
                if (childview != updateViewPrime) {
                    doEobj_updateViewWithData(eobj, childview, false);
                }
                wasUpdatedSomewhere = true;
            }
        }

        return wasUpdatedSomewhere;
    }

    public void forceVisibleViewsRefreshDataForAllEntryObjects(ListView listview, boolean force) {
        if (!DEF_AreNearbyPanelsConsideredVisible && !force) return;

        int childCount= listview.getChildCount();

        for (int idx = 0; idx < childCount; idx++) {
            View childview = listview.getChildAt(idx);
            EntryObject eobj = (EntryObject) childview.getTag();
            if (eobj != null) {
               // Each on-screen object is marked as recently visible before its row is updated.
               eobj.set_RecentViewVisibility(true);
               EntryManager.logMessage("IN forceVisibleViewsRefreshDataForAllEntryObjects invoking on object: " + eobj.get_displaylabel());
               doEobj_updateViewWithData(eobj, childview, false);
            }
        }
    }

    // -----------------------------------------------------------------
    // Subclass Routines
    // -----------------------------------------------------------------

    // Thin wrappers around the EntryObject view calls, so subclasses can override them.

    public void doEobj_updateViewWithData(EntryObject eobj, View viewPrime, boolean force) {
        eobj.updateViewWithData(viewPrime, force);
    }
    public void doEobj_fillViewWithData(EntryObject eobj, View viewPrime) {
        eobj.fillViewWithData(viewPrime);
    }
    public View doEobj_buildLayoutView(final EntryObject eobj, final Context context) {
        final View result = eobj.buildLayoutView(context);

        result.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // the row's tag holds the entry object it currently shows
                EntryObject eobj = (EntryObject) result.getTag();
                // Reading the tag at click time, instead of using the outer eobj, keeps clicks
                // correct after the list recycles this row for another entry; a row with no tag
                // ignores clicks.
                if (eobj == null) return;

                eobj.triggerShortClickFromListView(view);
            }
        });
        // a clickable row takes the touches, so its long-press must reach the list's item long-click (drag start) itself
        result.setLongClickable(true);

        return result;
    }

    // -----------------------------------------------------------------
}
