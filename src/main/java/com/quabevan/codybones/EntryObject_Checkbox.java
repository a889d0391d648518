/*
 * Holds one checked/unchecked value for a list entry, shows it as a live CheckBox in the list and
 * as text, strike-through and image swaps in a RemoteViews layout, and stores it in JSON under
 * "ischecked". buildLayoutView attaches one listener per view, and fillViewWithData then binds the
 * view to an entry through the checkbox tag, so the listener only acts once an entry is bound.
 * Both the checkbox listener and a row click go through set_ischecked with timestamp updates on,
 * then tell the manager that a rebuild or visibility change may be needed.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class EntryObject_Checkbox extends EntryObject {
// non-static vars
	boolean ischecked = false;						// this is the checked/unchecked value...
	
// static vars
	static int class_uniqueviewid = -1;	// used to store value for uniqueviewid for class type (i.e., is it a folder section, or notes, or timer, or reminders, etc.)
	
// -------------------------------------
public EntryObject_Checkbox(EntryManagerL emanager_param) {
	super(emanager_param);
}

public EntryObject makeNewEntryObject(EntryManagerL emanager_param){
	return new EntryObject_Checkbox(emanager_param);
}

public int get_layout_entry_viewid(){
	return R.layout.fragment_entry_checkbox;
}
public int get_layout_entryremote_viewid(){
	return R.layout.fragment_entry_checkbox_remote;
}

/**
 * Returns true only when the value really differs. The modified timestamp moves only when
 * bupdatetimestamp is true, so non-user sets can pass false and leave it alone.
 */
public boolean set_ischecked(boolean ischecked_param, boolean bupdatetimestamp){
	boolean bchanged = false;
	if (ischecked != ischecked_param){
		ischecked = ischecked_param;
		if (bupdatetimestamp==true){
			updateTimestamp_Modified_Data();					// only when user changes themselves
		}
		bchanged = true;
	}
	return bchanged;
}
public boolean get_ischecked(){
	return ischecked;
}
/**
 * Despite the name, returns an int: 1 when checked, 0 when not.
 */
public int get_ischeckedAsLong(){
	int retval = 0;
	if (ischecked){
		retval = 1;
	} else{
		retval = 0;
	}
	return retval;
}
/**
 * The new value always differs from the old one, so set_ischecked always records a change here;
 * returns the value after the flip.
 */
public boolean toggle_checked(boolean bupdatetimestamp){
	boolean new_ischecked = !get_ischecked();
	set_ischecked(new_ischecked,bupdatetimestamp);
	return new_ischecked;
}

public View buildLayoutView(Context _context){
	View fview = super.buildLayoutView(_context);
	final CheckBox checkbox = (CheckBox)fview.findViewById(R.id.checkBox);
	
	// A null tag makes the listener ignore callbacks until fillViewWithData binds an entry to this
	// view.
	checkbox.setTag(null);		// used by the OnCheckedChangeListener function to check if anything has been assigned to the view yet
	checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The entry is read from the tag rather than captured, so the listener acts on
			// whichever entry fillViewWithData last bound to this view.
			EntryObject_Checkbox eoc = (EntryObject_Checkbox)checkbox.getTag();
			if (eoc!=null){
				boolean bchanged = eoc.set_ischecked(isChecked, true);
				
				if (bchanged==true){
					// Row view stored by fillViewWithData, so the change is reported against the
					// whole list row, not just the checkbox.
					View view = (View) checkbox.getTag(R.integer.tagKey_ListItemViewReference);
					eoc.dataChangesFromUserGui(view);
					
					get_emanager().objectChangesMayNeedRebuildOrVisibilityChange(eoc, "checkbox_change");
				}
			}
		}
	});
	
	return fview;
}
public void fillViewWithData(View fview){
	fillViewWithData_GenericEntryLayoutItems(fview);
	final CheckBox checkbox = (CheckBox)fview.findViewById(R.id.checkBox);
	
	checkbox.setTag(null);						// cleared first so the listener ignores the setChecked below
	checkbox.setChecked(get_ischecked());
	// Bound only after setChecked, so the programmatic check above is not mistaken for a user
	// change.
	checkbox.setTag(this);
	checkbox.setTag(R.integer.tagKey_ListItemViewReference, fview);
}
public String get_class_uniqueidstr(){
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
	return "Checkbox";			// do not change this string, stored data depends on it
}

public void triggerShortClickFromListView(View fview){
	toggleFromViewClick(fview);
}

/**
 * Redrawing through fillViewWithData clears the tag before setChecked, so the listener does not
 * apply the toggle a second time.
 */
public void toggleFromViewClick(View fview){
	toggle_checked(true);
	fillViewWithData(fview);		// redraw the clicked view
	get_emanager().objectChangesMayNeedRebuildOrVisibilityChange(this, "checkbox_change");
}
/**
 * Reports true even when the box was already unchecked and nothing changed.
 */
public boolean resetValue(){
	set_ischecked(false,true);
	return true;
}

public boolean serializeToJsonObject(JsonObject jsonthis){
	super.serializeToJsonObject(jsonthis);
	jsonthis.addProperty("ischecked",ischecked);
	return true;
}
public boolean deserializeFromJsonObject(JsonObject jsonthis, String load_classid, Integer load_versionsofclass){
	super.deserializeFromJsonObject(jsonthis,load_classid,load_versionsofclass);
	
	// A missing key leaves the current value, which is false for a freshly built object.
	if (jsonthis.has(("ischecked"))){
		JsonPrimitive jprim = jsonthis.getAsJsonPrimitive("ischecked");
		ischecked = jprim.getAsBoolean();
	}
	return true;
}
public void copymerge_data(EntryObject srce_baseeobj){
	super.copymerge_data(srce_baseeobj);
	// Cast requires the source to be an EntryObject_Checkbox or subclass; any other type throws
	// ClassCastException.
	EntryObject_Checkbox srce_eobj = (EntryObject_Checkbox)srce_baseeobj;
	ischecked = srce_eobj.ischecked;
}
public void updateValue_Remote(RemoteViews rview){
	super.updateValue_Remote(rview);
	
	String checkstring = "";
	// Checked shows "[X]", struck-through label and the checked image; unchecked shows "[ ]",
	// plain anti-aliased label and the unchecked image.
	if (ischecked == false){
		checkstring = "[ ]";
	} else{
		checkstring = "[X]";
	}
	rview.setTextViewText(R.id.textView_checkboxtxt,checkstring);
	if (ischecked==true){
		rview.setInt(R.id.textView_label, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);		// anti-aliasing plus strike-through
	} else{
		rview.setInt(R.id.textView_label, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);		// 1 is anti-aliasing
	}
	if (ischecked==true){
		rview.setViewVisibility(R.id.checkimage_checked, View.VISIBLE);
		rview.setViewVisibility(R.id.checkimage_unchecked, View.GONE);
	} else {
		rview.setViewVisibility(R.id.checkimage_checked, View.GONE);
		rview.setViewVisibility(R.id.checkimage_unchecked, View.VISIBLE);
	}
}
};
