// Stand-in for the host product's utility class: texts, edition, web port and server role from the home's conf.
package com.adventnet.nms.util;

import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class NmsUtil {

    public static boolean isOPMLiteEdition = false;
    /** The stand-in product is the free edition; nothing outside the tests changes this. */
    private static boolean freeEdition = true;
    private static ResourceBundle bundle;

    public static void setResourceBundle(ResourceBundle resourceBundle) {
        bundle = resourceBundle;
    }

    public static String GetString(String key) {
        try {
            return bundle == null ? key : bundle.getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }

    public static boolean IsFreeEdition() {
        return freeEdition;
    }

    public static Properties loadInterfacesList() {
        return PureUtils.loadConf("interfaces.conf");
    }

    public static String getWebServerPort() {
        return PureUtils.loadConf("serverparameters.conf").getProperty("WEBSERVER_PORT");
    }

    /** 1 for a central server, 2 for a probe, 0 otherwise. */
    public static int getServerRole() {
        String role = loadInterfacesList().getProperty("serverRole", "");
        return role.contains("InitializeProbe") ? 2 : role.contains("InitializeCentral") ? 1 : 0;
    }
}
