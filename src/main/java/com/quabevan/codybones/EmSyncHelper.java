package com.quabevan.codybones;

import android.os.Build;

import java.util.HashMap;
import java.util.UUID;

/**
 * Tracks pending autosync exports and builds sync filenames, import summaries and processed-file
 * records for its EntryManager. Several hooks here return fixed defaults.
 */
public class EmSyncHelper {
// ----------------------------------------------

    static final boolean DEF_ReportStandaloneStatusEvenWhenFlatReportNothing = false;

    // trigger autosync flags
    boolean flag_needs_autosync_export = false;
    String autosync_export_inputfilepath = ""; // path of file to atomically output at end

    boolean isavailable = false;
    /**
     * Starts paused, so get_isready stays false until both init() and set_pauseState(false) have
     * run.
     */
    boolean pauseState = true;
    boolean isinitialized = false;

    String exportfilename = null;

    HashMap<String,String> filesighash;
    boolean flag_autosync;

    EntryManager emanager;

    // --- CONSTRUCTOR
    public EmSyncHelper(EntryManager emanager, HashMap<String, String> filesighash, String autosync_export_inputfilepath, boolean flag_autosync) {

        this.filesighash = filesighash;
        this.autosync_export_inputfilepath = autosync_export_inputfilepath;
        this.flag_autosync = flag_autosync;

        // save the backlink to our entrymanager
        this.emanager = emanager;
    }

    // ----------------------------------------------
    // ---- Sync-specific methods
    public void init() {

        // get out if already initialized
        if(isinitialized) {return;}
        isinitialized = true;

        set_isavailable(true);

        return;

    }

    // return 'true' if we need to initialize
    public boolean initializationCheck() {

        // get out if already initialized
        if(isinitialized) {return(false);}

        // Unlike init, this does not mark the helper available. The caller does the setup when
        // true comes back.
        isinitialized = true;

        // return true as initialization was needed
        return(true);

    }

    public boolean get_isavailable() {
        return this.isavailable;
    }

    public void set_isavailable(boolean in_val) { this.isavailable = in_val;}

    public void set_pauseState(boolean newPaused) {
        pauseState = newPaused;
    }

    public boolean get_isready() {
        return((isavailable == true) && (pauseState==false));
    }

    public boolean get_flag_autosync() { return(this.flag_autosync); }

    // called when file will be available
    public boolean autoSyncExportOnFileChange(String autosync_export_inputfilepath, boolean flag_show_progress_in_notificationarea) {
        EntryManager.logMessage("running autoSyncExportOnFileChange.");

        // Replaces any earlier pending path. The export flag stays raised until an export attempt
        // lowers it.
        this.autosync_export_inputfilepath = autosync_export_inputfilepath;
        flag_needs_autosync_export = true;

        // export now, if we are ready
        return(autoSyncExportIfPending(flag_show_progress_in_notificationarea));
    }

    // called when it is time for us to finish what is pending
    public boolean autoSyncExportOnPause(boolean flag_show_progress_in_notificationarea) {

        // do the export now if needed
        return(autoSyncExportIfPending(flag_show_progress_in_notificationarea));

    }

    public boolean autoSyncExport(boolean flag_show_progress_in_notificationarea)
    {
        flag_needs_autosync_export = true;

        // do the export now if needed
        return(autoSyncExportIfPending(flag_show_progress_in_notificationarea));

    }

    // return true if no problem
    public boolean autoSyncExportIfPending(boolean flag_show_progress_in_notificationarea)
    {
        // provide pointer to the file we were given, although we will export to differently-named file
        if(autosync_export_inputfilepath.equals("")) {
            // The pending flag is left raised, so a later call that supplies a path can still
            // export.
            EntryManager.logMessage("Asked to autoSyncExportIfPending with blank filename.");
            return(false);
        }

        return(autoSyncExportFromFileIfNeeded(autosync_export_inputfilepath, flag_show_progress_in_notificationarea));
    }

