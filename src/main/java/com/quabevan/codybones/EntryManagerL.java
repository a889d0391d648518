/*
 * Keeps the manager's entries in one master list, with a guid hash map beside it, and builds the
 * sections (tabs) that the page shows from the entries' tags. Entry classes are registered by
 * template in init, and each template's index becomes its view type id. Saving writes every entry,
 * tombstones included, into one JSON array. Loading either appends the entries or merges them by
 * guid and timestamps, then re-arms the timers. nonVisibleRebuildAfterChanges runs the pre-build
 * hooks, creates any missing categories, builds the sections, fills and sorts them, and settles
 * the current section; every load, edit, delete and preference change ends in it. Editing is a
 * two-step flow: editEntryObject or addNewEntryObjectOfTypeFromMenu stores lastEditEntryObject and
 * opens the dialog, and doneObjectEditSave applies the edits and releases that object.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

// The "list" layer of the manager: holds the entry objects, turns categories into sections (tabs),
// sorts them, and runs the edit, delete and drag-drop flows.
public abstract class EntryManagerL extends EntryManager
{

    // special section tags (lowercase, single token: they are compared with normalized tags)
    static final String DEF_SectionTag_All = "__all__";
    /**
     * Holds the live entries that have no explicit tag of their own; that check uses
     * calc_EntryTagList.
     */
    static final String DEF_SectionTag_Untagged = "__untagged__";
    /**
     * Its category is created with a predictable guid, so get_specialsectionguid_reminders returns
     * the same guid in the app, widget and alarm processes.
     */
    static final String DEF_SectionTag_Reminders = "__reminders__";
    /**
     * Listed in isSpecialSectionTag so that this tag is neither offered in the tag pop-up nor
     * given an auto category, but ensureSpecialAndTagCategoriesExist never creates a category for
     * it.
     */
    static final String DEF_SectionTag_CategoryHolder = "__categories__";

    // -------------------------------------------

    EntryObjectListA entryObjectList_internal = new EntryObjectListA(); // master ordered list (the "user" order and the tab order)
    /**
     * Mirrors entryObjectList_internal by guid; addEntryObjectToInternalList keeps the two in
     * step, and rebuildHashmapEntryObjectByGuid re-derives the map after loads and rebuilds; when
     * two entries share a guid, the one later in the list wins.
     */
    HashMap<String, EntryObject> hashmapEntryObjectByGuid = new HashMap<String, EntryObject>();

    /**
     * The sections are rebuilt in place by build, so views that hold get_visibleSectionList see
     * the new contents without fetching the list again.
     */
    SectionListHelper sectionlisthelper = new SectionListHelper(); // its section list instance is kept for the manager's lifetime

    /**
     * Guid of the section being shown; "" only when no section exists at all (see
     * fixupCurrentSectionGuidstring).
     */
    String currentSectionGuidstring = "";
    /**
     * Consumed by the next nonVisibleRebuildAfterChanges: used only if such a section then exists,
     * and cleared either way.
     */
    String pendingSectionGuidstring = "";
    /**
     * Fallback for the current section when the current guid no longer matches any section.
     */
    String favoriteSectionGuidstring = "";

    /**
     * These three are set to null before every section build and set again only through the public
     * setters; while one is null, the build puts no entries into that special section.
     */
    SectionObject specialsectionobject_all = null;
    SectionObject specialsectionobject_untagged = null;
    SectionObject specialsectionobject_reminders = null;

    /**
     * The entry open in the edit dialog, and its row view (null for a new entry); both are cleared
     * by release_lastEditEntryObject.
     */
    EntryObject lastEditEntryObject = null;
    View lastEditEntryView = null;

    /**
     * The first visible row per section guid; it is kept only in memory, so it is lost when the
     * process ends.
     */
    HashMap<String, Integer> sectionScrollPositions = new HashMap<String, Integer>();

    ArrayList<EntryObject> entryTypeTemplates = new ArrayList<EntryObject>(); // one template per registered class; its index is the view type id
    /**
     * Type ids in the order they were added, without duplicates; the first one is what the
     * widget's "add" action creates.
     */
    ArrayList<String> menuCreatableTypeIds = new ArrayList<String>();

    // -------------------------------------------
    // init and type registry

    @Override
    public void init(Bundle savedInstanceState, String _label, CodyBonesActivity _parent_activity, Class _alarmReceiverClass, Context _context, String _manager_basename, boolean _is_mainapp_vs_widget)
    {
        // Runs first, so the context, timer manager and preferences that the entry constructors
        // use exist before any template is built.
        super.init(savedInstanceState, _label, _parent_activity, _alarmReceiverClass, _context, _manager_basename, _is_mainapp_vs_widget);

        // entry constructors need the context, timer manager and preferences, so the types are registered only now
        addEntryType(new EntryObject_LastTime(this));
        addEntryType(new EntryObject_LastStreak(this));
        addEntryType(new EntryObject_Category(this));
        addEntryType(new EntryObject_CategoryHeader(this));
        addEntryType(new EntryObject_Checkbox(this));
        addEntryType(new EntryObject_CheckboxLeft(this));
        addEntryType(new EntryObject_Dropdown(this));
        addEntryType(new EntryObject_RadioGroup(this));
        addEntryType(new EntryObject_UpDown(this));
        addEntryType(new EntryObject_PointScorer(this));
        addEntryType(new EntryObject_ProgressBar(this));
        addEntryType(new EntryObject_ProgressBarOfLife(this));
        addEntryType(new EntryObject_Memo(this));
        addEntryType(new EntryObject_Clock(this));
        addEntryType(new EntryObject_SimpleText(this));
        addEntryType(new EntryObject_SimpleTextSaver(this));
        addEntryType(new EntryObject_SectionStarter(this));
    }

    // registers a class by a template instance; the template's index is its view type id
    public void addEntryType(EntryObject template)
    {
        entryTypeTemplates.add(template);
        // The id is the list size after the add, minus one, so the 17 registrations in init get
        // ids 0 to 16 in call order; reordering those calls changes every view type id.
        template.set_class_uniqueviewid(entryTypeTemplates.size() - 1);
    }

    /**
     * Linear scan of the templates; the first one whose class id matches makes the new object, and
     * an unknown id gives null, which the callers check.
     */
    public EntryObject createEntryObjectFromClassIdAndClassVersion(String classid, Integer versionid)
    {
        // all classes are version 1 so far, so the version is not checked
        for (EntryObject tmpl : entryTypeTemplates)
        {
            if (tmpl.get_class_uniqueidstr().equals(classid))
            {
                return tmpl.makeNewEntryObject(this);
            }
        }
        return null;
    }

    public int getViewTypeCount_etype()
    {
        // One view type per registered template, so this always matches the highest id plus one.
        return entryTypeTemplates.size();
    }

    public void addEntryTypeToMenuCreatableListByTypeIdStr(String typeidstr)
    {
        if (!menuCreatableTypeIds.contains(typeidstr))
        {
            menuCreatableTypeIds.add(typeidstr);
        }
    }

    public ArrayList<String> get_menuCreatableEntryTypeList() { return menuCreatableTypeIds; }

    public CodyBonesPreferenceHelperL get_prefhelperl() { return (CodyBonesPreferenceHelperL) get_prefhelper(); }


    // -------------------------------------------
    // entry lookup

    public EntryObject findEntryObjectByGuidstring(String guid)
    {
        // A null or empty guid finds nothing; otherwise the master list is scanned, deleted
        // entries included, so unlike the map this never goes stale.
        if ((guid == null) || guid.equals("")) { return null; }

        for (EntryObject e : entryObjectList_internal)
        {
            if (guid.equals(e.get_guidstring()))
            {
                return e;
            }
        }
        return null;
    }

    public EntryObject findHashmapEntryObjectByGuid(String guid)
    {
        // Constant-time lookup, but only as current as the map; entries added without
        // addEntryObjectToInternalList are found only after a rebuild.
        return hashmapEntryObjectByGuid.get(guid);
    }

    void rebuildHashmapEntryObjectByGuid()
    {
        // Cleared first so guids of removed entries do not linger; duplicates resolve to the last
        // entry in list order.
        hashmapEntryObjectByGuid.clear();
        for (EntryObject e : entryObjectList_internal)
        {
            hashmapEntryObjectByGuid.put(e.get_guidstring(), e);
        }
    }

    void addEntryObjectToInternalList(EntryObject e, boolean atfront)
    {
        // Front insertion is used for the "all" category, so it leads the master order and with it
        // the tab order.
        if (atfront) { entryObjectList_internal.add(0, e); }
        else { entryObjectList_internal.add(e); }
        hashmapEntryObjectByGuid.put(e.get_guidstring(), e);
    }


    // -------------------------------------------
    // save / load

    @Override
    public boolean saveDataToStream_syncd_Other(OutputStream outputStream, final Gson gson, JsonObject topobj) throws Exception
    {
        // the entries (categories included, deleted ones kept for sync) go in one array
        Serializer_EntryObject serializer = new Serializer_EntryObject(this);
        // Serialized one by one through Serializer_EntryObject, so deleted entries stay in the
        // file as tombstones that other devices can merge.
        JsonArray jarr = new JsonArray();
        for (EntryObject e : entryObjectList_internal)
        {
            jarr.add(serializer.serialize(e, EntryObject.class, null));
        }
        // Stored under the same resource-named key that loadDataFromStream_syncd_Other reads back.
        topobj.add(get_rstring(R.string.serializeVarName_entryObjectList), jarr);

        return true;
    }

    @Override
    public void clearInternalDataBeforeLoad()
    {
        // Timers are dropped while the objects can still be reached; once the list is cleared,
        // their timers could no longer be found by owner.
        for (EntryObject e : entryObjectList_internal)
        {
            get_timermanager().removeAllOwnedByEntryObject(e);
        }
        entryObjectList_internal.clear();
        hashmapEntryObjectByGuid.clear();

        // Sections hold references to entries, so they are emptied along with the list.
        sectionlisthelper.clear();

        // Called after the list is cleared, so an entry being edited is no longer in the map, and
        // its timers are removed as well.
        release_lastEditEntryObject();
    }

    @Override
    public boolean loadDataFromStream_syncd_Other(InputStream inputStream, boolean isForImport, boolean updateonly, EmImportResultSummary import_summary, int codyBonesFileVersion, JsonObject topobj) throws Exception
    {
        // the load side never registers a gson adapter, so the entries are deserialized by hand
        JsonArray jarr = topobj.getAsJsonArray(get_rstring(R.string.serializeVarName_entryObjectList));

        // A full (non-update) import wipes the host data first, so every incoming entry then
        // misses the map and counts as added.
        if (isForImport && !updateonly)
        {
            // not retaining the host content: the import replaces it
            clearInternalDataBeforeLoad();
        }

        Serializer_EntryObject serializer = new Serializer_EntryObject(this);
        boolean importchanged = false;

        // Each element is turned back into an entry by hand; a null result is skipped, so one
        // unknown class does not stop the load.
        for (JsonElement el : jarr)
        {
            EntryObject n = serializer.deserializeFromElement(el);
            if (n == null) { continue; } // unknown classid, already logged

            // A plain load appends in file order; a guid already in the map is changed first, so
            // the map never overwrites an earlier entry.
            if (!isForImport)
            {
                if (hashmapEntryObjectByGuid.containsKey(n.get_guidstring()))
                {
                    n.correctDuplicatedGuid();
                }
                addEntryObjectToInternalList(n, false);
                continue;
            }

            // import: merge by guid and modification times
            EntryObject o = findHashmapEntryObjectByGuid(n.get_guidstring());
            if (o == null)
            {
                addEntryObjectToInternalList(n, false);
                if ((import_summary != null) && !n.get_isdeleted()) { import_summary.inc_added(); }
                importchanged = true;
                continue;
            }

            // Structure merge only when the incoming structure is strictly newer; for example, a
            // host entry at 100 that is live and an incoming one at 200 that is deleted counts one
            // deletion and loses its timers, while equal timestamps change nothing.
            if (n.get_timestamp_modified_structure() > o.get_timestamp_modified_structure())
            {
                boolean wasdeleted = o.get_isdeleted();
                o.copymerge_structure(n);
                if (import_summary != null)
                {
                    if (!wasdeleted && o.get_isdeleted()) { import_summary.inc_deleted(); }
                    else if (wasdeleted && !o.get_isdeleted()) { import_summary.inc_undeleted(); }
                    else { import_summary.inc_updated_structure(); }
                }
                if (o.get_isdeleted()) { get_timermanager().removeAllOwnedByEntryObject(o); }
                importchanged = true;
            }

            // Data is compared independently of structure, so one incoming entry can count as both
            // an updated structure and an updated state.
            if (n.get_timestamp_modified_data() > o.get_timestamp_modified_data())
            {
                o.copymerge_data(n);
                if (import_summary != null) { import_summary.inc_updated_state(); }
                importchanged = true;
            }
        }

        // the auto flag of the special categories is not stored
        reflagSpecialCategoriesAsAuto();
        // Brings the map in step with the final list, whatever the appends and merges above did.
        rebuildHashmapEntryObjectByGuid();

        // (re)arm the timers, so reminders also work in the widget and alarm contexts
        updateTimers_Generic_ForAllEntryObjects();

        if (importchanged)
        {
            // Only an import that changed something marks the data dirty; a plain load never does.
            set_dirty_all("loadDataFromStream_syncd_Other import", true);
        }

        return true;
    }

    void reflagSpecialCategoriesAsAuto()
    {
        for (EntryObject e : entryObjectList_internal)
        {
            // The explicit tag is trimmed and normalized before it is compared with the special
            // tags, so spacing or case in the stored tag still matches.
            if (e.get_iscategoryobject() && isSpecialSectionTag(normalizeTagstring(e.get_tagstring_explicit().trim())))
            {
                ((EntryObject_Category) e).set_isAutoCategory(true);
            }
        }
    }

    @Override
    public void clearData()
    {
        // Base data is cleared first; the rebuild then recreates the special categories in the now
        // empty list.
        super.clearData();
        clearInternalDataBeforeLoad();
        rebuildEntriesAndNotifyChangedPages("clearData");
    }

    @Override
    public void saveInstanceState_Persistant()
    {
        get_prefhelperl().saveToPreferences_CurrentSectionInfo(this);
    }

    @Override
    public void loadInstanceState_Persistant()
    {
        // runs after each load without a bundle (cold start, widget, alarm): the sections are built here
        get_prefhelperl().loadFromPreferences_CurrentSectionInfo(this);
        // Sections do not exist until this rebuild, which also applies the saved section info that
        // was just loaded.
        rebuildEntriesAndNotifyChangedPages("loadInstanceState");
    }

    @Override
    public void onSaveInstanceState_Other(Bundle outState)
    {
        outState.putString(get_rstring(R.string.serializeVarName_currentSectionGuidstring), get_currentSectionGuidstring());
    }

    @Override
    public void onRestoreInstanceState_Other(Bundle savedInstanceState)
    {
        get_prefhelperl().loadFromPreferences_CurrentSectionInfo(this);
        // The bundle's section wins over the preferences, but only through the pending slot, which
        // the rebuild that follows applies if that section exists.
        set_pendingSectionGuidstring(savedInstanceState.getString(get_rstring(R.string.serializeVarName_currentSectionGuidstring), ""));
        rebuildEntriesAndNotifyChangedPages("onRestoreInstanceState");
    }

    // the section list style is read only when the page is set up: a change rebuilds it
    @Override
    public int cachePreferencesInnerLoad()
    {
        // The style is compared before and after the base reload; for example, going from tabbar
        // to sidebar turns any response into a major rebuild, since the page reads the style only
        // while it is set up.
        String oldstyle = calc_sectionStyle();
        int ret = super.cachePreferencesInnerLoad();
        if (!oldstyle.equals(calc_sectionStyle()))
            ret = DEF_ChangeCheckResponse_MajorRebuild;
        return ret;
    }

    @Override
    int updateStuffAfterPreferencesUpdateCheckNeedsRebuild()
    {
        // Takes the largest response of the base class and of every live entry, so one entry that
        // needs a rebuild is enough to force one.
        int ret = super.updateStuffAfterPreferencesUpdateCheckNeedsRebuild();
        for (EntryObject e : entryObjectList_internal)
        {
            if (!e.get_isdeleted())
            {
                ret = Math.max(ret, e.changeCheck_AfterPreferencesUpdateCheckNeedsRebuild());
            }
        }
        return ret;
    }

    @Override
    public int changeCheck_RefreshForNonTimerChanges_syncd()
    {
        int ret = DEF_ChangeCheckResponse_NoChange;
        for (EntryObject e : entryObjectList_internal)
        {
            if (!e.get_isdeleted())
            {
                ret = Math.max(ret, e.changeCheck_RefreshForNonTimerChanges());
            }
        }
        return ret;
    }

    @Override
    public void queueRebuildRefresh()
    {
        if (has_activity())
        {
            // With an activity, the rebuild touches views and so runs on the UI thread; in widget
            // and alarm contexts it runs on the caller's thread.
            get_activity().runOnUiThread(new Runnable() { public void run() { rebuildEntriesAndNotifyChangedPages("queueRebuildRefresh"); } });
        }
        else
        {
            rebuildEntriesAndNotifyChangedPages("queueRebuildRefresh");
        }
    }


    // -------------------------------------------
    // start intents (widget row tap, widget "add", notification tap)

    @Override
    void processOnCreateIntentExtras(Intent incomingIntent, boolean isRotated)
    {
        // the actions are one-shot, so a rotation does not repeat them
        if (isRotated) { return; }
        // No extras means a plain launch, so there is nothing to do.
        Bundle extras = incomingIntent.getExtras();
        if (extras == null) { return; }

        // Each extra defaults to "", so a missing one falls through to no action.
        String action = extras.getString(get_rstring(R.string.bundleVarname_cbAction), "");
        String onstartaction = extras.getString(get_rstring(R.string.bundleVarname_cbOnStartAction), "");
        String sectionguid = extras.getString(get_rstring(R.string.bundleVarname_cbGotoSectionGuid), "");

        logMessage("In processOnCreateIntentExtras with action = " + action + " onstartaction = " + onstartaction + " section = " + sectionguid);

        if (action.equals("add"))
        {
            if (!get_menuCreatableEntryTypeList().isEmpty())
            {
                // The widget's add button creates the first menu-creatable type, and does nothing
                // if none are registered.
                addNewEntryObjectOfTypeFromMenu(get_menuCreatableEntryTypeList().get(0));
            }
        }
        else if (action.equals("goto"))
        {
            gotoSectionIfExists(sectionguid);

            // The popup runs only for an entry that still exists; a stale guid from the widget is
            // ignored.
            if (extras.getBoolean(get_rstring(R.string.widgetExtraVarname_wantsRemoteViewPopup), false))
            {
                EntryObject eobj = findEntryObjectByGuidstring(extras.getString(get_rstring(R.string.bundleVarname_cbGotoEntryGuid), ""));
                if (eobj != null)
                {
                    eobj.do_remoteViewPopupOnClick();
                }
            }
        }
        else if (action.equals("") && onstartaction.equals(get_rstring(R.string.bundleVarval_cbOnStartAction_GotoSection)))
        {
            // A bare launch can still jump to a section, but only if the on-start action names
            // section navigation.
            gotoSectionIfExists(sectionguid);
        }
    }

    void gotoSectionIfExists(String guid)
    {
        // An unknown or stale guid leaves the current section unchanged.
        if (findSectionObjectByGuidstring(guid) == null) { return; }

        set_currentSectionGuidstring(guid);

        // from onNewIntent the page views exist already and must follow
        if (get_pagefragment() instanceof EPageFragmentL)
        {
            ((EPageFragmentL) get_pagefragment()).doRestoreRememberedSectionByGuidstring(guid);
        }
    }


    // -------------------------------------------
    // sections and tabs

    public String get_currentSectionGuidstring() { return currentSectionGuidstring; }
    public void set_currentSectionGuidstring(String guid) { currentSectionGuidstring = guid; }

    public String get_favoriteSectionGuidstring() { return favoriteSectionGuidstring; }
    public void set_favoriteSectionGuidstring(String guid) { favoriteSectionGuidstring = guid; }

    // applied on the next section build
    public void set_pendingSectionGuidstring(String guid) { pendingSectionGuidstring = guid; }

    public SectionObject findSectionObjectByGuidstring(String guid)
    {
        return sectionlisthelper.findSectionObjectByGuidstring(guid);
    }

    public SectionObject find_currentSectionObject()
    {
        return findSectionObjectByGuidstring(currentSectionGuidstring);
    }

    public void fixupCurrentSectionGuidstring()
    {
        // Fallback order: the current section, then the favorite, then the first section, then ""
        // when there are no sections.
        if (findSectionObjectByGuidstring(currentSectionGuidstring) != null) { return; }

        if (findSectionObjectByGuidstring(favoriteSectionGuidstring) != null)
        {
            currentSectionGuidstring = favoriteSectionGuidstring;
            return;
        }

        SectionObject first = sectionlisthelper.getFirstElementOrNull();
        currentSectionGuidstring = (first == null) ? "" : first.get_guidstring();
    }

    public String setFixReturnCurrentSectionGuidstr(String guid)
    {
        // For example, a deleted section's guid comes back as the favorite's guid, or as the first
        // section's guid.
        set_currentSectionGuidstring(guid);
        fixupCurrentSectionGuidstring();
        return get_currentSectionGuidstring();
    }

    public int findSectionPageNumberByGuidstring(String guid)
    {
        // The section's index in the helper's list, which is also its pager page number.
        return sectionlisthelper.findSectionIndexByGuidstring(guid);
    }

    public ArrayList<SectionObject> get_visibleSectionList() { return sectionlisthelper.get_SectionList(); }
    public int get_visibleSectionCount() { return sectionlisthelper.get_SectionCount(); }
    public String get_visibleSectionTabLabel(int pos) { return sectionlisthelper.get_SectionTabLabel(pos); }
    public String get_visibleSectionGuidstring(int pos) { return sectionlisthelper.get_SectionGuidstring(pos); }

    // "tabbar" (a pager with one panel per section) or "sidebar" (one panel with a vertical section list)
    public String calc_sectionStyle()
    {
        return get_prefhelperl().get_option_sectionlist_style();
    }

    public boolean get_flag_hidesectionlist()
    {
        // With zero or one section there is nothing to switch between, so the list is hidden.
        return (get_visibleSectionCount() <= 1);
    }

    public void setSectionFlagClearOthers(SectionObject sobj)
    {
        sectionlisthelper.setSectionFlagClearOthers(sobj);
    }

    public View getViewFromSection(SectionObject sobj, Context context, View convertView, ViewGroup parent)
    {
        // A recycled view is refilled rather than rebuilt; only a missing one gets a new layout.
        View v = (convertView != null) ? convertView : sobj.buildLayoutView(context);
        sobj.FillViewWithData(v);
        return v;
    }

    public void fillEntryListFromSection(SectionObject sobj, EntryObjectListA targetlist)
    {
        // Cleared even when sobj is null, so a missing section shows as an empty list.
        targetlist.clear();
        if (sobj != null)
        {
            targetlist.addAll(sobj.get_containedentrycache());
        }
    }

    public SectionObject findTrueSectionContainingEntryObject(SectionObject cursection, EntryObject eobj, int position)
    {
        if (cursection == null) { return null; }

        // Asks the shown section which section really holds the row (the All section lists entries
        // of other sections); if that guid matches no section, the shown one is returned.
        SectionObject truesection = findSectionObjectByGuidstring(cursection.findTrueSectionGuidstrContainingEntryObject(eobj, position));
        return (truesection != null) ? truesection : cursection;
    }

    public void notifyAboutSectionScrollPosition(SectionObject sobj, int firstvisibleitem, int visibleitemcount)
    {
        if (sobj != null)
        {
            // Only the first visible row is stored; the visible count is not used.
            sectionScrollPositions.put(sobj.get_guidstring(), firstvisibleitem);
        }
    }

    public void restoreScrollPositionOfListviewForSectionTag(ListView lv, String guid)
    {
        Integer pos = sectionScrollPositions.get(guid);
        // Checked against the current row count, so a list that shrank is never scrolled past its
        // end.
        if ((pos != null) && (pos < lv.getCount()))
        {
            lv.setSelection(pos);
        }
    }

    public void rebuildEntriesAndNotifyChangedPages(String reason)
    {
        logMessage("In rebuildEntriesAndNotifyChangedPages from " + reason);

        // The data side is rebuilt before the pager is notified, so cached pages read the new
        // sections.
        nonVisibleRebuildAfterChanges();

        // a pager must be told at once, since the section count may have changed
        if (get_pagefragment() instanceof EPageFragmentL)
        {
            ((EPageFragmentL) get_pagefragment()).notifyCachedPagesMayHaveChanged();
        }

        // Any change that needed a rebuild is also a candidate for saving.
        considerAutoSaveData(false);
    }

    // rebuilds the categories and sections without touching any view
    public void nonVisibleRebuildAfterChanges()
    {
        // Holds the save/load lock, so a rebuild never walks the lists while a load on another
        // thread is replacing them.
        synchronized (get_saveloadSynchronizationObject())
        {
            // The class-wide hook runs once per template before the per-entry hooks of the live
            // entries.
            for (EntryObject tmpl : entryTypeTemplates)
            {
                tmpl.notifyEntryObjectClassTypeObjectAboutOnPreBuildSections();
            }
            for (EntryObject e : entryObjectList_internal)
            {
                if (!e.get_isdeleted()) { e.OnPreBuildSections(); }
            }

            // Categories are created before the map rebuild and the section build, so new auto
            // categories are in both.
            ensureSpecialAndTagCategoriesExist();
            rebuildHashmapEntryObjectByGuid();

            boolean showhidden = get_prefhelperl().get_option_enable_show_hidden();

            // Reset so that a special section left over from the last build is never filled; only
            // those registered again during this build receive entries.
            specialsectionobject_all = null;
            specialsectionobject_untagged = null;
            specialsectionobject_reminders = null;
            sectionlisthelper.build(this, get_incategorymode(), showhidden);
            sectionlisthelper.buildHashmap();

            // Deleted entries, categories, and hidden entries (unless shown) go into no section.
            for (EntryObject e : entryObjectList_internal)
            {
                if (e.get_isdeleted() || e.get_iscategoryobject()) { continue; }
                if (e.get_ishidden() && !showhidden) { continue; }

                // Tag sections use the combined tags, while Untagged below tests only the explicit
                // tags; an entry with explicit tags work and home goes into both of those sections
                // and into All, but not into Untagged.
                for (String tag : CbUtils.buildTagStringListFromString(e.get_tagstring_combined()))
                {
                    ArrayList<SectionObject> tagsections = sectionlisthelper.findHashmapSectionObjectListByTag(normalizeTagstring(tag));
                    if (tagsections != null)
                    {
                        for (SectionObject sobj : tagsections)
                        {
                            sobj.add_ContainedEntryObject(e, true, true, false);
                        }
                    }
                }

                if (specialsectionobject_all != null)
                {
                    specialsectionobject_all.add_ContainedEntryObject(e, true, true, false);
                }
                if ((specialsectionobject_untagged != null) && calc_EntryTagList(e).isEmpty())
                {
                    specialsectionobject_untagged.add_ContainedEntryObject(e, true, true, false);
                }
            }

            for (SectionObject sobj : sectionlisthelper.get_SectionList())
            {
                // Every section is sorted by the same global sort mode.
                sobj.doSort(get_prefhelperl().get_option_sortmode());
            }

            // before the headers go in, since a header makes a section non-empty
            if (get_prefhelperl().get_option_hide_empty_sections())
            {
                sectionlisthelper.hideAllEmptySections(this);
            }

            for (SectionObject sobj : sectionlisthelper.get_SectionList())
            {
                // Headers go in after sorting, so the sort never moves them.
                sobj.add_infotextheader();
            }

            // Applied only if that section was built; it is cleared either way, so a stale request
            // cannot resurface on a later build.
            if (!pendingSectionGuidstring.equals(""))
            {
                if (findSectionObjectByGuidstring(pendingSectionGuidstring) != null)
                {
                    currentSectionGuidstring = pendingSectionGuidstring;
                }
                pendingSectionGuidstring = "";
            }
            fixupCurrentSectionGuidstring();
            // Marks the current section and clears the mark on all others; a null section is
            // passed on when no sections exist.
            setSectionFlagClearOthers(find_currentSectionObject());
        }
    }

    public void hideSectionIfNoEntries(SectionObject sobj)
    {
        // Removes it from the helper's list only; the category entry itself stays.
        if (sobj.is_empty())
        {
            sectionlisthelper.removeSectionObject(sobj);
        }
    }


    // -------------------------------------------
    // categories and special sections

    public String get_sectiontag_all() { return DEF_SectionTag_All; }
    public String get_sectiontag_untagged() { return DEF_SectionTag_Untagged; }
    public String get_sectiontag_reminders() { return DEF_SectionTag_Reminders; }
    public String get_sectiontag_categoryholder() { return DEF_SectionTag_CategoryHolder; }

    public void set_specialsectionobject_all(SectionObject sobj) { specialsectionobject_all = sobj; }
    public void set_specialsectionobject_untagged(SectionObject sobj) { specialsectionobject_untagged = sobj; }
    public void set_specialsectionobject_reminders(SectionObject sobj) { specialsectionobject_reminders = sobj; }

    // the reminders category's guid (= its section's guid); predictable, so it is the same in every process
    public String get_specialsectionguid_reminders()
    {
        // "" when no live reminders category exists, which only happens before the first section
        // build.
        EntryObject_Category cat = findLiveCategoryByTag(DEF_SectionTag_Reminders);
        return (cat == null) ? "" : cat.get_guidstring();
    }

    // category mode (one section that lists the categories) is never entered: nothing offers it
    public boolean get_incategorymode() { return false; }

    boolean isSpecialSectionTag(String normtag)
    {
        // The tags must already be normalized, since this is an exact string comparison.
        return normtag.equals(DEF_SectionTag_All) || normtag.equals(DEF_SectionTag_Untagged)
                || normtag.equals(DEF_SectionTag_Reminders) || normtag.equals(DEF_SectionTag_CategoryHolder);
    }

    // the normalized, non-empty explicit tags of an entry
    List<String> calc_EntryTagList(EntryObject e)
    {
        // Normalized and de-duplicated, keeping the first occurrence's order.
        ArrayList<String> ret = new ArrayList<String>();
        for (String tag : CbUtils.buildTagStringListFromString(e.get_tagstring_explicit()))
        {
            tag = normalizeTagstring(tag);
            if (!ret.contains(tag))
            {
                ret.add(tag);
            }
        }
        return ret;
    }

    EntryObject_Category findLiveCategoryByTag(String normtag)
    {
        for (EntryObject e : entryObjectList_internal)
        {
            // Returns the first live category in master-list order that carries the tag; deleted
            // categories are ignored, so a deleted special category gets recreated.
            if (e.get_iscategoryobject() && !e.get_isdeleted() && calc_EntryTagList(e).contains(normtag))
            {
                return (EntryObject_Category) e;
            }
        }
        return null;
    }

    EntryObject_Category makeAutoCategory(String label, String normtag, boolean atfront)
    {
        EntryObject_Category cat = new EntryObject_Category(this);
        cat.set_displaylabel(label);
        cat.set_tagstring_explicit(normtag);
        cat.set_isAutoCategory(true);
        // Called before the add, so the category has its guid when the map stores it.
        cat.manualNewSetTimestampsAndGuid_TryNonrandom(this); // predictable guid, also sets the dirty flags
        addEntryObjectToInternalList(cat, atfront);
        logMessage("Created auto category " + label + " with tag " + normtag);
        return cat;
    }

    // the special categories always exist, and every tag in use gets a category
    void ensureSpecialAndTagCategoriesExist()
    {
        // All goes to the front of the master order; Untagged and Reminders are appended.
        if (findLiveCategoryByTag(DEF_SectionTag_All) == null)
        {
            makeAutoCategory(get_rstring(R.string.specialSectionTitleAll), DEF_SectionTag_All, true);
        }
        if (findLiveCategoryByTag(DEF_SectionTag_Untagged) == null)
        {
            makeAutoCategory(get_rstring(R.string.specialSectionTitleUntagged), DEF_SectionTag_Untagged, false);
        }
        if (findLiveCategoryByTag(DEF_SectionTag_Reminders) == null)
        {
            makeAutoCategory(get_rstring(R.string.specialSectionTitleReminders), DEF_SectionTag_Reminders, false);
        }

        // Category tags include the special ones, so a special category is never duplicated as an
        // ordinary tag category.
        ArrayList<String> categorytags = new ArrayList<String>();
        ArrayList<String> usedtags = new ArrayList<String>();
        for (EntryObject e : entryObjectList_internal)
        {
            if (e.get_isdeleted()) { continue; }
            for (String tag : calc_EntryTagList(e))
            {
                if (e.get_iscategoryobject()) { categorytags.add(tag); }
                else if (!isSpecialSectionTag(tag) && !usedtags.contains(tag)) { usedtags.add(tag); }
            }
        }

        // For example, entries tagged gym with no live gym category get a new auto category
        // labelled normalizeLabel("gym"), appended at the end.
        for (String tag : usedtags)
        {
            if (!categorytags.contains(tag))
            {
                makeAutoCategory(normalizeLabel(tag), tag, false);
            }
        }
    }

    public ArrayList<EntryObject_Category> calc_CategoryEntryList(boolean forceIncludeHidden)
    {
        ArrayList<EntryObject_Category> ret = new ArrayList<EntryObject_Category>();
        for (EntryObject e : entryObjectList_internal)
        {
            // Hidden categories are left out unless forced, and deleted ones are always left out.
            if (e.get_iscategoryobject() && !e.get_isdeleted() && (forceIncludeHidden || !e.get_ishidden()))
            {
                ret.add((EntryObject_Category) e);
            }
        }
        return ret;
    }

    public static ArrayList<String> calc_LabelArrayFromCategoryArray_forDropDownChooser(ArrayList<EntryObject_Category> categories)
    {
        ArrayList<String> ret = new ArrayList<String>();
        for (EntryObject_Category c : categories)
        {
            // This list and the value list below are built from the same input in the same order,
            // so label i pairs with guid i.
            ret.add(c.get_displaylabel_forDropDownChooser());
        }
        return ret;
    }

    public static ArrayList<String> calc_ValueArrayFromCategoryArray(ArrayList<EntryObject_Category> categories)
    {
        ArrayList<String> ret = new ArrayList<String>();
        for (EntryObject_Category c : categories)
        {
            ret.add(c.get_guidstring());
        }
        return ret;
    }

    // the tag choices of the tag pop-up; a new list, since the caller adds to it
    public List<String> calc_TagStringList()
    {
        // Tags come only from live categories, so a tag that only entries use appears once its
        // auto category exists; special tags and duplicates are skipped.
        ArrayList<String> ret = new ArrayList<String>();
        for (EntryObject e : entryObjectList_internal)
        {
            if (!e.get_iscategoryobject() || e.get_isdeleted()) { continue; }
            for (String tag : calc_EntryTagList(e))
            {
                if (!isSpecialSectionTag(tag) && !ret.contains(tag))
                {
                    ret.add(tag);
                }
            }
        }
        return ret;
    }


    // -------------------------------------------
    // sorting

    // apps return comparators for their own sort modes
    public Comparator<EntryObject> getCustomSortComparator(String sortMode)
    {
        // null means that the mode has no custom comparator.
        return null;
    }

    // 2 means "both usable, go on comparing"; anything else is the result
    public int prelimComparatorCheck(EntryObject a, EntryObject b)
    {
        // Nulls sort after any object; for example, (null, x) gives 1 and (x, null) gives -1, and
        // the same object gives 0.
        if (a == b) { return 0; }
        if (a == null) { return 1; }
        if (b == null) { return -1; }
        return 2;
    }

    // as above, and objects that are not of cls go after those that are (so the caller can cast)
    public int prelimComparatorCheck(EntryObject a, EntryObject b, Class cls)
    {
        // A decided null case is returned as is; otherwise instances of cls go first, and two
        // objects that are both not of cls count as equal.
        int ret = prelimComparatorCheck(a, b);
        if (ret != 2) { return ret; }

        boolean a_is = cls.isInstance(a);
        boolean b_is = cls.isInstance(b);
        if (a_is && b_is) { return 2; }
        if (a_is) { return -1; }
        if (b_is) { return 1; }
        return 0;
    }

    public static ArrayList<String> build_sortmode_choices(Resources r)
    {
        // Both arrays are read from resources each time, into new mutable lists.
        return new ArrayList<String>(Arrays.asList(r.getStringArray(R.array.option_sortmode_choices)));
    }

    public static ArrayList<String> build_sortmode_choicevalues(Resources r)
    {
        return new ArrayList<String>(Arrays.asList(r.getStringArray(R.array.option_sortmode_choicevalues)));
    }


    // -------------------------------------------
    // editing, deleting, moving

    public EntryObject get_lastEditEntryObject() { return lastEditEntryObject; }
    public View get_lastEditEntryView() { return lastEditEntryView; }

    public void release_lastEditEntryObject()
    {
        // a new object that was never added must not leave timers behind
        if ((lastEditEntryObject != null) && (findHashmapEntryObjectByGuid(lastEditEntryObject.get_guidstring()) != lastEditEntryObject))
        {
            get_timermanager().removeAllOwnedByEntryObject(lastEditEntryObject);
        }
        lastEditEntryObject = null;
        lastEditEntryView = null;
    }

    void showEditDialog(String dialogtitle, boolean isnew, String guid)
    {
        Bundle args = new Bundle();
        args.putString("dialogtitle", dialogtitle);
        args.putBoolean("flag_objectisnew", isnew);
        args.putString("eobjGuidString", guid); // null for a new object

        EditDialogFragment dlg = new EditDialogFragment();
        dlg.setArguments(args);
        // Needs the activity; every caller checks has_activity before coming here.
        dlg.show(get_activity().getFragmentManager(), "editdialog");
    }

    public void editEntryObject(EntryObject eobj, View rootview)
    {
        // Read-only mode or a missing activity silently skips editing.
        if (get_isReadOnly() || !has_activity()) { return; }

        lastEditEntryObject = eobj;
        lastEditEntryView = rootview;
        showEditDialog(get_rstring(R.string.buttonEdit) + " " + eobj.get_class_displayhintlabel(), false, eobj.get_guidstring());
    }

    public void addNewEntryObjectOfTypeFromMenu(String typeidstr)
    {
        if (get_isReadOnly() || !has_activity()) { return; }

        // The version is passed as null, since createEntryObjectFromClassIdAndClassVersion ignores
        // it.
        EntryObject eobj = createEntryObjectFromClassIdAndClassVersion(typeidstr, null);
        if (eobj == null)
        {
            logError("addNewEntryObjectOfTypeFromMenu: unknown entry type " + typeidstr);
            return;
        }

        // a new entry starts in the current section, if that is an ordinary category
        SectionObject cursection = find_currentSectionObject();
        // In a special section the new entry keeps its class's default tags, so it does not get a
        // special tag.
        if ((cursection != null) && !isSpecialSectionTag(normalizeTagstring(cursection.get_sectiontagstring().trim())))
        {
            eobj.set_tagstring_explicit(cursection.get_sectiontagstring());
        }

        lastEditEntryObject = eobj;
        lastEditEntryView = null;
        showEditDialog(get_rstring(R.string.defaultNamePrefixNew) + " " + eobj.get_class_displayhintlabel(), true, null);
    }

    public void doneObjectEditSave(EntryObject eobj, View entryview, View editview, boolean isnew)
    {
        // also sets the edited/structure timestamps, the guid and the dirty flags
        eobj.saveEditsFromView(editview);
        eobj.computeInternalParameters(); // auto modes (ProgressBarOfLife) follow the edited data

        if (eobj.get_displaylabel().trim().equals(""))
        {
            eobj.set_displaylabel(eobj.get_BlankLabelReplacement());
        }

        if (isnew)
        {
            // A new entry enters the master list and the map only here, so an edit dialog that is
            // cancelled never adds it.
            addEntryObjectToInternalList(eobj, false);
        }

        // Timer details are refreshed before the timers are armed, both after the add, so the
        // timers belong to a listed entry.
        eobj.updateTimerDetails();
        eobj.updateTimers_Generic();

        // a full rebuild: the label, tags or hidden flag may have changed
        rebuildEntriesAndNotifyChangedPages("doneObjectEditSave");

        // Comes last: the entry is now in the map, so releasing it keeps its timers.
        release_lastEditEntryObject();
    }

    public void deleteVisibleEntryObjectWithConfirmation(final EntryObject eobj, View entryview)
    {
        if (!has_activity()) { return; }

        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // virtual delete keeps a tombstone for sync
                eobj.virtualDelete();
                get_timermanager().removeAllOwnedByEntryObject(eobj);
                rebuildEntriesAndNotifyChangedPages("delete");
            }
        };

        // The dialog shows the type and the label; the delete happens only on OK.
        confirmThenAct(get_rstring(R.string.buttonDeleteThing) + " " + eobj.get_class_displayhintlabel(),
                String.format(get_rstring(R.string.dialogTextConfirmDeleteEntry), eobj.get_displaylabel()), okClick, null);
    }

    public boolean get_WipeObjectContentsOnVirtualDelete() { return DEF_WipeObjectContentsOnVirtualDelete; }

    public boolean get_shouldHideReviseButtons() { return get_prefhelperl().get_option_hiderevisebutton(); }

    public boolean forceVisibleViewsRefreshDataForEntryObject(EntryObject eobj, View view)
    {
        if (get_pagefragment() instanceof EPageFragmentL)
        {
            return ((EPageFragmentL) get_pagefragment()).forceVisibleViewsRefreshDataForEntryObject(eobj, view);
        }
        return false;
    }

    public void objectChangesMayNeedRebuildOrVisibilityChange(EntryObject eobj, String reason)
    {
        // Every change is a save candidate, but a rebuild happens only when a non-user sort could
        // reorder the rows.
        considerAutoSaveData(false);

        // in a sorted mode the order may depend on the change
        if (get_prefhelperl().get_option_sortmode_isnonuser())
        {
            rebuildEntriesAndNotifyChangedPages(reason);
        }
    }

    // CategoryHeader rows are inserted into sections but are no entries
    public boolean calc_isVirtual(EntryObject eobj)
    {
        // Null is never virtual; besides the entry's own flag, category header and section starter
        // rows count as virtual.
        return (eobj != null) && (eobj.get_isvirtual() || (eobj instanceof EntryObject_CategoryHeader) || (eobj instanceof EntryObject_SectionStarter));
    }

    public boolean calc_isVirtualSeparator(EntryObject eobj)
    {
        return (eobj instanceof EntryObject_SectionStarter);
    }

    // deltapos -1 places the entry before the target, anything else after it
    public void moveEntryInArrayList(EntryObject src, EntryObject target, int newpos, int deltapos, EntryObjectListA elist)
    {
        // The move is aborted for a null source, for a move onto itself, or when the source is not
        // in the list.
        if ((src == null) || (src == target) || !elist.remove(src)) { return; }

        // For example, moving A onto C with deltapos 1 in [A, B, C]: after removal [B, C], C is at
        // 1, +1 gives 2, so [B, C, A]; a virtual or missing target uses newpos clamped to 0..size
        // instead.
        int index = (target == null || calc_isVirtual(target)) ? -1 : elist.indexOf(target);
        if (index == -1)
        {
            index = Math.min(Math.max(newpos, 0), elist.size());
        }
        else if (deltapos != -1)
        {
            index = index + 1;
        }
        elist.add(index, src);
    }

    public void moveEntryInInternalArrayList(EntryObject from, EntryObject to, int newpos, int deltapos)
    {
        // the target may be a header that is not in the list
        if ((from == null) || (to == null) || (from == to) || !entryObjectList_internal.contains(to)) { return; }

        entryObjectList_internal.remove(from);
        int index = entryObjectList_internal.indexOf(to);
        // Same placement as above: deltapos -1 inserts before the target, anything else inserts
        // just after it.
        if (deltapos != -1) { index = index + 1; }
        entryObjectList_internal.add(index, from);

        // Only the structure is dirtied, since the order is structural data.
        set_dirty_structure("moveEntryInInternalArrayList", true);
    }

    public int calcMaxTextViewLabelWidthForEntryTypeClass(TextView tv, String classid, boolean isRemote)
    {
        int maxwidth = 0;
        for (EntryObject e : entryObjectList_internal)
        {
            if (!e.get_isdeleted() && e.get_class_uniqueidstr().equals(classid))
            {
                // Measures each live entry of the class with this view's paint, rounding up, so
                // the widest label fits.
                maxwidth = Math.max(maxwidth, (int) Math.ceil(tv.getPaint().measureText(e.get_displaylabel_forlistviewentry())));
            }
        }

        // 0 means that the class has no live entries, in which case no padding is added.
        if (maxwidth == 0) { return 0; }
        return maxwidth + tv.getPaddingLeft() + tv.getPaddingRight();
    }


    // -------------------------------------------
    // timers and granularity (the "graularity" spelling is used by the callers)

    // the granularity preference is "" until the preferences are first loaded
    int calc_current_granularity_level()
    {
        String granularity = get_prefhelperl().get_option_temporal_granularity();
        // An empty value falls back to the resource default, so the level is valid before the
        // preferences are first loaded.
        if (granularity.equals("")) { granularity = get_rstring(R.string.option_temporal_granularity_defaultval); }
        return ETimerManager.convertTemporalGranularityLevelStringToLevelVal(granularity);
    }

    public long get_current_graularity_timerinterval()
    {
        return ETimerManager.convertTemporalGranularityLevelToSafeTimerInterval(calc_current_granularity_level());
    }

    public long get_current_graularity_timerinterval_granularity()
    {
        return ETimerManager.convertTemporalGranularityLevelToSafeTimerIntervalGranularity(calc_current_granularity_level());
    }

    // humanReadableTimeDif shows unit k (sec 0 .. year 6) while maxgranularity < k+2, hence the +1
    public int get_current_granularity_level_asnicetimelevel()
    {
        // For example, granularity level 0 (seconds) becomes 1, so humanReadableTimeDif still
        // shows seconds, since 1 < 0+2.
        return calc_current_granularity_level() + 1;
    }

    public void updateTimers_Generic_ForAllEntryObjects()
    {
        for (EntryObject e : entryObjectList_internal)
        {
            // Deleted entries are skipped; their timers are removed when they are deleted or
            // merged as deleted.
            if (!e.get_isdeleted())
            {
                e.updateTimerDetails();
                e.updateTimers_Generic();
            }
        }
    }

}
