package com.quabevan.codybones;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

// syncs through the Dropbox Sync API (sync mode dropboxapi), by way of DropboxFileHelper: this device
// exports its sync file into the dropbox sync folder, and imports the sync files of other devices from it
public class EmSyncHelper_DropboxApi extends EmSyncHelper {
// ----------------------------------------------

    // the app's dropbox keys (the local stand-in of the Dropbox Sync API ignores them)
    static final String DEF_DropboxAppKey = "codybones";
    static final String DEF_DropboxAppSecret = "codybones";

    // request code of the dropbox sign-in
    public static final int REQUEST_LINK = 0xDB1;

    DbxAccountManager dbxAcctMgr;
    DbxPath syncDbxPath;
    DropboxFileHelper dbxHelper;

    int importcount = 0; // sync files imported so far

    // --- CONSTRUCTOR
    public EmSyncHelper_DropboxApi(EntryManager emanager, HashMap<String, String> filesighash, String autosync_export_inputfilepath, boolean flag_autosync) {
        super(emanager, filesighash, autosync_export_inputfilepath, flag_autosync);

        // a helper rebuilt while the app runs is not paused
        set_pauseState(emanager.get_isapppaused());

        dbxAcctMgr = DbxAccountManager.getInstance(emanager.get_context().getApplicationContext(), DEF_DropboxAppKey, DEF_DropboxAppSecret);
        syncDbxPath = new DbxPath("/" + EntryManager.DEF_SyncPathPrefix);

        // the helper skips our own export file, so it must get its path as DbxPath prints it
        dbxHelper = new DropboxFileHelper(this, dbxAcctMgr, syncDbxPath, makeSyncDbxPath(autoSyncExportGenerateExportFilename()).toString());
    }

    public EntryManager get_emanager() {
        return emanager;
    }

    DbxPath makeSyncDbxPath(String leafName) {
        return new DbxPath(syncDbxPath, leafName);
    }

    // ----------------------------------------------
    // ---- linking the dropbox account (settings screen)

    public static void linkOrunLinkDropboxAccount(Activity activity) {
        DbxAccountManager mgr = DbxAccountManager.getInstance(activity.getApplicationContext(), DEF_DropboxAppKey, DEF_DropboxAppSecret);

        if(mgr.hasLinkedAccount()) {
            mgr.getLinkedAccount().unlink();
            EntryManager.logMessage("Unlinked dropbox account.");
            Toast.makeText(activity, "Dropbox account unlinked.", Toast.LENGTH_LONG).show();
        } else {
            mgr.startLink(activity, REQUEST_LINK);
        }
    }

    // name of the linked account, or "" if none is linked
    public static String getLinkedUserDisplayName(Context context) {
        DbxAccountManager mgr = DbxAccountManager.getInstance(context.getApplicationContext(), DEF_DropboxAppKey, DEF_DropboxAppSecret);

        DbxAccount acct = mgr.getLinkedAccount();
        if(acct == null) {return("");}
        return(acct.getUserId());
    }

    // ----------------------------------------------
    // ---- sync

    @Override
    public void init() {

        // get out if already initialized
        if(isinitialized) {return;}
        super.init();

        if(!pauseState) {
            dbxHelper.resetupFilesystemAndListeners();

            // the import of the resume ran before we were available, so do it now
            if(get_flag_autosync()) { autoSyncImportCheckAndPerform(false, false, false); }
        }
    }

    @Override
    public void onPreferenceChanges() {
        if(isinitialized && !pauseState) { dbxHelper.resetupFilesystemAndListeners(); }
    }

    @Override
    public void appPauseStateChanges(boolean onOff) {
        // first, so the last import date is taken while the file watchers still exist
        super.appPauseStateChanges(onOff);

        dbxHelper.appPauseStateChanges(onOff);
    }

    @Override
    public void update_autoSyncGetLastImportDate() {
        dbxHelper.update_autoSyncGetLastImportDate();
    }

