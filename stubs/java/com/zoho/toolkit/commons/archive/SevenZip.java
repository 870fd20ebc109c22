// Stand-in for the host product's archive toolkit: entry point for 7z archiving through the 7z command.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public final class SevenZip {
    private SevenZip() {
    }

    // The product's archiver folder is accepted but unused: 7z is taken from PATH.
    public static SevenZipArchiver archiverBaseDir(Path archiverDir) {
        return new SevenZipArchiver();
    }

    public static SevenZipCompress.Builder compressBuilder() {
        return new SevenZipCompress.Builder();
    }

    public static SevenZipExtract.Builder extractBuilder() {
        return new SevenZipExtract.Builder();
    }
}
