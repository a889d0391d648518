/*
 * Counter entry holding one integer that the user raises or lowers by one with buttons, or edits
 * through a calculator dialog or an edit form, saved under a "value" JSON key. buildLayoutView
 * inflates a row and wires its listeners once, and fillViewWithData binds the row to an object. It
 * does this by storing the object and the row view in the button tags, which the listeners read at
 * click time. Button, edit-form and reset changes go through setValue, which sets the modified
 * timestamp.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.JsonObject;

public class EntryObject_UpDown extends EntryObject {

	public EntryObject_UpDown(EntryManagerL newmanager) {
		super(newmanager);
	}

	/**
	 * Returns a fresh counter starting at 0 for the given manager; no value is copied from this
	 * instance.
	 */
	@Override
	public EntryObject makeNewEntryObject(EntryManagerL newmanager) { return new EntryObject_UpDown(newmanager); }

	/// current value
	int currentValue = 0;
	
	/**
	 * Builds a row with no data bound. fillViewWithData must run before any click, because the
	 * listeners cast the button tag to this class and call methods on it, and that tag is null
	 * until then.
	 */
	public View buildLayoutView(final Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.fragment_entry_updown, null);
		buildLayoutView_GenericEntryLayoutItems(context,view);
		reScaleFontSizeByIdForTextView(view,R.id.textView_currentValue);
		reScaleFontSizeByIdForButton(view,R.id.buttonUp);
		reScaleFontSizeByIdForButton(view,R.id.buttonDown);
		attachListeners(view);

		return view;
	}
	/**
	 * Binds this object to a possibly reused row: the plain tag carries the object and the keyed
	 * tag carries the row view. The listeners attached once in attachListeners therefore act on
	 * whichever entry the row currently shows.
	 */
	public void fillViewWithData(View view) {
		fillViewWithData_GenericEntryLayoutItems(view);
		Button bup = (Button)view.findViewById(R.id.buttonUp);
		bup.setTag(this);
		bup.setTag(R.integer.tagKey_ListItemViewReference,view);
		Button bdn = (Button)view.findViewById(R.id.buttonDown);
		bdn.setTag(this);
		bdn.setTag(R.integer.tagKey_ListItemViewReference,view);
		updateCurrentValueView(view);
	}
	
    public void attachListeners(View view) {
        final Button buttonUp = (Button)view.findViewById(R.id.buttonUp);
        final Button buttonDown = (Button)view.findViewById(R.id.buttonDown);
		View.OnClickListener listenerButtonUp = new View.OnClickListener(){
		    @Override
		    public void onClick(View v) {
				EntryObject_UpDown upd = (EntryObject_UpDown)buttonUp.getTag();
		    	// The button's parent is the container in which updateCurrentValueView looks up
		    	// the value TextView.
		    	upd.triggerDeltaChange((View)v.getParent(),1);
				// The manager is told about the change using the row view stored in the keyed tag
				// at bind time.
				upd.dataChangesFromUserGui((View)buttonUp.getTag(R.integer.tagKey_ListItemViewReference));
		    }
		};
		buttonUp.setOnClickListener(listenerButtonUp);
		
		View.OnClickListener listenerButtonDown = new View.OnClickListener(){
		    @Override
		    public void onClick(View v) {
		    	EntryObject_UpDown upd = (EntryObject_UpDown)buttonDown.getTag();
		    	upd.triggerDeltaChange((View)v.getParent(),-1);
				upd.dataChangesFromUserGui((View)buttonUp.getTag(R.integer.tagKey_ListItemViewReference));
		    }
		};
        buttonDown.setOnClickListener(listenerButtonDown);
	
		TextView textViewEntry = (TextView)view.findViewById(R.id.textView_currentValue);
		// The fragment manager is looked up when the view is built, so get_activity must return a
		// CodyBonesActivity at that point.
		final FragmentManager fm = ((CodyBonesActivity)get_activity()).getSupportFragmentManager();
		// clicking the value opens a calculator dialog to edit it
		View.OnClickListener listenerTextView = new View.OnClickListener(){
		    @Override
		    public void onClick(View v) {
		    	// The dialog gets the entry's guid string and its current value text, with a title
		    	// built from its display label.
		    	EntryObject_UpDown upd = (EntryObject_UpDown)buttonUp.getTag();
				String guidString = upd.get_guidstring();
				String original_display_text = upd.getCurrentValueAsString();
		    	Cb_CalcDialogFragment calcdialog = Cb_CalcDialogFragment.newInstance(
						"Modify score for "+upd.get_displaylabel(),guidString,original_display_text,false);
		        calcdialog.show(fm,"fragment_calcdialog");
		    }
		};
		textViewEntry.setOnClickListener(listenerTextView);

    	
    }

	/**
	 * Example: at 3, a delta of -1 stores 2, stamps the modification, shows "2" in the container's
	 * value field, and asks the manager to consider an auto-save with false.
	 */
	public void triggerDeltaChange(View container_view, int deltaValue){
		setValue(currentValue+deltaValue,true);
		updateCurrentValueView(container_view);
		get_emanager().considerAutoSaveData(false);
	}
	public String getCurrentValueAsString(){ return String.valueOf(currentValue);}
	public void updateCurrentValueView(View container_view){
		TextView tv_currentvalue = (TextView)container_view.findViewById(R.id.textView_currentValue);
		tv_currentvalue.setText(getCurrentValueAsString());
		container_view.invalidate();
	}
	public int get_currentValue() { return currentValue; }
	
	// returns true if the value changed
	public boolean setValue(int newvalue, boolean markModified){
		// Equal values return early, so the modified timestamp stays unchanged.
		if (currentValue == newvalue) { return false; }
		currentValue = newvalue;
		if (markModified) {
			updateTimestamp_Modified_Data();
		}
		return true;
	}
	// unparsable text is treated as 0
	public boolean setValueFromString(String newvalue, boolean markModified){
		// Out-of-range text such as "3000000000" also lands in the catch and becomes 0. Spaces are
		// not trimmed, so " 5" becomes 0 as well.
		int newvalue_int = 0;
		try {
			newvalue_int = Integer.parseInt(newvalue);
		} catch (NumberFormatException nfe) {}
		return setValue(newvalue_int,markModified);
	}
	
	public String get_class_uniqueidstr() { return get_static_class_uniqueidstr(); }
	public int get_class_versionid() { return 1; }
	/**
	 * Shared by every instance of this class; -1 until set_class_uniqueviewid stores a value.
	 */
	static int class_uniqueviewid = -1;
	public int get_class_uniqueviewid() { return class_uniqueviewid; }
	public void set_class_uniqueviewid(int newviewid) { class_uniqueviewid = newviewid; }

	@Override
	public boolean serializeToJsonObject(JsonObject obj) {
		super.serializeToJsonObject(obj);
		obj.addProperty("value",currentValue);
		return true;
	}
	@Override
	public boolean deserializeFromJsonObject(JsonObject obj,String classid,Integer versionid) {
		super.deserializeFromJsonObject(obj,classid,versionid);
		// A missing "value" key leaves the current value as it was. Loading bypasses setValue, so
		// the modified timestamp is not touched.
		if (obj.has("value")) { currentValue = obj.getAsJsonPrimitive("value").getAsInt(); }

		return true;
	}

	
	@Override
	public void copymerge_data(EntryObject eobj){
		super.copymerge_data(eobj);
		// The cast throws ClassCastException unless eobj is an EntryObject_UpDown. The value is
		// copied directly, without setValue or its timestamp.
		EntryObject_UpDown ei_obj = (EntryObject_UpDown)eobj;
		this.currentValue = ei_obj.currentValue;
	}

	//// editing
	
	public View buildEditLayoutView(final Context context, boolean isCreatingNewEntry){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.fragment_entryedit_updown,null);
		setupBaseEditEntryObjectView(context,view,isCreatingNewEntry);
		// A new entry has no history yet, so the history section is hidden.
		if (isCreatingNewEntry) {
			LinearLayout linearlayout_history = (LinearLayout)view.findViewById(R.id.historylayout);
			linearlayout_history.setVisibility(View.GONE);
		}
		fillEditViewWithData(view);
		return view;
	}

	public void fillEditViewWithData(View view) {
		super.fillEditViewWithData(view);	/// do the base class data first

		String currentText = getCurrentValueAsString();
		EditText et_editdata = (EditText)view.findViewById(R.id.editText_currentValue);
		et_editdata.setText(currentText);
	}

	// returns the base class result
	public boolean saveEditsFromView(View edit_view) {
		boolean b_ret = super.saveEditsFromView(edit_view);	/// do the base class data first
		String currentText = getCurrentValueAsString();
		EditText et_editdata = (EditText)edit_view.findViewById(R.id.editText_currentValue);
		String newText = et_editdata.getText().toString();
		// Only differing text is parsed, and setValue still drops equal numbers. With value 5, the
		// text "05" differs as a string but parses to 5, so nothing is marked modified.
		if (!currentText.equals(newText)) {
			setValueFromString(newText,true);
		}
		return b_ret;
	}

	/**
	 * Always returns true, even when the value is already 0, in which case setValue leaves the
	 * timestamp alone.
	 */
	public boolean resetValue() {
		setValue(0,true);
		return true;
	}
	
	@Override
	public int get_layout_entryremote_viewid() { return R.layout.fragment_entry_updown_remote; }
	@Override
	public void updateValue_Remote(RemoteViews remoteviews) {
		// The value goes as decimal text into the textView_textstring field of the remote layout.
		String remote_currentText = getCurrentValueAsString();
		remoteviews.setTextViewText(R.id.textView_textstring,remote_currentText);
	}

    /**
     * Returned through get_class_uniqueidstr; being static, it can be read without an instance.
     */
    static public String get_static_class_uniqueidstr() {
        return "UpDown";
    }

}