    @Override
    public boolean autoSyncExportCopyFile(String in_autosync_export_inputfilepath, String autosync_export_outputfilename) {
        dbxHelper.resetupFilesystemAndListeners();

        boolean ok = dbxHelper.saveFileToDbxFilepath(in_autosync_export_inputfilepath, autosync_export_outputfilename);
        if(ok) { updateManagerLastExportDate(); }
        else { flag_needs_autosync_export = true; } // e.g. no account linked yet: export on the next sync
        return(ok);
    }

    @Override
    public boolean autoSyncImportCheckAndPerform(final boolean flag_first_import, final boolean use_internal_import, final boolean flag_show_progress_in_notificationarea)
    {
        super.autoSyncImportCheckAndPerform(flag_first_import, use_internal_import, flag_show_progress_in_notificationarea);

        // on resume this runs before we are unpaused, when the file system is not set up yet
        dbxHelper.resetupFilesystemAndListeners();
        if(!dbxHelper.get_isavailable()) {return(false);}

        int previouscount = importcount;
        dbxHelper.deepScanImportFilesNow(); // imports through onChangedFileAvailable

        // a manual sync always reports
        if((importcount == previouscount) && flag_first_import) { postSyncImportReport(new EmImportResultSummary(), "", true); }

        return(true);
    }

    // called by the file helper when a file in the sync folder has a new modified date
    public void onChangedFileAvailable(DbxFile dbxfile) {

        // the helper watches every file in the folder
        DbxPath path = dbxfile.getPath();
        if(!Pattern.matches(getSyncFilenameRegexPattern(), path.getName())) {
            ulogMessage("Ignoring file that is not a sync file: " + path.toString());
            return;
        }

        File tmpfile = null;
        try {
            String sig = makeProcessedHashFileSignature(path.toString(), dbxHelper.get_filedate_from_dbxfile(dbxfile), dbxfile.getSyncStatus().bytesTotal);
            if(isFileInProcessedHash(path.toString(), sig)) {
                ulogMessage("Skipping already processed sync file: " + path.toString());
                return;
            }

            // the import reads a local file, so copy the dropbox file out first
            tmpfile = new File(emanager.get_context().getCacheDir(), path.getName());
            try (InputStream in = dbxfile.getReadStream(); OutputStream out = new FileOutputStream(tmpfile)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            ulogMessage("Importing sync file: " + path.toString());
            EmImportResultSummary imsum = new EmImportResultSummary();
            if(emanager.importDataFileGoWithFilename(tmpfile.getAbsolutePath(), imsum, true)) {
                saveFileInProcessedHash(path.toString(), sig);
                onImportChanges(imsum);
                postSyncImportReport(imsum, "", false);
                importcount++;
            }
        } catch (Exception e) {
            handleException("onChangedFileAvailable", e);
        } finally {
            if(tmpfile != null) { tmpfile.delete(); }
        }
    }

    @Override
    public void initiateCleverTimedSyncStatusReport() {
        dbxHelper.initiateCleverTimedSyncStatusReport();
    }

    @Override
    public boolean checkConnectivityAndReconnectIfAppropriate(boolean isConnected) {
        if(!dbxAcctMgr.hasLinkedAccount()) {
            // sign in first (the local stand-in links at once)
            if(emanager.get_activity() != null) { dbxAcctMgr.startLink(emanager.get_activity(), REQUEST_LINK); }
            if(!dbxAcctMgr.hasLinkedAccount()) {return(false);}
            ulogMessage("Linked dropbox account: " + dbxAcctMgr.getLinkedAccount().getUserId());
        }

        dbxHelper.resetupFilesystemAndListeners();
        return(dbxHelper.get_isavailable());
    }

    @Override
    public void releaseAllBeforeKill() {
        dbxHelper.releaseAllBeforeKill();
    }

    // dropbox troubles (like a file that vanished) are not fatal: only log them
    @Override
    public void handleException(String context, Exception e) {
        if(e instanceof DbxException) {
            ulogError("Dropbox error in " + context + ": " + e.toString());
            return;
        }
        super.handleException(context, e);
    }

}
