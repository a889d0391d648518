/*
 * Displays a log file as scrolling, selectable monospace text, titled with the label from the
 * launching intent, and offers a menu item that sends the text by e-mail. onCreate reads the
 * extras and the file once, and keeps the label, address and text in fields that emailLog reuses
 * later. onCreateOptionsMenu adds the single e-mail item, and onOptionsItemSelected routes it to
 * emailLog, which hands an ACTION_SEND intent to a chooser.
 */
package com.quabevan.codybones;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;

/*
 * Shows the user (diagnostic) log file it is given, and can send it by e-mail.
 * Started by EmUserLog.launchViewActivity with extras "filename", "idlabel", "email".
 */

public class UserLogViewActivity extends Activity {

    /**
     * Id of the only menu item added; onOptionsItemSelected matches on it.
     */
    static final int DEF_MenuId_EmailLog = Menu.FIRST + 1;

    String idlabel;
    String email;
    /**
     * Read once in onCreate, so the e-mail body holds the file as it was when the activity opened,
     * not any lines added later.
     */
    String contents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        idlabel = intent.getStringExtra("idlabel");
        email = intent.getStringExtra("email");

        setTitle(idlabel);
        // A missing extra or an unreadable file leaves contents as "", so an empty view is shown.
        contents = readLogFile(intent.getStringExtra("filename"));

        // view built in code: a scrolling, selectable monospace text
        final ScrollView scrollView = new ScrollView(this);
        TextView textView = new TextView(this);
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setTextSize(12);
        textView.setTextIsSelectable(true);
        textView.setText(contents);
        scrollView.addView(textView);
        setContentView(scrollView);

        // new lines are appended at the end, so start at the bottom
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    // whole file as text; "" if missing or unreadable
    static String readLogFile(String fname) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(fname));
            String line;
            // readLine strips line endings, so each line gets "\n" back, and a last line without
            // one gains a trailing newline.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
        } catch (Exception ex) {
            EntryManager.logMessage("In UserLogViewActivity, could not read log file '" + fname + "': " + ex.toString());
            // Any failure discards what was read so far rather than returning part of the file.
            return "";
        }
        return sb.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, DEF_MenuId_EmailLog, Menu.NONE, getString(R.string.menuTitleEmailLog));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == DEF_MenuId_EmailLog) {
            emailLog();
            return true;
        }
        // Other items fall through to the default Activity handling.
        return super.onOptionsItemSelected(item);
    }

    public void emailLog() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // EXTRA_EMAIL takes an array of addresses, here holding the single one passed in.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        intent.putExtra(Intent.EXTRA_SUBJECT, idlabel + " log");
        intent.putExtra(Intent.EXTRA_TEXT, contents);
        try {
            // The chooser lists every app that accepts text/plain sends; if there is none,
            // startActivity throws ActivityNotFoundException and a toast is shown instead.
            startActivity(Intent.createChooser(intent, getString(R.string.menuTitleEmailLog)));
        } catch (ActivityNotFoundException ex) {
            EntryManager.showToastStatic(this, getString(R.string.toastNoEmailApp));
        }
    }
}
