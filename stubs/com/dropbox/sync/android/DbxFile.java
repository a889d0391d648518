// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// An open file of the local "Dropbox" folder (see DbxFileSystem). Local files are always cached
// and latest; listeners are stored but never fired.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class DbxFile {

    public interface Listener {
        void onFileChange(DbxFile file);
    }

    final DbxFileSystem fs;
    final DbxPath path;
    final ArrayList<Listener> listeners = new ArrayList<>();

    DbxFile(DbxFileSystem fs, DbxPath path) {
        this.fs = fs;
        this.path = path;
    }

    public DbxPath getPath() {
        return path;
    }

    // replaces the contents by those of an existing file (the only caller copies: shouldSteal is false)
    public void writeFromExistingFile(File existing, boolean shouldSteal) throws DbxException, IOException {
        try (InputStream in = new FileInputStream(existing); OutputStream out = new FileOutputStream(fs.get_fileForPath(path))) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    // the local file is always the latest version
    public void update() throws DbxException {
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
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void close() {
        listeners.clear();
    }
}
