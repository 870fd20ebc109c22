// Stand-in for the host product's update helper: the configuration it keeps in the database is not rebuilt.
package com.adventnet.me.opmanager.server.util;

import java.util.logging.Logger;

public class ExePpmCommonUtil {

    private static final ExePpmCommonUtil INSTANCE = new ExePpmCommonUtil();

    public static ExePpmCommonUtil getInstance() {
        return INSTANCE;
    }

    public void deleteConfigPropsFromDB() {
        Logger.getLogger("ExePpmCommonUtil").info("Update configuration properties are not kept by this stand-in.");
    }
}
