// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// Sync status of the file system: the local folder is always active and idle.
package com.dropbox.sync.android;

public class DbxSyncStatus {

    public static class OperationStatus {
        public final boolean inProgress;

        OperationStatus(boolean inProgress) {
            this.inProgress = inProgress;
        }
    }

    public final boolean isSyncActive;
    public final OperationStatus metadata;
    public final OperationStatus upload;
    public final OperationStatus download;

    DbxSyncStatus(boolean isSyncActive, OperationStatus metadata, OperationStatus upload, OperationStatus download) {
        this.isSyncActive = isSyncActive;
        this.metadata = metadata;
        this.upload = upload;
        this.download = download;
    }

    public boolean anyInProgress() {
        return metadata.inProgress || upload.inProgress || download.inProgress;
    }

    // the local folder never fails to sync
    public DbxException anyFailure() {
        return null;
    }

    @Override
    public String toString() {
        return "DbxSyncStatus(active=" + isSyncActive + ", metadata=" + metadata.inProgress
                + ", upload=" + upload.inProgress + ", download=" + download.inProgress + ")";
    }
}
