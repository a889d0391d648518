/*
 * Shows the narrow vertical section bar as a fragment whose view is just the inflated
 * fragment_vertical_sections layout.
 */
package com.quabevan.codybones;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * VerticalSectionTabsFragment
 * fragment for the skinny vertical bar of sections
 */
public class VerticalSectionTabsFragment extends Fragment {

    public VerticalSectionTabsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_vertical_sections, container, false);
    }

}