    // return true if no problem
    public boolean autoSyncExportFromFileIfNeeded(String in_autosync_export_inputfilepath, boolean flag_show_progress_in_notificationarea)
    {

        // return immediately if nothing to do
        if (flag_needs_autosync_export == false) {
            // Nothing pending counts as success.
            return(true);
        }

        // do the export
        String autosync_export_outputfilename = autoSyncExportGenerateExportFilename();

        EntryManager.logMessage("running autoSyncExportFromFileIfNeeded to file: " + autosync_export_outputfilename);

        // lower our export trigger and start working on export
        flag_needs_autosync_export = false;

        // The flag was lowered before copying, so a failed copy is not retried until something
        // raises the flag again.
        boolean did_work = autoSyncExportCopyFile(in_autosync_export_inputfilepath, autosync_export_outputfilename);

        return(did_work);

    }

    public String autoSyncExportGenerateExportFilename()
    {

        // Built once and cached, so the name stays the same for this helper's lifetime even if the
        // basename changes later.
        if(this.exportfilename==null) {
            this.exportfilename = autoSyncExportGenerateExportFilename_build();
        }
        return(this.exportfilename);
    }

    /**
     * Example: basename "notes" gives "notes_" followed by the device UUID, then ".cbsyncdata".
     */
    public String autoSyncExportGenerateExportFilename_build()
    {

        // generate a machine-specific name so that files from different devices do not collide
        String fname =
            emanager.get_manager_basename()
            + "_"
            + autoSyncExportGenerateDeviceId()
            + "."
            + getSyncFilenameExtension();

        return(fname);
    }

    /**
     * Matches any file with this basename prefix and the sync extension, which includes exports
     * from other devices.
     */
    public String getSyncFilenameRegexPattern() {
        // generate regex pattern, based on just prefix and suffix
        String pattern  =
            "^" 
            + emanager.get_manager_basename()
            + ".*"
            + "\\."
            + getSyncFilenameExtension()
            + "$";

        return(pattern);
    }

    public String autoSyncExportGenerateDeviceId()
    {
        // do something unique
        return(getUniquePsuedoID());
    }

    public long autoSyncGetLastImportDate()
    {
        return(emanager.get_autosync_lastfiledate());
    }

    public void autoSyncUpdateLastImportDate(long new_autosync_lastfiledate)
    {
        emanager.set_autosync_lastfiledate(new_autosync_lastfiledate);
    }

    public void updateManagerLastExportDate()
    {
        emanager.update_lastDefaultFileExportDate();
    }

    public boolean autoSyncImportCheckAndPerform(final boolean flag_first_import, final boolean use_internal_import, final boolean flag_show_progress_in_notificationarea)
    {

        // force production of filename by calling it first
        autoSyncExportGenerateExportFilename();

        EntryManager.logMessage("starting autoSyncImportCheckAndPerform");

        return true;

    }

    public void postSyncImportReport(EmImportResultSummary imsum, String sync_postop_filechanges_desc, boolean flag_standalone_report)
    {

        String tmp_importsummary = calcImportSummaryStringFromResultSummary(imsum, sync_postop_filechanges_desc, flag_standalone_report);
        if(!tmp_importsummary.equals(""))
        {
            emanager.showToast(tmp_importsummary);
        }
    }

    /**
     * Passes only whether the structure changed, so imports with only state changes pass false.
     */
    public void onImportChanges(EmImportResultSummary imsum)
    {
        // consider an autosave now
        emanager.considerAutoSaveData(imsum.hasChangedStructure());
    }

