/*
 * Lays out the page in one of two modes chosen at setup from the manager's section style. With
 * "tabbar" it uses a ViewPager fed by an EManagerPagerAdapter, with a TabPageIndicator for section
 * tabs. Otherwise a single EPanelFragment is placed as a child fragment in the epanel frame and
 * the pager and tabs are hidden. Most methods then branch on which of epanelfragment,
 * adapterViewPager, epanelpager and tabIndicator are non-null. After setup the remembered current
 * section is restored, either by moving the pager or by loading it into the single panel, and
 * refresh calls redraw loaded panels, notify adapter and tabs, and reapply the hide-section-list
 * flag.
 */
package com.quabevan.codybones;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.viewpagerindicator.TabPageIndicator;

public class EPageFragmentL extends EPageFragment {
    protected EPanelFragment epanelfragment;
    protected EManagerPagerAdapter adapterViewPager;
    protected ViewPager epanelpager;
    protected TabPageIndicator tabIndicator;

    public EPageFragmentL() {
        super();
    }


    public EntryManagerL get_emanagerl() {
        return (EntryManagerL)emanager;
    }


    public EPanelFragment get_panelFragment() {
        return epanelfragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EntryManager.logMessage("In EPageFragmentL onActivityCreated ByTagstring: "+get_emanagerl().get_currentSectionGuidstring());
        // By this point the base class has set the manager and built the layout, so the pager or
        // the single panel exists when the section is restored.
        this.doRestoreRememberedSectionByGuidstring(get_emanagerl().get_currentSectionGuidstring());
    }

    @Override
    public void onStart() {
        super.onStart();
        updateSectionListVisibility();
    }

    public void doRestoreRememberedSectionByGuidstring(String tag) {
        // An empty guid means nothing is remembered; a null one would throw here.
        if (tag.equals("")) return;
        int pagenumber;
        if (epanelpager!=null) {
            pagenumber = get_emanagerl().findSectionPageNumberByGuidstring(tag);
            EntryManager.logMessage("In doRestoreRememberedSectionByTagstring tag = '" + tag + "' with pagenumber = " + Integer.toString(pagenumber)+" and curpage = "+Integer.toString(epanelpager.getCurrentItem())+" and pagercount = "+Integer.toString(epanelpager.getChildCount()));
            // A negative page number means the guid is not among the visible sections, so the
            // pager stays where it is.
            if (pagenumber>=0) {
                epanelpager.setCurrentItem(pagenumber);
            }
        } else if (epanelfragment!=null) {
            EntryManager.logMessage("Calling loadfromsectionbytagstring 1");
            // With no pages to switch, the single panel loads the section itself, scrolls to it
            // and is told it is in front.
            epanelfragment.loadFromSectionByGuidstring(tag);
            epanelfragment.scrollToCurrentSection();
            epanelfragment.comesToFront();
        }
    }

