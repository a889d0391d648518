// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// An open file of the local "Dropbox" folder (see DbxFileSystem). Local files are always cached
// and latest, so the stand-in reports no changes: it keeps no listeners.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DbxFile {

    public interface Listener {
        void onFileChange(DbxFile file);
    }

    final DbxFileSystem fs;
    final DbxPath path;

    DbxFile(DbxFileSystem fs, DbxPath path) {
        this.fs = fs;
        this.path = path;
    }

    public DbxPath getPath() {
        return path;
    }

    // replaces the contents by those of an existing file (the only caller copies: shouldSteal is false)
    public void writeFromExistingFile(File existing, boolean shouldSteal) throws DbxException, IOException {
        // shouldSteal is ignored: the source is always copied, never moved.
        try (InputStream in = new FileInputStream(existing); OutputStream out = new FileOutputStream(fs.get_fileForPath(path))) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    // the local file is always the latest version, while it is there
    public void update() throws DbxException {
        if (!fs.get_fileForPath(path).exists()) { throw new DbxException.NotFound("File not found: " + path); }
    }

    public DbxFileStatus getSyncStatus() throws DbxException {
        return new DbxFileStatus(true, true, fs.get_fileForPath(path).length());
    }

    public DbxFileStatus getNewerStatus() throws DbxException {
        return null;
    }

    public DbxFileInfo getInfo() throws DbxException {
        File f = fs.get_fileForPath(path);
        if (!f.exists()) { throw new DbxException.NotFound("File not found: " + path); }
        return new DbxFileInfo(path, f.isDirectory(), new Date(f.lastModified()));
    }

    public FileInputStream getReadStream() throws DbxException, IOException {
        File f = fs.get_fileForPath(path);
        if (!f.isFile()) { throw new DbxException.NotFound("File not found: " + path); }
        return new FileInputStream(f);
    }

    public void addListener(Listener listener) {
    }

    public void removeListener(Listener listener) {
    }

    /**
     * This does nothing, unlike the SDK, where a closed file rejects later calls.
     */
    public void close() {
    }
}
