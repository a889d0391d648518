/*
 * Supplies SectionObject items to a list widget and hands each row's view to the shared
 * EntryManagerL to build. getView looks up the item and stops with an AssertionError if the item
 * or its manager is missing. Otherwise it returns whatever the manager builds, passing the
 * recyclable view and parent through unchanged.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/***********************************************************************************************
 * SectionObjectArrayAdapter

    UI wrapper for SectionObject, extends ArrayAdapter.
    Views are built by the EntryManagerL.

 */
public class SectionObjectArrayAdapter extends ArrayAdapter<SectionObject> {
    EntryManagerL emanager;

    public SectionObjectArrayAdapter(Context context, ArrayList<SectionObject> tobjs, EntryManagerL emanager_) {
        // The layout resource 0 is never inflated, because getView is overridden and builds every
        // row itself.
        super(context, 0, tobjs);
        this.emanager = emanager_;
    }

    @Override
    public View getView(int position, View recyclableconvertView, ViewGroup parent) {
        SectionObject sobj = getItem(position);

        if (sobj == null) {
            throw new AssertionError("codybones Fatal error: in findEngetView sobj==null");
        }
        if (sobj.emanager == null) {
            throw new AssertionError("codybones Fatal error: in findEngetView emanager==null with position " + Integer.toString(position));
        }


        return emanager.getViewFromSection(sobj,getContext(),recyclableconvertView,parent);
    }



}
