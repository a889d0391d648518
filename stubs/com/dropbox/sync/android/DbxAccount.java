// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// The local account that DbxAccountManager.startLink links in place of a Dropbox sign-in.
package com.dropbox.sync.android;

public class DbxAccount {

    final DbxAccountManager manager;
    final String userId;

    DbxAccount(DbxAccountManager manager, String userId) {
        this.manager = manager;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    // clears the kept link; the files in the local folder stay
    public void unlink() {
        manager.unlinkAccount();
    }
}