    /**
     * Example: 2 added, hint "drive" and extra "x" give "Synchronized from drive: 2 items added.
     * x". With no counts and no extra, a standalone report gives "Synchronized: No changes
     * received." and any other report gives "". An extra message on its own is shown only in a
     * standalone report.
     */
    public String calcImportSummaryStringFromResultSummary(EmImportResultSummary imsum, String extraMsg, boolean flag_standalone_report)
    {
        String result = imsum.calcImportSummaryString(false,", ", ".");

        // present string
        if (!result.equals(""))
        {
            // we have changes to report
            result = "Synchronized" + imsum.get_sourcehint_withSpacing() + ": " + result;
        }
        else if((flag_standalone_report)&&
                (extraMsg.equals("")))
        {
            // we had no changes to report, but we are reporting
            result = "Synchronized: " + "No changes received.";
        }
        if (!extraMsg.equals(""))
        {
            if (result.equals(""))
            {
                if (flag_standalone_report)
                {
                    result = "Sync status: " + extraMsg;
                }
            }
            else
            {
                result += "  " + extraMsg;
            }
        }
        return result;
    }

    public void onSyncCallbackResult(int cb_result)
    {
    }

    /**
     * Builds a UUID from hashes of the build-field length digits and the serial, so the same build
     * values always give the same id.
     */
    public static String getUniquePsuedoID()
    {
// - - - - - - - - - - - - - - - - - - - - - - - - -

        // The ID is based off the Android device information, so collisions
        // can happen. Try not to use DISPLAY, HOST or ID - these items could change.
        String m_szDevIDShort = "35" + (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + (Build.DEVICE.length()%10) +
                (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10);

        // If a user upgrades software or roots their phone, there will be a duplicate entry
        String serial = null;
        try {
            // Any failure here, including a null SERIAL, falls back to a fixed string. Devices
            // whose build-field lengths match then get the same id.
            serial = Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            // String needs to be initialized
            serial = "serial"; // some value
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

        }

    }


    public void queueRebuildRefreshOfEntries()
    {
        emanager.queueRebuildRefresh();
    }

    public void appPauseStateChanges(boolean onOff)
    {
        // set our paused state
        set_pauseState(onOff);

        // if going into pause state, update our 'last import date'
        if(onOff)
        {
            // Only the move into pause triggers the update. Resuming does nothing extra.
            update_autoSyncGetLastImportDate();
        }
    }

    public void handleException(String context, Exception e)
    {
        emanager.reportFatalException(context, e);
    }

    public void ulogMessage(String msg) {
        emanager.ulogMessage(msg);

    }

    public void ulogError(String msg) {
        emanager.ulogError(msg);

    }

    public void ulogDebug(String msg) {
        emanager.ulogDebug(msg);

    }

    /**
     * True only when the path is recorded with exactly this signature. A changed date or size
     * makes the file count as unprocessed.
     */
    public boolean isFileInProcessedHash(String pathname, String signature) {

        if(!filesighash.containsKey(pathname)) {
            return(false);
        } else {
            // ok, it exists in hash, so make sure that it has the current signature for our check
            String hashsig = filesighash.get(pathname);
            if(hashsig.equals(signature)) {
                return(true);
            }
        }
        return(false);
    }

    public void saveFileInProcessedHash(String pathname, String signature) {
        filesighash.put(pathname, signature);
        // Marks the manager dirty so the updated hash gets saved.
        emanager.set_dirty_all("sync file added to processedHash", true); // now there's something to save
    }

    /**
     * Example: ("/a.x", 100, 5) gives "a:/a.x_d:100_s:5".
     */
    public String makeProcessedHashFileSignature(String pathname, long date, long len) {

        String result = "a:" + pathname + "_" + "d:" + Long.toString(date) + "_" + "s:" + Long.toString(len);
        return(result);
    }

    public boolean autoSyncExportCopyFile(String in_autosync_export_inputfilepath, String autosync_export_outputfilename) {
        return(false); // default implementation does no copying
    }

    public void initiateCleverTimedSyncStatusReport() {

    }

    public void update_autoSyncGetLastImportDate() {

    }

    public boolean checkConnectivityAndReconnectIfAppropriate(boolean isConnected) {
        return(true);
    }

    public void releaseAllBeforeKill() {
        return;
    }

    public String getSyncFilenameExtension() {
        return ("cbsyncdata");
    }

    public void onPreferenceChanges() {
        return;
    }

}
