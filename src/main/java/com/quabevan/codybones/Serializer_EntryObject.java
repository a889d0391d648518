/*
 * Converts EntryObject instances to and from Gson JSON trees, tagging each one with "classid" and
 * "versionid" so the reader can rebuild the matching subclass. Writing adds the two tags and then
 * lets the object write its own fields. Reading takes the tags and asks the EntryManagerL for a
 * fresh instance of that class and version. It then fills that instance from the same JSON object
 * and runs its post-read fixup.
 */
package com.quabevan.codybones;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

////////////////////////////////////////////////////////////////////////////////////
//      Public Class Serializer_EntryObject
//      serialize and deserialize routines
//
public class Serializer_EntryObject implements JsonDeserializer<EntryObject>, JsonSerializer<EntryObject> {
    EntryManagerL emanager;

    public Serializer_EntryObject(EntryManagerL emanager_){
        emanager = emanager_;
    }

    @Override
    public JsonElement serialize(EntryObject src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jobject = new JsonObject();
        jobject.addProperty("classid", src.get_class_uniqueidstr());
        jobject.addProperty("versionid", src.get_class_versionid());

        src.serializeToJsonObject(jobject); // derived implementation class call

        return jobject;
    } // serialize

    @Override
    public EntryObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        return deserializeFromElement(json);
    }


    public EntryObject deserializeFromElement(JsonElement json) {
        JsonObject jobject = json.getAsJsonObject();

        // Both tags must be present as JSON primitives, since their values are read straight away
        // with no check for a missing key.
        String classid = jobject.getAsJsonPrimitive("classid").getAsString();
        Integer versionid = jobject.getAsJsonPrimitive("versionid").getAsInt();

        EntryObject eobj = emanager.createEntryObjectFromClassIdAndClassVersion(classid,versionid);
        // When no instance can be made, the error is only logged and null is returned in place of
        // the entry.
        if (eobj==null)
        {
            EntryManager.logError( "In EntryObject deserializeFromElement, failed to createEntryObjectFromClassIdAndClassVersion.");
        }
        else
        {
            eobj.deserializeFromJsonObject(jobject, classid, versionid);
            // The fixup runs only after every field has been read, so it can rely on the whole
            // deserialized state.
            eobj.deserializeFromJsonObject_PostReadFixup();
        }

        return eobj;
    }
}
