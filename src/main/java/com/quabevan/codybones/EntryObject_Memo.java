/*
 * Defines a memo entry whose only data is the text string inherited from its text-saving parent.
 * It inflates a list row, a home-screen widget row, an edit form and a read-only dialog, and fills
 * each one from textstring. In the list and the widget the label is hidden and the text is cut to
 * a line count taken from preferences, with at least one line shown. Tapping the list row, or the
 * widget through its popup hook, calls viewMemo. viewMemo opens a dialog fragment and passes it
 * the entry's GUID string. Edits copy the EditText contents back into textstring after the parent
 * has saved its own fields.
 */
package com.quabevan.codybones;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public class EntryObject_Memo extends EntryObject_SimpleTextSaver {



    public EntryObject_Memo(EntryManagerL argemanager)  {
        super( argemanager );
    }
    /**
     * Creates a fresh memo bound to the given entry manager; its text starts as whatever the
     * parent constructor sets.
     */
    public EntryObject makeNewEntryObject(EntryManagerL argemanager) {
        return new EntryObject_Memo( argemanager );
    }

    @Override public int get_layout_dialog_viewid() { return R.layout.fragment_entry_memo_viewdialog; }
    @Override public int get_layout_entryremote_viewid () {	return R.layout.fragment_entry_memo_remote; }



    @Override public int get_class_versionid ( )  {	return 1;	}
    public static String get_static_class_uniqueidstr ( )  { return "Memo";	}
    public String get_class_uniqueidstr ( )  { return get_static_class_uniqueidstr();	}

    /**
     * Static, so one value is shared by every memo instance; it starts at -1 until
     * set_class_uniqueviewid assigns it.
     */
    static int class_uniqueviewid = -1;
    @Override public int get_class_uniqueviewid ( ) {  return class_uniqueviewid; }
    @Override public void set_class_uniqueviewid (int value) {   class_uniqueviewid=value; }




    /**
     * Memos show no label in the list or widget, so a blank label is replaced by an empty string.
     */
    @Override    public String get_BlankLabelReplacement() {    return "";    }

  @Override	public View buildLayoutView (Context argcontext)
    {
        LayoutInflater inflater = LayoutInflater.from(argcontext);
        // Inflating with a null parent means the root's layout parameters are not applied until
        // the row is attached somewhere.
        View aview = inflater.inflate(R.layout.fragment_entry_memo, null);
        buildLayoutView_GenericEntryLayoutItems(argcontext,aview);

        reScaleFontSizeByIdForTextView(aview, R.id.textView_textstring);

        return aview;
    }

    @Override		public void	fillViewWithData ( View parentview )	{
        // A preference value below one is raised to one, so the preview always has at least one
        // line; a stored 0 gives maxLines 1.
        int lines = get_prefhelperl().get_option_memo_maxlines();
        if ( lines <= 0 ) lines = 1;

        fillViewWithData_GenericEntryLayoutItems(parentview);

        // The label stays hidden, but both this view and the text view cast the label's tag to
        // EntryObject_Memo on click, so that tag must hold a memo whenever the row can be tapped.
        final TextView tv = (TextView)parentview.findViewById(R.id.textView_label);
        tv.setVisibility( View.GONE );
        tv.setOnClickListener( new View.OnClickListener( ) {
            @Override public void onClick(View v) { ((EntryObject_Memo)tv.getTag()).viewMemo(false); }
        } );

        TextView textstringview = (TextView)parentview.findViewById(R.id.textView_textstring);
        textstringview.setText( this.textstring );

        if ( lines <= 0 ) textstringview.setVisibility( View.GONE );
        else {
            textstringview.setVisibility( View.VISIBLE );
            // Caps the preview height and ends longer text with an ellipsis instead of a clipped
            // line.
            textstringview.setMaxLines( lines );
            textstringview.setEllipsize( TextUtils.TruncateAt.END );
        }



        textstringview.setOnClickListener( new View.OnClickListener( ) {
            // Passing false leaves the hosting activity running when the dialog closes; the widget
            // path passes true instead.
            @Override public void onClick(View v) { ((EntryObject_Memo)tv.getTag()).viewMemo(false); }
        } );

        return;
    }


    @Override		public void	updateViewWithData_Remote ( RemoteViews remoteview , boolean argupdateall )	{
        // The widget reads its own line preference and clamps it to at least one, the same way the
        // list row does.
        int lines = get_prefhelperl().get_option_widget_memo_maxlines();
        if ( lines <= 0 ) lines = 1;
        remoteview.setTextViewText(R.id.textView_textstring, this.textstring);
        remoteview.setViewVisibility(R.id.textView_label, View.GONE);
        if ( lines <= 0 ) remoteview.setViewVisibility(R.id.textView_textstring, View.GONE);
        else {
            remoteview.setViewVisibility(R.id.textView_textstring, View.VISIBLE);
            // RemoteViews can only reach setters by method name, so setMaxLines is invoked by name
            // with the clamped count.
            remoteview.setInt(R.id.textView_textstring, "setMaxLines", lines);
        }
    }


    @Override	public View buildEditLayoutView (Context argcontext, boolean argisnewentry)	{
        LayoutInflater inflater = LayoutInflater.from(argcontext);
        View aview = inflater.inflate(R.layout.fragment_entryedit_memo, null);
        setupBaseEditEntryObjectView(argcontext, aview, argisnewentry);

        LinearLayout labellayout = (LinearLayout)aview.findViewById(R.id.layout_label);
        // The label row is hidden in the edit form, matching the list and widget views, which
        // never show the label.
        labellayout.setVisibility( View.GONE );

        fillEditViewWithData(aview);
        return aview;
    }



    /**
     * The parent fills its fields first; then the memo text goes into its own EditText and the
     * label caption is set from a string resource.
     */
    @Override public void fillEditViewWithData (View parentview) {				super.fillEditViewWithData(parentview);
        EditText temptextview = (EditText) parentview.findViewById(R.id.editText_memo);
        temptextview.setText( textstring );

        TextView labelsummary = (TextView) parentview.findViewById(R.id.textView_labelLabel);
        labelsummary.setText(R.string.labelAlternate_labelOptional);
    }

    /**
     * The parent saves first and its result is returned unchanged; an empty field stores an empty
     * string, because Editable.toString never returns null.
     */
    @Override	public boolean saveEditsFromView (View parentview) {					boolean bretv = super.saveEditsFromView(parentview);		//SAVE SUPER FIRST
        EditText temptextview = (EditText) parentview.findViewById(R.id.editText_memo);
        textstring = temptextview.getText().toString();
        return bretv;
    }




    /**
     * The dialog gets only the GUID string, not the object, plus the finishActivityOnClose flag;
     * the list passes false and the widget popup passes true.
     */
    public void viewMemo(boolean argfinishactivityonclose) {
        DialogFragment newFragment = new ViewObjectDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dialogtitle", "MEMO");
        bundle.putString("eobjGuidString", get_guidstring());
        bundle.putBoolean("finishActivityOnClose", argfinishactivityonclose);
        newFragment.setArguments(bundle);
        newFragment.show(get_activity().getFragmentManager(), "tag");
    }

    /**
     * Each text lookup is null-checked, so a dialog layout may leave any of them out, but
     * layout_modified is used without a check and must exist.
     */
    @Override public View buildDialogViewLayoutView(Context argcontext) {
        View aview = super.buildDialogViewLayoutView(argcontext);
        TextView temptextview;

        temptextview = (TextView)aview.findViewById(R.id.textView_textstring);
        if ( temptextview != null ) temptextview.setText(textstring);

        temptextview = (TextView)aview.findViewById(R.id.textView_created);
        if ( temptextview != null ) temptextview.setText(ETimerManager.convertTimeToString(get_timestamp_created()));

        LinearLayout layoutObj = (LinearLayout)aview.findViewById(R.id.layout_modified);
        // The modified row is shown only when wasModifiedLongAfterCreation is true, so a memo
        // edited soon after creation shows just its creation time.
        boolean visible = wasModifiedLongAfterCreation();
        if ( visible == false ) {
            layoutObj.setVisibility(View.GONE);
        } else {
            layoutObj.setVisibility(View.VISIBLE);
            temptextview = (TextView)aview.findViewById(R.id.textView_modified);
            if ( temptextview != null ) temptextview.setText(ETimerManager.convertTimeToString(get_timestamp_modified_latest()));
        }

        return aview;
    }


    /**
     * Opts in to the widget popup; do_remoteViewPopupOnClick below opens the memo dialog with the
     * flag asking the activity to finish on close.
     */
    @Override public boolean get_wantsRemoteViewPopupOnClick() {				return true;		}
    @Override public void do_remoteViewPopupOnClick() {
        viewMemo(true);
    }



    /**
     * The lowercased text is the sort key, so ordering ignores case; a null text logs an error and
     * sorts as an empty string.
     */
    @Override public String get_alphaSortText() {
        if ( textstring == null )	{
            EntryManager.logError("MEMO TEXTSTRING IS NULL BUT HOW CAN THAT BE?");
            return "";
        }
        return	textstring.toLowerCase();
    }




}
