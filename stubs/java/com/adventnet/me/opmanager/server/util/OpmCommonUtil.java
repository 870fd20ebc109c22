// Stand-in for the host product's common helpers: build number, local-host test, FIPS flag, recursive delete.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Properties;

public class OpmCommonUtil {

    /** BUILD_NUMBER of an About.properties file, or null when it can't be read. */
    public static String getBuildNumber(String aboutFile) {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(aboutFile)) {
            prop.load(in);
            return prop.getProperty("BUILD_NUMBER");
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean isResourceLocalHost(String host) throws Exception {
        InetAddress address = InetAddress.getByName(host);
        return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
    }

    public static boolean isFIPSModeEnabled() {
        return Boolean.parseBoolean(PureUtils.loadConf("serverparameters.conf").getProperty("FIPS_MODE"));
    }

    public static void deleteDirectory(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child.getPath());
            }
        }
        file.delete();
    }
}
