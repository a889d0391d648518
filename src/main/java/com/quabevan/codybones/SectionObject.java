package com.quabevan.codybones;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**********************************************************************************************
 *	SectionObject

 class for Sections. SectionObjectArrayAdapter (based on ArrayAdapter) is the UI wrapper.

 each SectionObject instance corresponds to
 one tab in this Android app. Entries are contained within each section

 */

public class SectionObject {
    String displaylabel= ""; // label displayed for the section
    String sectiontagstring = "";
    String infotext = "";
    String guidstring = ""; // unique id string
	/**
	 * Counts only adds made with update_contain_count true, so it can differ from the list size.
	 * An info header inserted by add_infotextheader is not counted.
	 */
	int entrycount = 0; // number of entries, 0 if none
    boolean is_selected = false;
    boolean is_autosection = false;

    EntryManagerL emanager;
    EntryObjectListA containedentrycache;


    public SectionObject(EntryManagerL emanager_) {
        emanager = emanager_;
        containedentrycache = new EntryObjectListA();
    }


    ///////////////////////////////////////////////////
    //////////// getters / setters
    ///////////////////////////////////////////////////

    String get_infotext(){ return infotext; }
    void  set_infotext(String _){ infotext = _;}

	int get_entrycount() { return entrycount; }
	/**
	 * This is the size of the contained list, headers included. Use get_entrycount for the counted
	 * tally shown in the tab label.
	 */
	int get_containcount() { return containedentrycache.size(); }

    void set_is_selected(boolean _is_selected) {
        is_selected = _is_selected;
    }
    EntryManagerL get_emanager() { return emanager; }

    boolean get_isAutoSection()  { return is_autosection; }
    void set_isAutoSection(boolean v) { is_autosection = v; }

    String get_sectiontagstring(){ return sectiontagstring; }
    void set_sectiontagstring(String _){ sectiontagstring = _; }
    
    public String get_displaylabel(){ return displaylabel; }
    void set_displaylabel(String _){ displaylabel = _; }

    public String get_guidstring() { return guidstring; }
    void set_guidstring(String v) { guidstring = v; }


    EntryObjectListA get_containedentrycache(){return containedentrycache;}

    public CodyBonesPreferenceHelperL get_prefhelperl() { return emanager.get_prefhelperl(); }


    ///////////////////////////////////////////////////
    //////////// contained entry mgmt
    ///////////////////////////////////////////////////

    // this will fail and return false if specified checkdupe is set to true and it's actually a dupe
    // otherwise will succeed, return true. will update, or not update, entry count as requested
    public boolean add_ContainedEntryObject(EntryObject e, boolean update_contain_count, boolean check_dupe, boolean insert_front) {
        // With check_dupe false, the same object can be added more than once.
        if (check_dupe == true) {
            if ( containedentrycache.contains(e) )
                 return false;
        }

        // Front insertion shifts every existing index up by one, including the indexes that
        // findTrueSectionGuidstrContainingEntryObject walks.
        if (insert_front) containedentrycache.add(0, e);
        else containedentrycache.add(e); // add in order

        if (update_contain_count)
            entrycount++;
        
        return true;
    }

    // remove all contained references to entry objects, and resets count
    public void clearSectionContainments() {
        containedentrycache.clear();

        entrycount = 0;
    }


    ///////////////////////////////////////////////////
    //////////// view related
    ///////////////////////////////////////////////////

    public View buildLayoutView(Context context)
    {
        // The view is inflated with no parent, so it is not attached to any container here.
        View childView = LayoutInflater.from(context).inflate(R.layout.fragment_vert_section,null);

        get_emanager().reScaleFontSizeByIdForTextView(childView, R.id.textView_label);

        return childView;
    }

    public void FillViewWithData(View childView) {
        TextView tv = (TextView) childView.findViewById(R.id.textView_label);
        tv.setText(generateTabLabel());



        // Both branches set the background, so a view filled earlier for a selected section does
        // not keep that color.
        if (is_selected) {
            int[] attrs = new int[] { R.attr.sectionsidebar_background_color };        //get color from theme (attrs.xml)
            TypedArray ta = childView.getContext().obtainStyledAttributes(attrs);
            // Falls back to 0 (transparent) when the theme does not define the attribute.
            int background = ta.getColor(0, 0);
            // The TypedArray must be recycled after reading and must not be used afterwards.
            ta.recycle();
            childView.setBackgroundColor(background);
        } else {
            int transparent = 0;
            childView.setBackgroundColor(transparent);
        }
    }


    // includes number of entries contained, if the option is set
    public String generateTabLabel() {
        String vplabel = get_displaylabel();
        if (get_prefhelperl().get_option_show_entry_counts())
            vplabel += " ("+Integer.toString(get_entrycount())+")";
        return vplabel;
    }
	
	////////////////------------- external usage
	
	public boolean is_empty() {
		// Checks the list size, so a section holding only an info header is not empty.
		return (containedentrycache.size() == 0);
	}

    public void add_infotextheader() {
        // A header is added only when infotext is non-empty and differs from the label. It goes at
        // the front and is not counted.
        if((!get_infotext().equals("")) && (!get_infotext().equals(get_displaylabel())) ) {
            EntryObject_CategoryHeader header = new EntryObject_CategoryHeader(get_emanager());
            header.set_displaylabel(get_displaylabel());
            header.set_infotext(get_infotext());
            header.set_guidstring(get_guidstring());
            add_ContainedEntryObject(header, false, false, true); // insert at start
        }
    }

    public boolean doesTagMatch(String tagtomatchstring) {
        return (sectiontagstring.equals(tagtomatchstring));
    }

    /**
     * Walks back from vebegidx inclusive. An index out of range, or no starter at or before it,
     * gives this section's own guidstring.
     */
    String findTrueSectionGuidstrContainingEntryObject(EntryObject e, int vebegidx) {
        if ((vebegidx >= 0) && (vebegidx < containedentrycache.size())){

            // walk backwards to the nearest section starter
            for (int idx = vebegidx; idx >= 0; --idx) {
                EntryObject eobj = containedentrycache.get(idx);
                if (eobj instanceof EntryObject_SectionStarter) {
                    return eobj.get_guidstring();
                }
            }
        }

        // fall back to this section's own guidstring
        return get_guidstring();
    }

    public void doSort(String sortmode) {
        containedentrycache.doSort(sortmode, emanager);
    }



}
