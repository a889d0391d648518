/*
 * Checkbox entry that swaps in another list layout and its own stored class id, inheriting
 * everything else, including the static view id field of EntryObject_Checkbox.
 */
package com.quabevan.codybones;

public class EntryObject_CheckboxLeft extends EntryObject_Checkbox {
public EntryObject_CheckboxLeft(EntryManagerL emanager_param) {
	super(emanager_param);
}
public EntryObject makeNewEntryObject(EntryManagerL emanager_param){
	return new EntryObject_CheckboxLeft(emanager_param);
}

public int get_layout_entry_viewid(){
	return R.layout.fragment_entry_checkbox_left;
}
public String get_class_uniqueidstr(){
	return get_static_class_uniqueidstr();
}
public static String get_static_class_uniqueidstr(){
	return "CheckboxLeft";			// do not change this string, stored data depends on it
}
};
