package com.quabevan.codybones;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * One page of the pager. It hosts the entry list child fragment and, unless the section style is
 * "tabbar", a vertical section list child. It keeps entryObjectList_visible filled from the
 * current section.
 */
public class EPanelFragment extends Fragment {

	boolean adaptersCreated = false;
	EntryObjectArrayAdapter entryAdapter;
	SectionObjectArrayAdapter sectionAdapter;
	ListView entryListView;
	ListView sectionListView;
	EntryManagerL emanager;
	
	// our child fragment for the drag-drop vertical tabbed section list of tag pages
	VerticalSectionTabsFragment frag_verticalsec;
	
	// our child fragment for the listview of entries
	EntryListFragment frag_entrylist;
	
	// our "parent" pager fragment
	EPageFragment pagefragment;
	SectionObject current_section = null;
	String currentsection_guidstr = "";
	boolean readytoconnect;
	boolean needsrefill = true;
	boolean pagerviewinvalid = false;
	
	// our subset of currentpage
	EntryObjectListA entryObjectList_visible = new EntryObjectListA();
	
	// OUR BIG PUBLIC ACCESSORS
	
    public static EPanelFragment newInstance(EntryManagerL emanager, String currentSection, EPageFragment pagefragment) 
    {
    	// The fields are set directly and also stored in the arguments. Only the arguments survive
    	// re-creation of the fragment, so onActivityCreated reads the section back from them and
    	// fetches emanager again from the activity.
    	EPanelFragment fragment = new EPanelFragment();
        
    	fragment.set_currentsection_guidstr(currentSection);
    	fragment.set_emanager(emanager);
    	fragment.set_pagefragment(pagefragment);
        
    	Bundle args = new Bundle();
        args.putString("currentsection_guidstring", currentSection);
        fragment.setArguments(args);
        return fragment;
    }
	
    public CodyBonesActivity get_activity()
    {
    	Activity activity = getActivity();
    	
    	// The host activity must be a CodyBonesActivity, otherwise this cast throws.
    	CodyBonesActivity ca = ((CodyBonesActivity) activity);
    	return ca;   
    }
    
    public void initialset_emanager_fromActivity()
    {
    	CodyBonesActivity ca = get_activity();
    	// The host activity must also be a CodyBonesMainActivityL for this cast to work.
    	EntryManagerL em = ((CodyBonesMainActivityL)ca).get_emanagerl();
    	set_emanager(em);
    }
    
    EntryManagerL get_emanager()
    {
    	return emanager;
    }
    
    public void set_emanager(EntryManagerL obj)
    {
    	emanager = obj;
    }
    
    public void set_pagefragment(EPageFragment obj)
    {
    	pagefragment = obj;
    }
    
    public CodyBonesPreferenceHelperL get_prefhelperl()
    {
    	return emanager.get_prefhelperl();
    }
    
    public void set_adaptersCreated(boolean val)
    {
    	adaptersCreated = val;
    }
    
    public boolean get_adaptersCreated()
    {
    	return adaptersCreated;
    }

    public void set_needsentryupdate(boolean val)
    {
    	needsrefill = val;
    }

    public boolean get_needsentryupdate()
    {
    	return needsrefill;
    }

    public boolean is_readyforview()
    {
    	return get_adaptersCreated();
    }
    
    public void set_currentsection_guidstr(String val)
    {
    	currentsection_guidstr = val;
    }
    
    public String get_currentsection_guidstr()
    {
    	return currentsection_guidstr;
    }
    
    boolean isvisibletouserflag = false;
    public void set_isvisibletouserflag(boolean val)
    {
    	isvisibletouserflag = val;
    }
    
    public boolean get_isvisibletouserflag()
    {
    	return isvisibletouserflag;
    }
    
    public void set_pagerviewinvalid(boolean val)
    {
    	pagerviewinvalid = val;
    }
    
    public boolean get_pagerviewinvalid()
    {
    	return pagerviewinvalid;
    }
    
    public VerticalSectionTabsFragment get_frag_verticalsec()
    {
    	return frag_verticalsec;
    }
    
