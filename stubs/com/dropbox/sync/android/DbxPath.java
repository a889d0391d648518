// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// A path inside the "Dropbox" in the form "/a/b" (the callers build only such paths).
package com.dropbox.sync.android;

public class DbxPath {

    private final String pathstring;

    public DbxPath(String path) {
        this.pathstring = path;
    }

    public DbxPath(DbxPath parent, String child) {
        this(parent.toString() + "/" + child);
    }

    // last segment of the path
    public String getName() {
        return pathstring.substring(pathstring.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return pathstring;
    }
}
