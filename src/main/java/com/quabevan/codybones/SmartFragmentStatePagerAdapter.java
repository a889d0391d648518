package com.quabevan.codybones;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

/******************************************************************************************************
 * SmartFragmentStatePagerAdapter

 FragmentStatePagerAdapter that also keeps an array of registered fragments,
 so the fragment for a given position can be looked up while it is instantiated.

 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    // Sparse array to keep track of registered fragments in memory
    protected SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    ViewPager viewpager;
    /**
     * Set to 0 in the constructor.
     */
    Integer baseId;

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager, ViewPager viewpager_) {
        super(fragmentManager);
        viewpager = viewpager_;

        baseId = 0;
    }

    /**
     * Does nothing here.
     */
    public void comesToFront(Fragment frag, int position) {
    }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Replaces any fragment already recorded at this position.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister when the item is inactive
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the base class destroys it, so lookups stop returning a fragment being
        // torn down.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        // Returns null for positions that are not currently instantiated.
        return registeredFragments.get(position);
    }

    public boolean isActivePosition(int test_position) {
        // Follows the page the pager currently shows.
        return (test_position == viewpager.getCurrentItem());
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions are zero-based, so the first page is titled "Page 0".
        return "Page " + position;
    }
}