    // so this is fragment occurrence is coming back
    // it means that the owner activity was brought to the front so fragment part of it is now active in pager
    // normally called by EPageFragment
    public void comesToFront()
    {
    	EntryManager.logMessage("**** COMES TO FRONT **** In comes to front in EPanelFragment with curselection = " + currentsection_guidstr);

    	// Order matters here. The section is saved first, then flagged, then redrawn, and the
    	// scroll is restored last, after the list has been refreshed.
    	saveCurrentSectionInEManager();  // need to sync this because its updated when it goes away as well
    	
		emanager.setSectionFlagClearOthers(current_section);
		
		forceRefreshView(false); // necessary to update dates and etc. in case it was left dirty on another page
		tryRestorePreviousListviewPosition();
    }
    
    public void tryRestorePreviousListviewPosition()
    {
    	// NOTE: only restore scroll if we have a view (which won't be the case during switch over), else do nothing
    	// and just trust the currently stored scroll values
    	if(entryListView != null)
    	{
    		emanager.restoreScrollPositionOfListviewForSectionTag(entryListView, currentsection_guidstr);
    	}
    	else
    	{
    		EntryManager.logMessage("SKIPPING restoreScrollPositionOfListviewForSectionTag since view is null for " + currentsection_guidstr);    		
    	}
    }

    // **************** B. LIFECYCLE
    
    // start of real lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View apview = inflater.inflate(R.layout.fragment_epanel, container, false);
    	
    	set_pagerviewinvalid(false);
    	
    	return apview;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	EntryManager.logMessage("STARTING ONSTART onStart " + currentsection_guidstr);
    	
    	// Needs the child fragment views, which are created by the child transaction committed in
    	// onActivityCreated. The flag stops the adapters from being rebuilt on later onStart
    	// calls.
    	if(get_adaptersCreated() != true)
    	{
    		createAdapters();
    	}
    	
    	// if we don't have a vertical section tab fragment
    	// then we need to do initial load ourselves
    	if(frag_verticalsec == null)
    	{
    		runOrQueueEntryUpdate();
    	}
    	
    	scrollToCurrentSection();  // needs to be done here best time else it wont do it because needs to wait for view to be laid out
    	
    	// for some pages (the non-current ones) it needs to still remember where last scroll position was
    	tryRestorePreviousListviewPosition();
    	
