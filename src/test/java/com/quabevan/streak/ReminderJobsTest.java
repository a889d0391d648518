package com.quabevan.streak;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevan.codybones.SmartFragmentStatePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Activities.md section 8 jobs 4, 5, 10, 11, 12 and Settings' "disable all alarms": reminders, alarms,
// notifications and live timers, driven through MainActivity_App, the AlarmManager and the two receivers.
// ETimerManager reads "now" with System.currentTimeMillis; instrumenting the framework package lets
// Robolectric's clock (SystemClock / ShadowSystemClock) stand for it.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quabevan.codybones")
public class ReminderJobsTest {

    // ETimerManager waits for its next check on a real java.util.Timer, and ETimerItem rounds the 1 s update
    // timer to the 30 s slots of the default "min" granularity. Starting 0.7 s before such a slot and moving the
    // clock in whole 30 s steps keeps every real wait under a second (the start itself moves the clock ~50 ms).
    static final long T0 = 1_700_000_010_000L - 700;
    static final long MIN = 60_000;

    ActivityController<MainActivity_App> controller;

    @Before
    public void setClock() {
        // Every test starts at T0 = 1_700_000_009_300 ms. That is 700 ms before a 30 s slot
        // boundary, since 1_700_000_010_000 = 56_666_667 × 30_000.
        SystemClock.setCurrentTimeMillis(T0);
    }

    /**
     * This runs even after a failed test, so a live timer thread does not keep running into the
     * next one.
     */
    @After
    public void stopTimers() {
        // a paused manager moves its timers to the postponed queue, which stops the timer thread
        if (controller != null) controller.pause();
    }

    // one LastStreak entry as the app saves it, overdue after one hour (its reminder at 3/4 of that)
    static String streak(String label, long lastTimeAgoMs) {
        // Example for 50 minutes ago: lasttime is T0 − 3_000_000 and streakstarttime is T0 −
        // 10_200_000. The reminder falls 45 min after lasttime.
        return "{\"classid\":\"LastStreak\",\"versionid\":1,\"label\":\"" + label + "\",\"tagstring\":\"health\","
                + "\"lasttime\":" + (T0 - lastTimeAgoMs) + ",\"streakstarttime\":" + (T0 - lastTimeAgoMs - 120 * MIN)
                + ",\"performedCount\":3,\"reminder_engaged\":true,\"overdue_length\":1,\"reminder_units\":\"hour\"}";
    }

