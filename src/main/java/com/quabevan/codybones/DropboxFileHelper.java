/*
 * Connects one Dropbox sync folder to the sync helper through the Dropbox Sync API. It opens a
 * DbxFileSystem for the linked account, listens for changes under syncpath and keeps one
 * DropboxFileWatcher per non-folder file, in a map keyed by path string. A path change triggers a
 * rescan that adds watchers. Each watcher opens its file and, once the cached copy is the latest
 * and its modified time differs from the one last delivered, hands the file to
 * synchelper.onChangedFileAvailable. Local files are uploaded into the folder, and a delayed
 * status checker shows toasts until Dropbox goes idle. The filesystem must exist before the path
 * listener is added, and all map work synchronizes on hashmapWatchers.
 */
package com.quabevan.codybones;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxSyncStatus;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DropboxFileHelper {

    /**
     * Clears the watchers, the path listener and the filesystem reference first, then cancels the
     * pending status timer so that no scheduled check runs against the cleared state.
     */
    public void releaseAllBeforeKill() {
        clearAndDisable();
        cancelCleverStatusChecker();
    }

    /**
     * The order matters because the path listener is registered on dbxFs. When no account manager
     * or linked account is available, dbxFs stays null and the listener step is skipped.
     */
    void resetupFilesystemAndListeners() {
        resetupDropboxApi_Filesystem();
        if (dbxFs == null)
            return;
        resetupPathListener();
    }

    /**
     * Opens dbxFs only when it is null and a manager with a linked account exists. A missing
     * manager, a missing account or an exception leaves dbxFs null. The result is true on every
     * path, so callers test dbxFs or get_isready/get_isavailable afterwards.
     */
    boolean resetupDropboxApi_Filesystem() {
        if (null != dbxFs)
            return true; // already exists
        {
            try {
                ulogMessage("In resetupDropboxApi_Filesystem() of DropBoxFileHelper with null dbxFd.");
                if (null == mDbxAcctMgr) {
                    ulogMessage("In resetupDropboxApi_Filesystem() of DropBoxFileHelper with null mDbxAcctMgr so not setting up filesystem.");
                    return true;
                }
                DbxAccount acct = mDbxAcctMgr.getLinkedAccount();
                if (null == acct) {
                    ulogMessage("In resetupDropboxApi_Filesystem() of DropBoxFileHelper with null linkedAccount so not setting up filesystem.");
                    return true;
                }
                dbxFs = DbxFileSystem.forAccount(acct);
            } catch (Exception e) {
                synchelper.handleException("setupDropboxApi_Filesystem",e);
                return true;
            }
        }
        return true;
    }

    /**
     * Requires both the helper's readiness and an open filesystem. After clearAndDisable nulls
     * dbxFs, this reports false even if the helper is ready.
     */
    boolean get_isready() {
        if (!synchelper.get_isready())
            return false;
        return dbxFs != null;
    }

    /**
     * This gate guards uploads, folder scans and both listener callbacks. Callbacks that arrive
     * after a pause see dbxFs null and return without acting.
     */
    boolean get_isavailable() {
        if (!synchelper.get_isavailable())
            return false;
        return dbxFs != null;
    }

    boolean get_avoidoldfilesflag() {
        return avoidoldfilesflag;
    }

    /**
     * Copies a local file into the sync folder under dbxLeafName and returns true only when the
     * write call completed. An existing remote file is opened and overwritten, and a missing one
     * is created. A missing local file returns false before anything is opened. Exceptions go to
     * the helper and leave the result false.
     */
    public boolean saveFileToDbxFilepath(String fullpath_input, String dbxLeafName) {
        if (!get_isavailable()) {
            ulogMessage("In saveFileToDbxFilepath but not ready, so not performing.");
            return false;
        }
        boolean didexport_flag = false;
        DbxFile output = null;
        try {
            File input = new File(fullpath_input);
            if (!input.exists()) {
                ulogMessage("In autoSyncExportCopyFile input file does not exist so returning: " + fullpath_input);
                return false;
            }
            // The sync helper builds the full remote DbxPath from the leaf name.
            DbxPath output_path = synchelper.makeSyncDbxPath(dbxLeafName);
            if (dbxFs.exists(output_path)) {
                ulogMessage("saveFileToDbxFilepath open for: " + output_path);
                output = dbxFs.open(output_path);
            } else {
                ulogMessage("saveFileToDbxFilepath create for: " + output_path);
                output = dbxFs.create(output_path);
            }

            // The false argument makes the API copy the local file instead of taking it over, so
            // the source at fullpath_input stays in place.
            output.writeFromExistingFile(input, false);
            didexport_flag = true;

            ulogMessage("Saved file to dropbox output: " + output.getPath().toString());
        } catch (Exception e) {
            synchelper.handleException("autoSyncExportCopyFile", e);
        } finally {
            // Closing in finally releases the remote file even when the write throws, so that a
            // watcher can later open the same path.
            if (output != null)
                output.close();
        }
        return didexport_flag;
    }

    /**
     * The path listener is removed while dbxFs is still set, because unregistering goes through
     * the filesystem. Watchers are closed next, under the map lock. Nulling dbxFs then makes
     * get_isready and get_isavailable return false.
     */
    public void clearAndDisable() { // shut everything down
        ulogMessage("In clearAndDisable.");
        clearAndDisable_PathListener();
        clearAndDisable_FileWatchers();
        if (dbxFs != null) {
            ulogMessage("clearAndDisable.Shutdown starts");
            dbxFs = null;
            ulogMessage("clearAndDisable.Shutdown finishes");
        }
    }

    /**
     * Depends on dbxFs being non-null when a listener is registered, which is why clearAndDisable
     * calls this before dropping the filesystem.
     */
    void clearAndDisable_PathListener() {
        if (pathlistener != null) {
            dbxFs.removePathListenerForAll(pathlistener);
            pathlistener = null;
        }
    }

    /**
     * Takes the map lock. The _syncd variant assumes the caller already holds it.
     */
    void clearAndDisable_FileWatchers() {
        synchronized (hashmapWatchers) {
            clearAndDisable_FileWatchers_syncd();
        }
    }

    /**
     * Removes each watcher's listener and closes its file, then empties the map so that the next
     * scan recreates every watcher from scratch.
     */
    void clearAndDisable_FileWatchers_syncd() {
        ulogMessage("In clearAndDisable_FileWatchers.");
        for (Map.Entry<String, DropboxFileWatcher> entry : hashmapWatchers.entrySet()) {
            DropboxFileWatcher dbxWatcher = entry.getValue();
            dbxWatcher.clearAndDisable();
        }
        hashmapWatchers.clear();
    }

    /**
     * Registers only when autosync is on, and only once. A non-null pathlistener means it is
     * already attached, so repeated resume calls do not stack listeners. PATH_OR_CHILD on syncpath
     * makes a change to the folder or to any entry in it fire the callback.
     */
    public void resetupPathListener() {
        ulogMessage("In setupPathListener.");
        if (!synchelper.get_flag_autosync())
            return;
        if (pathlistener == null) {
            pathlistener = new DbxFileSystem.PathListener() {
                // Runs on Dropbox callbacks. Availability is rechecked because the helper may have
                // been cleared since registration. After logging the overall sync status, it
                // rescans the folder so that newly appeared files get watchers. Files already
                // watched react through their own file listeners.
                public void onPathChange(DbxFileSystem dbxfs, final DbxPath path, Mode mode) {
                    ulogMessage("In OnPath change with path = " + path.getName() + " mode = " + mode.name() + " and emanager: " + synchelper.emanager.get_label());
                    if (!get_isavailable()) {
                        ulogMessage("IGNORING onpathchange MESSAGE SINCE NOT avail.");
                        return;
                    }
                    try {
                        DbxSyncStatus stat = dbxFs.getSyncStatus();
                        ulogMessage("In OnPath change syncstatus = " + stat.toString());
                    } catch (Exception e) {
                        synchelper.handleException("PathListener onchange",e);
                    }
                    scanPathMakeNewFileWatchers();
                }
            };
            dbxFs.addPathListener(pathlistener, syncpath, DbxFileSystem.PathListener.Mode.PATH_OR_CHILD);
        }
    }

    /**
     * Keys are DbxPath.toString values, the same form the folder scan uses when adding entries.
     */
    boolean existsFileWatcher(String pathstring) {
        boolean exists = hashmapWatchers.containsKey(pathstring);
        ulogMessage("In existsFileWatcher checking for: " + pathstring + " returning: " + Boolean.toString(exists)
                + " size: " + Integer.toString(hashmapWatchers.size()));
        return exists;
    }

    /**
     * The watcher goes into the map before init because init's first readiness check may find the
     * file gone and call removeFileWatcherByPathstring, which looks it up there. When init fails,
     * the entry is removed again and its file closed. The only caller in this class runs under the
     * map lock.
     */
    void addFileWatcherFromPath(String pathstring, DbxPath p) {
        ulogMessage("In addFileWatcherFromPath for: " + pathstring);
        DropboxFileWatcher dbxWatcher = new DropboxFileWatcher(this, pathstring, p);
        hashmapWatchers.put(pathstring, dbxWatcher);
        ulogMessage("In addFileWatcherFromPath new hashmap size = " + Integer.toString(hashmapWatchers.size()));
        boolean success = dbxWatcher.init();
        if (!success) {
            removeFileWatcherByPathstring(pathstring);
        }
    }

    /**
     * The monitor is reentrant, so a watcher can call this while a scan or deep import on the same
     * thread already holds the lock. The watcher is disabled before removal so that its file is
     * closed and its listener detached.
     */
    public void removeFileWatcherByPathstring(String pathstring) {
        synchronized (hashmapWatchers) { // also called from a file listener on the sync thread
            DropboxFileWatcher dbxWatcher = hashmapWatchers.get(pathstring);
            if (dbxWatcher != null) {
                dbxWatcher.clearAndDisable();
                hashmapWatchers.remove(pathstring);
            }
        }
    }

    /**
     * Takes the map lock around the scan so that it cannot interleave with deep scans or watcher
     * removal from other threads.
     */
    void scanPathMakeNewFileWatchers() {
        synchronized (hashmapWatchers) {
            scanPathMakeNewFileWatchers_syncd();
        }
    }

    /**
     * Both flags are reset first, so get_needsfirstwrite stays false unless this scan actually
     * listed the folder. Nothing is listed until the first sync has completed. A missing sync
     * folder (NotFound) ends the scan as a logged, non-fatal case.
     */
    void scanPathMakeNewFileWatchers_syncd() {
        ulogMessage("In scanPathMakeNewFileWatchers.");
        if (!get_isavailable()) {
            ulogMessage("In scanPathMakeNewFileWatchers but not ready, so not performing.");
            return;
        }

        did_getfolderlist = false;
        did_findignorefile = false;

        List<DbxFileInfo> files = null;
        try {
            if (!dbxFs.hasSynced())
                return;
            files = dbxFs.listFolder(syncpath);
        } catch (DbxException.NotFound nf) {
            ulogMessage("Non-fatal warning: In scanPathMakeNewFileWatchers got DbxException.NotFound on listfolder.");
            return;
        } catch (Exception e) {
            synchelper.handleException("scanPathMakeNewFileWatchers",e);
            return;
        }
        did_getfolderlist = true;
        // Folders are skipped, the ignore file is only noted, and every other file gets a watcher
        // unless its path already has one. Files that disappear are not pruned here; their
        // watchers remove themselves when update reports NotFound.
        for (DbxFileInfo info : files) {
            String filestring = info.path.toString();
            ulogMessage("Found file to examine: '" + filestring);
            if (info.isFolder)
                continue;
            // filestring is the full path form, so this matches only when ignorefilename is given
            // in that same form.
            if (filestring.equals(ignorefilename)) {
                did_findignorefile = true;
                continue;
            }
            if (!existsFileWatcher(filestring)) {
                ulogMessage("Adding file to watch: '" + filestring + ".");
                addFileWatcherFromPath(filestring, info.path);
            }
        }
        ulogMessage("Finished scanPathMakeNewFileWatchers, # found: " + Integer.toString(hashmapWatchers.size()));
    }

    /**
     * Passes the watcher's open DbxFile to the sync helper, which reads the new contents from it.
     */
    public void onChangedFileAvailable(DropboxFileWatcher dbxWatcher) {
        ulogMessage("DbxHelper onChangedFileAvailable.");
        synchelper.onChangedFileAvailable(dbxWatcher.dbxfile);
    }

    /**
     * Rescans first so that newly added files are included, then checks every watcher under the
     * lock. The boolean argument is passed along but not read.
     */
    public String deepScanForFileChangesNow(boolean ignored)
    {
        scanPathMakeNewFileWatchers();
        synchronized(hashmapWatchers) {
            return deepScanForFileChangesNow_syncd(ignored);
        }
    }

    /**
     * Returns "" when every watched file is both cached and latest, and one waiting message
     * otherwise. A status read that fails counts as not ready. Example: with three watchers, one
     * still downloading (isCached false), the result is the waiting message. With an empty map the
     * result is "".
     */
    public String deepScanForFileChangesNow_syncd(boolean ignored) {
        ulogMessage("DbxHelper asked to perform a deep scan for file changes.");
        String statstring = "";
        DbxFileStatus curstat = null;
        for (Map.Entry<String, DropboxFileWatcher> entry : hashmapWatchers.entrySet()) {
            DropboxFileWatcher dbxWatcher = entry.getValue();
            DbxFile onefile = dbxWatcher.dbxfile;
            try {
                // update() first moves the open file to any newer cached version, so the status
                // read next describes the newest copy.
                onefile.update();
                curstat = onefile.getSyncStatus();
            } catch (Exception e) {
                synchelper.handleException("deepScanForFileChangesNow",e);
                curstat = null;
            }
            // Every entry is visited, so each file that is not ready is logged, even though the
            // returned message is the same for one file or many.
            if (!(curstat != null && curstat.isCached && curstat.isLatest)) {
                statstring = "Waiting for dropbox sync to complete..";
                ulogMessage("Filestatus for " + dbxWatcher.pathstring + " = " + String.valueOf(curstat));
            }
        }
        return statstring;
    }

    /**
     * Rescans, then asks every watcher to check readiness, which can deliver changed files to the
     * sync helper. Always returns "".
     */
    public String deepScanImportFilesNow() {
        scanPathMakeNewFileWatchers();
        synchronized(hashmapWatchers) {
            return deepScanImportFilesNow_syncd();
        }
    }

    public String deepScanImportFilesNow_syncd() {
        ulogMessage("DbxHelper deepScanImportFilesNow.");
        // a copy: the watcher of a file that is gone removes itself from the map
        for (Map.Entry<String, DropboxFileWatcher> entry : new HashMap<String, DropboxFileWatcher>(hashmapWatchers).entrySet()) {
            DropboxFileWatcher dbxWatcher = entry.getValue();
            DbxFile onefile = dbxWatcher.dbxfile;
            try {
                // Reading the status only feeds the log. checkFileForReadiness runs even when this
                // throws.
                DbxFileStatus curstat = onefile.getSyncStatus();
                ulogMessage("in deepScanImportFilesNow_syncd with file: " + dbxWatcher.pathstring + " status = " + curstat.toString());
            } catch (Exception e) {
                synchelper.handleException("deepScanImportFilesNow",e);
            }
            dbxWatcher.checkFileForReadiness();
        }
        return "";
    }

    public void update_autoSyncGetLastImportDate() {
        synchronized(hashmapWatchers) {
            update_autoSyncGetLastImportDate_syncd();
        }
    }

    /**
     * Takes the newest delivered modified time among all watchers and stores it as the last import
     * date only if it is not older than the stored value. With no watchers, or none that have
     * delivered, the maximum stays 0 and nothing is stored. Example: watchers at 1000 and 2500
     * with 2000 stored stores 2500; with 3000 stored, it only logs the warning.
     */
    public void update_autoSyncGetLastImportDate_syncd() {
        ulogMessage("in update_autoSyncGetLastImportDate.");
        long maxlastdate = 0;
        long tmpdate;
        for (Map.Entry<String, DropboxFileWatcher> entry : hashmapWatchers.entrySet()) {
            DropboxFileWatcher dbxWatcher = entry.getValue();
            tmpdate = dbxWatcher.get_lastchange_filedate();
            if (tmpdate > maxlastdate)
                maxlastdate = tmpdate;
        }
        long storeddate;
        if (maxlastdate > 0) {
            storeddate = synchelper.autoSyncGetLastImportDate();
            if (storeddate > maxlastdate) {
                ulogMessage("WARNING: in update_autoSyncGetLastImportDate and our most recent processed file has a smaller date than our stored autoSyncGetLastImportDate; that should not happen; dif = " + Long.toString(storeddate - maxlastdate) + "ms");
            } else {
                ulogMessage("2UPDATING autoSyncUpdateLastImportDate to: " + Long.toString(maxlastdate));
                synchelper.autoSyncUpdateLastImportDate(maxlastdate);
            }
        }
        ulogMessage("DONE update_autoSyncGetLastImportDate.");
    }

    /**
     * Lets the sync helper overwrite a watcher's recorded delivery date. Unknown paths are
     * ignored.
     */
    public void updateFileWatcherDateByPath(String pathstring, long update_date) {
        DropboxFileWatcher dbxWatcher = hashmapWatchers.get(pathstring);
        if (dbxWatcher != null) {
            dbxWatcher.set_lastchange_filedate(update_date);
        }
    }

    /**
     * Returns the modified time in milliseconds since the epoch. Any failure returns 0, which the
     * watchers compare like any other date.
     */
    public long get_filedate_from_dbxfile(DbxFile dbxfile)
    {
        try
        {
            DbxFileInfo info = dbxfile.getInfo();
            Date modified = info.modifiedTime;
            return modified.getTime();
        }
        catch (Exception e)
        {
            synchelper.handleException("get_filedate_from_dbxfile",e);
            return 0;
        }
    }

    /**
     * Builds the user-visible status text. Before the first sync it only reports waiting and
     * starts the timed checker. Afterwards it adds pending metadata (detailed only), upload and
     * download lines. When none of those apply, it adds the file scan result, then an
     * active/complete line (detailed only), then the last failure. An exception adds a problem
     * line. With updateCleverFlag, the text is remembered so that the timed checker does not toast
     * it again.
     */
    public String calcDropboxSyncStatusString(boolean detailedflag, boolean checkfilesflag,boolean updateCleverFlag) {
        String statstring = "";
        try {
            DbxSyncStatus stat = null;
            String filescanstring = "";
            if (!dbxFs.hasSynced()) {
                statstring = EmImportResultSummary.add_stringline(statstring, "Waiting for initial Dropbox sync to complete -- please be patient, this could take a while.", "  ");
                initiateCleverTimedSyncStatusReport();
            } else {
                if (checkfilesflag)
                    filescanstring = deepScanForFileChangesNow(false);

                stat = dbxFs.getSyncStatus();
                if (stat.metadata.inProgress && detailedflag)
                    statstring = EmImportResultSummary.add_stringline(statstring, "Metadata update pending.", "  ");
                if (stat.upload.inProgress)
                    statstring = EmImportResultSummary.add_stringline(statstring, "Upload pending.", "  ");
                // The two wordings differ only in the trailing dots, which tell the autosync and
                // manual modes apart.
                if (stat.download.inProgress) {
                    if (synchelper.get_flag_autosync())
                        statstring = EmImportResultSummary.add_stringline(statstring, "Download pending.", "  ");
                    else
                        statstring = EmImportResultSummary.add_stringline(statstring, "Download pending..", "  ");
                }

                // if nothing is pending so far, report the file scan result
                if (statstring.equals(""))
                    if (checkfilesflag)
                        statstring = EmImportResultSummary.add_stringline(statstring, filescanstring, "  ");

                // This line is added only when nothing else was reported. The wording depends on
                // whether autosync keeps watching or this was a one-off sync.
                if (stat.isSyncActive && detailedflag) {
                    if (synchelper.get_flag_autosync()) {
                        if (statstring.equals(""))
                            statstring = EmImportResultSummary.add_stringline(statstring, "Dropbox sync is active and idle.", "  ");
                    } else if (statstring.equals(""))
                        statstring = EmImportResultSummary.add_stringline(statstring, "Dropbox sync complete.", "  ");
                }

                if (statstring.equals("") && detailedflag && stat.anyFailure() != null) {
                    statstring = EmImportResultSummary.add_stringline(statstring, "Last Dropbox sync error: " + stat.anyFailure().toString(), "  ");
                }

            }
        } catch (Exception e) {
            statstring = EmImportResultSummary.add_stringline(statstring, "There was a problem checking Dropbox status: " + e.toString() + ".", "  ");
        }
        ulogMessage(statstring);
        if (updateCleverFlag)
            lastDisplayedStatusString = statstring;
        return statstring;
    }

    /**
     * Returns true before the first sync, false when the status cannot be read, and otherwise true
     * when any sync transfer is active. With checkfilesflag it is also true when a watched file is
     * not yet cached and latest.
     */
    public boolean isAnyDropboxInProgress(boolean checkfilesflag) {
        DbxSyncStatus stat = null;
        boolean anyinprogress;
        try {
            if (!dbxFs.hasSynced()) {
                return true;
            }
            stat = dbxFs.getSyncStatus();
            anyinprogress = stat.anyInProgress();
        } catch (Exception e) {
            return false;
        }
        if (anyinprogress)
            return true;

        if (checkfilesflag) {
            String filescanstring = deepScanForFileChangesNow(false);
            return !filescanstring.equals("");
        }
        return false;
    }

    /**
     * Pausing drops all Dropbox state and suspends the status timer. Resuming reopens the
     * filesystem and path listener and resumes the timer. Watchers are not recreated until the
     * next scan, from a path change or a deep scan.
     */
    public void appPauseStateChanges(boolean paused) {
        ulogMessage("In dropbox file helper with appPauseStateChanges " + Boolean.toString(paused));
        if (paused) {
            clearAndDisable();
            if (cleverStatusReportDelayer != null)
                cleverStatusReportDelayer.pauseTimerTask();
        } else {
            resetupFilesystemAndListeners();
            if (cleverStatusReportDelayer != null)
                cleverStatusReportDelayer.unPauseTimerTask();
        }
    }

    /**
     * True when the last scan listed the folder but found no ignore file in it.
     */
    public boolean get_needsfirstwrite() {
        return did_getfolderlist && !did_findignorefile;
    }

    public void ulogMessage(String str) {
        synchelper.ulogMessage(str);
    }

    public void ulogError(String str) {
        synchelper.ulogError(str);
    }

    public void ulogDebug(String str) {
        synchelper.ulogDebug(str);
    }

    /**
     * Delays in milliseconds, 3 s and 30 s, passed to EmDelayer when the status checker is built.
     */
    static final long DEF_CleverStatusCheckerDelayMs = 3000;
    static final long DEF_CleverStatusCheckerMaxDelayMs = 30000;
    EmDelayer cleverStatusReportDelayer = null;
    /**
     * Last status text shown or handed out. runCleverStatusChecker compares against it so that a
     * toast appears only when the text changes.
     */
    String lastDisplayedStatusString = "";

    /**
     * Builds the delayer on first use, then queues a run with repeatdelay false.
     */
    public void initiateCleverTimedSyncStatusReport() {
        ulogMessage("In initiateCleverTimedSyncStatusReport.");
        if (cleverStatusReportDelayer == null)
            setupCleverStatusChecker();
        rescheduleCleverStatusChecker(false);
    }

    /**
     * The runnable only forwards to runCleverStatusChecker, so each timer run performs a full
     * status check.
     */
    public void setupCleverStatusChecker() {
        Runnable checker = new Runnable() {
            public void run() {
                runCleverStatusChecker();
            }
        };
        cleverStatusReportDelayer = new EmDelayer(DEF_CleverStatusCheckerDelayMs, DEF_CleverStatusCheckerMaxDelayMs, true, true, synchelper.get_emanager().get_activity(), checker);
    }

    /**
     * Does nothing when no checker was ever set up.
     */
    public void cancelCleverStatusChecker() {
        if (cleverStatusReportDelayer != null)
            cleverStatusReportDelayer.taskCancel();
    }

    public void rescheduleCleverStatusChecker(boolean repeatdelay) {
        ulogMessage("In rescheduleCleverStatusChecker.");
        if (cleverStatusReportDelayer != null)
            cleverStatusReportDelayer.queueScheduleTimerTask(repeatdelay);
    }

    /**
     * When nothing is in progress, a run first imports ready files, then computes the detailed
     * status. It toasts the text only when it changed, appending ".." while transfers continue. It
     * reschedules while activity continues or the text just changed; otherwise it stops until
     * initiated again. Example: "Upload pending." is shown and rescheduled, and a later run that
     * sees the same text and no activity ends the cycle.
     */
    public void runCleverStatusChecker() {
        ulogMessage("In runCleverStatusChecker.");
        if (synchelper == null)
            return;
        if (!synchelper.get_isready())
            return;
        boolean reschedule_flag = false;
        boolean anydroppingstuff = isAnyDropboxInProgress(true);
        if (!anydroppingstuff)
            deepScanImportFilesNow();
        String statstring = calcDropboxSyncStatusString(true, true,false);
        if (!statstring.equals(lastDisplayedStatusString)) {
            lastDisplayedStatusString = statstring;
            reschedule_flag = true;
            if (anydroppingstuff)
                statstring = statstring + "..";
            synchelper.get_emanager().showToast(statstring);
        }

        ulogMessage("In runCleverStatusChecker: " + statstring + " anyprogress = " + Boolean.toString(anydroppingstuff));
        if (anydroppingstuff || reschedule_flag)
            rescheduleCleverStatusChecker(true);
    }

    /**
     * Tracks one remote file. It keeps the DbxFile open until clearAndDisable, and
     * lastchange_filedate holds the modified time of the version last delivered (0 before any). As
     * an inner class it uses the outer dbxFs, synchelper and gates directly, while helper is the
     * same outer instance passed in explicitly.
     */
    public class DropboxFileWatcher {

        String pathstring;
        DbxPath path;
        DbxFile dbxfile;
        DbxFile.Listener filelistener;
        DropboxFileHelper helper;
        long lastchange_filedate;

        DropboxFileWatcher(DropboxFileHelper ph, String pstr, DbxPath p) {
            ulogMessage("In DropboxFileWatcher constructor for: " + pstr);
            helper = ph;
            pathstring = pstr;
            path = p;
            lastchange_filedate = 0;
        }

        public boolean init() {
            return createAndAttachListener();
        }

        public long get_lastchange_filedate() {
            return lastchange_filedate;
        }

        public void set_lastchange_filedate(long filedate) {
            lastchange_filedate = filedate;
        }

        public EntryManager get_emanager() {
            return helper.synchelper.get_emanager();
        }

        /**
         * Opening fails with AlreadyOpen when the path is already open, which shows a toast and
         * returns false. With autosync on, a listener calls checkFileForReadiness on each change.
         * A check then runs at once so that a file already cached is delivered without waiting for
         * an event. Returning false makes addFileWatcherFromPath drop the watcher.
         */
        public boolean createAndAttachListener() {
            try {
                ulogMessage("In createAndAttachListener for: " + path.toString());
                ulogMessage("createAndAttachListener for: " + path);
                dbxfile = dbxFs.open(path);
                if (helper.synchelper.get_flag_autosync()) {
                    filelistener = new DbxFile.Listener() {

                        public void onFileChange(final DbxFile dbxfile) {
                            ulogMessage("In onFileChange for '" + dbxfile.getPath().toString());
                            if (!get_isavailable()) {
                                ulogMessage("IGNORING MESSAGE SINCE NOT avail.");
                                return;
                            }
                            checkFileForReadiness();
                        }
                    };
                    ulogMessage("Creating listener for file: " + dbxfile.getPath().toString());
                    dbxfile.addListener(filelistener);
                } else
                    filelistener = null;
                checkFileForReadiness(); // force a first check right away
            } catch (DbxException.AlreadyOpen dao) {
                ulogMessage("In createAndAttachListener for filewatcher " + pathstring + " returning false safely after failing to create listeners and open file: " + dao.toString());
                EntryManager em = get_emanager();
                em.showToast("Sync report: Experiencing difficulty acquiring dropbox file.");
                return false;
            } catch (Exception e) {
                synchelper.handleException("createAndAttachListener",e);
                return false;
            }
            return true;
        }

        /**
         * update() moves to the newest cached version. NotFound removes this watcher, which closes
         * the file, and stops the check. After that, a zero-byte file is skipped. A pending newer
         * version triggers an update and waits for the next event or scan. A cached, latest file
         * is delivered only when its modified time differs from the last delivery. Example: last
         * 1000, file 1000 skips; file 1500 records 1500 and delivers.
         */
        public void checkFileForReadiness() {
            ulogMessage("checkFileForReadiness: " + pathstring);
            try {
                dbxfile.update();
            } catch (DbxException.NotFound nf) {
                ulogMessage("watched file " + pathstring + " has dissapeared, so removing it from watch.");
                helper.removeFileWatcherByPathstring(pathstring);
                return;
            } catch (Exception e) {
                synchelper.handleException("checkFileForReadiness1",e);
            }
            try {
                DbxFileStatus stat = dbxfile.getSyncStatus();
                DbxFileStatus newstat = dbxfile.getNewerStatus();
                ulogMessage("checkFileForReadiness for '" + dbxfile.getPath().toString() + "' with status of file: " + stat.toString());
                if (stat.bytesTotal == 0) {
                    ulogMessage("in checkFileForReadiness skipping READINESS CHECK FOR empty file.");
                    return;
                }
                // After this update the next change event or deep import rechecks the file, so
                // delivery waits until the newer version is cached.
                if (newstat != null) {
                    ulogMessage("Newer version of file available, updating to that.");
                    dbxfile.update();
                    return;
                }
                if (stat.isCached && stat.isLatest) {
                    // skip repeat notifications for the same file version by
                    // comparing the actual modified time
                    long newdate = get_filedate();
                    if (newdate == lastchange_filedate) {
                        ulogMessage("Skipping repeat call on changed file since filedate has not changed.");
                        return;
                    } else if (helper.get_avoidoldfilesflag() && helper.synchelper.autoSyncGetLastImportDate() >= newdate) {
                        ulogMessage("NORMALLY WOULD BE Skipping call on changed file since filedate has OLDER than autosync data, dif of: " + Long.toString(helper.synchelper.autoSyncGetLastImportDate() - newdate) + " ms.");
                    }
                    ulogMessage("CALLING onChangedFileAvailable with filedate = " + Long.toString(newdate) + " vs autosyncdate = " + Long.toString(helper.synchelper.autoSyncGetLastImportDate()));
                    // The date is recorded before forwarding, so another change event for the same
                    // version during delivery is skipped.
                    lastchange_filedate = newdate;
                    onChangedFileAvailable();
                }
            } catch (Exception e) {
                synchelper.handleException("checkFileForReadiness2",e);
            }
        }

        /**
         * Detaches the listener before closing the file and nulls both fields, so a second call
         * does nothing.
         */
        public void clearAndDisable() {
            ulogMessage("filewatcher clearAndDisable with path: " + pathstring);
            if (filelistener != null && dbxfile != null) {
                dbxfile.removeListener(filelistener);
                filelistener = null;
            }
            if (dbxfile != null) {
                dbxfile.close();
                dbxfile = null;
            }
        }

        /**
         * Logs the current modified time and hands this watcher to the outer helper, which passes
         * its open file to the sync helper.
         */
        public void onChangedFileAvailable() {
            ulogMessage("onChangedFileAvailable: " + pathstring + " Date: " + Long.toString(get_filedate()));
            helper.onChangedFileAvailable(this);
        }

        public long get_filedate() {
            return helper.get_filedate_from_dbxfile(dbxfile);
        }
    }

    /**
     * Receives logging, errors, readiness and change notifications, and stores the last import
     * date.
     */
    EmSyncHelper_DropboxApi synchelper;
    DbxAccountManager mDbxAcctMgr;
    /**
     * Folder whose direct children are listed and watched.
     */
    DbxPath syncpath;
    String ignorefilename;
    /**
     * One watcher per watched file path. It also serves as the lock for every scan, deep scan and
     * removal.
     */
    HashMap<String, DropboxFileWatcher> hashmapWatchers;
    /**
     * Null until an account is linked and the filesystem opened, and again after clearAndDisable.
     */
    DbxFileSystem dbxFs = null;
    /**
     * Non-null only while registered on dbxFs.
     */
    DbxFileSystem.PathListener pathlistener;
    boolean avoidoldfilesflag = true;
    /**
     * Set by each scan and read together with did_findignorefile by get_needsfirstwrite.
     */
    boolean did_getfolderlist = false;
    boolean did_findignorefile = false;


    /**
     * Stores the configuration only. No Dropbox objects are opened until
     * resetupFilesystemAndListeners or a resume runs.
     */
    DropboxFileHelper(EmSyncHelper_DropboxApi helper, DbxAccountManager dbxmgr, DbxPath path_sync, String pathstring_ignorefilename) {
        synchelper = helper;
        mDbxAcctMgr = dbxmgr;
        syncpath = path_sync;
        ignorefilename = pathstring_ignorefilename;
        hashmapWatchers = new HashMap<String, DropboxFileWatcher>();
    }

}
