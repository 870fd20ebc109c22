// Stand-in for the host product's path helper: the product home and its conf files.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class PureUtils {

    public static String rootDir = System.getProperty("webnms.rootdir", ".");

    /** Properties of a file under the home's conf folder; empty when the file is missing. */
    public static Properties loadConf(String fileName) {
        Properties prop = new Properties();
        File file = new File(rootDir + File.separator + "conf" + File.separator + fileName);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                prop.load(in);
            } catch (Exception ex) {
                throw new IllegalStateException("Cannot read " + file, ex);
            }
        }
        return prop;
    }
}
