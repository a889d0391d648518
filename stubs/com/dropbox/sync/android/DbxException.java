// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// Our own small replacement: only the members this app calls. See DbxFileSystem for the local folder it uses.
package com.dropbox.sync.android;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }

    // the file or folder does not exist
    public static class NotFound extends DbxException {
        public NotFound(String message) {
            super(message);
        }
    }

    // the file is already open (the stand-in never throws this; callers catch it)
    public static class AlreadyOpen extends DbxException {
        public AlreadyOpen(String message) {
            super(message);
        }
    }
}
