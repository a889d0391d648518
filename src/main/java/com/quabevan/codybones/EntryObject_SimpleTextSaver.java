/*
 * Extends the SimpleText row so its textstring is saved and restored with the data file.
 * Serializing writes textstring after the base fields, and loading reads it back only when the key
 * is present. The structure copy carries the text across, and wiping resets it to an empty string.
 */
package com.quabevan.codybones;

import com.google.gson.JsonObject;

// a SimpleText whose textstring is kept in the data file
public class EntryObject_SimpleTextSaver extends EntryObject_SimpleText {

    /**
     * Shared by every instance of this class and starting at -1; the getter and setter below read
     * and write only this field.
     */
    static int class_uniqueviewid = -1;

    public EntryObject_SimpleTextSaver(EntryManagerL argemanager) {
        super( argemanager );
    }
    public EntryObject makeNewEntryObject(EntryManagerL argemanager) {
        return new EntryObject_SimpleTextSaver( argemanager );
    }

    public static String get_static_class_uniqueidstr() { return "SimpleTextSaver"; }     // do not change this string, stored data depends on it
    public String get_class_uniqueidstr() { return get_static_class_uniqueidstr(); }
    public int get_class_versionid() { return 1; }
    public int get_class_uniqueviewid() { return class_uniqueviewid; }
    public void set_class_uniqueviewid(int value) { class_uniqueviewid = value; }


    public boolean serializeToJsonObject(JsonObject jobject) {
        super.serializeToJsonObject(jobject);
        jobject.addProperty("textstring", textstring);
        return true;
    }
    public boolean deserializeFromJsonObject(JsonObject jobject, String argclassid, Integer argversionid) {
        super.deserializeFromJsonObject(jobject, argclassid, argversionid);
        // A stored entry without the key keeps whatever textstring it already had, so loading such
        // an entry does not fail.
        if (jobject.has("textstring"))
            textstring = jobject.getAsJsonPrimitive("textstring").getAsString();
        return true;
    }

    // the text changes only through the edit dialog, so it is structure
    public void copymerge_structure(EntryObject argsourceentrybase) {
        super.copymerge_structure(argsourceentrybase);
        // The source must be an EntryObject_SimpleText or a subclass of it; any other class makes
        // this cast throw ClassCastException.
        textstring = ((EntryObject_SimpleText) argsourceentrybase).textstring;
    }

    public void wipeContents() {
        super.wipeContents();
        textstring = "";
    }
}
