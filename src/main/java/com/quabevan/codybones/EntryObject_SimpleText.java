/*
 * Displays one line of text, textstring, inside an entry row, both as an in-app View and as a
 * widget RemoteViews. makeNewEntryObject yields a fresh instance of the same kind, and the get_
 * methods report its fixed id string, version and layouts. A view is built by buildLayoutView and
 * then filled by fillViewWithData, while a widget row is refreshed through updateValue_Remote.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

// an entry that shows a label and one line of text (textstring); the text is not saved (see SimpleTextSaver)
public class EntryObject_SimpleText extends EntryObject {

    String textstring = "";

    /**
     * Stays -1 until set_class_uniqueviewid assigns it; being static, one value serves every
     * SimpleText entry.
     */
    static int class_uniqueviewid = -1;

    public EntryObject_SimpleText(EntryManagerL argemanager) {
        super( argemanager );
    }
    public EntryObject makeNewEntryObject(EntryManagerL argemanager) {
        return new EntryObject_SimpleText( argemanager );
    }

    public static String get_static_class_uniqueidstr() { return "SimpleText"; }     // do not change this string, stored data depends on it
    public String get_class_uniqueidstr() { return get_static_class_uniqueidstr(); }
    public int get_class_versionid() { return 1; }
    public int get_class_uniqueviewid() { return class_uniqueviewid; }
    public void set_class_uniqueviewid(int value) { class_uniqueviewid = value; }

    public int get_layout_entry_viewid() { return R.layout.fragment_entry_simpletext; }
    public int get_layout_entryremote_viewid() { return R.layout.fragment_entry_simpletext_remote; }


    public View buildLayoutView(Context argcontext) {
        View aview = super.buildLayoutView(argcontext);
        // Runs after the superclass has built the view, so the text line's font is scaled on the
        // finished layout.
        reScaleFontSizeByIdForTextView(aview, R.id.textView_textstring);
        return aview;
    }

    public void fillViewWithData(View parentview) {
        fillViewWithData_GenericEntryLayoutItems(parentview);
        ((TextView) parentview.findViewById(R.id.textView_textstring)).setText(textstring);
    }

    public void updateValue_Remote(RemoteViews remoteview) {
        // Sets only the text line; unlike fillViewWithData, the generic layout items are not
        // touched here.
        remoteview.setTextViewText(R.id.textView_textstring, textstring);
    }
}
