/*
 * Hosts the entry list view and connects it to drag-and-drop reordering. setupDragDrop must run
 * after the view exists and before set_panelFragment, because it finds the list through getView
 * and set_panelFragment passes the panel on to that list. A long press on a draggable row stores
 * its position in the drag listener and starts a platform drag that carries the position as plain
 * text. The listener later calls processDragStarted and processDrop back here, and the actual move
 * goes to the panel fragment.
 */
package com.quabevan.codybones;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public class EntryListFragment extends Fragment {

    protected EntryManager emanager;
    DraggingListView entryListView;
    EPanelFragment panelFragment;

    public EntryListFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_entrylist, container, false);
    }

    // -----------------------------------------------------------------
    // misc methods
    // -----------------------------------------------------------------

    public void set_panelFragment(EPanelFragment panel) {
        panelFragment = panel;
        entryListView.set_panelFragment(panelFragment);
    }

    // this should look at pager panel data, and determine if this list is in front
    public boolean get_isvisibletouser() {
        // set_panelFragment must have been called first. The drag listener relies on this to
        // ignore drag events unless this list is showing.
        return panelFragment.get_isvisibletouserflag();
    }

    // -----------------------------------------------------------------
    // drag/drop methods
    // -----------------------------------------------------------------

    public void setupDragDrop(final EntryManager emanager) {
        this.emanager = emanager;
        entryListView = (DraggingListView)getView().findViewById(R.id.listView_entry);
        final EntryListViewDragListener mDragListener = new EntryListViewDragListener(entryListView, this);
        entryListView.setOnDragListener(mDragListener);
        entryListView.setLongClickable(true);

        entryListView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                EntryManager.logMessage("onListItemLONGClick id=" + id + " pos = " + position);

                EntryObject eobj = panelFragment.get_EntryObjectInListViewByPosition(position);
                // Returning true consumes the long press even when no drag starts, so the list
                // does not fall back to its default long-press handling for rows that are missing
                // or not draggable.
                if (eobj == null) return true;
                if (!eobj.calc_canBeDragDropded()) return true;

                mDragListener.set_longClickPosition(position);

                // newPlainText gives the clip a text/plain MIME type, which processDragStarted
                // checks for. Local state is null and the flags are 0, so the source position
                // reaches the listener only through set_longClickPosition.
                ClipData data = ClipData.newPlainText("EntryObject_ListviewPosition",Integer.toString(position));
                DragDropShadowBuilder shadowBuilder = new DragDropShadowBuilder(view, entryListView, mDragListener);
                view.startDrag(data,shadowBuilder,null,0);
                return true;
            }
        });
    }

    // called when an entry is dropped at a new position; hands the move over to the panel
    public boolean processDrop(DragEvent event, int from, int to, int delta) {
        // from is the source row and to is the row under the drop point; delta is -1 for before
        // that row and 1 for after it, as computed by the listener.
        View rootview = getView();
        rootview.playSoundEffect(android.view.SoundEffectConstants.CLICK);

        // now, actually command the change
        panelFragment.moveEntry(from, to, delta);

        // The drop is reported as handled once the panel has been asked to move the entry.
        return true;
    }

    public boolean processDragStarted(DragEvent event) {
        ClipDescription clipdesc = event.getClipDescription();
        // A drag whose clip description lacks a plain-text MIME type is refused.
        if (clipdesc == null) return false;
        return clipdesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
    }

}
