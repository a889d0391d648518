/*
 * Gives this app its own helper type, adding nothing to CodyBonesPreferenceHelperL.
 */
package com.quabevan.streak;

import com.quabevan.codybones.CodyBonesPreferenceHelperL;

public class PreferenceHelper_App extends CodyBonesPreferenceHelperL {

}
