// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// Sync status of one file: local files are always cached and latest.
package com.dropbox.sync.android;

public class DbxFileStatus {

    public final boolean isCached;
    public final boolean isLatest;
    public final long bytesTotal;

    DbxFileStatus(boolean isCached, boolean isLatest, long bytesTotal) {
        this.isCached = isCached;
        this.isLatest = isLatest;
        this.bytesTotal = bytesTotal;
    }

    @Override
    public String toString() {
        return "DbxFileStatus(isCached=" + isCached + ", isLatest=" + isLatest + ", bytesTotal=" + bytesTotal + ")";
    }
}
