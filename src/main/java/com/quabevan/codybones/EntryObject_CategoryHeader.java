package com.quabevan.codybones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

/**
 * A category info header in the list. It cannot be dragged. Its remote layout is returned with no
 * data filled in.
 */
public class EntryObject_CategoryHeader extends EntryObject {
static int class_uniqueviewid = -1;	// used to store value for uniqueviewid for class type (i.e., is it TextLine, or Notes, etc.)
	
public EntryObject_CategoryHeader(EntryManagerL emanager_param) {
	super(emanager_param);
}
public EntryObject makeNewEntryObject(EntryManagerL emanager_param){
	return new EntryObject_CategoryHeader(emanager_param);
}

public boolean calc_canBeDragDropded(){
	return false;		// category headers are not draggable
}
public View buildLayoutView(Context _context) {
	View fview = LayoutInflater.from(_context).inflate(R.layout.fragment_entry_categoryinfo, null);
	buildLayoutView_GenericEntryLayoutItems(_context, fview);
	
	// This runs after the layout is inflated, so the info text view exists to be rescaled.
	get_emanager().reScaleFontSizeByIdForTextView(fview, R.id.textView_infotext);
	
	return fview;
}
public void fillViewWithData(View fview) {
	fillViewWithData_GenericEntryLayoutItems(fview);
}
public String get_class_uniqueidstr() {
	return get_static_class_uniqueidstr();
}
public int get_class_uniqueviewid() {
	return class_uniqueviewid;
}
public void set_class_uniqueviewid(int classviewid_param){
	class_uniqueviewid = classviewid_param;
}
public int get_class_versionid(){
	return 1;
}
public static String get_static_class_uniqueidstr(){
	return "SectionInfo";			// do not change this string, stored data depends on it
}

/**
 * This only inflates the remote layout and sets no values on it.
 */
public RemoteViews buildLayoutView_Remote(Context context) {
	RemoteViews rview = new RemoteViews(context.getPackageName(), R.layout.fragment_entry_categoryinfo_remote);
	return rview;
}
};
