/*
 * Specializes the shared main activity for this app. It names the app's alarm receiver, preference
 * activity and widget provider classes and builds an EntryManager_App. It offers
 * EntryObject_LastStreak as the entry type that can be created from the menu, and adds its own
 * menu items.
 */
package com.quabevan.streak;

import android.view.Menu;
import android.view.MenuItem;

import com.quabevan.codybones.CodyBonesMainActivityL;
import com.quabevan.codybones.EntryManager;
import com.quabevan.codybones.EntryObject_LastStreak;

public class MainActivity_App extends CodyBonesMainActivityL {

    @Override
    public Class get_AlarmReceiverClass() {return EmAlarmReceiver_App.class;}
    @Override
    public Class get_PreferencesActivityClass() {return PreferenceActivity_App.class;}
    @Override
    public Class get_WidgetProviderClass(){
        return WidgetProvider_App.class;
    }

    @Override
    public EntryManager makeEntryManager(){
        return new EntryManager_App();
    }
    @Override
    public void addEmanagerMenuCreateableEntryTypes(){
        get_emanagerl().addEntryTypeToMenuCreatableListByTypeIdStr(EntryObject_LastStreak.get_static_class_uniqueidstr());
    }

    @Override
    public void addEmanagerEntryTypes(){
    }
    @Override
    public boolean buildMainMenu(Menu menu) {
        // The base menu is built first, so the items from menu_main are added after it.
        super.buildMainMenu(menu);
        // Inflate the menu; this adds items to the action bar
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The supercharge item only shows a toast, and every other id goes to the base class.
        if (id == R.id.action_supercharge) {
            showToast("SUPERCHARGE!");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
