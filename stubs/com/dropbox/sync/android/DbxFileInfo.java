// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// Information about one file or folder of the local "Dropbox" folder.
package com.dropbox.sync.android;

import java.util.Date;

public class DbxFileInfo {

    /**
     * Holds no size, unlike the SDK.
     */
    public final DbxPath path;
    public final boolean isFolder;
    public final Date modifiedTime;

    DbxFileInfo(DbxPath path, boolean isFolder, Date modifiedTime) {
        this.path = path;
        this.isFolder = isFolder;
        this.modifiedTime = modifiedTime;
    }
}
