// Stand-in for the host framework's log set-up: a log file under the home's logs folder.
package com.adventnet.mfw.logging;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil {

    public static void initLog(String name) throws Exception {
        File logs = new File(PureUtils.rootDir, "logs");
        logs.mkdirs();
        FileHandler handler = new FileHandler(logs.getPath() + File.separator + name + "%g.txt", true);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
    }
}
