package com.quabevan.streak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.quabevan.streak.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Sync between devices (Settings > Sync): this device's sync file is written into the sync folder, and the
// sync files of other devices found there are merged on resume or "Sync now", reported, and merged only once.
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private static final String OTHER = "streak_tablet.cbsyncdata";   // this device's name is built from Build fields
    /**
     * A fixed file date: a file with the same name, date and size counts as already merged, and
     * FILEDATE + 60000 below makes the same file count as new.
     */
    private static final long FILEDATE = 1700000000000L;

    // a sync file of another device: the app's data file format, with an entry this device does not have
    // (and what was done with it there, if any)
    private static void writeOtherDeviceFile(File folder, String label, long modified, long filedate, String done) throws Exception {
        folder.mkdirs();
        File f = new File(folder, OTHER);
        try (FileWriter w = new FileWriter(f)) {
            // label goes into the JSON unescaped, so it must not hold quotes or backslashes; done
            // follows ts_mods directly, so it is either empty or starts with a comma.
            w.write("{\"codyBonesFileVersion\":6,\"devicename\":\"Tablet\",\"entryObjectList\":[{\"classid\":\"LastStreak\","
                    + "\"versionid\":1,\"label\":\"" + label + "\",\"tagstring\":\"health\",\"guid\":\"tablet-1\",\"ts_created\":1000,\"ts_mods\":" + modified + done + "}]}");
        }
        // Set after the write, which stamps the current time. "Stretch!" with 2000 has as many
        // characters as "Meditate" with 1000, so that rewrite keeps both the date and the size.
        f.setLastModified(filedate);
    }

    // this device's own sync file in the folder (the only sync file that is not the other device's), or null
    private static String ownSyncFile(File folder) throws Exception {
        List<File> own = new ArrayList<>();
        File[] files = folder.listFiles();
        // listFiles returns null while the folder does not exist yet, and that counts as no files.
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().matches("streak.*\\.cbsyncdata") && !f.getName().equals(OTHER)) own.add(f);
        }
        // This device's file name comes from Build fields, so it is matched by pattern; a second
        // match would make the returned content ambiguous.
        assertTrue("own sync files in " + folder, own.size() <= 1);
        return own.isEmpty() ? null : new String(Files.readAllBytes(own.get(0).toPath()), StandardCharsets.UTF_8);
    }

    // picks a menu item by its title, as a tap on it would; returns the activity it started, if any
    private static Intent menu(Activity a, int title) {
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).getTitle().toString().equals(a.getString(title))) {
                a.onOptionsItemSelected(m.getItem(i));
                idle();
                // Null when the item started no activity.
                return shadowOf(a).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu item " + a.getString(title));
    }

    // Settings: the user leaves for the settings screen, picks the sync options there, and comes back
    private static void settings(ActivityController<MainActivity_App> c, String mode, boolean notOnBattery, boolean onlyWifi) {
        Activity a = c.get();
        Intent screen = menu(a, R.string.menuTitleSettings);
        assertEquals(PreferenceActivity_App.class.getName(), screen.getComponent().getClassName());
        // Preferences are changed only while the activity is stopped, as when the user is on the
        // settings screen.
        c.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putString(a.getString(R.string.option_syncmode), mode)
                .putBoolean(a.getString(R.string.option_enable_autosync), true)
                .putBoolean(a.getString(R.string.option_autosync_disable_battery), notOnBattery)
                .putBoolean(a.getString(R.string.option_autosync_disable_nonwifi), onlyWifi).commit();
        // This follows Android's order on return: the result is delivered after onStart and before
        // onResume.
        c.restart().start();
        shadowOf(a).receiveResult(screen, Activity.RESULT_OK, null);
        c.resume();
        idle();
    }

    // the common job of every mode, given where the mode keeps its sync folder
    private void syncJob(ActivityController<MainActivity_App> c, String mode, File folder) throws Exception {
        settings(c, mode, false, false);
        if (mode.equals("dropboxapi")) {
            menu(c.get(), R.string.menuTitleSyncNow);   // links the (local) Dropbox account
        }
        // Pausing writes this device's sync file into the folder.
        c.pause();
        assertTrue(ownSyncFile(folder).contains("\"Exercise\""));

        // another device's file arrives while the app is in the background: merged and reported on resume
        writeOtherDeviceFile(folder, "Meditate", 1000, FILEDATE, "");
        c.resume();
        idle();
        assertEquals("Synchronized from Tablet: 1 item added.", ShadowToast.getTextOfLatestToast());
        c.pause();
        assertTrue(ownSyncFile(folder).contains("\"Meditate\""));   // the merged data goes out on pause

        // the same file (same name, date and size) is not merged again: not on resume, not on "Sync now",
        // not after a restart, although its content now differs
        writeOtherDeviceFile(folder, "Stretch!", 2000, FILEDATE, "");
        ShadowToast.reset();
        c.resume();
        idle();
        menu(c.get(), R.string.menuTitleSyncNow);
        // Exactly one toast: the resume showed none, and only "Sync now" reported.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Synchronized: No changes received.", ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();

        ShadowToast.reset();
        // A new activity, so what was merged has to be remembered across destroy and not only in
        // memory.
        ActivityController<MainActivity_App> c2 = AppTestSupport.startMain();
        menu(c2.get(), R.string.menuTitleSyncNow);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Synchronized: No changes received.", ShadowToast.getTextOfLatestToast());
        c2.pause();
        // Read after c2.pause, because pausing saves the data file.
        String data = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "streak_data.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(data.contains("\"Meditate\""));
        assertFalse(data.contains("Stretch!"));
    }

    @Test
    public void privateFolder_exportsOnPause_mergesOtherDeviceOnceAcrossRestart_evenFromDataFileWithoutProcessedHash() throws Exception {
        // the app's data file as saved without the processed-files hash (the key is missing)
        try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "streak_data.json"))) {
            // There is no processed-files key and no ts_created; the file still has to load, and
            // Meditate still has to merge from it.
            w.write("{\"codyBonesFileVersion\":6,\"entryObjectList\":[{\"classid\":\"LastStreak\",\"versionid\":1,"
                    + "\"label\":\"Exercise\",\"tagstring\":\"health\",\"guid\":\"phone-1\",\"ts_mods\":1000}]}");
        }
        syncJob(AppTestSupport.startMain(), "privatefolder", new File(ctx.getFilesDir(), "sync"));
    }

    @Test
    public void dropbox_linkedBySyncNow_exportsOnPause_mergesOtherDeviceOnceAcrossRestart() throws Exception {
        // In this mode the folder lives under dbxstub/sync in the app's files.
        syncJob(AppTestSupport.startMain(), "dropboxapi", new File(ctx.getFilesDir(), "dbxstub/sync"));
    }

    @Test
    public void dropbox_filesRemovedFromTheFolderLeaveTheScan() throws Exception {
        File folder = new File(ctx.getFilesDir(), "dbxstub/sync");
        ActivityController<MainActivity_App> c = AppTestSupport.startMain();
        settings(c, "dropboxapi", false, false);
        writeOtherDeviceFile(folder, "Meditate", 1000, FILEDATE, "");
        // Two other-device files with the same content, so the scan tracks two entries.
        Files.copy(new File(folder, OTHER).toPath(), new File(folder, "streak_laptop.cbsyncdata").toPath());
        menu(c.get(), R.string.menuTitleSyncNow);   // links the account and watches both files
        new File(folder, OTHER).delete();            // both devices' files are removed on another device
        new File(folder, "streak_laptop.cbsyncdata").delete();
        ShadowToast.reset();
        menu(c.get(), R.string.menuTitleSyncNow);
        // Files that vanished since the last scan are dropped without an error and are not
        // reported as a change.
        assertEquals("Synchronized: No changes received.", ShadowToast.getTextOfLatestToast());
    }

    private static void setWifi(Activity a, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as available in both states; only the connected state changes.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void onlyOnWifiAndNotOnBattery_autosyncStopsAndStartsAsPowerAndWifiChange() throws Exception {
        File folder = new File(ctx.getFilesDir(), "sync");
        ActivityController<MainActivity_App> c = AppTestSupport.startMain();   // the device's battery intent: unplugged
        setWifi(c.get(), true);
        settings(c, "privatefolder", true, true);
        c.pause();
        assertNull(ownSyncFile(folder));   // on battery: no autosync
        writeOtherDeviceFile(folder, "Meditate", 1000, FILEDATE, "");
        ShadowToast.reset();
        c.resume();
        idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // plugged in: autosync starts and merges what was waiting
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // The sticky battery intent goes out first, so the battery state reads as plugged when
        // POWER_CONNECTED is handled.
        ctx.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        // The autosync toast comes before the merge toast, so it is checked with showedToast.
        assertTrue(ShadowToast.showedToast("Autosync enabled: powered by usb or charger, connected to wi-fi."));
        assertEquals("Synchronized from Tablet: 1 item added.", ShadowToast.getTextOfLatestToast());
        c.pause();
        assertTrue(ownSyncFile(folder).contains("\"Meditate\""));
        c.resume();
        idle();

        // wi-fi lost: autosync stops, and a newer file of the other device waits until wi-fi is back
        setWifi(c.get(), false);
        // setWifi only changes the shadow's state; the broadcast is what tells the app.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("Autosync disabled: powered by usb or charger, no wi-fi connection.", ShadowToast.getTextOfLatestToast());
        c.pause();
        // meanwhile Meditate is done on the tablet, its streak and count go on there
        long done = System.currentTimeMillis();
        // The date is newer, so the file is taken up again. The streak start is 4 × 86,400,000 =
        // 345,600,000 ms before done.
        writeOtherDeviceFile(folder, "Meditate", 1000, FILEDATE + 60000, ",\"ts_modd\":" + done + ",\"lasttime\":" + done
                + ",\"performedCount\":5,\"streakstarttime\":" + (done - 4 * 86400000L));
        ShadowToast.reset();
        c.resume();
        idle();
        // No toast: with wi-fi off, the newer file waits.
        assertEquals(0, ShadowToast.shownToastCount());
        setWifi(c.get(), true);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(ShadowToast.showedToast("Autosync enabled: powered by usb or charger, connected to wi-fi."));
        // The result is "modified", not "added", because guid tablet-1 is already here from the
        // first merge.
        assertEquals("Synchronized from Tablet: 1 item modified.", ShadowToast.getTextOfLatestToast());
        c.pause();
        String saved = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "streak_data.json").toPath()), StandardCharsets.UTF_8);
        // The app writes ": " with a space, unlike the compact input, so this checks the app's own
        // save.
        assertTrue(saved, saved.contains("\"performedCount\": 5,") && saved.contains("\"streakstarttime\": " + (done - 4 * 86400000L)));
    }
}
