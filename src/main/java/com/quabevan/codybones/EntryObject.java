/*
 * Base model for one list entry: it holds a label, hidden and virtual-delete flags, explicit tags,
 * info text, a guid and four timestamps, and supplies default behaviour that subclasses replace
 * through the registry, layout, timer and value hooks. The EntryManagerL given to the constructor
 * is the shared link to the activity, resources, timer manager and dirty-flag tracking, and most
 * UI and persistence calls go through it. Views are built first (list, edit, dialog or remote) and
 * then filled from the fields; edits come back through saveEditsFromView, which stamps timestamps
 * and marks the manager dirty. Persistence is a JSON round trip in which deserializeFromJsonObject
 * must be followed by deserializeFromJsonObject_PostReadFixup to supply a guid, timestamps and
 * derived state.
 */
package com.quabevan.codybones;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

public class EntryObject {

    //
    // ===================  instance variables
    //

    String displaylabel;
    /**
     * Shown in list labels as a " (h)" suffix and edited through the hidden checkbox.
     */
    boolean ishidden;
    /**
     * Virtual delete flag: the object stays in place and is serialized under the key "isvdeleted".
     */
    boolean isdeleted;

    /**
     * Comma-separated tags typed or picked by the user; part of the predictable guid input and
     * merged with dynamic tags in get_tagstring_combined.
     */
    String tagstring_explicit;
    String infotext;
    /**
     * Empty until a guid is created; new entries get "<now>_<random uuid>", while read or
     * predictable entries get a SHA hash of label, class id and tags.
     */
    String guidstring;

    /**
     * A value of 0 means never stamped; updateTimestamp_Modified_Structure and
     * fixupTimestampsIfNeeeded use 0 as the trigger to initialise all four timestamps.
     */
    long timestamp_created;
    long timestamp_edited;
    /**
     * Structure covers label, flags, tags and info text, while data is bumped separately, so
     * copymerge_structure and copymerge_data can each merge their own time by max.
     */
    long timestamp_modified_structure;
    long timestamp_modified_data;


    //
    // ===================  class registry : factory methods to create the various subclasses
    //
    
    // make a new instance
    public EntryObject makeNewEntryObject(EntryManagerL newemanager)
        { return new EntryObject(newemanager); }


    //
    // ===================  class registry : static
    //

    public static String get_static_class_uniqueidstr()
            { return "class_uniqueidstr_base_notset"; }

    /**
     * The static call here is bound to this class, so only overriding this instance method changes
     * the id seen through an EntryObject reference; the value feeds computePredictableGuid.
     */
    public String get_class_uniqueidstr()
            { return get_static_class_uniqueidstr(); }
    public String get_class_typelabel()
            { return get_class_uniqueidstr(); }

    /**
     * Used by get_BlankLabelReplacement as the type word placed after the "new" prefix.
     */
    public String get_class_displayhintlabel()
            { return "Item"; }


    //
    // ===================  class : constructors
    //

    public EntryObject(EntryManagerL newemanager) {
        // Assigned first so the overridable setupTimers call at the end of the constructor can
        // already reach the manager.
        emanager = newemanager;
        // class : instance constructor
        flag_recentlyvisible = false;

        // Strings start empty rather than null, which the equals, startsWith and concatenation
        // calls elsewhere rely on.
        displaylabel="";
        ishidden = false;
        isdeleted = false;
        tagstring_explicit="";
        infotext="";
        guidstring="";

        // All zero marks a never-saved entry; the first structure update replaces all four at
        // once.
        timestamp_created = 0;
        timestamp_edited = 0;
        timestamp_modified_structure = 0;
        timestamp_modified_data = 0;
        shouldShowInRemindersCategory = false;

        // timers
        set_timenext_whilerunning_never();
        // Both next-fire times start at 0, meaning never, before setupTimers gets its chance to
        // schedule.
        set_timenext_nonrunning_never();
        setupTimers();
    }


    //
    // ===================  class registry : counts - if not supported, use default -1
    //

    int get_class_uniqueviewid() { return  -1; } 
    /**
     * -1 from the base means no unique view id is supported; the setter below ignores its
     * argument.
     */
    int get_viewidnumber() { return  get_class_uniqueviewid(); } 
    public void set_class_uniqueviewid(int uniquevalue) {}

    /**
     * The base deserializer receives a version id but does not use it.
     */
    public int get_class_versionid() { return  1; }


    //
    // ===================  class registry : layout defs - if not supported, use default -1
    //

    // no layout by default!
    public int get_layout_entry_viewid() { return -1; }
    public int get_layout_entryedit_viewid() { return R.layout.fragment_entryedit_generic; }
    // this is the version shown when built as a remote view (widget)
    public int get_layout_entryremote_viewid() { return R.layout.fragment_entry_generic_remote; }

    // this is the version shown in the view dialog
    public int get_layout_dialog_viewid() { return R.layout.fragment_entry_generic_viewdialog; }


