/*
 * Appends lines to a text log file, usually prefixed with a formatted local timestamp, and keeps
 * the file under a size cap by truncating it. The File and its buffered writer are opened lazily
 * by createFileIfNeeded in append mode and are shared by every write. closeFile drops both, so the
 * next write reopens them. A trim must close the writer first, cut the file through its own
 * channel, and then write marker lines, which reopen the writer. launchViewActivity hands the
 * path, label and email to a viewer activity.
 */
package com.quabevan.codybones;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.util.Date;

/*
 * Custom File Logging Class
 *
 * Outputs logging text to a file, optionally timestamped.
 * Can launch an in-app view activity for the log file.
 */

public class EmUserLog
{
    /**
     * Size in bytes; trimFileIfNeeded cuts the file to filesizelimit_trimto only when the file is
     * strictly larger than this.
     */
    long filesizelimit;
    long filesizelimit_trimto;

    Activity activity;
    String label;
    String email;

    String filename;

    File file = null;
    /**
     * A null writer means the file is closed, and createFileIfNeeded reopens it on the next call.
     */
    BufferedWriter writer = null;

    // -----------------------------------------------------------------
    // constants
    // -----------------------------------------------------------------

    static final String DEF_dateformat_nice = "MM/dd/yy 'at' hh:mm:ss a";
    static final String DEF_TimeSeparator = "   -   ";

    // -----------------------------------------------------------------
    // constructors
    // -----------------------------------------------------------------

    EmUserLog(String idlabel, Activity activity, String filename, long filesizelimit, long filesizelimit_trimto, String email, boolean doFullReset) {
        this.label = idlabel;
        this.activity = activity;
        this.filename = filename;

        this.filesizelimit = filesizelimit;
        this.filesizelimit_trimto = filesizelimit_trimto;

        this.email = email;

        // A full reset truncates to zero bytes and writes no truncation markers, so the startup
        // line below becomes the first line. Otherwise an oversized file is trimmed before the
        // startup line is appended.
        if (doFullReset) trimFileToSize(0);
        else trimFileIfNeeded();
        addLine("--- STARTING UP ON BEHALF OF: " + this.label + " ---");
    }

    // -----------------------------------------------------------------
    // methods
    // -----------------------------------------------------------------

    // WARNING: this call can throw exceptions
    public boolean createFileIfNeeded() {
        // Returns true whenever it returns at all; an I/O failure while opening the writer is
        // rethrown as a RuntimeException.
        try {
            if (file == null) {
                file = new File(filename);
            }

            if (writer == null) {
                // FileWriter with append set to true keeps the existing contents and creates the
                // file if it is absent.
                writer = new BufferedWriter(new FileWriter(file, true));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // -----------------------------------------------------------------

    public void addLine(String contentsLineRaw) {
        // The pattern gives a two-digit month, day and year, the word "at", a 12-hour time and an
        // AM/PM marker; the spaced dash separator and the raw text follow.
        String line = get_nowtime_asString() + DEF_TimeSeparator + contentsLineRaw;
        addLineRaw(line);
    }

    // -----------------------------------------------------------------

    public void addLineRaw(String contents) {
        if (!createFileIfNeeded()) return;

        try  {

            writer.write(contents);
            writer.newLine();
            // Flushing after every line keeps the file's length, as trimFileIfNeeded and the
            // viewer see it, in step with everything written so far.
            writer.flush();

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // -----------------------------------------------------------------

    public void trimFileIfNeeded() {
        if (!createFileIfNeeded()) return;

        // Example: with a limit of 100000 and a trim target of 80000, a 100500-byte file is cut to
        // 80000 bytes and then gets two marker lines. A file of exactly 100000 bytes is left
        // alone.
        if (file.length() > filesizelimit) {
            // we need to trim the file down to our just under size target
            trimFileToSize(filesizelimit_trimto);
        }
    }

    // -----------------------------------------------------------------

    public void launchViewActivity() {
        // Opening the writer first makes sure the file exists before the viewer activity opens it
        // by name.
        if (!createFileIfNeeded()) return;

        Intent intent = new Intent(activity, UserLogViewActivity.class);
        intent.putExtra("filename", filename);
        intent.putExtra("idlabel", label);
        intent.putExtra("email", email);
        activity.startActivity(intent);
    }

    // -----------------------------------------------------------------

    public void closeFile() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            // Dropping the File as well makes createFileIfNeeded rebuild it from filename on the
            // next write.
            if (file != null) {
                file = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // -----------------------------------------------------------------

    public void trimFileToSize(long maxsize) {
        // The shared writer is closed first, which flushes its buffer and releases the file before
        // the channel truncates it.
        closeFile();

        try {
            File shrinkfile = new File(filename);
            // Append mode matters here: a plain FileOutputStream would empty the file on open.
            // truncate keeps the first maxsize bytes, which are the oldest lines, and does nothing
            // if the file is already that small.
            FileOutputStream outChan = new FileOutputStream(shrinkfile, true);
            FileChannel fcout = outChan.getChannel();
            fcout.truncate(maxsize);
            fcout.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // A zero-size reset writes no markers. These addLine calls reopen the writer through
        // createFileIfNeeded.
        if (maxsize != 0) {
            addLine("--- LOG FILE TRUNCATED ---");
            addLine("--- CONTINUING ON BEHALF OF: " + label + " ---");
        }
    }

    // -----------------------------------------------------------------
    // static methods
    // -----------------------------------------------------------------

    // returns time in ms since 1/1/1970
    public static long get_nowtime() {
        // returns # of milliseconds since 1970
        return System.currentTimeMillis();
    }

    // returns the current time as a timestamp string
    public static String get_nowtime_asString() {
        return convertTimeToString(get_nowtime());
    }

    public static String convertTimeToString(long timestampAsNum) {
        // DateFormat formats the instant in the device's default time zone.
        String dateString = DateFormat.format(DEF_dateformat_nice, new Date(timestampAsNum)).toString();
        return dateString;
    }
}
