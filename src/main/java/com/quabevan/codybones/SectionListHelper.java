/*
 * Builds the ordered list of sections shown as tabs, and an index from normalized tag to sections.
 * The list holds either one placeholder section for categories or one section per undeleted
 * category entry. build clears both structures, so buildHashmap must run after it to fill the
 * index from the current list. Lookups by position or guid read the list, while hiding, removal
 * and the selection flag act on its contents.
 */
package com.quabevan.codybones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SectionListHelper {

    ArrayList<SectionObject> sectionObjectList = new ArrayList<SectionObject>();
    HashMap<String, ArrayList<SectionObject>> hashmapSectionObjectListByTag = new HashMap<String, ArrayList<SectionObject>>();

    public void clear() {
        clearSections();
        clearHashmap();
    }

    public void clearSections() {
        sectionObjectList.clear();
    }

    public void clearHashmap() {
        hashmapSectionObjectListByTag.clear();
    }

    public Iterator<SectionObject> getIterator() {
        return sectionObjectList.iterator();
    }

    /**
     * With the placeholder option, the list gets a single auto section whose tag and guid are both
     * the category-holder tag. Otherwise each undeleted category entry adds its representative
     * section in entry order, and hidden entries are skipped unless force_includehidden is set.
     */
    public void build(EntryManagerL p_emanager, boolean useShowAllCategoryTrick, boolean force_includehidden) {
        clear();

        if (useShowAllCategoryTrick) {
            String categorytag = p_emanager.get_sectiontag_categoryholder();
            SectionObject sectobj = new SectionObject(p_emanager);
            sectobj.set_displaylabel(p_emanager.get_rstring(R.string.specialSectionTitleCategoryHolder));
            sectobj.set_sectiontagstring(categorytag);
            sectobj.set_guidstring(categorytag);
            sectobj.set_isAutoSection(true);
            sectionObjectList.add(sectobj);   //the category section holder
        } else {
            //now anything in categorylist
            for (EntryObject entobj : p_emanager.entryObjectList_internal) {
                if (entobj.get_iscategoryobject() && !entobj.get_isdeleted()) {
                    if (force_includehidden || !entobj.get_ishidden()) {
                        EntryObject_Category categoryobject_runner = (EntryObject_Category) entobj;
                        SectionObject sectionrepresentative = categoryobject_runner.makeSectionObjectRepresentative(p_emanager);
                        sectionObjectList.add(sectionrepresentative);
                    }
                }
            }
        }
    }

    /**
     * A section whose tag string lists several tags is added under each one. Tags are trimmed and
     * normalized before they become keys, so lookups should pass normalized tags.
     */
    public void buildHashmap() {
        clearHashmap();

        //
        //now add items to by tag hashmap
        //
        Iterator<SectionObject> iter = getIterator();
        while (iter.hasNext()) {
            SectionObject sectobj = iter.next();

            for(String currenttag : CbUtils.buildTagStringListFromString(sectobj.get_sectiontagstring())) {
                currenttag = EntryManager.normalizeTagstring(currenttag.trim());
                ArrayList<SectionObject> templist = findHashmapSectionObjectListByTag(currenttag);
                if (templist == null) {
                    templist = new ArrayList<SectionObject>();
                    templist.add(sectobj);
                    hashmapSectionObjectListByTag.put(currenttag, templist);
                } else {
                    templist.add(sectobj);
                }
            }
        }
    }

    /**
     * Returns the stored list itself, so changes to it change the index; returns null for an
     * unknown tag.
     */
    public ArrayList<SectionObject> findHashmapSectionObjectListByTag(String p_tag) {
        HashMap<String, ArrayList<SectionObject>> hash = hashmapSectionObjectListByTag;    //some debugging help.
        if (hashmapSectionObjectListByTag.containsKey(p_tag)) {
            return hashmapSectionObjectListByTag.get(p_tag);
        }
        return null;
    }


    //--------------------------------------------------------------------------

    //for external users

    public int get_SectionCount() {
        return sectionObjectList.size();
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<SectionObject> get_SectionList() {
        return sectionObjectList;
    }

    public String get_SectionTabLabel(int p_sectionindex) {
        // Only the upper bound is checked; a negative index reaches ArrayList.get, which throws
        // IndexOutOfBoundsException.
        if (p_sectionindex >= get_SectionCount()) {    //shouldn't get here
            return "ERROR:SectionTabLabelOutOfRange:#" + Integer.toString(p_sectionindex);
        } else {
            return sectionObjectList.get(p_sectionindex).generateTabLabel();
        }
    }

    public String get_SectionGuidstring(int p_sectionindex) {
        if (p_sectionindex >= get_SectionCount()) {    //shouldn't get here
            return "ERROR:SectionTabTagOutOfRange:#" + Integer.toString(p_sectionindex);
        } else {
            return sectionObjectList.get(p_sectionindex).get_guidstring();
        }
    }

    public SectionObject findSectionObjectByGuidstring(String p_guidstring) {
        int index = findSectionIndexByGuidstring(p_guidstring);
        if (index == -1)
            return null;
        else
            return sectionObjectList.get(index);
    }

    /**
     * Linear scan that returns the position of the first section whose guid matches, or -1 when
     * none does.
     */
    public synchronized int findSectionIndexByGuidstring(String p_guidstring) {
        int section_counter = 0;
        Iterator<SectionObject> iter = getIterator();
        while (iter.hasNext()) {
            SectionObject sectobj = iter.next();
            if (sectobj.get_guidstring().equals(p_guidstring)) {
                return section_counter;
            }
            ++section_counter;
        }
        return -1;
    }

    SectionObject getFirstElementOrNull() {
        SectionObject sobj = null;
        if (sectionObjectList.size() > 0) {
            sobj = sectionObjectList.get(0);
        }
        return sobj;
    }

    public void hideAllEmptySections(EntryManagerL p_emanager) {
        // A shallow copy is iterated, so changes to sectionObjectList during the loop do not
        // disturb the iteration.
        ArrayList<SectionObject> alist = (ArrayList<SectionObject>) sectionObjectList.clone();
        Iterator<SectionObject> iter = alist.iterator();
        while (iter.hasNext()) {
            SectionObject sectobj = iter.next();
            p_emanager.hideSectionIfNoEntries(sectobj);
        }
    }


    public void removeSectionObject(SectionObject p_sectionobject) {
        // Removes the first element equal to the argument; nothing changes if it is absent.
        sectionObjectList.remove(p_sectionobject);
    }

    public void clearAllSectionContainments() {
        for (SectionObject sectobj : sectionObjectList) {
            sectobj.clearSectionContainments();
        }
    }

    /**
     * Compares by identity, so passing null or a section not in the list clears every flag.
     */
    public void setSectionFlagClearOthers(SectionObject p_sectobj_activated) {
        for (SectionObject sectobj_current : sectionObjectList) {
            boolean b_isselected = false;
            if (sectobj_current == p_sectobj_activated)
                b_isselected = true;
            sectobj_current.set_is_selected(b_isselected);
        }
    }

}
