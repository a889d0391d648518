/*
 * Fills the sort-mode list preference in the built-in preferences fragment with labels and values
 * that EntryManagerL builds from the app resources. The parent class sets up the fragment first.
 */
package com.quabevan.codybones;

import android.preference.ListPreference;

import java.util.ArrayList;

public abstract class CodyBonesPreferencesActivityL extends CodyBonesPreferencesActivity {

    @Override
    public void modifyPreferencesFragmentBuiltIn(CodyBonesPreferencesFragment fragment, String preferencesFragmentTypeStr) {
        super.modifyPreferencesFragmentBuiltIn(fragment, preferencesFragmentTypeStr);
        ListPreference lp = (ListPreference)findOurPreference(fragment.getPreferenceManager(), get_rstring(R.string.option_sortmode));
        if (null != lp) {
            ArrayList<String> alabels = EntryManagerL.build_sortmode_choices(getResources() );
            ArrayList<String> avalues = EntryManagerL.build_sortmode_choicevalues(getResources());
            // ListPreference pairs entries with entry values by index, so both lists must stay in
            // the same order.
            lp.setEntries(alabels.toArray(new String[0]));
            lp.setEntryValues(avalues.toArray(new String[0]));
        }

    }

}
