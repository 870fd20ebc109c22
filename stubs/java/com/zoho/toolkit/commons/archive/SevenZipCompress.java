// Stand-in for the host product's archive toolkit: settings for creating a 7z archive.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.List;

public final class SevenZipCompress {
    public enum Level { Store }

    Path archive;
    Path baseDir;
    List<String> entries;
    List<String> excludes = List.of();
    Level level;
    char[] password;

    public static final class Builder {
        private final SevenZipCompress c = new SevenZipCompress();

        public Builder archiveFile(Path p) { c.archive = p; return this; }
        public Builder baseDirectory(Path p) { c.baseDir = p; return this; }
        public Builder entriesToInclude(List<String> l) { c.entries = l; return this; }
        public Builder validateExtension(boolean b) { return this; }
        public Builder level(Level l) { c.level = l; return this; }
        public Builder password(char[] pw) { c.password = pw; return this; }
        public Builder baseDirInclusion(BaseDirInclusion b) { return this; }
        public Builder entriesToExcludeRecursively(List<String> l) { c.excludes = l; return this; }
        public SevenZipCompress build() { return c; }
    }
}
