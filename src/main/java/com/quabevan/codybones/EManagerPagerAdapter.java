/*
 * Maps the entry manager's visible sections to ViewPager pages: each page is a new EPanelFragment
 * for the section at that position, and the page count and tab titles are read from the manager on
 * every call. When the pager sets its primary page, comesToFront passes the event on to that
 * panel, but only when the position differs from the last one passed on.
 * walkAndRefreshLoadedViewPages marks every registered panel invalid, so a later
 * notifyDataSetChanged makes getItemPosition report those pages gone and the pager rebuilds them.
 */
package com.quabevan.codybones;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class EManagerPagerAdapter extends SmartFragmentStatePagerAdapter {
    /**
     * Position last passed to a panel's comesToFront; -1 means none, and is set at construction
     * and by pageDataMayChange so that the next call for any position goes through.
     */
    private int comesToFront_lastposition; // TODO: this kludge makes very unlikely assumptions and will surely break in way that is hard to diagnose..
    private long comesToFront_lasttime;
    private int DEF_TooSoonComesToFrontKludgeMultipleCallsInMs=500;
    private int DEF_DelayForComesToFrontSendSignalInMs=DEF_TooSoonComesToFrontKludgeMultipleCallsInMs;
    private EntryManagerL emanager;
    private EPageFragmentL pagefragment;
    ViewPager viewpager;



    // Constructor
    public EManagerPagerAdapter(FragmentManager fm, EntryManagerL emng, ViewPager vp, EPageFragmentL pg) {
        super(fm,vp);
        emanager = emng;
        pagefragment = pg;
        viewpager = vp;
        comesToFront_lastposition=-1;
        comesToFront_lasttime=0;
    }


    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager can call this many times for the same page during layout and scrolling;
        // comesToFront drops the repeats.
        super.setPrimaryItem(container, position, object);
        final EPanelFragment prevpaneltoshow = (EPanelFragment)object;
        comesToFront(prevpaneltoshow,position);
    }

    @Override
    public Fragment getItem(int pos) {
        return EPanelFragment.newInstance(emanager, emanager.get_visibleSectionGuidstring(pos), pagefragment);
    }

    @Override
    public int getCount(){
        return emanager.get_visibleSectionCount();
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        return emanager.get_visibleSectionTabLabel(pos);
    }

    public void set_emanager(EntryManagerL emng) {
        emanager=emng;
    }

    public EPageFragment get_pagefragment() {
        return pagefragment;
    }

    @Override
    public int getItemPosition(Object object) {
        EPanelFragment pfrag = (EPanelFragment)object;
        // POSITION_NONE makes the ViewPager remove this page on the next notifyDataSetChanged and
        // ask getItem for a new one; valid panels keep the base class answer.
        if (pfrag.get_pagerviewinvalid()) {
            EntryManager.logMessage("********** RETURNING POSITION_NONE TO FORCE REBUID *****************");
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public void comesToFront(Fragment obj, int position) {
        if (obj==null) return;


        long nowtime=ETimerManager.get_nowtime();
        // TODO: i'm sort of cheating by judging if a section is new by its position number
        //     - is that ok in all cases? see if there's something better..
        if (position==comesToFront_lastposition&&(nowtime-this.comesToFront_lasttime<DEF_TooSoonComesToFrontKludgeMultipleCallsInMs)) {
            EntryManager.logMessage("In managerpageadapter - IGNORING CALL TO comesToFront because it happened too soon AGAIN at position: "+Integer.toString(position));
            return;
        }
        if (position==comesToFront_lastposition) {
            return;
        }
        comesToFront_lastposition = position;
        this.comesToFront_lasttime=nowtime;
        EntryManager.logMessage("In managerpageadapter calling panel comesToFront with position: "+Integer.toString(position));
        ((EPanelFragment) obj).comesToFront();
        comesToFront_lastposition = position;
        this.comesToFront_lasttime=nowtime;
    }

    public void walkAndRefreshLoadedViewPages() {
        // Resetting the remembered position first lets the next primary-item call reach its panel
        // even if the pager stays on the same page.
        pageDataMayChange();
        EntryManager.logMessage("In adapter walkAndRefreshLoadedViewPages with cur guid = "+this.emanager.get_currentSectionGuidstring());
        for (int i = 0, size = this.registeredFragments.size(); i < size; i++) {
            int position = this.registeredFragments.keyAt(i);
            EPanelFragment epanel = (EPanelFragment)this.registeredFragments.get(position);
            if (epanel!=null) {
                // getItemPosition checks this flag, so these panels are rebuilt when
                // notifyDataSetChanged is next called; until then the refresh below redraws them
                // in place.
                epanel.set_pagerviewinvalid(true);
                EntryManager.logMessage("In emanagerpageradapter in walkAndRefreshLoadedViewPages");
                epanel.forceRefreshView(true);
            }
        }
        EntryManager.logMessage("In adapter walkAndRefreshLoadedViewPages DONE with cur guid = "+this.emanager.get_currentSectionGuidstring());
    }


    public void pageDataMayChange() {
        comesToFront_lastposition = -1;
    }

    public boolean forceVisibleViewsRefreshDataForEntryObject(EntryObject entry, View panelfragviewmaybeonly) {
        boolean changed=false;
        // The panel at the last front position is told it is the front one and the others are not;
        // with -1 recorded, no panel gets true.
        int lastposition=this.comesToFront_lastposition;
        for (int i = 0, size = this.registeredFragments.size(); i < size; i++) {
            int position = this.registeredFragments.keyAt(i);
            EPanelFragment panelfragmentregistered = (EPanelFragment)this.registeredFragments.get(position);
            if (panelfragmentregistered!= null) {
                if (panelfragmentregistered.forceVisibleViewsRefreshDataForEntryObject(entry, panelfragviewmaybeonly, position==lastposition))
                    changed=true;
            }
        }

        // True if at least one registered panel reported a change; false when none did or none are
        // registered.
        return changed;
    }

    public void forceVisibleViewsRefreshDataForAllEntryObjects() {
        int lastposition=this.comesToFront_lastposition;
        for (int i = 0, size = this.registeredFragments.size(); i < size; i++) {
            int position = this.registeredFragments.keyAt(i);
            EPanelFragment panelfragmentregistered = (EPanelFragment)this.registeredFragments.get(position);
            if (panelfragmentregistered!= null) {
                panelfragmentregistered.forceVisibleViewsRefreshDataForAllEntryObjects(position==lastposition);
            }
        }
    }

    public EPanelFragment getCurrentPanelFragment() {
        return (EPanelFragment)this.getRegisteredFragment(viewpager.getCurrentItem());
    }
}
