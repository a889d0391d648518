/*
 * Keeps a newline-separated list of choices and the selected choice, shows them in a Spinner in
 * the list, edits the choices as raw text in the edit view, and saves both to JSON.
 * fillViewWithData clears the spinner tag, rebuilds the adapter from choices, selects the stored
 * value, then binds this entry and its row view through tags; the listener only acts once an entry
 * is bound. copymerge_structure copies the choices while copymerge_data copies only the selection,
 * so a merge can carry the list and the chosen value separately.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

public class EntryObject_Dropdown extends EntryObject {
// non-static vars
	String selection					= "";
	String choices						= "";
	
// static vars
	static int class_uniqueviewid = -1;	// used to store value for uniqueviewid for class type (i.e., is it a folder section, or notes, or timer, or reminders, etc.)
	
// -------------------------------------
public EntryObject_Dropdown(EntryManagerL emanager_param) {
	super(emanager_param);
}

public EntryObject makeNewEntryObject(EntryManagerL emanager_param){
	return new EntryObject_Dropdown(emanager_param);
}
/**
 * Returns true only when the value differs; the timestamp moves only when updatetimestamp is true.
 */
public boolean set_selection(String str, boolean updatetimestamp){
	boolean bchanged = false;
	if (!selection.equals(str)){
		selection = str;
		if (updatetimestamp==true){
			updateTimestamp_Modified_Data();				// only when user changes themselves
		}
		bchanged = true;
	}
	return bchanged;
}
public String get_selection(){
	return selection;
}
public View buildLayoutView(Context _context){
	LayoutInflater inflater = LayoutInflater.from(_context);
	View fview = inflater.inflate(R.layout.fragment_entry_dropdown, null);
	
	buildLayoutView_GenericEntryLayoutItems(_context, fview);

	final Spinner spinner = (Spinner)fview.findViewById(R.id.spinner);

	spinner.setTag(null);
	// The entry comes from the tag, so the callback acts on whichever entry is currently bound.
	// Because set_selection ignores an equal value, a callback re-reporting the stored selection
	// changes nothing.
	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View itemView, int position, long id) {
			EntryObject_Dropdown eobj = (EntryObject_Dropdown)spinner.getTag();
			if (eobj!=null){
				// Stays empty when the spinner has no selected item, which clears the stored
				// selection.
				String newvalue = "";
				if (spinner.getSelectedItem()!=null){
					newvalue = spinner.getSelectedItem().toString();
				}
				boolean bchanged = eobj.set_selection(newvalue, true);
				if (bchanged==true){
					View view = (View) spinner.getTag(R.integer.tagKey_ListItemViewReference);
					eobj.dataChangesFromUserGui(view);
				}
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	});

	reScaleFontSizeByIdForSpinner(fview, R.id.spinner);
	
	return fview;
}
public void fillViewWithData(View fview){
	fillViewWithData_GenericEntryLayoutItems(fview);
	
	final Spinner spinner = (Spinner)fview.findViewById(R.id.spinner);
	
	// Unbinds while the adapter and selection are rebuilt, so the listener skips callbacks until
	// the tags are set again below.
	spinner.setTag(null);
	
	String strinfo = choices;
	String selectedvalue = selection;
	addNewlineStringsToAdapterView(spinner, strinfo, fview);
	
	// Yields -1 when the stored selection is not among the current choices.
	int posofselected = getIndexOfSelection(spinner, selectedvalue);
	spinner.setSelection(posofselected);
	
	spinner.setTag(this);
	spinner.setTag(R.integer.tagKey_ListItemViewReference, fview);
}
/**
 * Example: "Red\nGreen\nBlue" gives three items; "" gives one blank item, since splitting an empty
 * string returns one empty element; trailing newlines are dropped, so "a\n" gives just "a". fview
 * supplies only the context.
 */
public void addNewlineStringsToAdapterView(Spinner spinner, String strinfo, View fview){
	List<String> list = new ArrayList<String>();
	
	// incoming multiple choices are newline delimited
	String[] linesplit = strinfo.split("\n");
	for (int i=0; i<linesplit.length; i++){
		list.add(linesplit[i]);
	}
	
	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(fview.getContext(),android.R.layout.simple_spinner_item ,list);
	spinner.setAdapter(dataAdapter);
}

public View buildEditLayoutView(Context _context, boolean _is_newentry){
	LayoutInflater inflater = LayoutInflater.from(_context);
	View fview = inflater.inflate(R.layout.fragment_entryedit_dropdown, null);
	setupBaseEditEntryObjectView(_context, fview,_is_newentry);
	fillEditViewWithData(fview);		// This will call down to extended classes
	return fview;
}
public void fillEditViewWithData(View fview){
	super.fillEditViewWithData(fview);
	
	EditText choicesetext = (EditText)fview.findViewById(R.id.editText_choices);
	choicesetext.setText(choices);
}
/**
 * Choices are saved verbatim and the selection is not touched, so a selection missing from the new
 * choices stays stored.
 */
public boolean saveEditsFromView(View fview){			// updates the object with edited GUI data
	boolean bsaved = super.saveEditsFromView(fview);
	EditText choicesetext = (EditText) fview.findViewById(R.id.editText_choices);
	choices		= choicesetext.getText().toString();
	return bsaved;
}
public boolean get_colonafterlabel(){
	return true;
}
/**
 * Linear search by toString; with duplicate choices the first match wins, and an empty or
 * non-matching adapter returns -1.
 */
int getIndexOfSelection(AdapterView<?> adapter, String stringtofind){
	int position = -1;
	
	int itemcount = adapter.getCount();
	for (int i=0; i<itemcount; i++){
		String thisitemstring = adapter.getItemAtPosition(i).toString();
		if (thisitemstring.equals(stringtofind)){
			position = i;
			break;
		}
	}
	
	return position;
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
	return "Dropdown";			// do not change this string, stored data depends on it
}
public boolean serializeToJsonObject(JsonObject jsonthis){
	super.serializeToJsonObject(jsonthis);
	jsonthis.addProperty("choices",choices);
	jsonthis.addProperty("selection",selection);
	return true;
}
public boolean deserializeFromJsonObject(JsonObject jsonthis, String load_classid, Integer load_versionsofclass){
	super.deserializeFromJsonObject(jsonthis,load_classid,load_versionsofclass);
	
	// Missing keys keep the current values, which are empty strings on a new object.
	if (jsonthis.has(("choices"))){
		JsonPrimitive jprim = jsonthis.getAsJsonPrimitive("choices");
		choices = jprim.getAsString();
	}
	if (jsonthis.has(("selection"))){
		JsonPrimitive jprim = jsonthis.getAsJsonPrimitive("selection");
		selection = jprim.getAsString();
	}

	return true;
}
public void copymerge_structure(EntryObject srce_baseeobj){
	super.copymerge_structure(srce_baseeobj);
	// Cast requires an EntryObject_Dropdown source; only the choice list is taken as structure.
	EntryObject_Dropdown srce_eobj = (EntryObject_Dropdown)srce_baseeobj;
	choices = srce_eobj.choices;
}
public void copymerge_data(EntryObject srce_baseeobj){
	super.copymerge_data(srce_baseeobj);
	// Only the selected value counts as data; the choices stay as they are.
	EntryObject_Dropdown srce_eobj = (EntryObject_Dropdown)srce_baseeobj;
	selection = srce_eobj.selection;
}
};
