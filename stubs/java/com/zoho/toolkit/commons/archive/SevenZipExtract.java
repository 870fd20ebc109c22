// Stand-in for the host product's archive toolkit: settings for extracting a 7z archive.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.List;

public final class SevenZipExtract {
    Path archive;
    Path destination;
    List<String> entries;
    String password = "";

    public static final class Builder {
        private final SevenZipExtract e = new SevenZipExtract();

        public Builder archiveFile(Path p) { e.archive = p; return this; }
        public Builder destination(Path p) { e.destination = p; return this; }
        public Builder entriesToInclude(List<String> l) { e.entries = l; return this; }
        public Builder password(String pw) { e.password = pw; return this; }
        public SevenZipExtract build() { return e; }
    }
}
