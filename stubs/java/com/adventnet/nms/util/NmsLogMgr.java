// Stand-in for the host product's log manager: named loggers on java.util.logging.
package com.adventnet.nms.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NmsLogMgr {

    public static final NmsLogMgr TOPOERR = new NmsLogMgr("TOPOERR");

    private final Logger logger;

    private NmsLogMgr(String name) {
        logger = Logger.getLogger(name);
    }

    public void fail(String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }
}
