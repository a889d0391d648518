package com.quabevan.codybones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Another of the dropdown clones, here implemented as a radio button group, everything else pretty
 * much the same.
 */
public class EntryObject_RadioGroup
extends EntryObject_Dropdown
{
	public EntryObject_RadioGroup(EntryManagerL emanager) {
		super(emanager);
	}

// Interface methods, standard conventions

	public EntryObject makeNewEntryObject(EntryManagerL emanager) { return new EntryObject_RadioGroup(emanager); }


	/**
	 * Builds the list view for this entry: a radio group whose checked button
	 * updates the selection of the entry stored in the group's tag.
	 */
	@Override
	public View buildLayoutView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.fragment_entry_radiogroup, null);
		
		// add our generic stuff
		buildLayoutView_GenericEntryLayoutItems(context, v);
		
		// find resource references
		final RadioGroup radiogroup = (RadioGroup) v.findViewById(R.id.radiogroup);      
		// While the tag is null the listener ignores check changes, so rebuilding the buttons does
		// not write a selection back to an entry.
		radiogroup.setTag(null);         // no entry attached yet
		
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton)group.findViewById(checkedId);
				// clearCheck reports id -1, for which findViewById returns null. That event is
				// skipped here.
				if(radioButton != null && radioButton.isChecked()) {
					EntryObject_RadioGroup tag = (EntryObject_RadioGroup)radiogroup.getTag();
					if(tag != null) {
						String label = getRadioButtonLabelFromResourceId(radiogroup, checkedId);
						boolean wasChange = tag.set_selection(label, true);
						if(wasChange) {
							// The list item view comes from its own tag key, because the plain tag
							// holds the entry.
							View listItemView = (View)group.getTag(R.integer.tagKey_ListItemViewReference);
							tag.dataChangesFromUserGui(listItemView);
						}
					}
				}
			}
		});

		// change fontsize 
		reScaleFontSizeByIdForRadioGroup(v, R.id.radiogroup);

		return v;  
	}


	/**
	 * Setup GUI elements from data 
	 */
	public void fillViewWithData(View v) {
		fillViewWithData_GenericEntryLayoutItems(v);

		// rebuild the radio buttons from the choices
		final RadioGroup radiogroup = (RadioGroup) v.findViewById(R.id.radiogroup);
		// clearCheck and check in the rebuild would otherwise fire the listener and change this
		// entry's selection.
		radiogroup.setTag(null);              // before updating the radio group, make its tag null
		addNewlineStringsToRadioGroup(radiogroup, this.choices, this.selection, v);

		// set self as handler reference
		radiogroup.setTag(this);
		
		// some events in radio group don't fire, so save the itemview here in a specific key also
		radiogroup.setTag(R.integer.tagKey_ListItemViewReference, v);   
	}

	
	/**
	 * Helper for filling radio button views 
	 */
	public void addNewlineStringsToRadioGroup(RadioGroup radiogroup, String store_lines, String selection, View itemView) {
		// get things started
		radiogroup.clearCheck();
		radiogroup.removeAllViews();   
		
		// split the lines out, and build up the view 
		RadioButton prevcheckbutton = null;
		RadioButton checkbutton = null;
		// Empty input still yields one button with blank text, and trailing newlines add no
		// buttons.
		String [] lines = store_lines.split("\n");
		for(int i=0; i < lines.length; i++) {
			// get objects, then get line text and strip whitespaces from ends
			checkbutton = new RadioButton(itemView.getContext());
			radiogroup.addView(checkbutton);
			String linetext = lines[i];			 
			linetext = linetext.trim();
			
			// build up view component
			checkbutton.setId(i);
			checkbutton.setText(linetext);

			// remember the button matching the selection
			if(linetext.equals(selection)) {
				prevcheckbutton = checkbutton;			}
		}
		
		if(prevcheckbutton != null) {
			radiogroup.check(prevcheckbutton.getId());
			prevcheckbutton.setSelected(true);
			prevcheckbutton.setChecked(true);
		}
	}
	
	/**
	 * Return the label of the radio button with the given id, or blank if none.
	 */
	public String getRadioButtonLabelFromResourceId(RadioGroup group , int index){
		for (int i =0; i < group.getChildCount(); i++)
		{
			RadioButton temp = (RadioButton) group.getChildAt(i);
			if(temp.getId() == index)
			{
				// This returns the trimmed text, which is the same form the selection is compared
				// against when the buttons are built.
				return temp.getText().toString();
			}
		}

		// if not found, return blank label
		return "";
	}

	public String get_class_uniqueidstr() { return get_static_class_uniqueidstr(); }
	public int get_class_uniqueviewid() { return class_uniqueviewid; }
	public void set_class_uniqueviewid(int uniqueviewid) { class_uniqueviewid = uniqueviewid; }
	static int class_uniqueviewid = -1;

	static public String get_static_class_uniqueidstr() { return "RadioGroup"; }
	public int get_class_versionid() { return 1; }

}
