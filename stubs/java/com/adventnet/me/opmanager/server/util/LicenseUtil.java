// Stand-in for the host product's licence helper: the stand-in product is always the free edition.
package com.adventnet.me.opmanager.server.util;

public class LicenseUtil {

    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance() {
        return INSTANCE;
    }

    public String getLicenseTypeString() {
        return "Free Edition";
    }
}
