/*
 * Provides the shared base for bar-style entries that hold an integer position and a maximum,
 * leaving the factory and the layouts to subclasses. Both numbers are saved to JSON. The maximum
 * is copied on structure merges and the position on data merges. The edit form returns them as
 * text, which a helper converts to int with 0 as its default. List and widget rows widen the label
 * to a per-class maximum width, which is measured once and cached in the entry manager's user
 * values under keys built from the class id. Before sections are rebuilt the cache is reset to -1,
 * so the next fill measures again.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.JsonObject;

public abstract class EntryObject_PositionBar extends EntryObject {



    /**
     * Current bar value; setPosition changes it only when the new value differs, and can stamp the
     * modified time.
     */
    int position = 0;
    /**
     * No initializer, so it starts at Java's default of 0 unless a subclass constructor sets it.
     */
    int maxposition;


    public EntryObject_PositionBar(EntryManagerL argemanager)  {
        super( argemanager );
    }
    @Override abstract public EntryObject makeNewEntryObject(EntryManagerL argemanager);

    @Override public abstract int get_layout_entry_viewid () ;
    @Override public abstract int get_layout_entryedit_viewid () ;
    @Override public abstract int get_layout_entryremote_viewid () ;

    @Override
    public int get_class_versionid ( )  {	return 1;	}
    public static String get_static_class_uniqueidstr ( )  { return "PositionBar";	}
    public String get_class_uniqueidstr ( )  { return get_static_class_uniqueidstr();	}


    /**
     * Static and shared by this class's instances; ProgressBar declares its own field with this
     * name and keeps a separate value.
     */
    static int class_uniqueviewid = -1;
    @Override public int get_class_uniqueviewid ( ) {  return class_uniqueviewid; }
    @Override public void set_class_uniqueviewid (int value) {   class_uniqueviewid=value; }



    @Override	public View buildLayoutView ( Context argcontext )	{
        View aview = super.buildLayoutView(argcontext);

        reScaleFontSizeByIdForTextView(aview, R.id.textView_currentValue);

        return aview;
    }
    @Override	public void	fillViewWithData ( View parent )	{
        fillViewWithData_GenericEntryLayoutItems(parent);

        TextView labeltextview = (TextView)parent.findViewById(R.id.textView_label);
        // A cached -1 means no width has been measured yet, so it is measured once from this label
        // and then used as a minimum width to line labels up across rows.
        if ( load_classval_max_labeltextview_width() == -1 ) recalcMaxLabelTextViewWidths( labeltextview );
        labeltextview.setMinWidth( load_classval_max_labeltextview_width() );
    }



    /**
     * Returns true only when the value actually changes, and argdomodtimer decides whether the
     * modified timestamp is also updated; the value is not checked against maxposition.
     */
    public boolean setPosition(int argnewval, boolean argdomodtimer) {
        if ( position != argnewval ) {
            position = argnewval;
            if ( argdomodtimer ) updateTimestamp_Modified_Data();
            return true;
        }
        return false;
    }
    public int get_currentValue() { return position; }





    @Override	public boolean serializeToJsonObject ( JsonObject jobject )	{
        super.serializeToJsonObject(jobject);

        // Each number has its own key, and deserialization reads each one only if it is present,
        // so a missing key leaves that field as it was.
        jobject.addProperty("position", position );
        jobject.addProperty("maxposition", maxposition );

        return true;
    }
    @Override	public boolean deserializeFromJsonObject ( JsonObject jobject, String argclassid, Integer argversionid )	{

        super.deserializeFromJsonObject(jobject,argclassid,argversionid);

        if ( jobject.has("position") ) position = jobject.getAsJsonPrimitive("position").getAsInt();
        if ( jobject.has("maxposition") ) maxposition = jobject.getAsJsonPrimitive("maxposition").getAsInt();

        return true;
    }
    /**
     * Structure merges copy only the maximum; the position travels with data merges below.
     */
    @Override		public void copymerge_structure(EntryObject argsourceentrybase)	{
        super.copymerge_structure(argsourceentrybase);
        EntryObject_ProgressBar sourceentry = (EntryObject_ProgressBar)argsourceentrybase;
        this.maxposition = sourceentry.maxposition;
    }
    @Override		public void copymerge_data(EntryObject argsourceentrybase)	{
        super.copymerge_data(argsourceentrybase);
        EntryObject_ProgressBar sourceentry = (EntryObject_ProgressBar)argsourceentrybase;
        this.position = sourceentry.position;
    }



    @Override		public void updateViewWithData_Remote ( RemoteViews remoteview , boolean forceUpdateAll )	{
        // Widget rows keep their own cached width, measured with a separate TextView, apart from
        // the list-row width.
        if ( load_classval_max_labeltextview_width_remote() == -1 ) recalcMaxLabelTextViewWidthsRemote();
        int labelwidth = load_classval_max_labeltextview_width_remote();
        remoteview.setInt(R.id.textView_label, "setWidth", labelwidth);

        // The final false requests a determinate bar showing position out of maxposition.
        remoteview.setProgressBar(R.id.progressBar_position, maxposition, position, false);
    }



    /**
     * Resetting both cached widths to -1 makes the next list and widget fills measure again, so
     * the widths follow the current labels.
     */
    @Override public void notifyEntryObjectClassTypeObjectAboutOnPreBuildSections() {
        save_classval_max_labeltextview_width(-1);
        save_classval_max_labeltextview_width_remote(-1);
    }












    @Override	public void fillEditViewWithData ( View parentview )		{			super.fillEditViewWithData(parentview);

        EditText temptextview = (EditText) parentview.findViewById(R.id.editText_currentValue);
        // The current-value field must exist in the edit layout; the maximum field is optional and
        // null-checked.
        temptextview.setText( Integer.toString(position) );

        temptextview = (EditText) parentview.findViewById(R.id.editText_maxValue);
        if ( temptextview != null ) temptextview.setText( Integer.toString(maxposition) );
    }

    @Override	public boolean saveEditsFromView (View aview) {											boolean bretv = super.saveEditsFromView(aview);		//SAVE SUPER FIRST
        // The maximum is read before the position, and neither is checked against the other, so a
        // position above the maximum is stored as typed.
        EditText temptextview = (EditText) aview.findViewById(R.id.editText_maxValue);
        if ( temptextview != null ) {
            this.setMaxPositionFromString(temptextview.getText().toString());
        }
        temptextview = (EditText) aview.findViewById(R.id.editText_currentValue);
        if ( temptextview != null ) {
            this.setPositionFromString(temptextview.getText().toString());
        }
        return bretv;
    }
    void setPositionFromString(String argstr)	{
        position = CbUtils.convertStringValToInt(argstr,0);
    }
    void setMaxPositionFromString(String argstr)	{
        maxposition = CbUtils.convertStringValToInt(argstr,0);
    }
    void updateVisibleEditSections( View parentview ) {

    }






    /**
     * Cache keys are the class id plus a suffix; for a ProgressBar this gives
     * "ProgressBar_max_labeltextview_width", and -1 is returned when nothing is stored.
     */
    public int load_classval_max_labeltextview_width () { return emanager.load_userValue_int(this.get_class_uniqueidstr() + "_max_labeltextview_width" , -1); }
    public void save_classval_max_labeltextview_width (int data) { emanager. save_userValue_int(this.get_class_uniqueidstr() + "_max_labeltextview_width" , data); }
    public int load_classval_max_labeltextview_width_remote () { return emanager.load_userValue_int(this.get_class_uniqueidstr() + "_max_labeltextview_width_remote" , -1); }
    public void save_classval_max_labeltextview_width_remote (int data) { emanager. save_userValue_int(this.get_class_uniqueidstr() + "_max_labeltextview_width_remote" , data); }

    public void recalcMaxLabelTextViewWidths (TextView aview) {
        // The false flag marks this as the list-row measurement;
        // recalcMaxLabelTextViewWidthsRemote passes true.
        save_classval_max_labeltextview_width(emanager.calcMaxTextViewLabelWidthForEntryTypeClass(aview,this.get_class_uniqueidstr(),false));
    }
    public void recalcMaxLabelTextViewWidthsRemote () {
        // remote views cannot be measured directly, so measure with a stand-in TextView of the same appearance
        Context context = get_context();
        TextView aview = new TextView( context );
        aview.setTextAppearance(context, android.R.style.TextAppearance_Small);
        save_classval_max_labeltextview_width_remote(emanager.calcMaxTextViewLabelWidthForEntryTypeClass(aview,this.get_class_uniqueidstr(),true));
    }



}
