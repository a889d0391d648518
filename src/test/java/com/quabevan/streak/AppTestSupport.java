package com.quabevan.streak;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

// What the tests share: the host's part of starting the app under Robolectric.
public class AppTestSupport {

    // a device always has the sticky battery broadcast, which EntryManager.onStart reads
    public static void sendBatteryBroadcast() {
        // Tests that skip startMain must send this themselves before setup, or
        // EntryManager.onStart finds no battery state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    public static ActivityController<MainActivity_App> startMain(Intent intent) {
        sendBatteryBroadcast();
        // setup() takes the activity through create, start and resume to visible before the main
        // looper is drained below.
        ActivityController<MainActivity_App> controller = Robolectric.buildActivity(MainActivity_App.class, intent).setup();
        idle();
        return controller;
    }

    public static ActivityController<MainActivity_App> startMain() {
        return startMain(null);
    }

    // picks the options menu item with that title, as a tap on it would
    public static void selectMenu(MainActivity_App a, String title) {
        for (int i = 0; i < shadowOf(a).getOptionsMenu().size(); i++) {
            MenuItem item = shadowOf(a).getOptionsMenu().getItem(i);
            // Every item whose title matches is selected, not just the first. A title that matches
            // nothing selects nothing and does not fail.
            if (title.contentEquals(item.getTitle())) a.onOptionsItemSelected(item);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
