package com.quabevan.codybones;

import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/*
 * List layer of the main activity: EntryManagerL, EPageFragmentL, entry-type hooks and the Add menu items.
 */

public abstract class CodyBonesMainActivityL extends CodyBonesMainActivity {

    // Add items get ids DEF_MenuId_AddEntryBase + index into the creatable type list
    static final int DEF_MenuId_AddEntryBase = Menu.FIRST + 100;

    public EntryManagerL get_emanagerl() {
        return (EntryManagerL) get_emanager();
    }

    // hook: register app-defined entry types (the framework types are registered by EntryManagerL)
    public void addEmanagerEntryTypes() {
    }

    // hook: add type ids to the manager's menu-creatable list
    public void addEmanagerMenuCreateableEntryTypes() {
    }

    @Override
    public void onEntryManagerCreated() {
        super.onEntryManagerCreated();
        addEmanagerEntryTypes();
        addEmanagerMenuCreateableEntryTypes();
    }

    @Override
    public EPageFragment makePageFragment() {
        return new EPageFragmentL();
    }

    // the only place the sections are rebuilt after an import
    @Override
    public void RebuildAfterDataChanges() {
        get_emanagerl().rebuildEntriesAndNotifyChangedPages("RebuildAfterDataChanges");
        super.RebuildAfterDataChanges();
    }

    @Override
    public boolean buildMainMenu(Menu menu) {
        super.buildMainMenu(menu);

        if (getResources().getBoolean(R.bool.program_flag_use_entrymanager)) {
            ArrayList<String> typelist = get_emanagerl().get_menuCreatableEntryTypeList();
            for (int i = 0; i < typelist.size(); i++) {
                String title = getString(R.string.menuTitleAdd);
                if (typelist.size() > 1) {
                    // several types: name each one by its type hint
                    EntryObject tmpl = get_emanagerl().createEntryObjectFromClassIdAndClassVersion(typelist.get(i), 1);
                    title = title + " " + tmpl.get_class_displayhintlabel();
                }
                // order 0: ahead of the core items
                menu.add(Menu.NONE, DEF_MenuId_AddEntryBase + i, 0, title);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        ArrayList<String> typelist = get_emanagerl().get_menuCreatableEntryTypeList();
        if ((id >= DEF_MenuId_AddEntryBase) && (id < DEF_MenuId_AddEntryBase + typelist.size())) {
            get_emanagerl().addNewEntryObjectOfTypeFromMenu(typelist.get(id - DEF_MenuId_AddEntryBase));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