    MainActivity_App startWith(String... entries) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "streak_data.json"))) {
            w.write("{\"codyBonesFileVersion\":6,\"entryObjectList\":[" + String.join(",", entries) + "]}");
        }
        controller = AppTestSupport.startMain();
        return controller.get();
    }

    static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    // the timer thread hands its checks to the main looper; run them until the screen shows the result
    static void waitFor(BooleanSupplier shown) throws InterruptedException {
        // The deadline uses real time. The Robolectric clock only moves when the test moves it, so
        // waiting on that clock would never end.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (true) {
            AppTestSupport.idle();
            if (shown.getAsBoolean()) return;
            if (System.nanoTime() > deadline) fail("the timer did not update the screen");
            // The short real sleep lets the java.util.Timer thread run and post its check to the
            // main looper.
            Thread.sleep(20);
        }
    }

    static ViewPager pager(MainActivity_App a) {
        return (ViewPager) a.findViewById(R.id.epanelpager);
    }

    static String currentTab(MainActivity_App a) {
        return pager(a).getAdapter().getPageTitle(pager(a).getCurrentItem()).toString();
    }

    static ListView currentList(MainActivity_App a) {
        SmartFragmentStatePagerAdapter pages = (SmartFragmentStatePagerAdapter) pager(a).getAdapter();
        return (ListView) pages.getRegisteredFragment(pager(a).getCurrentItem()).getView().findViewById(R.id.listView_entry);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // the entry rows of the current tab, "label | date and time since | button": the row views shown now, or the
    // rows the list's adapter builds (the list may not have laid itself out again after a rebuild)
    static List<String> rows(MainActivity_App a, boolean shownNow) {
        ListView list = currentList(a);
        List<String> rows = new ArrayList<>();
        // With shownNow false, rows come fresh from the adapter, so a list that has not laid
        // itself out again still shows its current entries.
        for (int i = 0; i < (shownNow ? list.getChildCount() : list.getAdapter().getCount()); i++) {
            View row = shownNow ? list.getChildAt(i) : list.getAdapter().getView(i, null, list);
            // Rows without a Now button are not entries and are skipped.
            if (row.findViewById(R.id.buttonNow) != null) {
                rows.add(text(row, R.id.textView_label) + " | " + text(row, R.id.textView_labelDate) + " | " + text(row, R.id.buttonNow));
            }
        }
        return rows;
    }

    static String shownRow(MainActivity_App a, String label) {
        for (String row : rows(a, true)) if (row.startsWith(label + " | ")) return row;
        // An empty string makes startsWith or matches fail, and the message shows what was found.
        return "";
    }

    static String listedLabels(MainActivity_App a) {
        List<String> labels = new ArrayList<>();
        // A label containing " | " would be cut at its first occurrence.
        for (String row : rows(a, false)) labels.add(row.substring(0, row.indexOf(" | ")));
        return labels.toString();
    }

    static void pressNow(MainActivity_App a, String label) {
        ListView list = currentList(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out on screen can be pressed. Every visible row with that label is
            // clicked.
            if (label.equals(text(list.getChildAt(i), R.id.textView_label))) list.getChildAt(i).findViewById(R.id.buttonNow).performClick();
        }
        AppTestSupport.idle();
    }

    static void openTab(MainActivity_App a, String title) {
        findText(a.findViewById(R.id.esectiontabs), title).performClick();
        AppTestSupport.idle();
        assertEquals(title, currentTab(a));
    }

    static View findText(View v, String s) {
        // The search is depth first and stops at the first exact full-text match. It returns null
        // when nothing matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), s);
                if (found != null) return found;
            }
        }
        return null;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static void bootCompleted() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppTestSupport.idle();
    }

    // job 4: "now" grows the streak (or starts a new one after a reset), takes the entry out of Reminders, saves it
    // and moves its alarm to the next reminder time
    @Test
    public void doneNowGrowsTheStreakAndMovesItsReminder() throws Exception {
        MainActivity_App a = startWith(streak("Floss", 50 * MIN), streak("Run", 70 * MIN));
        // Run, last done 70 min ago, is past its one hour, so starting the app resets it. Floss,
        // at 50 min, is past its 45 min reminder but not yet overdue.
        assertEquals("Resetting streak for Run, too much time has elapsed.", ShadowToast.getTextOfLatestToast());
        openTab(a, "Reminders");
        assertEquals("[Floss, Run]", listedLabels(a));
        openTab(a, "All");
        assertTrue(shownRow(a, "Floss").endsWith("|   3 hours "));
        assertTrue(shownRow(a, "Run").endsWith("| START"));   // a reset streak has not started again

        pressNow(a, "Run");
        pressNow(a, "Floss");   // Floss leaves Reminders: the list is rebuilt
        // After the presses, Floss goes from 3 to 4 hours and Run from START to 1 hour.
        assertTrue(rows(a, false).toString(), rows(a, false).toString().matches("\\[Floss \\| .* \\|   4 hours , Run \\| .* \\|   1 hour \\]"));
        openTab(a, "Reminders");
        assertEquals("[]", listedLabels(a));

        controller.pause();
        long alarmIn = alarms().peekNextScheduledAlarm().getTriggerAtMs() - T0;
        // The next reminder is 45 min after the press plus 5 s. The window allows under one second
        // for the clock movement during start and presses.
        assertTrue(Long.toString(alarmIn), alarmIn >= 45 * MIN + 5_000 && alarmIn < 45 * MIN + 6_000);
        String saved = new String(Files.readAllBytes(new File(a.getFilesDir(), "streak_data.json").toPath()));
        // Three pieces mean the text appears exactly twice: both entries were saved with a count
        // of 4.
        assertEquals(3, saved.split("\"performedCount\": 4,").length);
    }

    // job 5: the update timer refreshes "time since" and the streak count, and resets a streak whose interval passed
    @Test
    public void runningTimerUpdatesTheStreakAndResetsItWhenItsIntervalPasses() throws Exception {
        final MainActivity_App a = startWith(streak("Run", 10 * MIN));
        assertTrue(shownRow(a, "Run"), shownRow(a, "Run").matches("Run \\| .* - 10 mins ago \\|   3 hours "));

        // After this step the entry is 40 min old, still under its hour, so no reset happens and
        // no toast appears.
        advance(30 * MIN);
        waitFor(() -> shownRow(a, "Run").contains("40 mins ago"));
        assertTrue(shownRow(a, "Run").endsWith("|   3 hours "));
        assertNull(ShadowToast.getTextOfLatestToast());

        // After this step the entry is 70 min old, 10 min past its one hour, which triggers the
        // reset and the "10 mins overdue" text.
        advance(30 * MIN);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Resetting streak for Run, too much time has elapsed.", ShadowToast.getTextOfLatestToast());
        assertTrue(shownRow(a, "Run"), shownRow(a, "Run").matches("Run \\| .* - 10 mins overdue \\| START"));
    }

    // job 10: a passed reminder shows in the in-app bar and in the Reminders section; a later one does not.
    // Juggle is made as the user makes it: Add, "Due every" 2 hours ("Remind me" ticks itself), Now.
    @Test
    public void passedReminderShowsInTheBarAndRemindersSectionUntilClosed() throws Exception {
        final MainActivity_App a = startWith(streak("Floss", 50 * MIN));
        AppTestSupport.selectMenu(a, "Add");
        AlertDialog add = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("editdialog")).getDialog();
        ((EditText) add.findViewById(R.id.edit_label)).setText("Juggle");
        ((EditText) add.findViewById(R.id.edit_overdue_length)).setText("2");
        ((Spinner) add.findViewById(R.id.spinner_streak_units)).setSelection(0);   // hours
        assertTrue(((CheckBox) add.findViewById(R.id.checkBox_reminder_engaged)).isChecked());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        pressNow(a, "Juggle");

        final View bar = a.findViewById(R.id.layout_notificationlayout);
        final TextView barText = (TextView) a.findViewById(R.id.textView_notification);
        // One 30 s slot is enough for the timer to check. Floss, at 50 min, is already past its 45
        // min reminder.
        advance(30_000);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Floss: 50 mins ago...", barText.getText().toString());
        a.findViewById(R.id.button_closenotification2).performClick();
        advance(90 * MIN);   // Juggle's reminder comes at 3/4 of its 2 hours
        waitFor(() -> barText.getText().toString().contains("Juggle"));
        // Juggle was pressed at about T0, so 90 min later the bar reads 1 hr, 30 mins.
        assertTrue(barText.getText().toString(), barText.getText().toString().endsWith("Juggle: 1 hr, 30 mins ago..."));
        openTab(a, "Reminders");
        assertEquals("[Floss, Juggle]", listedLabels(a));

        a.findViewById(R.id.button_closenotification2).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("", ((TextView) a.findViewById(R.id.textView_notification)).getText().toString());
    }

    // job 11: with the app paused, the armed alarm reaches EmAlarmReceiver_App, which notifies and arms the next
    // reminder (a follow-up alarm, which lists every due reminder); the tap opens the app at the Reminders section
    @Test
    public void pausedAppAlarmNotifiesAndTheTapOpensTheRemindersSection() throws Exception {
        // Floss's reminder falls 35 min after T0 and Run's 40 min after, so Floss's alarm comes
        // first.
        startWith(streak("Floss", 10 * MIN), streak("Run", 5 * MIN));
        controller.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // 45 − 10 = 35 min, plus the 5 s offset: T0 + 2_105_000.
        assertEquals(T0 + 35 * MIN + 5_000, alarm.getTriggerAtMs());
        assertEquals(EmAlarmReceiver_App.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The clock reaches the trigger time before the alarm fires, so the receiver reads Floss
        // as 45 min ago.
        advance(alarm.getTriggerAtMs() - T0);
        alarms().fireAlarm(alarm);
        AppTestSupport.idle();
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Streak", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Floss: 45 mins ago", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        alarm = alarms().peekNextScheduledAlarm();
        // Run's reminder: 45 − 5 = 40 min after T0, plus 5 s.
        assertEquals(T0 + 40 * MIN + 5_000, alarm.getTriggerAtMs());

        advance(5 * MIN);
        alarms().fireAlarm(alarm);
        AppTestSupport.idle();
        // The second alarm replaces the first notification rather than adding a second one.
        assertEquals(1, notifications().getAllNotifications().size());
        n = notifications().getAllNotifications().get(0);
        assertEquals("Streak (2 items)", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Floss: 50 mins ago... Run: 45 mins ago", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The old screen is destroyed, so the tap has to start a fresh activity.
        controller.stop().destroy();
        n.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity_App.class.getName(), tap.getComponent().getClassName());
        controller = AppTestSupport.startMain(tap);
        assertEquals("Reminders", currentTab(controller.get()));
        assertEquals("[Floss, Run]", listedLabels(controller.get()));
        // Opening the app from the tap clears the notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    // job 12: after a reboot wiped the alarms, BOOT_COMPLETED reaches EmAlarmRebooter, which arms the alarm again
    @Test
    public void bootCompletedArmsTheAlarmAgain() throws Exception {
        // The "|" characters check that the alarm's extras come back unchanged after rebuilding.
        startWith(streak("Floss | brush | rinse, every evening before going to bed", 10 * MIN));   // a long message with "|"
        controller.pause();
        ShadowAlarmManager.ScheduledAlarm armed = alarms().peekNextScheduledAlarm();
        Intent armedIntent = shadowOf(armed.operation).getSavedIntent();
        ((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(armed.operation);
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        bootCompleted();
        ShadowAlarmManager.ScheduledAlarm again = alarms().peekNextScheduledAlarm();
        assertNotNull(again);
        assertEquals(armed.getTriggerAtMs(), again.getTriggerAtMs());
        Intent againIntent = shadowOf(again.operation).getSavedIntent();
        assertEquals(EmAlarmReceiver_App.class.getName(), againIntent.getComponent().getClassName());
        // The extras are compared as their toString text.
        assertEquals(armedIntent.getExtras().toString(), againIntent.getExtras().toString());
    }

    // "disable all alarms" in Settings: no alarm is armed, a boot arms none, and an alarm already on its way shows nothing
    @Test
    public void disableAllAlarmsInSettingsStopsThem() throws Exception {
        MainActivity_App a = startWith(streak("Floss", 10 * MIN));
        AppTestSupport.selectMenu(a, "Settings");
        // Settings is opened before the pause, so the pause still arms an alarm, which is kept as
        // the stale one.
        controller.pause();
        ShadowAlarmManager.ScheduledAlarm stale = alarms().peekNextScheduledAlarm();
        assertNotNull(stale);

        Intent prefsIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        PreferenceActivity_App prefs = Robolectric.buildActivity(PreferenceActivity_App.class, prefsIntent).setup().get();
        AppTestSupport.idle();
        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        int pos = 0;
        while (!fragment.findPreference(a.getString(R.string.option_disable_all_alarms)).equals(list.getAdapter().getItem(pos))) pos++;
        // The item is clicked through the list, since that is how the preference receives the
        // user's tap.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        prefs.finish();
        shadowOf(a).receiveResult(prefsIntent, android.app.Activity.RESULT_OK, new Intent());
        // Resuming and pausing again gives the app its chance to arm alarms under the new setting.
        controller.resume();
        AppTestSupport.idle();
        controller.pause();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        bootCompleted();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        advance(stale.getTriggerAtMs() - T0);
        // The stale alarm is sent anyway, as one already queued would be. The receiver must post
        // nothing.
        stale.operation.send();
        AppTestSupport.idle();
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
