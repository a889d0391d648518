/*
 * Implements the position bar as either a draggable slider or a display-only progress bar, chosen
 * by the bartype string. A new bar starts in manual mode at 500 of 1000. The type decides which
 * list and widget layouts are inflated. In slider mode a drag goes through the seek bar listener
 * into setPosition, and the text readout is refreshed and the change reported only when the value
 * actually moved. fillViewWithData puts the entry and its row view on the bar as tags for the
 * listener. The edit form maps the type spinner to and from a string array of stored values. The
 * type is saved to JSON and copied on structure merges.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

public class EntryObject_ProgressBar extends EntryObject_PositionBar {



    public EntryObject_ProgressBar(EntryManagerL argemanager)  {
        super( argemanager );
        // Defaults put the bar halfway along a 1000-step range, in manual (slider) mode.
        position = 500;
        maxposition = 1000;
        bartype = "manual";
    }
    public EntryObject makeNewEntryObject(EntryManagerL argemanager) {
        return new EntryObject_ProgressBar( argemanager );
    }

    @Override public int get_layout_entry_viewid () {	 if ( istypemanual() ) return R.layout.fragment_entry_slider; else return R.layout.fragment_entry_progressbar; }
    @Override public int get_layout_entryedit_viewid () { return R.layout.fragment_entryedit_progressbar; }
    @Override
    public int get_layout_entryremote_viewid () {                return  ( istypemanual() ? R.layout.fragment_entry_slider_remote : R.layout.fragment_entry_progressbar_remote ); }




    @Override public String get_class_uniqueidstr ( )  { return get_static_class_uniqueidstr();	}
    public static String get_static_class_uniqueidstr ( )  { return "ProgressBar";	}

    @Override
    public int get_class_versionid ( )  {	return 1;	}

    /**
     * A separate static from the parent's same-named field, so progress bars keep their own view
     * id.
     */
    static int class_uniqueviewid = -1;
    @Override public int get_class_uniqueviewid ( ) {  return class_uniqueviewid; }
    @Override public void set_class_uniqueviewid (int value) {   class_uniqueviewid=value; }



    /**
     * Compared with equals, so it must not be null; any value other than "manual" selects the
     * progress-bar layouts.
     */
    String bartype;
    public boolean istypemanual() {
        return bartype.equals( "manual" );
    }

    /**
     * Array of stored type strings whose order matches the spinner's item positions.
     */
    int get_rarray_bartype_choicevalues() {		return R.array.progressbar_type_choicevalues;	}
    /**
     * Fixed options here; a subclass in this package can override them to show tick marks or hide
     * the numeric readout.
     */
    boolean get_option_showTickmarks() {
        return false;
    }
    boolean get_option_showValue() {
        return true;
    }


    @Override	public View buildLayoutView ( Context argcontext )	{
        View aview = super.buildLayoutView(argcontext);

        ProgressBar seekBar = (ProgressBar)aview.findViewById( R.id.seekBar );
        // Only the slider layout holds a SeekBar, so a plain progress bar gets no listener;
        // clearing the tag makes a drag before fillViewWithData find no entry and do nothing.
        if(seekBar != null && seekBar instanceof SeekBar) {
            SeekBar seekbar = (SeekBar)seekBar;
            if ( seekbar != null ) {
                seekbar.setTag(null);
                attachBarListener(seekbar);

                if ( get_option_showTickmarks() ) {
                    seekbar.setTickMark( this.get_resources().getDrawable(R.drawable.my_seekbar_tickmark) );
                }
            }
        }


        TextView temptextview = (TextView) aview.findViewById(R.id.textView_currentValue);
        if ( temptextview != null ) {
            if ( get_option_showValue() ) temptextview.setVisibility( View.VISIBLE );
            else temptextview.setVisibility( View.GONE );
        }

        return aview;
    }
    @Override	public void	fillViewWithData ( View parent )	{
        super.fillViewWithData(parent);

        ProgressBar pb = (ProgressBar)parent.findViewById( R.id.seekBar );
        // The default tag holds this entry, and the keyed tag holds the row view that the listener
        // passes to updateTextPositionView and dataChangesFromUserGui.
        pb.setTag(null);
        pb.setTag(this);
        pb.setTag(R.integer.tagKey_ListItemViewReference, parent);

        updateBarPositionAndMax( parent, pb );
    }


    void updateBarPositionAndMax( View parent, ProgressBar pb ) {
        // The maximum is set before the progress because ProgressBar clamps progress to the
        // current max; raising the max from 100 to 800 first lets a position of 600 show as 600
        // rather than 100.
        pb.setMax(this.maxposition);
        pb.setProgress(this.position);
        updateTextPositionView( parent );
    }
    void updateTextPositionView( View parent ) {
        TextView temptextview = (TextView) parent.findViewById(R.id.textView_currentValue);
        if ( temptextview != null ) temptextview.setText(Integer.toString(position));
    }


    public void attachBarListener(SeekBar bar) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {		}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {		}
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean doFromUser) {
                // setProgress calls, such as those in updateBarPositionAndMax, also fire this
                // callback; they are ignored so only the user's drags count as edits.
                if ( doFromUser == false ) return;
                EntryObject_ProgressBar pb = (EntryObject_ProgressBar)seekBar.getTag();
                if ( pb != null ) {
                    // Passing true stamps the modified time; repeated values during a drag return
                    // false and skip the refresh and the report.
                    boolean didChange = pb.setPosition( progress, true );
                    if ( didChange ) {
                        View aview = (View)seekBar.getTag(R.integer.tagKey_ListItemViewReference);
                        pb.updateTextPositionView( aview );
                        pb.dataChangesFromUserGui(aview);
                    }
                }
            }
        });
    }









    @Override	public boolean serializeToJsonObject ( JsonObject jobject )	{
        super.serializeToJsonObject(jobject);
        // Only the type is added here; the parent writes the position and the maximum.
        jobject.addProperty("bartype", bartype );
        return true;
    }
    @Override	public boolean deserializeFromJsonObject ( JsonObject jobject, String argclassid, Integer argversionid )	{
        super.deserializeFromJsonObject(jobject,argclassid,argversionid);
        if ( jobject.has("bartype") ) bartype = jobject.getAsJsonPrimitive("bartype").getAsString();
        return true;
    }
    /**
     * The type counts as structure, so it is copied together with the maximum but not with the
     * position.
     */
    @Override		public void copymerge_structure(EntryObject argsourceentrybase)	{
        super.copymerge_structure(argsourceentrybase);
        EntryObject_ProgressBar sourceentry = (EntryObject_ProgressBar)argsourceentrybase;
        this.bartype = sourceentry.bartype;
    }




    @Override		public void		updateViewWithData_Remote ( RemoteViews remoteview , boolean forceUpdateAll )	{
        super.updateViewWithData_Remote ( remoteview , forceUpdateAll );
        remoteview.setProgressBar(R.id.progressBar_position, maxposition, position, false);
    }




    @Override	public void	fillEditViewWithData ( final View parentview )		{			super.fillEditViewWithData(parentview);

        int rarrayid = get_rarray_bartype_choicevalues();
        String[] arrayvalues = emanager.get_rstringarray( rarrayid );
        String currentvalue = bartype;
        Spinner temptypespinner2 = (Spinner) parentview.findViewById( R.id.spinner_bartype );
        // Maps the stored type to a spinner index, passing the default type string from resources
        // to the helper.
        int typelistdefaultposition = CbUtils.convert_ArrayValueToPosition(currentvalue, arrayvalues, get_rstring(R.string.edit_progressbar_type_default) );
        temptypespinner2.setSelection(typelistdefaultposition);
        // Every selection change, and the direct call below, asks updateVisibleEditSections to
        // refresh the form for the chosen type.
        temptypespinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { updateVisibleEditSections( parentview ); }
            public void onNothingSelected(AdapterView<?> parent) { updateVisibleEditSections( parentview ); }
        });
        updateVisibleEditSections( parentview );
    }
    @Override	public boolean saveEditsFromView (View aview) {											boolean bretv = super.saveEditsFromView(aview);		//SAVE SUPER FIRST

        Spinner temptypespinner = (Spinner) aview.findViewById(R.id.spinner_bartype);
        int rarrayid = get_rarray_bartype_choicevalues();
        String[] arrayvalues = emanager.get_rstringarray( rarrayid );

        // The reverse mapping turns the selected spinner index back into the stored type string,
        // which istypemanual then uses to pick layouts.
        String currentvalue = CbUtils.convert_ArrayPositionToValue( temptypespinner.getSelectedItemPosition(), arrayvalues, get_rstring(R.string.edit_progressbar_type_default) );
        bartype = currentvalue;

        return bretv;
    }
}
