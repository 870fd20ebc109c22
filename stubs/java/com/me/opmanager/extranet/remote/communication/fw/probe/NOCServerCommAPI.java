// Stand-in for the probe's link to the central server: host, port and region from the home's conf/serverparameters.conf.
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.nms.util.PureUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class NOCServerCommAPI {

    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public String getRegionID() {
        return PureUtils.loadConf("serverparameters.conf").getProperty("REGION_ID");
    }

    /** ErrorMessage is empty when the central server answers on its port, else it tells why not. */
    public Properties checkStartupNocProperties() {
        Properties conf = PureUtils.loadConf("serverparameters.conf");
        Properties result = new Properties();
        String host = conf.getProperty("CENTRAL_HOST");
        String port = conf.getProperty("CENTRAL_PORT");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 3000);
            result.setProperty("ErrorMessage", "");
        } catch (Exception ex) {
            result.setProperty("ErrorMessage", "Central server " + host + ":" + port + " is not reachable: " + ex.getMessage());
        }
        return result;
    }
}
