/*
 * Holds a file name and two separate dirty flags, one for state and one for definition, each set
 * and read through plain accessors without affecting the other.
 */
package com.quabevan.codybones;

public class ObjectFile {
	protected String filename;
	protected boolean dirty_state;
	protected boolean dirty_definition;
	public void set_dirty_definition(boolean new_state) { dirty_definition = new_state; }
	public boolean get_dirty_definition() { return dirty_definition; }
	public void set_dirty_state(boolean new_state) { dirty_state = new_state; }
	public boolean get_dirty_state() { return dirty_state; }
	public void set_filename(String newfilename) { this.filename = newfilename; }
	public String get_filename() { return this.filename; }
}
