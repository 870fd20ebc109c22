// Stand-in for the host framework's starter: the server.* system properties of the product home.
package com.adventnet.mfw;

import com.adventnet.nms.util.PureUtils;

import java.io.File;

public class Starter {

    public static void loadSystemProperties() {
        System.setProperty("server.home", PureUtils.rootDir);
        System.setProperty("server.dir", PureUtils.rootDir);
        System.setProperty("server.conf", PureUtils.rootDir + File.separator + "conf");
        PureUtils.loadConf("system_properties.conf").forEach((key, value) -> System.setProperty((String) key, (String) value));
    }
}