    public void updateSectionListVisibility() {
        EntryManager.logMessage("In EPageFragment updateSectionListVisibility");
        if (epanelpager!=null) {
            // In pager mode only the tab strip is shown or hidden and the method stops here; the
            // single panel's sectionList frame is handled below.
            if (this.tabIndicator!=null) {
                EntryManager.logMessage("In EPageFragment updateSectionListVisibility tabindicator forcing");
                if (get_emanagerl().get_flag_hidesectionlist()) {
                    this.tabIndicator.setVisibility(View.GONE);
                } else {
                    this.tabIndicator.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        EntryManager.logMessage("In EPageFragment updateSectionListVisibility - stage 1a");
        // Returns quietly if the single panel or its view does not exist yet, as before its child
        // transaction has run.
        if (this.epanelfragment==null) return;
        EntryManager.logMessage("In EPageFragment updateSectionListVisibility - stage 1b");
        View v=this.epanelfragment.getView();
        if (v==null) return;
        EntryManager.logMessage("In EPageFragment updateSectionListVisibility - stage 1c");
        FrameLayout fl=(FrameLayout)v.findViewById(R.id.sectionList);
        EntryManager.logMessage("In EPageFragment updateSectionListVisibility - stage 2");
        if (fl != null) {
            EntryManager.logMessage("In EPageFragment updateSectionListVisibility - stage 3");
            if (get_emanagerl().get_flag_hidesectionlist()) {
                fl.setVisibility(View.GONE);
            } else {
                fl.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setupEpageFragment(View v) {
        super.setupEpageFragment(v);
        EntryManager.logMessage("In EPageFragmentL setupEpageFragment");
        // With the resource flag off, the page stays as inflated and none of the fields below are
        // set.
        if (!getResources().getBoolean(R.bool.program_flag_use_entrymanager)) {
            EntryManager.logMessage("In EPageFragment setupEpageFragment done with no entrymanager stuff being used.");
            return;
        }


        // Captured before wiring and written back afterwards, so the section restored is the one
        // current before setup, whatever the steps in between set.
        final String origtag=get_emanagerl().get_currentSectionGuidstring();
        if (get_emanagerl().calc_sectionStyle().equals("tabbar")) {

            // Locate the viewpager
            epanelpager = (ViewPager) v.findViewById(R.id.epanelpager);
            if (epanelpager==null) throw new AssertionError("codybones Fatal error: frag_entrylist view was not found.");
            if (emanager==null) throw new AssertionError("codybones Fatal error: emanager is null in setupEpageFragment.");

            EntryManager.logMessage("Setting up pageadapter with guidstring = "+get_emanagerl().get_currentSectionGuidstring());
            // offset the pane by the width of the drop-indicator bitmap
            int pad=calcPanelPaddingWithDropIndicatorOffset();   // makes space where drag bitmap is.
            epanelpager.setPadding(pad, epanelpager.getPaddingTop(), epanelpager.getPaddingRight(), epanelpager.getPaddingBottom());
            adapterViewPager = new EManagerPagerAdapter(get_supportFragmentManager(), get_emanagerl(), epanelpager, this);

            epanelpager.setAdapter(adapterViewPager);
            // Bind the tabs to the ViewPager
            tabIndicator = (TabPageIndicator) v.findViewById(R.id.esectiontabs);
            if (tabIndicator==null) throw new AssertionError("codybones Fatal error: esectiontabs view was not found.");
            // set tab text sizes
            tabIndicator.set_TabTextSize(get_emanagerl().calcScaledFontSize(getResources().getInteger(R.integer.defaultTabTextSizeInSp)));
            tabIndicator.setViewPager(epanelpager);
            tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    onTriggerPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            FrameLayout fl = (FrameLayout) v.findViewById(R.id.epanel);
            // The layout must contain the epanel frame, since it is used in both modes.
            fl.setVisibility(View.GONE);

            EntryManager.logMessage("DONE Setting up pageadapter with guid = "+get_emanagerl().get_currentSectionGuidstring());

            tabIndicator.setVisibility(View.VISIBLE);
            epanelpager.setVisibility(View.VISIBLE);

            get_emanagerl().set_currentSectionGuidstring(origtag);
            doRestoreRememberedSectionByGuidstring(origtag);

        } else {
            // single panel only
            epanelpager = null;
            tabIndicator=null;
            adapterViewPager=null;
            // The panel gets its manager, page and section guid before it is added, so it has them
            // when its own lifecycle starts.
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();

            epanelfragment = new EPanelFragment();
            epanelfragment.set_emanager(get_emanagerl());
            epanelfragment.set_pagefragment(this);
            epanelfragment.set_currentsection_guidstr(get_emanagerl().get_currentSectionGuidstring());
            trans.replace(R.id.epanel, epanelfragment, "epanelfragment");


            ViewPager ePC = (ViewPager) v.findViewById(R.id.epanelpager);
            ePC.setVisibility(View.GONE);
            ePC=null;
            tabIndicator = (TabPageIndicator) v.findViewById(R.id.esectiontabs);
            tabIndicator.setVisibility(View.GONE);
            tabIndicator=null;
            FrameLayout fl=(FrameLayout)v.findViewById(R.id.epanel);
            fl.setVisibility(View.VISIBLE);

            epanelfragment.set_isvisibletouserflag(true);  // no pager view, so always visible to user
            // commitAllowingStateLoss lets setup go on after the host has saved its state, but the
            // replace can then be lost on restore; the commit is scheduled rather than run at
            // once.
            trans.commitAllowingStateLoss();
            // Tells the new panel it is in front, since no pager sends a primary-item event in
            // this mode.
            this.informAboutRestoredState();
        }
        EntryManager.logMessage("In EPageFragment DONE setupEpageFragment");
    }

    // left padding for the panel: horizontal margin minus the width of the drop-indicator bitmap
    public int calcPanelPaddingWithDropIndicatorOffset() {

        // Example: a 16 px horizontal margin and a 10 px wide drop-indicator bitmap give 6 px; a
        // bitmap wider than the margin gives a negative value.
        Bitmap dragbmp=DraggingListView.createBitmapForDropIndicator(getView());
        int pad=(int)getResources().getDimension(R.dimen.activity_horizontal_margin);
        return pad-dragbmp.getWidth();
    }

    public void onTriggerPageSelected(int position) {

    }


    @Override
    public void refreshAfterPreferenceChange(boolean structure_changedflag) {
        // When the structure changed, the base call rebuilds the layout first, so the tab size
        // below applies to the new indicator.
        super.refreshAfterPreferenceChange(structure_changedflag);
        if (tabIndicator!=null)
            tabIndicator.set_TabTextSize(get_emanagerl().calcScaledFontSize(getResources().getInteger(R.integer.defaultTabTextSizeInSp)));
        if (structure_changedflag)
            get_emanagerl().rebuildEntriesAndNotifyChangedPages("refreshAfterPreferenceChange1");
        else
            get_emanagerl().rebuildEntriesAndNotifyChangedPages("refreshAfterPreferenceChange2");
        // restore timer start / stop behavior so preference changes apply immediately
        get_emanagerl().updateTimers_Generic_ForAllEntryObjects();
    }

    @Override
    public void rebuildStructureOfPageView() {
        super.rebuildStructureOfPageView();
        this.updateSectionListVisibility();
    }

    public void notifyCachedPagesMayHaveChanged() {
        // Order matters: panels are marked invalid before the adapter is notified, so
        // getItemPosition reports them gone and the pager recreates them; visibility is applied
        // last, to the current views.
        walkAndRefreshLoadedViewPages();
        notifyViewPageAdapterChanges();
        updateSectionListVisibility();
    }


    private void walkAndRefreshLoadedViewPages() {
        if (epanelfragment!=null) {
            epanelfragment.set_currentsection_guidstr(get_emanagerl().get_currentSectionGuidstring());
            EntryManager.logMessage("In epagefragment with walkAndRefreshLoadedViewPages.");
            epanelfragment.forceRefreshView(true);

        }
        if (this.adapterViewPager!=null) {
            // Saved before the refresh because the pager's current item may move while pages are
            // invalidated.
            final String curtag=get_emanagerl().get_currentSectionGuidstring();
            adapterViewPager.walkAndRefreshLoadedViewPages();
            View vw = getView();     // restore the section after a short delay, otherwise the pager's current item can point at the wrong panel
            if (vw != null) {

                // If the view is already gone, no restore is scheduled.
                vw.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doRestoreRememberedSectionByGuidstring(curtag);
                    }
                }, 100);
            }
        }

        if (tabIndicator!=null) {
            if (!get_emanagerl().get_flag_hidesectionlist()) {
                tabIndicator.notifyDataSetChanged();
            }
        }
    }

    public void notifyViewPageAdapterChanges() {
        if (adapterViewPager!=null)
            adapterViewPager.notifyDataSetChanged();
    }

    @Override
    public void informAboutRestoredState() {
        super.informAboutRestoredState();
        EntryManager.logMessage("In pagefrag informFrontPanelOfRestoredState");
        if (epanelfragment!=null) {
            epanelfragment.comesToFront();
        }
    }

    public boolean forceVisibleViewsRefreshDataForEntryObject(EntryObject note, View panelfragviewmaybeonly) {
        if (epanelfragment!=null) {
            // The single panel always counts as the front one; this branch is checked first and
            // its answer returned.
            return epanelfragment.forceVisibleViewsRefreshDataForEntryObject(note,panelfragviewmaybeonly,true);
        }
        if (adapterViewPager!=null) {
            return adapterViewPager.forceVisibleViewsRefreshDataForEntryObject(note,panelfragviewmaybeonly);
        }
        // False when neither a single panel nor an adapter exists, as when entry-manager use is
        // switched off.
        return false;
    }

    @Override
    public void forceVisibleViewsRefreshData() {
        if (this.epanelfragment!=null) {
            epanelfragment.forceVisibleViewsRefreshDataForAllEntryObjects(true);
        }
        // Both branches run independently, unlike the per-entry variant, which returns from the
        // first one found.
        if (adapterViewPager!=null) adapterViewPager.forceVisibleViewsRefreshDataForAllEntryObjects();
    }

    @Override
    public void doPostRebuildStuff() {
        super.doPostRebuildStuff();
        // Only the single panel is told here; in pager mode comesToFront arrives through the
        // adapter's primary-item calls.
        if (epanelfragment!=null) {
            epanelfragment.comesToFront();
        }
    }


}
