// Stand-in for the host product's update manager: product stats from the home's conf/ProductStats.properties.
package com.adventnet.tools.update.installer;

import com.adventnet.nms.util.PureUtils;

public class UpdateManager {

    public static String getProductStat(String key) {
        return PureUtils.loadConf("ProductStats.properties").getProperty(key);
    }
}