    // inflates the entry layout and sets up the generic items on it
    public View buildLayoutView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Subclasses must supply a real layout through get_layout_entry_viewid, because the base
        // returns -1; the view is inflated without a parent, so the caller attaches it.
        View viewone = inflater.inflate(get_layout_entry_viewid(), null);
        buildLayoutView_GenericEntryLayoutItems(context,viewone);
        return viewone;
    }


    //
    // ===================  class registry : behaviors and other settings
    //
        
    // flags
    public boolean get_iscategoryobject() { return false; }

    public boolean get_isvirtual() { return false; }

    // whether the user may delete this entry
    public boolean get_allowuserdelete() { return true; }

    /**
     * Read by get_displaylabel_forlistviewentry, where true turns "Milk" into "Milk:".
     */
    public boolean get_colonafterlabel() { return false; }


    //
    // ===================  getters and setters for instance variables
    //

    public CodyBonesPreferenceHelperL get_prefhelperl() { return emanager.get_prefhelperl(); }

    /**
     * Raw label without the hidden suffix or colon that list display adds.
     */
    String get_displaylabel() { return  displaylabel; }
    void set_displaylabel(String newvalue) { displaylabel = newvalue; }

    boolean get_ishidden() { return  ishidden; }
    public boolean get_isdeleted() { return  isdeleted; }

    void set_ishidden(boolean newvalue) { ishidden =  newvalue; }
    void set_isdeleted(boolean newvalue) { isdeleted =  newvalue; }

    String get_infotext() { return infotext; }
    void set_infotext(String newvalue) { infotext = newvalue; }

    public String get_guidstring() { return  guidstring; }
    void set_guidstring(String newvalue) { guidstring = newvalue; }

    public long get_timestamp_created() { return timestamp_created; }
    public long get_timestamp_edited() { return timestamp_edited; }
    public long get_timestamp_modified_structure() { return timestamp_modified_structure; }
    public long get_timestamp_modified_data() { return timestamp_modified_data; }

    /**
     * Latest of the structure and data times, e.g. structure 5000 and data 8000 give 8000;
     * wasModifiedLongAfterCreation compares against it.
     */
    public long get_timestamp_modified_latest()
        { return Math.max(timestamp_modified_structure,timestamp_modified_data); }


    // a next time of 0 means never
    void set_timenext_whilerunning(long newinterval_whilerunning) {
        // Stores an absolute time directly; passing 0 means never.
        timenext_whilerunning = newinterval_whilerunning;
    }
    void set_timenext_nonrunning(long newinterval_nonrunning) {
        timenext_nonrunning = newinterval_nonrunning;
    }
    void set_timenext_whilerunning_nowplus(long newinterval_whilerunning) {
        // Turns a relative interval into an absolute time: now 1,000,000 plus 60,000 stores
        // 1,060,000.
        timenext_whilerunning = EntryObject.calcCurrentTimestamp() + newinterval_whilerunning;
    }
    void set_timenext_nonrunning_nowplus(long newinterval_nonrunning) {
        timenext_nonrunning = EntryObject.calcCurrentTimestamp() + newinterval_nonrunning;
    }
    void set_timenext_whilerunning_never() { timenext_whilerunning = 0; }
    void set_timenext_nonrunning_never() { timenext_nonrunning = 0; }

    long get_timenext_whilerunning() { return timenext_whilerunning; }
    long get_timenext_nonrunning() { return timenext_nonrunning; }



    //
    // ===================  class : accessors to the context and misc objects
    //

        // static accessors
        static long calcCurrentTimestamp()
            { return ETimerManager.get_nowtime();  }
        /**
         * Context accessors delegate to the manager, so they need a non-null emanager.
         */
        public Activity get_activity() { return emanager.get_activity(); }
        public Context get_context() { return emanager.get_context(); }
        public Resources get_resources() {  return emanager.get_resources(); }

        // combos
        public String get_rstring(int stringResourceId)
            { return emanager.get_rstring(stringResourceId); }
        /**
         * Font rescaling is delegated; the radio group variant maps onto the manager's
         * reScaleFontSizeForRadioGroup.
         */
        public void reScaleFontSizeByIdForTextView(View viewroot, int stringResourceId)
            { get_emanager().reScaleFontSizeByIdForTextView(viewroot, stringResourceId); }
        public void reScaleFontSizeByIdForButton(View viewroot, int stringResourceId)
            { get_emanager().reScaleFontSizeByIdForButton(viewroot, stringResourceId); }
        public void reScaleFontSizeByIdForSpinner(View viewroot, int stringResourceId)
            { get_emanager().reScaleFontSizeByIdForSpinner(viewroot, stringResourceId); }
        public void reScaleFontSizeByIdForRadioGroup(View viewroot, int stringResourceId)
            { get_emanager().reScaleFontSizeForRadioGroup(viewroot, stringResourceId); }

        /**
         * Shared back-reference set in the constructor; the set_dirty_* wrappers are the only
         * callers here that check it for null.
         */
        EntryManagerL emanager;
        public EntryManagerL get_emanager() { return emanager; }

        public void showToast(String message)
            { get_emanager().showToast(message);  }

    /**
     * Hands this entry and the string to the manager; the boolean result is whatever the manager
     * returns.
     */
    public boolean genericEntryObjectTriggerCallback(String param)
        { return get_emanager().genericEntryObjectTriggerCallback(this,param); }

    public ETimerManager get_timermanager() { return emanager.get_timermanager(); }


    //
    // ===================  class : copy merge
    //

    public void copymerge_structure(EntryObject fromo)  {
        // copy structure
        displaylabel = fromo.displaylabel;
        // Content is copied from fromo unconditionally while the times merge by max, so the result
        // takes fromo's values but never moves a time backwards, e.g. own 9000 against fromo's
        // 7000 keeps 9000; guid, created and data times are left alone.
        ishidden = fromo.ishidden;
        isdeleted = fromo.isdeleted;
        tagstring_explicit = fromo.tagstring_explicit;
        infotext = fromo.infotext;

        // merge modtimes
        timestamp_modified_structure = Math.max(fromo.timestamp_modified_structure, timestamp_modified_structure);
        timestamp_edited = Math.max(fromo.timestamp_edited, timestamp_edited);
    }

    /**
     * The base holds no data fields, so only the data time is merged, by max.
     */
    public void copymerge_data(EntryObject fromo)  {
        // merge modtimes
        timestamp_modified_data = Math.max(fromo.timestamp_modified_data, timestamp_modified_data);
    }

    // class: interactions from a viewed UI component
    public void dataChangesFromUserGui(View viewone) {
        // User edits only ask the manager to refresh every visible view of this entry, passing
        // along the view the edit came from.
        forceViewRefreshData(viewone);
    }
    public void forceViewRefreshData(View initViewFromGui)
        { emanager.forceVisibleViewsRefreshDataForEntryObject(this,initViewFromGui); }


    //
    // ===================  class : misc base variables
    //
    boolean flag_recentlyvisible;
    public void set_RecentViewVisibility(boolean visiblevalue)
        { EntryManagerL.logTrace("Setting visibility of "+get_displaylabel()+" to "+Boolean.toString(visiblevalue));
            // Only a real change of the flag reaches updateTimers_Visible, so repeated fills that
            // set true again cause no timer work.
            if (flag_recentlyvisible!=visiblevalue) {
                EntryManagerL.logTrace("CHANGING visibility of "+get_displaylabel()+" to "+Boolean.toString(visiblevalue));
                flag_recentlyvisible = visiblevalue;
                // Widget builds set the flag too but skip the timer update.
                if (emanager.get_isMainAppVsWidget() == true)
                    {  updateTimers_Visible(flag_recentlyvisible); }
            }
        }
    public boolean get_RecentViewVisibility()
        { return flag_recentlyvisible; }



    //
    // ===================  class boilerplate delete and dialog view
    //

    public void virtualDelete() {
        // Guarded so a second call neither prepends the prefix twice nor restamps.
        if (isdeleted==false) {
            set_isdeleted(true);
            // either wipe the contents or prepend the virtual delete marker to the label
            if (emanager.get_WipeObjectContentsOnVirtualDelete()) {
                wipeContents();
            } else {
                // unVirtualDelete strips exactly this resource string, so both methods must see
                // the same resource value.
                displaylabel = get_rstring(R.string.entryObjectVirtualDeleteLabelPrefix) + displaylabel;
            }
            // The structure stamp also marks the manager dirty, so the deletion gets saved.
            updateTimestamp_Modified_Structure();
        }
    }

    /**
     * Only inflates the dialog layout; unlike the edit view, nothing is wired or filled here.
     */
    public View buildDialogViewLayoutView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View viewone = inflater.inflate(get_layout_dialog_viewid(), null);
        return viewone;
    }

    public void unVirtualDelete() {
        // Clears the flag unconditionally; a label wiped to "__DELETED__" has no prefix to strip
        // and stays as it is.
        set_isdeleted(false);
        // strip the virtual delete marker from the label if present
        String virtualdel_prefix = get_rstring(R.string.entryObjectVirtualDeleteLabelPrefix);
        // E.g. prefix "X " and label "X Milk" leave "Milk"; a label without the prefix is
        // unchanged.
        if (displaylabel.startsWith(virtualdel_prefix))
            displaylabel = displaylabel.substring(virtualdel_prefix.length());
    }

    public void wipeContents() { // for virtualdelete when we want to completely blank contents
        // Replaces only the label with a fixed marker; tags, info text and guid are kept.
        displaylabel = "__DELETED__";
    }


    //
    // ===================  class base timer as needed
    //

    long timenext_whilerunning; // 0 means never
    /**
     * Absolute time of the next timer while the app is not running; 0 means never, as for the
     * while-running value.
     */
    long timenext_nonrunning;

    // class: cancel a timer object if used
    ETimerItem cancelTimer(ETimerItem timertocancel) {
        // Returns null after removal so callers can write t = cancelTimer(t), since assigning null
        // to the parameter does not clear the caller's field; a null argument comes back
        // unchanged.
        if (timertocancel != null) {
            get_timermanager().removeTimer(timertocancel);
            timertocancel = null;
        }
        return timertocancel;
    }

    /**
     * The base adds no extras to the alarm bundle.
     */
    public void scheduleAndroidOfflineAlarm_AddExtras(ETimerItem timer, Bundle extrasBundle)
        { }

    // class: timer method overrides
    long calcNextWidgetShouldCheckInterval() { return -1; } // default none
    /**
     * Empty hooks: setupTimers is called from the constructor and updateTimers_Visible from
     * set_RecentViewVisibility.
     */
    public void setupTimers() {}
    void updateTimerDetails() {}
    public void triggerTimer(ETimerItem whichtimer) {}
    public void updateTimers_Visible(boolean visible) {}
    public void updateTimers_Generic() {}


    //
    // ===================  class base checks for update events and misc base methods
    //

    int changeCheck_AfterPreferencesUpdateCheckNeedsRebuild() { return EntryManager.DEF_ChangeCheckResponse_NoChange; }
    int changeCheck_RefreshForNonTimerChanges() { return EntryManager.DEF_ChangeCheckResponse_NoChange; }


    public boolean resetValue() { return false; } // base type doesn't have an assigned value

    /**
     * forceAnim is ignored in the base, which simply refills the view.
     */
    public void updateViewWithData(View viewone, boolean forceAnim) {
        EntryManagerL.logMessage("In updateViewWithData for obj "+get_displaylabel());
        fillViewWithData(viewone);
   }

    // fills the generic row items and tags the row with this entry; subclasses add their own data
    public void fillViewWithData(View viewone) {
        fillViewWithData_GenericEntryLayoutItems(viewone);
    }

    // hook: recompute derived internal state right after the data is loaded or edited
    void computeInternalParameters() { }


    //
    // ===================  class push events to the entryobjectclass type object
    //

    public void OnPreBuildSections() { }
    public void notifyEntryObjectClassTypeObjectAboutOnPreBuildSections() {
    }
    
    //
    // ===================  class fill and edit views
    //

    // EDIT VIEW METHODS - if your item has any options, make sure to put them in both of these!

    public View buildEditLayoutView(Context context,boolean isnewItemOrNot) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View viewone = inflater.inflate(get_layout_entryedit_viewid(), null);
        // Order is inflate, wire the base widgets (hiding the hidden checkbox and focusing an
        // editor for new items), then load the current values.
        setupBaseEditEntryObjectView(context,viewone,isnewItemOrNot);
        fillEditViewWithData(viewone);
        return viewone;
    }
    
    public void setupBaseEditEntryObjectView(Context context,View viewone, boolean isnewItemOrNot) {
        // New items only hide the hidden-flag controls; the checkbox is still filled and read on
        // save.
        if (isnewItemOrNot)
            {   hideEntryEditHiddenCheckbox(viewone);
                focusInitialEdit(viewone);
            }

        // The tag holds this entry and the click reads it back; the button's parent is passed as
        // the view in which edit_tags is looked up, with replace mode on.
        final ImageButton tagbutton = (ImageButton) viewone.findViewById(R.id.button_ChooseTags);
        tagbutton.setTag(this);
        tagbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((EntryObject) tagbutton.getTag()).triggerEditPopupTagList((View) view.getParent(), view, true);
            }
        });

        final ImageButton tagbutton2 = (ImageButton) viewone.findViewById(R.id.button_ChooseTagsAdd);
        // A resource flag decides whether the add-tag button shows; it opens the same popup in
        // append mode.
        if (get_resources().getBoolean(R.bool.program_flag_show_addtagbutton) == true) {
            tagbutton2.setVisibility(View.VISIBLE);
            tagbutton2.setTag(this);
            tagbutton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((EntryObject) tagbutton.getTag()).triggerEditPopupTagList((View) view.getParent(), view, false);
                }
            });
        } else {
            tagbutton2.setVisibility(View.GONE);
        }
    }
 
    public void focusInitialEdit(View viewone) {
        EditText et;
        // Prefers a memo field when the layout has one, otherwise focuses the label editor.
        if ((et = (EditText)viewone.findViewById(R.id.editText_memo)) != null)
            {   et.requestFocus(); }
        else if ((et = (EditText)viewone.findViewById(R.id.edit_label)) != null)
            {   et.requestFocus(); }
    }
    
    public void fillEditViewWithData(View viewone) {
        // Every field is looked up and skipped when absent, so a layout may leave any of them out.
        EditText edittext_label = (EditText) viewone.findViewById(R.id.edit_label);
        if (edittext_label != null)
            edittext_label.setText(get_displaylabel());

        EditText edittext_tagstring_explicit = (EditText) viewone.findViewById(R.id.edit_tags);
        if (edittext_tagstring_explicit != null)
            edittext_tagstring_explicit.setText(get_tagstring_explicit());

        EditText edittext_infotext = (EditText) viewone.findViewById(R.id.edit_infotext);
        if (edittext_infotext != null)
            edittext_infotext.setText(get_infotext());

        CheckBox chkbox_ishidden = (CheckBox) viewone.findViewById(R.id.checkBox_ishidden);
        if (chkbox_ishidden != null)
            chkbox_ishidden.setChecked(get_ishidden());
    }
    
    /**
     * Returns true only when tags or the hidden flag changed; label and info text are saved but
     * don't count, so a rename alone returns false.
     */
    public boolean saveEditsFromView(View viewone) {
        boolean changed = false;

        EditText edittext_label = (EditText) viewone.findViewById(R.id.edit_label);
        if (edittext_label != null)
            set_displaylabel(edittext_label.getText().toString());
    
        EditText edittext_tagstring_explicit = (EditText) viewone.findViewById(R.id.edit_tags);
        if (edittext_tagstring_explicit != null) {
            String newvalue = edittext_tagstring_explicit.getText().toString();
            if (!get_tagstring_explicit().equals(newvalue))
            {   set_tagstring_explicit(newvalue);
                changed = true;
            }
        }

        EditText edittext_infotext = (EditText) viewone.findViewById(R.id.edit_infotext);
        if (edittext_infotext != null)
            set_infotext(edittext_infotext.getText().toString());

        CheckBox chkbox_ishidden = (CheckBox) viewone.findViewById(R.id.checkBox_ishidden);
        if (chkbox_ishidden != null) {
            boolean newvalue = chkbox_ishidden.isChecked();
            if (get_ishidden() != newvalue)
            {   set_ishidden(newvalue);
                changed = true;
            }
        }

        // force it to update mod timestamp so our changes can be picked up for saving!
        updateTimestamp_Edited();
    
        // The edited time is stamped on every save whatever changed is, which in turn marks the
        // structure dirty through the manager.
        return changed;
    }
    
    public void triggerEditPopupTagList(final View parentview, View anchorview, final boolean flag_replacetags) {
        Activity a = get_activity();
        // Builds a popup of the manager's tag list plus an "add your own" item; every item uses id
        // 0, so the click handler tells choices apart by title.
        final PopupMenu popup = new PopupMenu(a, anchorview);

        final String addyourowntag = get_rstring(R.string.menuAddYourOwnSection);
        List<String> thelist = emanager.calc_TagStringList();
        thelist.add(addyourowntag);
        for (String atag : thelist) {
            popup.getMenu().add(0, 0, 0, atag);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String result_tag = item.getTitle().toString();

                // edit_tags is found under parentview, the clicked button's parent, so the button
                // and tag field must share that parent.
                final TextView edit_tags = (TextView) parentview.findViewById(R.id.edit_tags);
                // The "add your own" choice clears the field in replace mode, focuses it and shows
                // the keyboard shortly afterwards.
                if (result_tag == addyourowntag)
                {
                   emanager.showToast(get_rstring(R.string.toastMessageTypeNameOfSection));
                    if (flag_replacetags)
                    {  edit_tags.setText("");
                    }
                    edit_tags.requestFocus();
                    final InputMethodManager imm = (InputMethodManager)get_activity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // show the keyboard shortly after focusing the tag field
                    edit_tags.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edit_tags.requestFocus();
                            imm.showSoftInput(edit_tags, 0);
                        }
                    }, 100);
                }
                else
                {
                    // Append mode with "a,b" already in the field and "c" picked gives "a,b,c"; an
                    // empty field gives "c"; replace mode writes "c" alone.
                    if (!flag_replacetags) {
                        String newvalue = edit_tags.getText().toString();
                        if (!newvalue.equals(""))
                            result_tag = newvalue + "," + result_tag;
                    }
                    edit_tags.setText(result_tag);
                }
                // Returning true consumes the click.
                return true;
            }
        });
    
        popup.show();
    }

    /**
     * Every entry is draggable unless a subclass says otherwise.
     */
    public boolean calc_canBeDragDropded() {
        return true;
    }
    
    public String get_BlankLabelReplacement() {
        String replacelabel;
        String typetext = get_class_displayhintlabel();
        // The prefix resource value, a space, then the type hint, so the base yields "<prefix>
        // Item".
        replacelabel =  get_rstring(R.string.defaultNamePrefixNew) + " "+typetext;
        return replacelabel;
    }


    //
    // ===================  class others
    //
    
    // human readable sort
    public String get_alphaSortText() {
        // Uses the list label, so a hidden entry's " (h)" and any trailing colon become part of
        // the sort key.
        String text;
        // lowercased so the sort ignores case
        text = get_displaylabel_forlistviewentry().toLowerCase();
        return text;
    }


    //
    // ===================  class json conversions
    //

    // class: json serialize
    public boolean serializeToJsonObject(JsonObject el) {
        // Always reports handled; the short keys written here are the ones
        // deserializeFromJsonObject reads back.
        boolean handledone = true;

        el.addProperty("label", displaylabel);
        el.addProperty("ishidden", ishidden); 
        el.addProperty("isvdeleted", isdeleted); 
    
        el.addProperty("tagstring", tagstring_explicit); 
        el.addProperty("infotext", infotext); 
        el.addProperty("guid", guidstring); 
    
        el.addProperty("ts_created", timestamp_created); 
        // "ts_mods" holds the structure time and "ts_modd" the data time.
        el.addProperty("ts_mods", timestamp_modified_structure); 
        el.addProperty("ts_modd", timestamp_modified_data); 
        el.addProperty("ts_edited", timestamp_edited); 
    
        return handledone;
    }
    
    /**
     * Only keys that are present overwrite fields, so missing keys keep the constructor defaults;
     * classid and versionid go unused in the base.
     */
    public boolean deserializeFromJsonObject(JsonObject el, String classid, Integer versionid) {
        boolean handledone = true;

        // older files use "displaylabel", newer ones "label"
        if (el.has("displaylabel"))
            displaylabel = el.get("displaylabel").getAsString();
        // Read after "displaylabel", so when both keys exist "label" wins.
        if (el.has("label"))
            displaylabel = el.get("label").getAsString();

        // getAsJsonPrimitive throws when the value is not a primitive, so a malformed entry ends
        // the read with an exception.
        if (el.has("ishidden"))
            ishidden = el.getAsJsonPrimitive("ishidden").getAsBoolean();
        if (el.has("isvdeleted"))
            isdeleted = el.getAsJsonPrimitive("isvdeleted").getAsBoolean();

        if (el.has("tagstring"))
            tagstring_explicit = el.getAsJsonPrimitive("tagstring").getAsString();
        if (el.has("infotext"))
            infotext = el.getAsJsonPrimitive("infotext").getAsString();
        if (el.has("guid"))
            guidstring = el.getAsJsonPrimitive("guid").getAsString();

        if (el.has("ts_created"))
            timestamp_created = el.getAsJsonPrimitive("ts_created").getAsLong();
        if (el.has("ts_mods"))
            timestamp_modified_structure = el.getAsJsonPrimitive("ts_mods").getAsLong();
        if (el.has("ts_modd"))
            timestamp_modified_data = el.getAsJsonPrimitive("ts_modd").getAsLong();
        // Files without "ts_edited" take the structure time, e.g. ts_mods 5000 gives edited 5000,
        // which relies on ts_mods having been read above.
        if (el.has("ts_edited"))
            timestamp_edited = el.getAsJsonPrimitive("ts_edited").getAsLong();
        else
            timestamp_edited = timestamp_modified_structure;

    
        return handledone;
    }
    
    /**
     * Order matters: the predictable guid is set from the loaded label, class id and tags before
     * the timestamp fix, because that fix stamps through a path that would otherwise create a
     * random guid; derived state is computed last.
     */
    public void deserializeFromJsonObject_PostReadFixup() {
        createUniqueGuidIfNeeded_AfterRead();
        fixupTimestampsIfNeeeded();
        computeInternalParameters();
    }


    //
    // ===================  class base layout items
    //

    public void hideEntryEditHiddenCheckbox(View viewone) {
        // Both ids must exist in the edit layout, since the results are used without a null check.
        TextView tv = (TextView) viewone.findViewById(R.id.textView_labelishidden);
        CheckBox cb = (CheckBox) viewone.findViewById(R.id.checkBox_ishidden);
        tv.setVisibility(View.GONE);
        cb.setVisibility(View.GONE);
    }
    
    public void buildLayoutView_GenericEntryLayoutItems(Context context,View viewone) {

        // The listener reads the entry from the button tag, which
        // fillViewWithData_GenericEntryLayoutItems sets, so the view must be filled before a
        // click.
        final ImageButton buttonRevise = (ImageButton) viewone.findViewById(R.id.buttonRevise);
        if (buttonRevise != null) {
            if (emanager.get_shouldHideReviseButtons() == true) {
                buttonRevise.setVisibility(View.GONE);
            } else {
                buttonRevise.setVisibility(View.VISIBLE);
                buttonRevise.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((EntryObject) buttonRevise.getTag()).triggerButtonRevise((View) v.getParent());
                    }
                });
            }
        }

        reScaleFontSizeByIdForTextView(viewone, R.id.textView_label);
    }
    
    public void fillViewWithData_GenericEntryLayoutItems(View viewone) {

        // The label, info and revise views and the root each carry this entry as their tag, which
        // is how listeners and list code find the entry from a view.
        TextView tvmain = (TextView) viewone.findViewById(R.id.textView_label);
        if (tvmain != null) {
            tvmain.setText(get_displaylabel_forlistviewentry());
            tvmain.setTag(this);
        }

        TextView tvinfo = (TextView) viewone.findViewById(R.id.textView_infotext);
        if (tvinfo != null) {
            tvinfo.setText(get_infotext());
            tvinfo.setTag(this);
        }

        final ImageButton buttonRevise = (ImageButton) viewone.findViewById(R.id.buttonRevise);
        if (buttonRevise != null)
            buttonRevise.setTag(this);

        // Also flags the entry as recently visible, which may start visibility timers in the main
        // app.
        tagViewWithEntryObjectReference(viewone);
    }

    /**
     * E.g. label "Milk", hidden, with colon on, gives "Milk (h):".
     */
    public String get_displaylabel_forlistviewentry() {
        String dlabel;
        dlabel = displaylabel;
        if (get_ishidden())
            dlabel+= " (h)";
        if (get_colonafterlabel())
            return dlabel + ":";
        return dlabel;
    }

    public void tagViewWithEntryObjectReference(View viewone) {
        viewone.setTag(this);
        set_RecentViewVisibility(true);
    }

    /**
     * The base wants no popup on remote clicks, and both the popup and short click hooks are
     * empty.
     */
    public boolean get_wantsRemoteViewPopupOnClick() { return false; }
    public void do_remoteViewPopupOnClick() { }

    public void triggerShortClickFromListView(View viewone) {
    }

    public void triggerButtonRevise(View rootview) {
        // hand this entry to the manager's editor
        emanager.editEntryObject(this, rootview);
    }


    //
    // ===================  class simple wrappers for updating the edited, structure, or data modtimes
    //

    public long updateTimestamp_Edited() {
        // An edit implies a structure change, so the structure time and dirty flag follow; on
        // first stamping the structure update overwrites the edited time with its own value.
        long rtime = EntryObject.calcCurrentTimestamp();
        timestamp_edited = rtime;
        updateTimestamp_Modified_Structure();
        return timestamp_edited;
    }

    public long updateTimestamp_Modified_Structure() {
        // The guid is ensured before stamping, so any stamped entry also has a guid.
        createUniqueGuidIfNeeded();
        long rtime = EntryObject.calcCurrentTimestamp();
        timestamp_modified_structure = rtime;
        // A created time of 0 is the never-stamped marker, e.g. a new entry at now 50000 gets
        // created, edited, structure and data all set to 50000.
        if (timestamp_created == 0) {
            // first modification: set all timestamps to it and mark everything dirty
            timestamp_created = timestamp_modified_structure;
            timestamp_edited = timestamp_modified_structure;
            timestamp_modified_data = timestamp_modified_structure;
            set_dirty_all("updateTimestamp_Modified_Structure",true);
        } else {
            set_dirty_structure("updateTimestamp_Modified_Structure",true);
        }
        return timestamp_modified_structure;
    }

    /**
     * Touches neither guid nor created time; only the data time and data dirtiness change.
     */
    public long updateTimestamp_Modified_Data() {
        long rtime = EntryObject.calcCurrentTimestamp();
        timestamp_modified_data = rtime;
        set_dirty_data("updateTimestamp_Modified_Data",true);
        return timestamp_modified_data;
    }

    /**
     * Marks structure dirty without touching any timestamp, so the max-based copymerge sees no
     * newer time.
     */
    public void updateDirtiness_NoSyncModify() {
        set_dirty_structure("updateDirtiness_NoSyncModify",true);
    }


    /**
     * Gives a new entry a random time-based guid if it has none, then its first timestamps.
     */
    public void manualNewSetTimestampsAndGuid() {
        createUniqueGuidIfNeeded();
        updateTimestamp_Modified_Structure();
    }

    // uses the predictable guid unless another entry already has it, then falls back to a random one
    public void manualNewSetTimestampsAndGuid_TryNonrandom(EntryManagerL pemanager) {
        boolean isdupe = false;
        // The hash of label, class id and tags is used only if no entry in the manager already
        // holds it.
        String testshahash = computePredictableGuid();
        EntryObject foundobj = pemanager.findHashmapEntryObjectByGuid(testshahash);
        if (foundobj != null) isdupe = true;

        if (isdupe) {
            // On a clash, the random "<now>_<uuid>" form is created if the guid is still empty.
            manualNewSetTimestampsAndGuid();
        } else {
            guidstring = testshahash;
            updateTimestamp_Modified_Structure();
        }
    }




    public boolean wasModifiedLongAfterCreation() {
        // E.g. created 100000 and latest modified 230000 differ by 130000, above 120000, giving
        // true; a difference of exactly 120000 gives false.
        if ((get_timestamp_modified_latest()-timestamp_created) > 120000) { // 2 minutes
            return true;
        }
        return false;
    }


    //
    // ===================  class wrappers
    //

    public void scheduleNextTimeWhileRunning() {
        // to set to a default
        set_timenext_whilerunning_never();
    }

    /**
     * Both schedule wrappers reset to 0, so the base never has a pending time.
     */
    public void scheduleNextTimerNonRunning() {
        // to set to a default
        set_timenext_nonrunning_never();
    }


    //
    // ===================  class guid
    //

    public String createUniqueGuidIfNeeded() {
        // Null and empty both trigger; e.g. now 5000 gives "5000_" followed by a random UUID.
        if (guidstring==null || guidstring.equals("")) {
            final String uuid = UUID.randomUUID().toString();
            guidstring =  Long.toString(EntryObject.calcCurrentTimestamp())+"_"+uuid;
        }
        return guidstring;
    }
    public String createUniqueGuidIfNeeded_AfterRead() {
        // based off the displaylabel, class id and explicit tags
        if (guidstring==null || guidstring.equals("")) {
            // Deterministic, so reading the same file twice yields the same guid for an entry that
            // had none.
            guidstring=computePredictableGuid();
        }
        return guidstring;
    }

    /**
     * Discards the current guid and forces a fresh random one, even where a predictable one was in
     * use.
     */
    public void correctDuplicatedGuid() {
        guidstring="";
        createUniqueGuidIfNeeded();
    }

    public String computePredictableGuid() {
        String shahashinput;
        // Entries equal in label, class id and tags hash to the same guid; later label edits do
        // not change an existing guid.
        shahashinput=displaylabel+"_"+get_class_uniqueidstr()+"_"+tagstring_explicit;
        return CbUtils.computeSHAHash(shahashinput);
    }

    public void fixupTimestampsIfNeeeded() {
        // Only never-stamped entries are stamped, which also marks everything dirty.
        if (timestamp_created == 0)
        {    updateTimestamp_Modified_Structure();
        }
    }


    //
    // ===================  class tags and remote views
    //
    boolean set_shouldShowInRemindersCategory(boolean newval)
    { if (newval!=shouldShowInRemindersCategory) {
        // Returns true only when the flag actually changed, so callers can tell whether the
        // dynamic tags shifted.
        shouldShowInRemindersCategory = newval;
        return true; }
        return false; }
    String get_tagstring_explicit() { return  tagstring_explicit; }
    void set_tagstring_explicit(String newvalue) { tagstring_explicit = newvalue; }
    /**
     * Dynamic tags go in front of the explicit ones.
     */
    String get_tagstring_combined() { return  addTagToTagstring(tagstring_explicit,get_tagstring_dynamic(),false); }
    /**
     * Only the manager's reminders tag, and only while shouldShowInRemindersCategory is set.
     */
    String get_tagstring_dynamic() { if (shouldShowInRemindersCategory) return addTagToTagstring("",emanager.get_sectiontag_reminders(),true); else return ""; }

    public String addTagToTagstring(String oldvalue, String newvalue, boolean newonfront) {
        // With newonfront false an empty side returns the other unchanged; otherwise, and always
        // when newonfront is true, the result is newvalue, a comma, then oldvalue, e.g.
        // ("a,b","c",false) gives "c,a,b".
        if (!newonfront) {
            if (newvalue.equals("")) return oldvalue;
            if (oldvalue.equals("")) return newvalue;
        }
        return newvalue+","+oldvalue;
    }
    boolean shouldShowInRemindersCategory;

    public RemoteViews buildLayoutView_Remote(Context context) {
        // Built from the package name and remote layout id; the base build step adds nothing.
        RemoteViews viewone = new RemoteViews(context.getPackageName(), get_layout_entryremote_viewid());
        buildLayoutView_GenericEntryLayoutItems_Remote(context,viewone);
        return viewone;
    }

    /**
     * The generic label and info text are set first, then the subclass value update runs.
     */
    public void fillViewWithData_Remote(RemoteViews viewone, boolean forceall) {
        fillViewWithData_GenericEntryLayoutItems_Remote(viewone);
        updateViewWithData_Remote(viewone,forceall);
    }
    public void updateViewWithData_Remote(RemoteViews viewone, boolean forceall) {
        updateValue_Remote(viewone);
    }
    public void updateValue_Remote(RemoteViews viewone) { return; }
    public void buildLayoutView_GenericEntryLayoutItems_Remote(Context context,RemoteViews viewone) { return; }
    /**
     * Widget fills also mark the entry visible, but set_RecentViewVisibility skips timers outside
     * the main app.
     */
    public void fillViewWithData_GenericEntryLayoutItems_Remote(RemoteViews viewone) {
        String dlabel = get_displaylabel_forlistviewentry();
        viewone.setTextViewText(R.id.textView_label,dlabel);
        viewone.setTextViewText(R.id.textView_infotext,get_infotext());
        set_RecentViewVisibility(true);
        return;
    }



    //
    // ===================  class save dirty flags - wrappers passing through to the manager
    //
    public void set_dirty_structure(String reasonsfororigin, boolean datentrybeinset) {
        // no manager, nothing to mark
        if (emanager!=null)
            emanager.set_dirty_structure(reasonsfororigin,datentrybeinset); }
    public void set_dirty_data(String reasonsfororigin, boolean datentrybeinset) {
        // no manager, nothing to mark
        if (emanager!=null)
            emanager.set_dirty_data(reasonsfororigin,datentrybeinset); }
    /**
     * Marks structure and data together; the first structure stamp uses it.
     */
    public void set_dirty_all(String reasonsfororigin, boolean datentrybeinset) {
        // no manager, nothing to mark
        if (emanager!=null)
            emanager.set_dirty_all(reasonsfororigin,datentrybeinset); }


}
