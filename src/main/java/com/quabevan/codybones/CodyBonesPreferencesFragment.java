package com.quabevan.codybones;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@SuppressWarnings("deprecation")
public class CodyBonesPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    // the hosting preferences activity does all the work; null if hosted elsewhere
    CodyBonesPreferencesActivity get_hostActivity() {
        Activity activity = getActivity();
        if (activity instanceof CodyBonesPreferencesActivity) {
            return (CodyBonesPreferencesActivity) activity;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super first: the preference manager does not exist before it
        super.onCreate(savedInstanceState);

        CodyBonesPreferencesActivity host = get_hostActivity();
        if (host != null) {
            host.OnCreateFragment(this, savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CodyBonesPreferencesActivity host = get_hostActivity();
        if (host != null) {
            host.onActivityCreatedFragment(this, savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // a clear() reports a null key (API 30+); the host compares the key with equals
        if (key == null) {
            return;
        }

        CodyBonesPreferencesActivity host = get_hostActivity();
        if (host != null) {
            host.onSharedPreferenceChangedFragment(this, sharedPreferences, key);
        }
    }

}
