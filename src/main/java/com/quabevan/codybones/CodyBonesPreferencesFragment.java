/*
 * A preference screen that hands its setup to the hosting CodyBonesPreferencesActivity, which must
 * be its host because of the cast. It listens for changes to its prefs only from onResume to
 * onPause and forwards each change, with its key, to the same activity.
 */
package com.quabevan.codybones;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@SuppressWarnings("deprecation")
public class CodyBonesPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    // the hosting preferences activity (the only creator of this fragment) does all the work
    CodyBonesPreferencesActivity get_hostActivity() {
        return (CodyBonesPreferencesActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super first: the preference manager does not exist before it
        super.onCreate(savedInstanceState);

        // By this point the fragment's preference manager exists, so the host can pick the prefs
        // file and add the preference items.
        get_hostActivity().OnCreateFragment(this, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        get_hostActivity().onActivityCreatedFragment(this, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered on resume and removed on pause, so a change is forwarded only
        // while the screen is in the foreground and is never forwarded twice.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        get_hostActivity().onSharedPreferenceChangedFragment(this, sharedPreferences, key);
    }

}
