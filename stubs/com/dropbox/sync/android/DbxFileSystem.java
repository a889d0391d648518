// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// The "Dropbox" is a local folder, <filesDir>/dbxstub/: DbxPath "/sync/x" is the file <root>/sync/x.
// Reads, writes, listings and modified dates are real file operations. The stand-in reports no
// changes, since nothing but this app writes into the folder: it keeps no path listeners.
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbxFileSystem {

    public interface PathListener {
        enum Mode { PATH_OR_CHILD }

        void onPathChange(DbxFileSystem fs, DbxPath path, Mode mode);
    }

    final File rootFolder;

    private DbxFileSystem(DbxAccount account) {
        this.rootFolder = account.manager.get_rootFolder();
    }

    // the caller keeps the file system it gets (DropboxFileHelper makes one per setup)
    public static DbxFileSystem forAccount(DbxAccount account) throws DbxException {
        return new DbxFileSystem(account);
    }

    File get_fileForPath(DbxPath path) {
        return new File(rootFolder, path.toString().substring(1));
    }

    public boolean exists(DbxPath path) throws DbxException {
        return get_fileForPath(path).exists();
    }

    public DbxFile open(DbxPath path) throws DbxException {
        if (!get_fileForPath(path).isFile()) { throw new DbxException.NotFound("File not found: " + path); }
        return new DbxFile(this, path);
    }

    // creates an empty file, and the folders above it
    public DbxFile create(DbxPath path) throws DbxException {
        File f = get_fileForPath(path);
        f.getParentFile().mkdirs();
        try {
            f.createNewFile();
        } catch (IOException e) {
            throw new DbxException("Cannot create " + path + ": " + e.toString());
        }
        return new DbxFile(this, path);
    }

    // direct children of a folder
    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        File[] children = get_fileForPath(path).listFiles();
        if (children == null) { throw new DbxException.NotFound("Folder not found: " + path); }

        List<DbxFileInfo> infos = new ArrayList<>();
        for (File child : children) {
            infos.add(new DbxFileInfo(new DbxPath(path, child.getName()), child.isDirectory(), new Date(child.lastModified())));
        }
        return infos;
    }

    // a local folder is always in sync
    public boolean hasSynced() throws DbxException {
        return true;
    }

    public DbxSyncStatus getSyncStatus() throws DbxException {
        return new DbxSyncStatus(true,
                new DbxSyncStatus.OperationStatus(false),
                new DbxSyncStatus.OperationStatus(false),
                new DbxSyncStatus.OperationStatus(false));
    }

    public void addPathListener(PathListener listener, DbxPath path, PathListener.Mode mode) {
    }

    public void removePathListenerForAll(PathListener listener) {
    }
}
