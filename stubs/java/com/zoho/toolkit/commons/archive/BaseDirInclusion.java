// Stand-in for the host product's archive toolkit: how the base directory is put into an archive.
package com.zoho.toolkit.commons.archive;

public enum BaseDirInclusion {
    ENTIRE
}
