package com.quabevan.codybones;

// a separator row that starts a section; its guid is the guid of the section it starts
public class EntryObject_SectionStarter extends EntryObject {

    static int class_uniqueviewid = -1;

    public EntryObject_SectionStarter(EntryManagerL argemanager) {
        super( argemanager );
    }
    public EntryObject makeNewEntryObject(EntryManagerL argemanager) {
        return new EntryObject_SectionStarter( argemanager );
    }

    public static String get_static_class_uniqueidstr() { return "SectionStarter"; }     // do not change this string, stored data depends on it
    public String get_class_uniqueidstr() { return get_static_class_uniqueidstr(); }
    public int get_class_versionid() { return 1; }
    public int get_class_uniqueviewid() { return class_uniqueviewid; }
    public void set_class_uniqueviewid(int value) { class_uniqueviewid = value; }

    public int get_layout_entry_viewid() { return R.layout.fragment_entry_categoryinfo; }
    public int get_layout_entryremote_viewid() { return R.layout.fragment_entry_categoryinfo_remote; }

    public boolean calc_canBeDragDropded() {
        return false;       // separators are not draggable
    }
}
