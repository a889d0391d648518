/*
 * Base page fragment: it inflates the fragment_epage layout, takes its entry manager from the
 * hosting CodyBonesActivity once that activity is created, then runs the setupEpageFragment hook
 * on the inflated view. Subclasses override these hooks, which here only log or do nothing.
 */
package com.quabevan.codybones;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EPageFragment extends Fragment {
    protected EntryManager emanager;

    public EPageFragment() {
        super();
    }

    public void set_emanager(EntryManager emng) {
        emanager=emng;
    }

    public void initialset_emanager_fromActivity() {
        set_emanager(get_activity().get_emanager());
    }

    public CodyBonesActivity get_activity() {
        // A host of any other type throws ClassCastException here.
        return (CodyBonesActivity) this.getActivity();
    }

    public EntryManager get_emanager() {
            return emanager;
    }

    public FragmentManager get_supportFragmentManager() {
        return get_activity().getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_epage, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The manager must be set before setup runs, because subclass setup reads it.
        initialset_emanager_fromActivity();
        setupEpageFragment(getView());
    }

    public void setupEpageFragment(View v) {
        EntryManager.logMessage("In EPageFragment setupEpageFragment");
    }

    public void refreshAfterPreferenceChange(boolean structure_changedflag) {
        // Only a structure change rebuilds the page; other preference changes are left to
        // subclasses.
        if (structure_changedflag) {
            rebuildStructureOfPageView();
        }
    }

    public void rebuildStructureOfPageView() {
        setupEpageFragment(getView());
    }

    // do some extra stuff after structure rebuild - like comesToFront
    public void doPostRebuildStuff() {
    }

    public void forceVisibleViewsRefreshData() {
    }

    public void informAboutRestoredState() {
    }
}
