// Stand-in for the Dropbox Sync SDK (com.dropbox.sync.android), which no package registry serves.
// A path inside the "Dropbox", kept in the canonical form "/a/b" (leading '/', no trailing '/').
package com.dropbox.sync.android;

public class DbxPath {

    private final String pathstring;

    public DbxPath(String path) {
        String p = path;
        if (!p.startsWith("/")) { p = "/" + p; }
        while ((p.length() > 1) && p.endsWith("/")) { p = p.substring(0, p.length() - 1); }
        this.pathstring = p;
    }

    public DbxPath(DbxPath parent, String child) {
        this(parent.toString().equals("/") ? "/" + child : parent.toString() + "/" + child);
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
