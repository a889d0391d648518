package com.quabevan.codybones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A category entry. User edits go through the base edit view, and makeSectionObjectRepresentative
 * turns it into a SectionObject. The user can delete it only if it is not an auto category.
 */
public class EntryObject_Category extends EntryObject {
/**
 * Static, so every category shares one value. It stays -1 until set_class_uniqueviewid is called.
 */
static int class_uniqueviewid = -1;	// used to store value for uniqueviewid for class type (i.e., is it TextLine, or Notes, etc.)
	
	String sectionguidstr;
	boolean is_autosection = false;
	EntryManagerL emanager = null;
	
EntryObject_Category(EntryManagerL emanager_param) {
	super(emanager_param);
}
public EntryObject makeNewEntryObject(EntryManagerL emanager_param){
	return new EntryObject_Category(emanager_param);
}

public View buildLayoutView(Context _context) {
	View fview = LayoutInflater.from(_context).inflate(R.layout.fragment_entry_category, null);
	buildLayoutView_GenericEntryLayoutItems(_context, fview);
	
	return fview;
}
public void fillViewWithData(View fview) {
	fillViewWithData_GenericEntryLayoutItems(fview);
 }

void set_sectionguidstr(String sectionguidstr_param){
	sectionguidstr = sectionguidstr_param;
}

public String get_displaylabel_forlistviewentry(){
	// The space is added only when there is extra info, so "Home" with no extra info stays "Home"
	// and not "Home ".
	if (get_extralabelinfo().equals("") ){
		return get_displaylabel();
	} else {
		return get_displaylabel()+" "+get_extralabelinfo();
	}
}
public String get_displaylabel_forDropDownChooser(){
	// This joins with a space every time, so an empty extralabelinfo leaves a trailing space.
	return get_displaylabel()+" "+get_extralabelinfo();
}
public String get_class_uniqueidstr() {
	return get_static_class_uniqueidstr();
}
public int get_class_versionid(){
	return 1;
}
public int get_class_uniqueviewid() {
	return class_uniqueviewid;
}
public void set_class_uniqueviewid(int classviewid_param){
	class_uniqueviewid = classviewid_param;
}
public boolean get_allowuserdelete(){
	// Auto categories can never be deleted by the user.
	return !get_isAutoCategory();
}
boolean get_isAutoCategory(){
	return is_autosection;
}
void set_isAutoCategory(boolean is_autosection_param){
	is_autosection = is_autosection_param;
}
String extralabelinfo = "";					// this can be used to show something to the right of the regular label
String get_extralabelinfo(){
	return extralabelinfo;
}
void set_extralabelinfo(String extralabelinfo_param){
	extralabelinfo = extralabelinfo_param;
}
public View buildEditLayoutView(Context _context, boolean is_newentry){
	View fview = LayoutInflater.from(_context).inflate(R.layout.fragment_entryedit_category, null);
	setupBaseEditEntryObjectView(_context, fview, is_newentry);
	
	// Auto categories hide the whole tagging block. Every other category keeps the block and hides
	// only the chooser button.
	if (get_isAutoCategory()==true){
		LinearLayout layout_taggingbuttons = (LinearLayout) fview.findViewById(R.id.layout_tagstuff);
		layout_taggingbuttons.setVisibility(View.GONE);			// auto categories hide all tagging controls
	}else{
		ImageButton button_choosetags = (ImageButton) fview.findViewById(R.id.button_ChooseTags);
		button_choosetags.setVisibility(View.GONE);						// other categories only hide the tag chooser button
	}
	
	
	fillEditViewWithData(fview);		// This will call down to extended classes
	return fview;
}
public void fillEditViewWithData(View fview){
	super.fillEditViewWithData(fview);
}
public boolean saveEditsFromView(View fview){			// updates the object with edited GUI data
	return super.saveEditsFromView(fview);
}
/**
 * The special-section match uses the normalized tag string, but the section stores the raw
 * combined string. The checks run in order (all, untagged, reminders), so at most one manager
 * global is replaced. A tag string that matches none of them leaves the globals alone.
 */
public SectionObject makeSectionObjectRepresentative(EntryManagerL emanager_param){
	// builds a SectionObject that represents this category
	String intagstring = get_tagstring_combined();
	String workingtagstring =  EntryManagerL.normalizeTagstring(intagstring);
	
	SectionObject returnsection = new SectionObject(emanager_param);
	returnsection.set_displaylabel(get_displaylabel());
	returnsection.set_sectiontagstring(get_tagstring_combined());
	returnsection.set_guidstring(get_guidstring());
	returnsection.set_infotext(get_infotext());
	returnsection.set_isAutoSection(get_isAutoCategory());

	// also assign the new section objects to the right globals in the manager
	if (workingtagstring.equals(emanager_param.get_sectiontag_all())){
		emanager_param.set_specialsectionobject_all(returnsection);
	} else if (workingtagstring.equals(emanager_param.get_sectiontag_untagged())){
		emanager_param.set_specialsectionobject_untagged(returnsection);
	} else if (workingtagstring.equals(emanager_param.get_sectiontag_reminders())){
		emanager_param.set_specialsectionobject_reminders(returnsection);
	}
	
	return returnsection;
}
public static String get_static_class_uniqueidstr(){
	return "Section";			// do not change this string, stored data depends on it
}
public boolean get_iscategoryobject(){
	return true;
}
public String get_class_displayhintlabel(){
	return "Category";
}
};
