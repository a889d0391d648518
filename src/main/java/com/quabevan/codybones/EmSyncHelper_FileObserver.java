package com.quabevan.codybones;

import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

// syncs through a folder (sync modes publicfolder / privatefolder): this device exports its sync file
// into the folder, and imports the sync files that other devices put there
public class EmSyncHelper_FileObserver extends EmSyncHelper {
// ----------------------------------------------

    static final long DEF_FolderChangeDelayMs = 1000; // wait for the folder to be quiet this long before importing
    static final String DEF_TempFileSuffix = ".tmp"; // does not match the sync filename pattern
    // CREATE and MODIFY too: any sign of a new or growing sync file restarts the quiet delay above,
    // so a file that another device's sync tool is still writing is imported once, when it is complete
    static final int DEF_ObserverEventMask = FileObserver.CREATE | FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO;

    String syncpath; // ends with a separator

    FileObserver observer = null; // keep this reference, or the observer stops when collected
    EmDelayer folderChangeDelayer = null;

    // --- CONSTRUCTOR
    public EmSyncHelper_FileObserver(EntryManager emanager, HashMap<String, String> filesighash, String autosync_export_inputfilepath, boolean flag_autosync, String syncpath) {
        super(emanager, filesighash, autosync_export_inputfilepath, flag_autosync);

        this.syncpath = syncpath;

        // a helper rebuilt while the app runs is not paused
        set_pauseState(emanager.get_isapppaused());
    }

    @Override
    public void init() {

        // get out if already initialized
        if(isinitialized) {return;}
        super.init();

        EntryManager.makePathIfNeeded(syncpath);

        if(!pauseState) {
            startObserver();

            // the import of the resume ran before we were available, so do it now
            if(get_flag_autosync()) { autoSyncImportCheckAndPerform(false, false, false); }
        }
    }

    // watch the folder for sync files of other devices (autosync only)
    void startObserver() {
        if(!get_flag_autosync() || (observer != null)) {return;}

        if(folderChangeDelayer == null) {
            Runnable folderChangeCheck = new Runnable() {
                public void run() {
                    if(get_isready()) { autoSyncImportCheckAndPerform(false, false, false); }
                }
            };
            folderChangeDelayer = new EmDelayer(DEF_FolderChangeDelayMs, DEF_FolderChangeDelayMs, true, true, emanager.get_activity(), folderChangeCheck);
        }

        final String pattern = getSyncFilenameRegexPattern();
        final String ownname = autoSyncExportGenerateExportFilename();

        observer = new FileObserver(syncpath, DEF_ObserverEventMask) {
            @Override
            public void onEvent(int event, String name) {
                // runs on a background thread; our own export is written on every save, so skip it
                if((name == null) || !Pattern.matches(pattern, name) || name.equals(ownname)) {return;}

                EntryManager.logMessage("Sync folder change seen: " + name);
                folderChangeDelayer.queueScheduleTimerTask(false);
            }
        };
        observer.startWatching();
        ulogMessage("Watching sync folder: " + syncpath);
    }

    void stopObserver() {
        if(observer != null) {
            observer.stopWatching();
            observer = null;
        }
        if(folderChangeDelayer != null) { folderChangeDelayer.taskCancel(); }
    }

    @Override
    public boolean autoSyncImportCheckAndPerform(final boolean flag_first_import, final boolean use_internal_import, final boolean flag_show_progress_in_notificationarea)
    {
        super.autoSyncImportCheckAndPerform(flag_first_import, use_internal_import, flag_show_progress_in_notificationarea);

        // on resume this runs before we are unpaused, so only check availability
        if(!get_isavailable()) {return(false);}

        File[] files = new File(syncpath).listFiles();
        if(files == null) { files = new File[0]; }

        // oldest first
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
        });

        String pattern = getSyncFilenameRegexPattern();
        String ownname = autoSyncExportGenerateExportFilename();
        long maxfiledate = autoSyncGetLastImportDate();
        int importcount = 0;

        for(File f : files) {
            if(!f.isFile() || !Pattern.matches(pattern, f.getName()) || f.getName().equals(ownname)) {continue;}

            String abspath = f.getAbsolutePath();
            long filedate = f.lastModified();
            if(filedate > maxfiledate) { maxfiledate = filedate; }

            String sig = makeProcessedHashFileSignature(abspath, filedate, f.length());
            if(isFileInProcessedHash(abspath, sig)) {
                ulogMessage("Skipping already processed sync file: " + abspath);
                continue;
            }

            ulogMessage("Importing sync file: " + abspath);
            EmImportResultSummary imsum = new EmImportResultSummary();
            if(emanager.importDataFileGoWithFilename(abspath, imsum, true)) {
                saveFileInProcessedHash(abspath, sig);
                onImportChanges(imsum);
                postSyncImportReport(imsum, "", flag_first_import);
                importcount++;
            }
        }

        if(maxfiledate > autoSyncGetLastImportDate()) { autoSyncUpdateLastImportDate(maxfiledate); }

        // a manual sync always reports
        if((importcount == 0) && flag_first_import) { postSyncImportReport(new EmImportResultSummary(), "", true); }

        return(true);
    }

    @Override
    public boolean autoSyncExportCopyFile(String in_autosync_export_inputfilepath, String autosync_export_outputfilename) {
        String outpath = syncpath + autosync_export_outputfilename;
        try {
            EntryManager.makePathIfNeeded(syncpath);

            // write a temp file first, then rename it, so others never see a half-written sync file
            File tmpfile = new File(outpath + DEF_TempFileSuffix);
            EntryManager.copyFile(new File(in_autosync_export_inputfilepath), tmpfile);
            if(!tmpfile.renameTo(new File(outpath))) {
                throw new IOException("could not rename " + tmpfile.getAbsolutePath());
            }
        } catch (Exception e) {
            ulogError("Error exporting sync file to '" + outpath + "': " + e.toString());
            return(false);
        }

        ulogMessage("Exported sync file: " + outpath);
        updateManagerLastExportDate();
        return(true);
    }

    @Override
    public void appPauseStateChanges(boolean onOff) {
        super.appPauseStateChanges(onOff);

        if(onOff) {
            stopObserver();
        } else if(isinitialized) {
            startObserver();
        }
    }

    @Override
    public void releaseAllBeforeKill() {
        stopObserver();
    }

    @Override
    public void onPreferenceChanges() {
        if(isinitialized && !pauseState) { startObserver(); }
    }

}
