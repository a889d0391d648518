package com.quabevan.codybones;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;

/*
 * Base activity type the framework talks to (EntryManager, fragments, entry objects).
 * Holds the EntryManager and the page fragment; the main activity subclass creates both.
 */

public abstract class CodyBonesActivity extends FragmentActivity {

    protected EntryManager emanager;
    protected EPageFragment pagefragment;

    // set when a recreate was asked for later (goNow==false); done in the next onResume
    boolean flag_pendingRecreate = false;

    public EntryManager get_emanager() {
        return emanager;
    }

    public EPageFragment get_pagefragment() {
        return pagefragment;
    }

    public void showToast(String message) {
        EntryManager.showToastStatic(this, message);
    }

    // safe to call before the menu exists; android calls onCreateOptionsMenu again
    public void forceRebuildMenu() {
        supportInvalidateOptionsMenu();
    }

    public void recreateRestartActivity(boolean goNow) {
        if (goNow) {
            recreate();
        } else {
            flag_pendingRecreate = true;
        }
    }

    // redisplay after the data changed underneath us (e.g. an import)
    public void RebuildAfterDataChanges() {
        EntryManager.logMessage("In CodyBonesActivity RebuildAfterDataChanges");
        if ((pagefragment != null) && (pagefragment.getView() != null)) {
            pagefragment.rebuildStructureOfPageView();
            pagefragment.doPostRebuildStuff();
        }
        emanager.forceVisibleViewsRefreshData();
        emanager.considerAutoSaveData(true);
        forceRebuildMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return buildMainMenu(menu);
    }

    // subclasses add their items here (and call super)
    public boolean buildMainMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (flag_pendingRecreate) {
            flag_pendingRecreate = false;
            recreate();
        }
    }
}
