// Stand-in for the host product's file constants: paths under webnms.rootdir.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    private static final String SEP = File.separator;
    public static final String CONF_DIR = PureUtils.rootDir + SEP + "conf";
    public static final String BIN_DIR = PureUtils.rootDir + SEP + "bin" + SEP;
    public static final String DBPARAMS_CONF = CONF_DIR + SEP + "database_params.conf";
    public static final String DATABASE_SCHEMA_CONF = CONF_DIR + SEP + "DatabaseSchema.conf";
    public static final String RESTORATIONPROPS_FILE = CONF_DIR + SEP + "restoration.properties";
    public static final String WRAPPER_CONF_FILE_NAME = "wrapper.conf";
    public static final String WRAPPER_CONF_FILE = CONF_DIR + SEP + WRAPPER_CONF_FILE_NAME;
    public static final String NCM_DYNAMIC_DT_FILE = CONF_DIR + SEP + "NCMdynamicDTSchema.xml";
    public static final String ABOUT_PROPERTIES = PureUtils.rootDir + SEP + "html" + SEP + "About.properties";
    public static final String ARCHIVER_DIR = PureUtils.rootDir + SEP + "tools" + SEP + "7z";
}
