package com.quabevan.codybones;

// a plain row with no data of its own (the widget's blank fallback row); not registered
public class EntryObject_SimpleString extends EntryObject {

    static int class_uniqueviewid = -1;

    public EntryObject_SimpleString(EntryManagerL argemanager) {
        super( argemanager );
    }
    public EntryObject makeNewEntryObject(EntryManagerL argemanager) {
        return new EntryObject_SimpleString( argemanager );
    }

    public static String get_static_class_uniqueidstr() { return "SimpleString"; }     // do not change this string, stored data depends on it
    public String get_class_uniqueidstr() { return get_static_class_uniqueidstr(); }
    public int get_class_versionid() { return 1; }
    public int get_class_uniqueviewid() { return class_uniqueviewid; }
    public void set_class_uniqueviewid(int value) { class_uniqueviewid = value; }
}
