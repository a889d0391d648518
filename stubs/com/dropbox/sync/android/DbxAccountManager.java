// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// The sign-in is replaced by linking a local account at once; the link is kept in the
// SharedPreferences "dbxstub", so it survives a restart of the app.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class DbxAccountManager {

    static final String DEF_PrefsName = "dbxstub";
    static final String DEF_PrefKey_LinkedUser = "linked_user";
    static final String DEF_LocalUserName = "Local folder";
    static final String DEF_RootFolderName = "dbxstub";

    private static DbxAccountManager instance = null;

    final Context appContext;
    DbxAccount linkedAccount = null;

    private DbxAccountManager(Context appContext) {
        this.appContext = appContext;

        // restore the link of an earlier run
        String user = get_prefs().getString(DEF_PrefKey_LinkedUser, null);
        if (user != null) { linkedAccount = new DbxAccount(this, user); }
    }

    // one manager per process (app key and secret are not needed by the stand-in)
    public static synchronized DbxAccountManager getInstance(Context appContext, String appKey, String appSecret) {
        if ((instance == null) || (instance.appContext != appContext)) {
            instance = new DbxAccountManager(appContext);
        }
        return instance;
    }

    public DbxAccount getLinkedAccount() {
        return linkedAccount;
    }

    public boolean hasLinkedAccount() {
        return (getLinkedAccount() != null);
    }

    // stands in for the Dropbox sign-in: links the local account at once and starts no activity
    // (called only while no account is linked)
    public void startLink(Activity activity, int requestCode) {
        get_prefs().edit().putString(DEF_PrefKey_LinkedUser, DEF_LocalUserName).commit();
        linkedAccount = new DbxAccount(this, DEF_LocalUserName);
    }

    void unlinkAccount() {
        get_prefs().edit().remove(DEF_PrefKey_LinkedUser).commit();
        linkedAccount = null;
    }

    // the folder under the app's files dir that holds the "Dropbox" files
    File get_rootFolder() {
        return new File(appContext.getFilesDir(), DEF_RootFolderName);
    }

    SharedPreferences get_prefs() {
        return appContext.getSharedPreferences(DEF_PrefsName, Context.MODE_PRIVATE);
    }
}
