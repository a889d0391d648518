/*
 * Widget configuration screen for the list-based variant. On creation it builds an entry manager
 * bound to this widget's preference file and loads the category list. It later fills the widget
 * root-category dropdown from that list. Before filling, the stored root category goes through the
 * manager's fix-up, and a replaced value is saved back.
 */
package com.quabevan.codybones;

import android.os.Bundle;
import android.preference.ListPreference;

import java.util.ArrayList;

public abstract class CodyBonesWidgetPreferenceActivityL extends CodyBonesWidgetPreferenceActivity {

    protected ArrayList<EntryObject_Category> categorylist;

    EntryManagerL get_emanagerl() {
        // The cast holds only when makeEntryManager returns an EntryManagerL.
        return (EntryManagerL) emanager;
    }
    CodyBonesPreferenceHelperL get_prefhelperl() {
        return get_emanagerl().get_prefhelperl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the per-widget preference file name is already set when the
        // manager is initialised.
        createAndLoadEntryManagerAndAdapters(); //must do this first to be ready for modify below.

    }

    public void createAndLoadEntryManagerAndAdapters()
    {
        emanager = makeEntryManager();

        get_emanagerl().init(null, "CodybonesWidgetProvider_ConfigureActivity", null, null, getContext(), getResources().getString(R.string.program_datafilename), false);
        get_emanagerl().initForWidgetData(get_prefFileName());

        categorylist = get_emanagerl().calc_CategoryEntryList(true);
    }

    @Override
    public void modifyPreferencesFragment(CodyBonesPreferencesFragment fragment, String tag) {

        String currentguidstr = get_prefhelperl().get_option_widget_root_guidstr();
        // Passing the stored guid through the manager returns a valid section guid; it differs
        // from the input when the stored one needed fixing.
        String fixedguidstr = get_emanagerl().setFixReturnCurrentSectionGuidstr(currentguidstr);
        if (!fixedguidstr.equals(get_prefhelperl().get_option_widget_root_guidstr())) {
            //the stored category may no longer exist, so we store the fixed-up value instead
            get_prefhelperl().set_option_widget_root_guidstr(fixedguidstr);
        }

        ListPreference lp = (ListPreference)findOurPreference(fragment.getPreferenceManager(), get_rstring(R.string.option_widget_root_guidstr));
        if (null != lp) {
            // Labels and values both come from categorylist, so their positions correspond entry
            // for entry.
            ArrayList<String> alabels = EntryManagerL.calc_LabelArrayFromCategoryArray_forDropDownChooser(categorylist);
            ArrayList<String> avalues = EntryManagerL.calc_ValueArrayFromCategoryArray(categorylist);
            lp.setEntries(alabels.toArray(new String[0]));
            lp.setEntryValues(avalues.toArray(new String[0]));

        }
    }

}
