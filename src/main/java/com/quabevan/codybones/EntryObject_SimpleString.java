package com.quabevan.codybones;

// a plain row with no data of its own (the widget's blank fallback row); never registered or stored
public class EntryObject_SimpleString extends EntryObject {

    public EntryObject_SimpleString(EntryManagerL argemanager) {
        super( argemanager );
    }
}