    	EntryManager.logMessage("ENDING ONSTART onStart " + currentsection_guidstr);
    }
    
	
    // loads the entries now if the adapters exist, else marks the update as pending
    public void runOrQueueEntryUpdate()
    {
    	EntryManager.logMessage("in runOrQueueEntryUpdate");

    	// "Ready" means only that the adapters exist. Until then the load is remembered through
    	// needsrefill and run later by runEntryUpdateIfPending.
    	if(is_readyforview() == true)
    	{
    		EntryManager.logMessage("Calling loadFromSectionByGuidstring 4 with " + currentsection_guidstr);

    		loadFromSectionByGuidstring(currentsection_guidstr);
    	}
    	else
    	{
    		set_needsentryupdate(true);
    	}
    }

    
    public void runEntryUpdateIfPending()
    {
    	if(get_needsentryupdate() == true)
    	{
    		EntryManager.logMessage("Calling loadFromSectionByGuidstring 3");

    		loadFromSectionByGuidstring(currentsection_guidstr);
    	}
    }
    	

    @Override
    public void setUserVisibleHint(boolean val)
    {
    	super.setUserVisibleHint(val);
    	
    	set_isvisibletouserflag(val);
    }
    
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		initialset_emanager_fromActivity();
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			set_currentsection_guidstr(arguments.getString("currentsection_guidstring"));
		}
		
		// A null or empty section from the arguments falls back to the manager's current section.
		if(get_currentsection_guidstr() == null || get_currentsection_guidstr().equals(""))
		{
			set_currentsection_guidstr(emanager.get_currentSectionGuidstring());
		}
		View frag_hframeview = this.getView();

		// we do this here, once, because this way it all gets reused if user rotates screen, etc.
		// whereas this would not happen if we did this in onStart() because users rotation would cause it to be rebuilt (an expensive operation)
		buildChildViewFragments(frag_hframeview);
	}
	
	
	public void saveCurrentSectionInEManager()
	{
		logd("IN saveCurrentSectionInEManager ----- Calling emanager to save page: " + currentsection_guidstr);
		emanager.set_currentSectionGuidstring(currentsection_guidstr);
	}

    
    public void buildChildViewFragments(View rootview) 
    {  
        FragmentManager fm = getChildFragmentManager();
        
        FragmentTransaction ft = fm.beginTransaction();

        frag_entrylist = new EntryListFragment();
        ft.replace(R.id.entryList, frag_entrylist, "frag_entrylist");
           
        // Other code treats frag_verticalsec == null as meaning tabbar mode. It must stay null
        // here so that onStart does its own load and scrollToCurrentSection does nothing.
        if(emanager.calc_sectionStyle().equals("tabbar"))
        {
        	// HIDE the SECTION LIST and instead tabs will appear in the new ACTION BAR
        	FrameLayout flayout = (FrameLayout) rootview.findViewById(R.id.sectionList);
        	flayout.setVisibility(View.GONE);

			frag_verticalsec = null;
        }
        else
        {
        	frag_verticalsec = new VerticalSectionTabsFragment();
        	ft.replace(R.id.sectionList, frag_verticalsec, "frag_verticalsec");
        }

        // commit only schedules the transaction, so the child views are read later, in onStart
        // (createAdapters), not here.
        ft.commit();
    }
    
    
    /**
     * Wires the entry adapter to the entry list and, in vertical mode, the section adapter to the
     * section list. It throws AssertionError if a child view or its ListView is missing. The
     * adapter is given entryObjectList_visible itself, so later refills of that list show up after
     * a notifyDataSetChanged.
     */
    public void createAdapters()
    {
    	Context con = emanager.get_context();
    	
    	// step 1. hook up our own adapter
    	frag_entrylist.setupDragDrop(emanager);
    	
    	frag_entrylist.set_panelFragment(this);
    	set_adaptersCreated(true);
    	
    	View frag_entrylist_view = frag_entrylist.getView();
    	
    	if(frag_entrylist_view != null)
    	{
    		entryListView = (ListView) frag_entrylist_view.findViewById(R.id.listView_entry);
    	}
    	else
    	{
        	throw new AssertionError("codybones Fatal error: frag_entrylist view was not found.");
    	}
    	
    	if(entryListView != null)
    	{
    		entryAdapter = new EntryObjectArrayAdapter(con, entryObjectList_visible, emanager);
    		entryListView.setAdapter(entryAdapter);
    	}
    	else
    	{
        	throw new AssertionError("codybones Fatal error: frag_entrylist listview 'listView_entry' was not found.");
    	}
    	
        
    	// step 2. hook up their adapter
    	if(frag_verticalsec != null)
    	{
	    	View frag_verticalsec_view = frag_verticalsec.getView();
	    	if(frag_verticalsec_view != null)
	    	{
	    		sectionListView = (ListView) frag_verticalsec_view.findViewById(R.id.listView_sec);
	    		if(sectionListView == null)
	    		{
	    			throw new AssertionError("codybones Fatal error: sectionListView listview 'sectionListView' was not found.");
	    		}
	    	}
	    	else
	    	{
	        	throw new AssertionError("codybones Fatal error: frag_verticalsec listview 'sectionListView' was not found.");
	    	}
    	}
    	
        // NOTE get_visibleSectionList() currently returns the section list filtered down to only sections visible to user 
    	sectionAdapter = new SectionObjectArrayAdapter(con, emanager.get_visibleSectionList(), emanager);
    	if(sectionListView != null)
    	{
    		sectionListView.setAdapter(sectionAdapter);
    		sectionListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	        
    		sectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	            @Override
    	            public void onItemClick(AdapterView<?> parent, final View view,
    	                int position, long id) {
    	            	SectionObject sobj_selected = (SectionObject) parent.getItemAtPosition(position);
    	            	triggerUserSelectsSection(sobj_selected);
    	            }
    	        });
    	}
    }
    
    
    public void triggerUserSelectsSection(SectionObject sobj)
    {
    	EntryManager.logMessage("*********** In triggerUserSelectsSection.");

    	// This must run before comesToFront. comesToFront saves currentsection_guidstr and flags
    	// current_section, and both are set here.
    	currentSectionChanges(sobj);

		comesToFront();

    	if(sobj == null)
    	{
	    	return;
    	}
    	else
    	{
    		// remember the chosen section as the user's current one
    		saveCurrentSectionInEManager();
    	}
    }
    
    
    // tells our infrastructure which section to show and thus user's section filter which works by using section tags
    public void loadFromSectionByGuidstring(String sectionGuidToLoad)
    {
       	// If no section matches, sobj is null and the panel switches to an empty section guid.
       	SectionObject sobj = emanager.findSectionObjectByGuidstring(sectionGuidToLoad);
       	
		currentSectionChanges(sobj);
    }
    
    // note: this does NOT scroll or update the view
    // zero based
    public int findPositionOfSectionInListView(SectionObject sobj_tofind)
    {
    	int scount = sectionAdapter.getCount();
    	
    	for(int i = 0; i < scount; ++i)
    	{
    		SectionObject sobj = (SectionObject) sectionAdapter.getItem(i);
    		if(sobj_tofind == sobj)
    		{
    			return i;
    		}
    	}
    	
    	return -1;
    }
    
    public void scrollToCurrentSection()
    {
    	if(sectionListView == null)
    	{
    		return;
    	}
    	
    	// Before the first load current_section is still null, so the stored guid is looked up
    	// instead.
    	SectionObject sobj = current_section;
    	if(sobj == null)
    	{
    		sobj = emanager.findSectionObjectByGuidstring(currentsection_guidstr);
    	}
    	if(sobj == null)
    	{
    		return;
    	}
    
    	int spos = findPositionOfSectionInListView(sobj);
 
    	if(spos == -1)
    	{
    		return;
    	}
    	
    	sectionListView.setSelection(spos);  
    }
    
	
    // this gets a visible EntryObject from the display, by its raw position
    // returns null if the position is out of range
    EntryObject get_EntryObjectInListViewByPosition(int intOrig_position)
    {
    	// Positions are adapter rows, including virtual separator rows. An out-of-range position
    	// yields null.
    	if (intOrig_position < entryAdapter.getCount() && intOrig_position >= 0) 
    	{
    		return entryAdapter.getItem(intOrig_position);
    	}
    	
    	return null;
    }
    
    // this method is passed the OLD/onscreen position of the object (not the array position in the underlying array)
	// if the entry is dropped into a tag group, it is also assigned the tag of that group's header
    public void moveEntry(int intOrig_position, int intNew_position, int intNew_positionDelta) {
    	
    	// first lookup the 2 objects (one of which moves, the other identifes where its going)
    	EntryObject eobj_sourceabs = get_EntryObjectInListViewByPosition(intOrig_position);
    	EntryObject eobj_target = get_EntryObjectInListViewByPosition(intNew_position);
    	
    	// NOTE: both eobj_source and eobj_target CAN be null

    	// if dropping on a tag separator, use its tag to update the source               
    	EntryObject eobj_sep = 
        		findVirtualSeparatorForMove(eobj_sourceabs, intOrig_position, intNew_position, intNew_positionDelta); 
        	
        if(eobj_sep != null)
        {
        	moveEntryToVirtualSeparatorHeader(eobj_sourceabs, eobj_sep);
        }
        else if((get_prefhelperl().get_option_sortmode_isnonuser() == true) && (!emanager.get_incategorymode()))
        {
        	// if not drop onto category, and not in sortmode=user, then prevent it
        	
        	String cur_sortdispstring = get_prefhelperl().get_option_sortmode();
        	String smsg = "In accordance with your current settings, items are being sorted ("+cur_sortdispstring+").\n\n" + 
			"You cannot reorder items manually (via drag & drop) until you first switch to the 'User' sort mode in the application preferences.";
			emanager.showSimpleDialog("Can't move items in current sort mode", smsg);
			return;
        }

	    doMoveEntryInInternalArrayList(eobj_sourceabs, eobj_target, intNew_position, intNew_positionDelta);
    	logd("calling moveEntryInArrayList1 with eobj_target=" + (eobj_target == null ? "null" : eobj_target.get_displaylabel()));

	    emanager.moveEntryInArrayList(eobj_sourceabs, eobj_target, intNew_position, intNew_positionDelta, entryObjectList_visible);
	    
	    // rebuild the edited lists so the changes are persisted
        emanager.rebuildEntriesAndNotifyChangedPages("moveEntry");
        
        // This branch can only be reached after a separator drop, because the same condition
        // without a separator already returned. The entry keeps its new tag, but its position will
        // be decided by the sort.
        if((get_prefhelperl().get_option_sortmode_isnonuser() == true) && (!emanager.get_incategorymode()))
        {

        	String cur_sortdispstring = get_prefhelperl().get_option_sortmode();
        	String smsg = "In accordance with your current settings, items are being sorted ("+cur_sortdispstring+").\n\n" + 
			"Your item has been moved to the chosen section but you cannot control the order of items manually (via drag & drop) until you first switch to the 'User' sort mode in the application preferences.";
			emanager.showSimpleDialog("Can't reorder items in current sort mode", smsg);
			return;        	
        }

    }
    
    
    // finds the tag separator that the item will end up physically under after it is moved
    // walks from the old position towards the new one and remembers the last separator crossed;
    // when moving upward, the separator directly above the new position is used instead
    public EntryObject findVirtualSeparatorForMove(EntryObject eobj_sourceabs, int intOrig_position, int intNew_position, int deltapos)
    {
    	logd("in findVirtualSeparatorForMove.");
   
        // Any delta other than -1 pushes the end one row further. Because intdone itself is never
        // scanned, this means the target row is included in the scan.
        if(deltapos != -1)
        {
        	++intNew_position;
        }
        
        int intfrom = intOrig_position;
        int inc;
        if(intfrom < intNew_position)
        {
        	inc = 1;
        }
        else
        {
        	inc = -1;
        }
    
    	logd("in findVirtualSeparatorForMove moving from old = " + Integer.toString(intfrom) + " to new position " + Integer.toString(intNew_position) + " with position delta = " + Integer.toString(inc) + " and deltapos = " + Integer.toString(deltapos));
    	
    	int ecount = entryObjectList_visible.size();
    	int intdone = intNew_position;
    	
    	// When going backward, the end moves one row up so that the new position itself is
    	// scanned.
    	if(inc == -1) // going backward
    	{
        	intdone = intNew_position-1;
    	}
    	
    	EntryObject candidate_eobj = null;
    	for(; intfrom != intdone; intfrom = intfrom + inc)
    	{
	    	if(intfrom < ecount && intfrom >= 0)
	    	{
	    		EntryObject eobj = entryObjectList_visible.get(intfrom);
	    		if(emanager.calc_isVirtualSeparator(eobj) == true)
	    		{
	    			candidate_eobj = eobj;
	    		}
	    	}
    	}
    	
    	if(candidate_eobj != null)
    	{
	    	logd("in findVirtualSeparatorForMove crossed an object separator = " + candidate_eobj.get_displaylabel());

	    	// but if moving upward, then we're basically always passing over the first sep we see because physical move upward
	    	// results in the item basically going directly above in another section, which NOT what user intended
    		if(inc == -1)
    		{
    			logd("in findVirtualSeparatorForMove crossed an object separator going UPWARDS so finding next one..");
    	    	
    	    	if(intNew_position > 0)
    	    	{
    	    		--intNew_position; // skip the current one, find the next one up
    	    	}

    	    	EntryObject candidate_eobj_uponly = null;

    	    	intfrom = intNew_position;
    	    	// The scan walks up to row 0. Only the nearest separator above counts.
    	    	while(intfrom >= 0)
    	    	{
    	    		EntryObject eobj = entryObjectList_visible.get(intfrom);
    	    		if(emanager.calc_isVirtualSeparator(eobj) == true)
    	    		{
    	    			candidate_eobj_uponly = eobj;
    	    			break;
    	    		}
   	    		
    	    		--intfrom;
    	    	}
    	    	candidate_eobj = candidate_eobj_uponly;
    	    	
    	    	if(candidate_eobj != null)
    	    	{
    	    		logd("in findVirtualSeparatorForMove crossed an object separator going UPWARDS so finding next one which is " + candidate_eobj.get_displaylabel());
    	    	}
    	    	return candidate_eobj;
    		}
    	}

    	return candidate_eobj;
    }
    
	
	// user dragged onto a section header, so instead of just physically moving entry, we also need to assigned new tag to it
    // which is based on the new section
    public void moveEntryToVirtualSeparatorHeader(EntryObject eobj_sourceabs, EntryObject eobj_sep)
    {
    	// The separator's explicit tag becomes the entry's tag. It is then moved next to a real
    	// item by doMoveEntryInInternalArrayList.
    	String newtag = eobj_sep.get_tagstring_explicit();
    	
    	logd("moveEntryToVirtualSeparatorHeader forcing tag to " + newtag + " from sep " + eobj_sep.get_tagstring_explicit() + " aka " + eobj_sep.get_displaylabel());

    	eobj_sourceabs.set_tagstring_explicit(newtag);
    	
    	// and force immediate "moved" metadata
    	eobj_sourceabs.updateTimestamp_Modified_Structure();
    }
    
    
    // step 2 of the re-order event handler
    // fixes up the target so that the entry is placed next to a real (non-virtual) item in the underlying array
    public void doMoveEntryInInternalArrayList(EntryObject eobj_from, EntryObject eobj_to, int intposition, int deltapos)
    {
    	logd("in doMoveEntryInInternalArrayList.");

    	if(eobj_to != null && eobj_to.get_isvirtual() == true)
    	{
        	logd("doMoveEntryInInternalArrayList does need fixedup with newposition=" + Integer.toString(intposition)  + " with deltapos = " + Integer.toString(deltapos) + " targetobj = " + eobj_to.get_displaylabel());

    		 if(deltapos == -1)
    		 {
    			 // move backward/up
    			 
    			 // NOTE: we go back till we find first non-virtual item and put the entry right under it
    			 int intpos = intposition-1;
    			 EntryObject eobj_head = null; 
    			 while(intpos >= 0)
    			 {
    				 eobj_head = entryObjectList_visible.get(intpos);
    				 if(emanager.calc_isVirtual(eobj_head) == false)
    				 {
    					 break;
    				 }
    				 
    				 --intpos; 
    			 }
    			 
    			 if(eobj_head != null)
    			 {
    				 logd("in doMoveEntryInInternalArrayList moved up to previous real item to put it under: " + eobj_head.get_displaylabel());
    				 eobj_to = eobj_head;
    				 // Delta 1 places the entry just below the real item found above.
    				 deltapos = 1;
    			 }

    		 }
    		 else
    		 {
    			 // forward: target the next position and move to just above it with a negative delta
    			 int intpos = intposition+1;
    			 EntryObject eobj_head = get_EntryObjectInListViewByPosition(intpos);
    			 
    			 logd("doMoveEntryInInternalArrayList does need fixedup with new new position =" + Integer.toString(intpos) + ".");

    			 eobj_to = eobj_head;
    			 intposition = intpos;
    			 // Delta -1 places the entry just above the row that follows the virtual target.
    			 deltapos = -1;
    		 }

    	}
    	
    
    	// we actually go forward past any tag separtors
    	while(eobj_to != null && eobj_to.get_isvirtual() == true) 
    	{
    		 ++intposition;
    		 eobj_to = get_EntryObjectInListViewByPosition(intposition);    
    	}
    	
    	
    	// if our forward path got cut off before reaching a real item
 	   // then just go back to a real one
 	   if(eobj_to == null) 
 		{ 
 		   while(intposition > 0) 
 		   {
 			   if(eobj_to == null || eobj_to.get_isvirtual() == true)
 			   {
 	 			   --intposition; 
 	 	 		   eobj_to = get_EntryObjectInListViewByPosition(intposition);    
 			   }
 			   else
 			   {
 				   break;
 			   }

 		   }
 		} 

    	logd("calling moveEntryInArrayList2 with eobj_target=" + eobj_to.get_displaylabel() + " and final newposition = " + Integer.toString(intposition) + ".");

    	emanager.moveEntryInInternalArrayList(eobj_from, eobj_to, intposition, deltapos);

    }


    
    /**
     * true refills entryObjectList_visible from the current section. false only redraws the
     * existing rows without re-sorting or scrolling.
     */
    public void forceRefreshView(boolean isAsync)
    {
    	EntryManager.logMessage("In epanel forceRefreshView: " + Boolean.toString(isAsync));

    	if(isAsync == true)
    	{
    		EntryManager.logMessage("Calling loadfromsectionbytagstring 2");
    		
    		this.loadFromSectionByGuidstring(this.get_currentsection_guidstr());
    	}
    	else
    	{
    		if(entryAdapter != null)  
    		{
    			EntryManager.logMessage("In epanel forceRefreshView calling notifydatasetchanged.");
    			entryAdapter.notifyDataSetChanged(); // NOTE: this does not refresh or re-order things, nor does it scroll
    		}
    	}
    }
    
    public void currentSectionChanges(SectionObject sobj) {
    	EntryManager.logMessage("In epanelfragment with currentSectionChanges starting1");

    	// The pending flag is cleared first, since this call is itself the update.
    	set_needsentryupdate(false); // because this is the update
    	
    	this.current_section = sobj;
    	
    	if(sobj == null)
    	{
    		EntryManager.logMessage("In epanelfragment with currentSectionChanges with sobj==null");
    	}
    	else
    	{
    		EntryManager.logMessage("In epanelfragment with  sobj==" + sobj.get_displaylabel() + " with tags = " + sobj.get_sectiontagstring());
    	}

    	if(sobj == null)
    	{
    		set_currentsection_guidstr("");
    	}
    	else
    	{
    		set_currentsection_guidstr(sobj.get_guidstring());
    	}
    	
    	// The list is refilled in place, because the entry adapter holds this same list object.
    	emanager.fillEntryListFromSection(this.current_section, entryObjectList_visible);
    	 
    	 forceRefreshView(false);

    	 // The section adapter is attached to a view only in vertical mode.
    	 if(sectionListView != null)
    	 {
    		 sectionAdapter.notifyDataSetChanged();
    	 }
    	
    	EntryManager.logMessage("In epanelfragment with currentSectionChanges ending1");
    	
    	EntryManager.logMessage("In epanelfragment with currentSectionChanges ending2");

    }
  
    public void notifyEmanagerOfScrollPosition(int firstvisibleitem, int visibleitemcount)
    {
    	// Scroll reports that arrive before the adapters exist are ignored.
    	if(is_readyforview() == true)
    	{
    		emanager.notifyAboutSectionScrollPosition(current_section, firstvisibleitem, visibleitemcount);
    	}
    }
    
    public void logd(String cmsg)
    {
    	if(emanager != null)
    	{
        	EntryManager.logMessage(cmsg);	
    	}
    	else
    	{
    		EntryManager.logMessage(cmsg);
    	}
    }
    
    public boolean forceVisibleViewsRefreshDataForEntryObject(EntryObject eobj, View callerview, boolean shouldfastrefresh)
    {
    	if(entryAdapter != null)
    	{
    		return entryAdapter.forceVisibleViewsRefreshDataForEntryObject(entryListView, eobj, callerview, shouldfastrefresh);
    	}
    	
    	// With no adapter yet, true is returned.
    	return true;
    }
    
    public void forceVisibleViewsRefreshDataForAllEntryObjects(boolean shouldfastrefresh)
    {
    	if(entryAdapter != null)
    	{
    		entryAdapter.forceVisibleViewsRefreshDataForAllEntryObjects(entryListView, shouldfastrefresh);
    	}
    }
  
    public EntryObjectArrayAdapter get_arrayAdapter()
    {
    	return entryAdapter;
    }
}
