/*
 * Defines a score-keeping entry that stores a signed long total and shows it on a button, with a
 * plus sign for zero and positive values. Tapping the button fires the add-score trigger callback,
 * lets the entry manager decide on an auto-save, and reports a user change for the row. The
 * button's two tags, set in fillViewWithData, carry the entry and its row view to the click
 * handler. The total is edited as text, stored in JSON under pointvalue, copied on data merges and
 * kept by resetValue.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;

public class EntryObject_PointScorer extends EntryObject {



    public EntryObject_PointScorer(EntryManagerL argemanager)  {
        super( argemanager );
        pointvalue = 0;
    }
    public EntryObject makeNewEntryObject(EntryManagerL argemanager) { return new EntryObject_PointScorer( argemanager );    }


    @Override public int get_layout_entry_viewid () {  return R.layout.fragment_entry_pointscorer; }
    @Override public int get_layout_entryedit_viewid () { return R.layout.fragment_entryedit_pointscorer; }
    @Override
    public int get_layout_entryremote_viewid () {                return R.layout.fragment_entry_pointscorer_remote; }

    @Override public String get_class_uniqueidstr ( )  { return get_static_class_uniqueidstr();	}
    public static String get_static_class_uniqueidstr ( )  { return "PointScorer";	}

    @Override
    public int get_class_versionid ( )  {	return 1;	}

    /**
     * Static, so all point scorers share it, separately from the same-named fields of other entry
     * classes.
     */
    static int class_uniqueviewid = -1;
    @Override public int get_class_uniqueviewid ( ) {  return class_uniqueviewid; }
    @Override public void set_class_uniqueviewid (int value) {   class_uniqueviewid=value; }





    long pointvalue = 0;
    public long get_pointvalue() { return pointvalue; }
    public void set_pointvalue(long val) { pointvalue = val; }
    /**
     * Zero and positive values get a leading plus: 5 gives "+5", 0 gives "+0", and -3 gives "-3".
     */
    public String get_pointsvalue_asText() {
        String result = Long.toString(pointvalue);
        if (pointvalue>=0) return "+" + result;
        else return result;
    }



    @Override public View buildLayoutView(Context argcontext) {
        View aview = super.buildLayoutView(argcontext);

        // The handler reads the entry and the row view from the button's tags rather than
        // capturing this, so a click acts on whichever entry last filled the row.
        final Button button = (Button)aview.findViewById(R.id.buttonPoints);
        button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
				EntryObject_PointScorer pointscorer = ((EntryObject_PointScorer)button.getTag());
                // The trigger and the auto-save check run before the row is told about the user
                // change.
                pointscorer.triggerButtonPoints((View) v.getParent());
				pointscorer.dataChangesFromUserGui((View)button.getTag(R.integer.tagKey_ListItemViewReference));
            }
        });

        reScaleFontSizeByIdForButton(aview, R.id.buttonPoints);

        return aview;
    }




    @Override public void		fillViewWithData ( View aview )		{
        fillViewWithData_GenericEntryLayoutItems(aview);
        Button button = (Button)aview.findViewById(R.id.buttonPoints);
        // The default tag holds this entry and the keyed tag holds the row view; the click handler
        // in buildLayoutView reads both.
        button.setTag(this);
        button.setTag(R.integer.tagKey_ListItemViewReference, aview);
        updateViewWithData(aview,true);
    }
    /**
     * Only the button text is refreshed; forceUpdateAll makes no difference here.
     */
    @Override public void updateViewWithData(View aview, boolean forceUpdateAll) {
        Button button = (Button)aview.findViewById(R.id.buttonPoints);
        button.setText(this.get_pointsvalue_asText());
    }


    @Override public void		fillEditViewWithData (View parentview)		{			super.fillEditViewWithData(parentview);
        EditText temptextview = (EditText) parentview.findViewById(R.id.editText_pointValue);
        if ( temptextview != null ) {
            long value = get_pointvalue();
            // Zero is shown as an empty field, and saving reads a blank field back as zero, so the
            // round trip is stable.
            if ( value == 0 ) temptextview.setText( "" );
            else temptextview.setText(Long.toString( get_pointvalue() ) );
        }
    }

    @Override	public boolean saveEditsFromView (View parentview) {						boolean bretv = super.saveEditsFromView(parentview);		//SAVE SUPER FIRST
        EditText temptextview = (EditText) parentview.findViewById(R.id.editText_pointValue);
        if ( temptextview != null ) {
            String str = temptextview.getText().toString().trim();
            // an empty field stands for zero (see fillEditViewWithData), and so does unparsable text ("-")
            long value = 0;
            // Values outside the long range also throw NumberFormatException, so they are saved as
            // zero too.
            try { value = Long.parseLong(str); } catch (NumberFormatException nfe) {}
            set_pointvalue( value );
        }
        return bretv;
    }


    /**
     * Fires the score trigger, then lets the entry manager decide whether to save now.
     */
    public void triggerButtonPoints(View pointbuttonview) {
        userClicksScore();
        get_emanager().considerAutoSaveData(false);
    }

    void userClicksScore() {
        genericEntryObjectTriggerCallback( get_rstring(R.string.triggerCallbackTypeName_clickScoreAdd) );
    }


    @Override		public void				updateValue_Remote ( RemoteViews remoteview )	{
        super.updateValue_Remote(remoteview);
        remoteview.setTextViewText(R.id.buttonPoints, this.get_pointsvalue_asText());
    }


    //h THIS SHOULD DO NOTHING BUT UPDATE TIMERS
    @Override		public boolean		resetValue ( )	{
        // The point total survives a reset untouched, and the call always reports true.
        updateTimers_Generic();
        return true;
    }









    @Override	public boolean serializeToJsonObject ( JsonObject jobject )	{
        super.serializeToJsonObject(jobject);

        // Stored as a JSON number under the same key that deserializeFromJsonObject reads.
        jobject.addProperty("pointvalue", get_pointvalue() );

        return true;
    }


    @Override	public boolean deserializeFromJsonObject ( JsonObject jobject, String argclassid, Integer argversionid )	{

        super.deserializeFromJsonObject(jobject,argclassid,argversionid);

        // An object without the key keeps the current value, which is 0 for a newly built entry.
        if ( jobject.has("pointvalue") ) set_pointvalue( jobject.getAsJsonPrimitive("pointvalue").getAsLong() );

        return true;
    }

    @Override		public void copymerge_data(EntryObject argsourceentrybase)	{
        super.copymerge_data(argsourceentrybase);
        // The cast requires the source to be a point scorer; any other type throws
        // ClassCastException.
        EntryObject_PointScorer sourceentry = (EntryObject_PointScorer)argsourceentrybase;
        set_pointvalue( sourceentry.get_pointvalue() );
    }

}
