/*
 * Makes the shared preferences activity use PreferenceHelper_App for its settings.
 */
package com.quabevan.streak;

import com.quabevan.codybones.CodyBonesPreferenceHelper;
import com.quabevan.codybones.CodyBonesPreferencesActivityL;

public class PreferenceActivity_App extends CodyBonesPreferencesActivityL  {

    @Override
    public CodyBonesPreferenceHelper makePreferenceHelper() { return new PreferenceHelper_App(); }


}
