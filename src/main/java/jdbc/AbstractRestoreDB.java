/*
 * Restores a product database and its configuration from a backup archive. doRestore runs
 * restoreDB and then closes the shared connection. restoreDB loads settings through initialize,
 * checks or starts the database server, extracts the inner zip and drops existing tables. It then
 * copies the data dictionary and NCM files, recreates tables and calls the subclass's
 * readFileAndRestoreData to load rows, then copies configuration files back. Fields such as
 * connection, backupDir, dbServerName, logger and util are set by initialize and
 * checkServerAndDBStatus and read by every later step, so those two must run first. statusMsg and
 * errMsg carry the progress and failure text that getStatusMsg and getErrorMsg expose, and
 * AnimateThread reports progress from the shared finishedCount counter.
 */
package jdbc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractRestoreDB {

    /**
     * Opened by checkServerAndDBStatus and closed by doCleanUp; every SQL step in this class and
     * the util calls that receive it share this one connection.
     */
    Connection connection = null;
    Properties dbProps;
    char fs = File.separatorChar;
    Logger logger;
    String dbServerName;
    String domainName = "";
    boolean isConfigAlone;
    boolean ignoreErrors;
    File backupDir;
    BackupDBUtil backupDBUtil = null;
    /**
     * Default worker count, replaced in initialize by the Integer stored under "threads"; a value
     * of another type there makes the cast throw ClassCastException.
     */
    int no_of_threads = 10;
    /**
     * Number of processed files. AnimateThread runs on its own thread and both prints this value
     * and compares it with its total, so the count is held in an AtomicInteger.
     */
    AtomicInteger finishedCount = new AtomicInteger();
    private ITOMSecurityUtil securityUtil = null;
    /**
     * An empty string means no failure text has been set yet; restoreDB's catch block tests for ""
     * to decide whether to fall back to the generic failure message.
     */
    protected String errMsg = "";
    protected String statusMsg = "";
    private String rootDir = ".";
    /**
     * True only when checkServerAndDBStatus started the database server itself, so restoreDB stops
     * the server again on both success and failure.
     */
    private boolean stopDBServer;
    /**
     * Set from the isPPM system property; it selects the partial table drop, keeps the
     * product-running check from failing the restore, and enables the PATCHBACKUPDETAILS and
     * PPMAudit writes.
     */
    private boolean isUpgrade = false;
    private RestoreDBUtil util = null;
    /**
     * Matches one or more letters, digits, underscores or whitespace characters in any script;
     * validatedProbeName requires the whole name to match.
     */
    private Pattern probeNamePattern = Pattern.compile("[\\p{L}\\p{N}_\\s]+");

    /**
     * Loads the logger, helpers and database settings, then reads the restore options from prop. A
     * missing dbServerName or BACKUP_MODE throws NullPointerException. The shown code always
     * returns true, but restoreDB still checks the result.
     */
    boolean initialize(Properties prop) throws RestoreException
    {
        backupDBUtil = BackupDBUtil.getInstance();
        logger = backupDBUtil.getLogger("BACKUPDB");
        util   = new RestoreDBUtil();
        securityUtil = ITOMSecurityUtil.getInstance();
        rootDir = System.getProperty("webnms.rootdir");
        dbProps = backupDBUtil.getDBProps(FileConstants.DBPARAMS_CONF);
        // Upper-cased so that later comparisons with "POSTGRESQL" match regardless of how the
        // value is cased in the conf file.
        dbServerName = dbProps.getProperty("dbServerName").toUpperCase();
        if(dbProps.getProperty("domainName") != null)
        {
            domainName = dbProps.getProperty("domainName");
        }
        backupDir = (File)prop.get("backupDir");

        // Only the exact value CONFIG_DATA selects config-only mode; any other mode, such as ALL,
        // leaves it false.
        isConfigAlone = prop.getProperty("BACKUP_MODE").equals("CONFIG_DATA");
        // Boolean.getBoolean reads the system property isPPM and is true only when that property
        // equals "true", ignoring case.
        isUpgrade = Boolean.getBoolean("isPPM");
        if(isConfigAlone)
        {
            // Published as a JVM-wide system property so that code running later in the same
            // process can see the mode.
            System.setProperty("isConfigAlone", "true");
        }
        // Any value under ignoreErrors turns the flag on, even the string "false"; only an absent
        // key leaves it off.
        ignoreErrors = prop.get("ignoreErrors") != null;
        if(prop.get("threads") != null)
        {
            no_of_threads = (Integer)prop.get("threads");
        }
        logger.log(Level.FINE, "no_of_threads = "+no_of_threads);
        return true;
    }

    /**
     * Runs every restore step in a fixed order and turns any exception into a false result with
     * errMsg set. The step order matters: tables must be dropped before they are recreated, and
     * they must be created before readFileAndRestoreData loads rows into them.
     */
    private boolean restoreDB(Properties prop)
    {
        try
        {
            if(!initialize(prop))
            {
                return false;
            }
            String bkpMode = prop.getProperty("BACKUP_MODE");
            logger.log(Level.FINE, "Backup Mode : "+bkpMode);

            // Must run before the drop step because it opens the connection that dropTables uses;
            // a false result here leaves errMsg already set.
            if(!checkServerAndDBStatus(prop)) {
                return false;
            }
            // Extraction comes first because configTableList.properties, data-dictionary.xml and
            // tables.txt are all read from the extracted tree.
            extractZipFile(prop, backupDir.getPath());

            File configTableListFile = new File(backupDir.getPath() + fs + "backup" + fs + "opmanager" + fs +"configTableList.properties");
            
            // In upgrade mode only the tables named in configTableList are dropped.
            // InstalledPatchDetails and PPMAudit are kept so patch and audit rows survive, and the
            // audit writes below rely on them. A failure here fails the restore.
            if(isUpgrade && configTableListFile.exists()){
                Properties tableListProps = new Properties();
                try (FileReader fileReader = new FileReader(configTableListFile)) {
                    tableListProps.load(fileReader);
                }
                String tables             = tableListProps.getProperty("configTableList");
                // Example: "A,B,PPMAudit" gives the drop set {A, B}. Names are not trimmed, so
                // " B" keeps its space. A missing configTableList key makes split throw, which
                // fails the restore.
                List<String> tableList    = new ArrayList<String>(Arrays.asList(tables.split(",")));
                List<String> removeList   = new ArrayList<String>();
                removeList.add("InstalledPatchDetails");
                removeList.add("PPMAudit");
                Set<String> configTableSet = new LinkedHashSet<>(); 
                configTableSet.addAll(tableList);
                configTableSet.removeAll(removeList);
                util.dropTables(connection, configTableSet, dbServerName);
            }
            else{
                // Full restore: every table that getAllTableNames collects is dropped, and the
                // persistence layer is then reinitialized from the server.conf location.
                Set allTablesList = new LinkedHashSet();
                getAllTableNames(allTablesList);
                util.dropTables(connection, allTablesList, dbServerName);
                PersistenceInitializer.initialize(System.getProperty("server.conf"));
                
            }
            // Overwrites the data dictionary in the conf directory with the one from the backup
            // before createTables runs.
            backupDBUtil.copyFile(backupDir.getPath()+fs+"conf"+fs+"OpManager"+fs+"data-dictionary.xml",FileConstants.CONF_DIR+fs+"data-dictionary.xml",true);

            logger.log(Level.INFO, "\n data-dictionary.xml has been copied successfully");


            copyNCMConfFiles(backupDir.getPath());
            createTables(prop);
             // tables.txt from the backup is parsed into a map of sets and stored in prop under
             // allTablesMap, so readFileAndRestoreData receives it through the same Properties
             // object.
             Map<String, Set> allTablesMap  = util.readTableNamesFromFile(backupDir.getPath() + fs + "backup" + fs + "opmanager"+ fs+"tables.txt");
            prop.put("allTablesMap",allTablesMap);

            readFileAndRestoreData(prop);
            copyConfFiles(backupDir.getPath());
            ExePpmCommonUtil.getInstance().deleteConfigPropsFromDB();
            // Creates the restoration marker file only if it is absent; an existing file is left
            // untouched.
            File restoreFile = new File(FileConstants.RESTORATIONPROPS_FILE);
            if(!restoreFile.exists())
            {
                restoreFile.createNewFile();
            }
            
            // Upgrade mode records this restore as a new PATCHBACKUPDETAILS row and then writes a
            // completion entry to PPMAudit.
            if(isUpgrade){
                String idQuery = "SELECT max(id) as max from PATCHBACKUPDETAILS;";
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try{
                    stmt = connection.prepareStatement(idQuery);
                    rs = stmt.executeQuery();
                    // If the table is empty, max(id) is SQL NULL and getLong returns 0, so the
                    // first row gets ID 1; a current max of 41 gives a new ID of 42.
                    long maxId = 0;
                    int timeTaken = -1;
                    try{
                       if(rs.next()){
                          maxId = rs.getLong("max");
                       } 
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                    // TIME_TAKEN stays -1 when the property is absent. A non-numeric value throws
                    // NumberFormatException, which the outer catch logs, and no row is inserted.
                    if(prop.getProperty("TIME_TAKEN") != null){
                        timeTaken = Integer.parseInt(prop.getProperty("TIME_TAKEN"));
                    }
                    maxId = maxId + 1;
                    String insertQuery = "INSERT into PATCHBACKUPDETAILS (ID,BACKUP_FILE_NAME,TYPE,TIME_TAKEN,BUILD_NUMBER) VALUES (?,?,?,?,?);";
                    stmt.close();
                    stmt = connection.prepareStatement(insertQuery);
                    stmt.setLong(1, maxId);
                    // Missing zipFileName or BACKUP_FORMAT values are stored as empty strings
                    // rather than NULL.
                    stmt.setString(2,(prop.getProperty("zipFileName") == null? "":prop.getProperty("zipFileName")));
                    stmt.setString(3,(prop.getProperty("BACKUP_FORMAT") == null? "":prop.getProperty("BACKUP_FORMAT")));
                    stmt.setInt(4,timeTaken);
                    stmt.setString(5, OpmCommonUtil.getBuildNumber(rootDir + fs + "html" + fs + "About.properties"));
                    
                    stmt.executeUpdate();
                    
                }
                catch (Exception ex) {
                logger.log(Level.FINE,"AbstractRestoreDB.restoreDB() - Exception while adding values in PATCHBACKUPDETAILS " + ex.getMessage());
                ex.printStackTrace();
                }
                finally {
                    try {
                        if(rs != null) {
                            rs.close();
                        }
                        if(stmt != null) {
                            stmt.close();
                        }
                    }
                    catch(SQLException ex) {
                         ex.printStackTrace();
                    }
                }
                
                
                
                addEntryPPMAudit(connection,"Restore - Completed Successfully ....");
            }
            if(stopDBServer)
            {
                backupDBUtil.stopDBServer(dbServerName);
            }
            logger.log(Level.INFO, "\nRestore operation completed successfully.");
            return true;
        }
        catch(Exception ex)
        {
            // Messages from RestoreException or BackupException become errMsg. For any other
            // exception, an errMsg set earlier is kept, and only an empty one is replaced by the
            // generic restore-failed resource string.
            if(ex instanceof RestoreException || ex instanceof BackupException) {
                errMsg = ex.getMessage();
                logger.log(Level.SEVERE,"\n",ex);
            }
            if(errMsg.equals("")) {
                logger.log(Level.SEVERE,errMsg = NmsUtil.GetString("dbmaintanence.restore.restorefailed"),ex);
            }
            // As on success, the database is stopped when this run started it.
            if(stopDBServer) {
                try {
                    backupDBUtil.stopDBServer(dbServerName);
                } catch(Exception e) {
                    logger.log(Level.SEVERE, "Unable to stop the database server.", e);
                }
            }
            return false;

        }

    }

    /**
     * Decides whether the restore may go on and opens the connection. If the server is down, the
     * database is POSTGRESQL and the host is local, the server is started and stopDBServer is set.
     * If the server is down and either condition fails, the method returns false with
     * dbservernotrunning. If the port property is missing or non-numeric, parseInt throws.
     */
    private boolean checkServerAndDBStatus(Properties prop) throws Exception
    {
        String dbHostName = dbProps.getProperty("hostName");
        boolean isLocalDB = dbServerName.equals("POSTGRESQL");
        boolean isDBServerRunning = backupDBUtil.checkConnection(dbHostName, Integer.parseInt(dbProps.getProperty("port")));
        boolean isResourceLocalHost = OpmCommonUtil.isResourceLocalHost(dbHostName);

        if(!isDBServerRunning && (!isLocalDB || !isResourceLocalHost)) {
            logger.log(Level.INFO,errMsg = MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.dbservernotrunning"), dbServerName,dbHostName));
            return false;
        }
        if(!isDBServerRunning)
        {
            backupDBUtil.startDBServer(dbProps.getProperty("url"),true);
            stopDBServer = true;
        }
        // The connection is opened only after any start, so it is available in both the
        // already-running and the just-started cases.
        connection = BackupRestoreCommonUtil.getInstance().getConnection(dbProps);

        // The product-running check is made only when the server was already up. It fails a normal
        // restore, but an upgrade continues while the product is running.
        if(isDBServerRunning && backupDBUtil.isServerRunning(connection) && !isUpgrade) {
            logger.log(Level.INFO,errMsg = NmsUtil.GetString("dbmaintanence.restore.stopopmanager"));
            
            return false;
        }

        return true;
    }
   
    /**
     * Unzips only the backup and bin trees, the log file and the common and NCM file lists from
     * the inner zip into destDir. A password is decrypted only when both bkp_Key and bkp_Value are
     * present; otherwise null is passed to unZipFile. Any failure becomes a RestoreException with
     * the invalid-backup-file message, so a bad password and a missing archive report the same
     * error.
     */
    private void extractZipFile(Properties prop,String destDir) throws RestoreException
    {
        File innerZipFile = null;

        try
        {
            logger.log(Level.INFO,statusMsg = "\nExtracting zip file please wait .....");
            String backupPassword = null;
            if(prop.getProperty("bkp_Key") != null && prop.getProperty("bkp_Value") != null) {
                backupPassword =securityUtil.decryptWithKey(prop.getProperty("bkp_Key"),prop.getProperty("bkp_Value"));
            }
            innerZipFile = new File(backupDir.getPath()+fs+prop.getProperty("innerZipFileName"));
            List<String> commonRestoreFiles = BackupRestoreCommonUtil.getInstance().getFilesToExtract();
            commonRestoreFiles.addAll(BackupRestoreCommonUtil.getInstance().getNCMFiles());
            List<String> unzipFileList = new ArrayList();
            unzipFileList.add("backup");
            unzipFileList.add("bin");
            unzipFileList.add(prop.getProperty("LOG_FILE_NAME"));
            unzipFileList.addAll(commonRestoreFiles);
            BackupRestoreCommonUtil.getInstance().unZipFile(innerZipFile,new File(destDir),unzipFileList,backupPassword);
            backupPassword = null;
            BackupRestoreCommonUtil.getInstance().killTrayIcon(destDir);
            logger.log(Level.INFO,"Extraction completed.");
        }
        catch(Exception ex)
        {
            logger.log(Level.FINE,"Exception occurred while extracting zip file. Message: "+ex.getMessage());
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.invalidbackupfile"), ex);
        }
    }

    /**
     * Returns CONFIGPARAMSCORRECT when the ErrorMessage property is blank after trimming,
     * otherwise the message itself. An absent ErrorMessage key makes trim throw
     * NullPointerException.
     */
    public String checkNocProperties()
    {
        Properties p = NOCServerCommAPI.getInstance().checkStartupNocProperties();
        String error = p.getProperty("ErrorMessage");
        if(error.trim().equals(""))
        {
            return "CONFIGPARAMSCORRECT";
        }
        return error;
    }

    /**
     * Copies each listed directory that exists in the backup into rootDir and skips missing ones
     * without a log entry. It then replaces the wrapper conf, copies bin and restarts the probe
     * tray icon. Failures in the bin step are printed only, so the final success line is logged
     * either way.
     */
    private void copyConfFiles(String backupDirName)
    {
        logger.log(Level.INFO,statusMsg = "\n\nPlease wait ! copying conf files ....");
        List<String> filesToRestore = BackupRestoreCommonUtil.getInstance().getFilesToRestore();

        File binDir = new File(backupDirName+fs+"bin");

        File wrapper = new File(backupDirName+fs+"conf"+fs+FileConstants.WRAPPER_CONF_FILE_NAME);

        for(String fileName : filesToRestore)
        {
            File directoryToRestore = new File(backupDirName+fs+fileName);
            if(directoryToRestore.exists()){
            backupDBUtil.copyDirectory(directoryToRestore.getPath(),rootDir+fs+fileName,true);
            logger.log(Level.INFO,"directory : "+fileName+" copied to product directory");
            }

        }

        // The wrapper conf is copied between the service script's -r run and its -i run, so the
        // service is removed before the file changes and installed again after.
        if(wrapper.exists())
        {
            List<String> removeServiceCmd = new ArrayList();
            removeServiceCmd.add(FileConstants.BIN_DIR+"OpManagerService.bat");
            removeServiceCmd.add("-r");
            BackupRestoreCommonUtil.getInstance().runCommand(removeServiceCmd, FileConstants.BIN_DIR);

            backupDBUtil.copyFile(wrapper.getPath(),FileConstants.WRAPPER_CONF_FILE, true);

            List<String> installServiceCmd = new ArrayList();
            installServiceCmd.add(FileConstants.BIN_DIR+"OpManagerService.bat");
            installServiceCmd.add("-i");
            BackupRestoreCommonUtil.getInstance().runCommand(installServiceCmd, FileConstants.BIN_DIR);
            logger.log(Level.INFO, "{0} file copied to product directory.", FileConstants.WRAPPER_CONF_FILE_NAME);
        }
        try{
            if(binDir.exists())
            {
                backupDBUtil.copyDirectory(binDir.getPath(),FileConstants.BIN_DIR,true);
                // The probe name comes from the restored database, so this step relies on the data
                // already having been loaded by readFileAndRestoreData.
                String probeName = BackupRestoreCommonUtil.getInstance().getProbeNameFromDB();
                if(probeName != null){
                    probeName = validatedProbeName(probeName);
                }
                // validatedProbeName returns "" for a name that is too long or has other
                // characters, and such a name is handled like null: no tray icon is started and an
                // error line is logged.
                if(probeName != null && !probeName.isEmpty()){
                    String trayExeName = "OpManagerProbeTrayIcon-"+probeName+".exe";
                    String plusTrayExeName = "OpManagerPlusProbeTrayIcon-"+probeName+".exe";
                    File trayIcon = new File(FileConstants.BIN_DIR+trayExeName);
                    File plusTrayIcon = new File(FileConstants.BIN_DIR+plusTrayExeName);
                    if(backupDBUtil.isProbeTrayIconExists(trayIcon,trayExeName) || backupDBUtil.isProbeTrayIconExists(plusTrayIcon,plusTrayExeName)) {
                        List<String> startTrayIconCmd = new ArrayList();
                        startTrayIconCmd.add(FileConstants.BIN_DIR+"trayIcon.bat");
                        startTrayIconCmd.add("-start");
                        // The mode argument is chosen only by whether the Plus tray executable
                        // exists in the bin directory, even when only the other icon passed the
                        // existence check.
                        startTrayIconCmd.add((plusTrayIcon.exists()?"11":"3"));
                        startTrayIconCmd.add(probeName);
                        BackupRestoreCommonUtil.getInstance().runCommand(startTrayIconCmd, FileConstants.BIN_DIR);
                    }
                }
                else{
                    logger.log(Level.INFO,"error in getting probeName");
                }

                logger.log(Level.INFO,"bin directory copied to product directory.");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
     logger.log(Level.INFO,"\nConfiguration files copied successfully.");
    }


    /**
     * Copies the NCM directories and NCMdynamicDTSchema.xml from the backup when they exist. Every
     * exception is printed and swallowed, so a failed NCM copy never stops the restore.
     */
    private void copyNCMConfFiles(String backupDirName)
    {
        try
        {
            List<String> ncmFiles = BackupRestoreCommonUtil.getInstance().getNCMFiles();
            File ncmDynamicDT = new File(backupDirName+fs+"conf"+fs+"NCMdynamicDTSchema.xml");
            for(String fileName : ncmFiles)
            {
                File directoryToRestore = new File(backupDirName+fs+fileName);
                if(directoryToRestore.exists()){
                backupDBUtil.copyDirectory(directoryToRestore.getPath(),rootDir+fs+fileName,true);
                logger.log(Level.INFO,"directory : "+fileName+" copied to product directory");
                }
            }
            
            if( ncmDynamicDT.exists())
            {
                backupDBUtil.copyFile(ncmDynamicDT.getPath(),FileConstants.NCM_DYNAMIC_DT_FILE,true);
                logger.log(Level.INFO,"NCMdynamicDTSchema.xml file copied to product directory.");
            }
            
         logger.log(Level.INFO,"\nConfiguration files copied successfully.");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the schema, starts standalone persistence, writes the upgrade start audit entry, and
     * creates dynamic tables from the backup XML only in ALL mode. It then creates the custom
     * field table and applies the NFADE constraint drop. Any failure is rethrown as a
     * RestoreException with the create-tables-failed message.
     */
    private  void createTables(Properties prop) throws RestoreException
    {
        try
        {
            logger.log(Level.INFO,statusMsg = "\n\nPlease wait ! Trying to create tables .....\n");

            CreateSchema.main(new String[]{"NMS_HOME",PureUtils.rootDir});
            // These server properties are set after CreateSchema.main and before the standalone
            // persistence run starts in this JVM.
            System.setProperty("server.home", PureUtils.rootDir);
            System.setProperty("server.dir", PureUtils.rootDir);
            System.setProperty("server.conf", PureUtils.rootDir +"/conf");
            System.setProperty("tier-type", "BE");
            StandAlonePersistenceOPMExtn sap = new StandAlonePersistenceOPMExtn();
            sap.runStandAlone();

            if(isUpgrade){
                // Written once tables exist; in upgrade mode PPMAudit and InstalledPatchDetails
                // were not dropped, so their rows are still available for this entry.
                addEntryPPMAudit(connection,"Restore - Going to Start ....");
            }
            String bkpMode = prop.getProperty("BACKUP_MODE");
            // In CONFIG_DATA mode dynamic tables are not created from the backup XML; only the
            // custom field table step below runs.
            if(bkpMode.equals("ALL"))
            {
                ArrayList createTablesList = new ArrayList();
                util.readDynamicTables(backupDir.getPath()+fs+"backup"+fs+"opmanager"+fs+prop.getProperty("XML_FILE_NAME"),dbServerName,createTablesList);
                util.createDyanamicTables(connection,createTablesList);
            }
            util.createOpUtilsCustomFieldTable(backupDir.getPath(), PureUtils.rootDir);
            logger.log(Level.INFO,"\nTables created successfully.");

            dropConstraintsIfNFADE_CS();
        }
        catch(Exception ex){
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.createtablesfailed"),ex);
        }
    }

    void dropConstraintsIfNFADE_CS(){
        // In NFADE CS mode, drop the extra constraints on the NetFlow router and interface tables.
        if(NFAEEConstants.workingMode == 1)
        {
        logger.log(Level.INFO,"\nGoing for NFADE CS drop##.");
        // All four alters share one try block, so the first one that fails skips the rest, and its
        // exception is only printed.
        try {

            AlterTableQuery atq = new AlterTableQueryImpl("NetFlow_Router", 5);
            atq.setConstraintName("NetFlow_Router_UK0");
            DataAccess.alterTable(atq);

            atq = new AlterTableQueryImpl("NetFlow_NetworkInterface", 7);
            atq.setConstraintName("NetFlow_NetworkInterface_FK");
            DataAccess.alterTable(atq);

            atq = new AlterTableQueryImpl("NetFlow_NetworkInterface", 7);
            atq.setConstraintName("NetFlow_NetworkInterface_FK2");
            DataAccess.alterTable(atq);

            atq = new AlterTableQueryImpl("NetFlow_NetworkInterface", 7);
            atq.setConstraintName("NetFlow_NetworkInterface_FK3");
            DataAccess.alterTable(atq);

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        }
    }

    /**
     * Creates a table for each entry that util.getDynamicTablesFromMetaTable returns, copying the
     * definition of a template type chosen by name prefix. For example, IFHCDAILYSUM_12 uses
     * IFHCRAW, IFDAILYRATE_3 uses IFHOURLYRATE, and an unmatched name uses its property value as
     * the type. A null result creates nothing.
     */
    void readMetaTableAndCreateDynamicTables()
    {
        Set list = new LinkedHashSet();
        Properties tablesProp = util.getDynamicTablesFromMetaTable(connection,list);
        if(tablesProp == null) {
            return ;
        }
        Enumeration e = tablesProp.keys();
        while(e.hasMoreElements())
        {
            try
            {
                String tableName = (String)e.nextElement();
                String propValue = tablesProp.getProperty(tableName);
                String tableType = null;
                if(tableName.startsWith("STATSDATA_HOURLY") || tableName.startsWith("STATSDATA_DAILY")){
                    tableType = "STATSDATA_HOURLY";
                }
                else if(tableName.startsWith("IFRAW_") || tableName.startsWith("IFDAILYSUM_") || tableName.startsWith("IFHOURLYSUM_")){
                    tableType = "IFRAW";
                }
                else if(tableName.startsWith("IFHCRAW_") || tableName.startsWith("IFHCDAILYSUM_")|| tableName.startsWith("IFHCHOURLYSUM_")){
                    tableType = "IFHCRAW";
                }
                else if(tableName.startsWith("IFHOURLYRATE_") || tableName.startsWith("IFDAILYRATE_")){
                    tableType = "IFHOURLYRATE";
                }
                else if(tableName.startsWith("IFHCHOURLYRATE_") || tableName.startsWith("IFHCDAILYRATE_")){
                    tableType = "IFHCHOURLYRATE";
                }
                else {
                    tableType = propValue;
                }

                // Names rejected by isValidTableName are skipped. Each table has its own try
                // block, so one failure is logged and the loop moves on to the next key.
                if(backupDBUtil.isValidTableName(tableName)){
                    TableDefinition tabDef = util.copyTableDefinition(tableType, tableName);
                    logger.log(Level.FINER,"created dynamic table " + tableName);
                    DataAccess.createTable("OpManager",tabDef);
                }
                else{
                    logger.log(Level.FINE,"Dynamic Table creation from metatable has been skipped since it has certain invalid characters :" +tableName);
                }
            }
            catch(Exception ex)
            {
                logger.log(Level.FINER, ex.getMessage(),ex);
                logger.log(Level.FINE,"Problem while create dynamic table from metatable : {0}", ex.getMessage());
            }
        }
    }

    /**
     * Fills allTablesList with the tables to drop; an empty database adds nothing, so dropTables
     * then receives an empty set. The set is a LinkedHashSet, so duplicates collapse and the first
     * insertion order is kept.
     */
    private void getAllTableNames(Set allTablesList) throws Exception
    {
        logger.log(Level.INFO,statusMsg = "\nPlease wait ! Reading tables from configuration .....\n");
        ArrayList allTablesFromDB = backupDBUtil.getAllTablesFromDB(connection);
        if(allTablesFromDB.isEmpty()) {
            logger.log(Level.FINE,"No tables found in DB.");
            return;
        }
        if(dbServerName.equals("POSTGRESQL")) {
            // On POSTGRESQL every table in the database is dropped except dbcredentialsaudit,
            // matched exactly in lower case through Set.remove.
            allTablesList.addAll(new LinkedHashSet(allTablesFromDB)); //No I18N
            boolean skipDBCredTable = allTablesList.remove("dbcredentialsaudit"); //No I18N
            logger.log(Level.INFO,"Excluded db**t table to drop :: {0}",skipDBCredTable);
        }
        else {
            // For other databases the set combines schema conf tables, TableDetails entries,
            // dynamic tables and NetFlow lookup tables, filtered by checkTablesinDB. The three
            // Live_Report tables are added after that filter.
            util.getTablesFromDataBaseSchema(FileConstants.DATABASE_SCHEMA_CONF,allTablesList);
            allTablesList.addAll(getAllMickeyTablesToDrop(connection));
            util.getDynamicTablesFromDB(allTablesFromDB,allTablesList);
            allTablesList.addAll(this.getAllNetFlowNonMickeyDynamicTables(connection));
            util.checkTablesinDB(allTablesFromDB,allTablesList);
            allTablesList.add("Live_Report_Day");
            allTablesList.add("Live_Report_Month");
            allTablesList.add("Live_Report_Year_Tablet");
        }
        logger.log(Level.FINER,"Tables to drop : "+allTablesList);
    }

    /**
     * Reads TABLE_NAME values in TABLE_ORDER order. If TableDetails does not exist, the query
     * error is logged and an empty set is returned instead of a BackupException.
     */
    private Set getAllMickeyTablesToDrop(Connection conn) throws BackupException
    {
        Set tablesList = new LinkedHashSet();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String query = "select TABLE_NAME from TableDetails ORDER BY TABLE_ORDER";
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            while(rs.next())
            {
                tablesList.add(rs.getString(1));
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.FINE,"\n New database. So TableDetails table does not exits in DB.",ex);
        }
        finally
        {
            try
            {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            }
            catch(SQLException ex) {
                logger.log(Level.FINE,"Exception while closing result set.",ex);
            }
        }
        return tablesList;
    }
    /**
     * Builds one UNION ALL query over 25 NetFlow meta tables, each giving a column of table names.
     * Two entries, for example, give "SELECT TABLE_NAME FROM BillMetaTable UNION ALL SELECT
     * LOOKUP_TABLENAME FROM NFA_MetaTable". HashMap iteration order is unspecified, so the order
     * of the parts varies. If any one meta table is missing, the whole query fails and an empty
     * set is returned.
     */
    private Set getAllNetFlowNonMickeyDynamicTables(Connection conn) throws BackupException
    {
        HashMap<String,String> nfaMetaTable = new HashMap<String,String>();
        nfaMetaTable.put("BillMetaTable","TABLE_NAME");
        nfaMetaTable.put("MediaTrace_MetaTable","ARCHIVETABLENAME");
        nfaMetaTable.put("APPFLOW_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("ArtFlow_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("AvcAppMetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("MATCH_QOS_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("MEDIANET_Daily_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("QoSFlow_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("MEDIANET_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("NBAR_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("NFA_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("QOS_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("QoSDrop_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("RawMetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("SocialMediaMetatable","LOOKUP_TABLENAME");
        nfaMetaTable.put("TopDboard24HourMetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("TopDboard6HourMetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("TopDboardMetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("TopStatsMetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("UrlFlow_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("WAAS_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("WLCFlow_MetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("WlcMetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("WLCTopStatsMetaTable","LOOKUP_TABLENAME");
        nfaMetaTable.put("FAMetaTable","LOOKUP_TABLENAME");
        StringBuffer queryStr = new StringBuffer();
        // i only marks the first entry, so UNION ALL is placed between parts and never before the
        // first one.
        int i = 0;
        for(Map.Entry<String,String> entry : nfaMetaTable.entrySet()){
            if(i != 0)
            {
                queryStr.append(" UNION ALL ");
            }
            i++;
            queryStr.append("SELECT "+entry.getValue()+" FROM "+entry.getKey());
        }
        Set tablesList = new LinkedHashSet();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = conn.prepareStatement(queryStr.toString());
            rs = stmt.executeQuery();
            while(rs.next())
            {
                tablesList.add(rs.getString(1));
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.FINE,"\n No Dynamic tables found");
        }
        finally
        {
            try
            {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            }
            catch(SQLException ex) {
                logger.log(Level.FINE,"Exception while closing result set.",ex);
            }
        }
        return tablesList;
    }


    //Returns the probe name if it has at most 15 letters, digits, underscores or spaces, otherwise an empty string.
    private String validatedProbeName(String probeName){
        Matcher matcher = probeNamePattern.matcher(probeName);
        // For example, "Probe 1" (7 characters) is returned as is, while a 16-character name or
        // one containing a hyphen gives "".
        if(probeName.length() <= 15  && matcher.matches()) {
            return probeName;
        }
        return "";
    }

    /**
     * Progress printer run as a Callable. Every 100 ms it redraws a spinner and "n out of
     * tablesCount files processed" on the same console line and stores that text in statusMsg. It
     * stops when either latch reaches zero or finishedCount reaches tablesCount, and it always
     * returns 0.
     */
    class AnimateThread implements Callable<Integer>
    {
        int tablesCount = 0;
        CountDownLatch terminateSignal;
        CountDownLatch finishedSignal;

        public AnimateThread(int tablesCount,CountDownLatch terminateSignal,CountDownLatch finishedSignal){
            this.tablesCount = tablesCount;
            this.terminateSignal = terminateSignal;
            this.finishedSignal = finishedSignal;
        }

        @Override
        public Integer call() throws Exception {
            try
            {
                String anim= "|/-\\"; // NO I18N
                int x=0;
                // tablesCount is joined into the pattern directly, while {0} is filled by
                // MessageFormat, which groups digits by locale; 1234 prints as "1,234" in an
                // English locale.
                String processStr = " {0} out of "+tablesCount+" files processed.";
                while(true)
                {
                    System.out.print("\r "+anim.charAt(x++)+(statusMsg = MessageFormat.format(processStr,finishedCount.get())));
                    // A latch at zero ends the loop after one more redraw and a newline, without
                    // the final count line and without deleting the marker.
                    if(terminateSignal.getCount() == 0 || finishedSignal.getCount() == 0)
                    {
                        System.out.print("\n");
                        break;
                    }
                    if(finishedCount.get() >= tablesCount) {
                        System.out.print("\r "+anim.charAt(x++)+(statusMsg = MessageFormat.format(processStr,finishedCount.get())));
                        System.out.print("\n");
                        // The failure marker under Patch is deleted only when the count reaches
                        // the total; a stop through a latch leaves the marker in place.
                        if(isUpgrade)
                        {
                            //All files processed, so remove the restore failure marker.
                            File restoreFailedMarker = new File(PureUtils.rootDir + File.separator + "Patch" + File.separator + "restorefailed.txt");
                            restoreFailedMarker.delete();
                        }
                        break;
                    }
                    Thread.sleep(100);
                    // x steps through indexes 0 to 2 of anim and is reset once it reaches 3.
                    if(x == 3) {
                        x = 0;
                    }
                }
            }
            catch(Exception ex) {
                logger.log(Level.FINE,"Error in AnimateThread : ",ex);
            }
            return 0;
        }
    }

    /**
     * Loads the backup rows into the recreated tables, using the allTablesMap stored in prop. It
     * runs after createTables and before copyConfFiles. restoreDB ignores the returned boolean, so
     * a failure must be thrown to fail the restore.
     */
    abstract  boolean readFileAndRestoreData(Properties prop) throws RestoreException;

    String getErrorMsg()
    {
        return errMsg;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    /**
     * Closes the shared connection if one was opened; a close error is only printed.
     */
    private void doCleanUp()
    {
        try
        {
            if(connection != null) {
                connection.close();
            }
        }
        catch(SQLException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Entry point. restoreDB catches its own exceptions and its result is discarded here, so
     * callers read getErrorMsg and getStatusMsg for the outcome. Cleanup runs after both success
     * and failure.
     */
    void doRestore(Properties prop)
    {
        restoreDB(prop);
        doCleanUp();
    }
    
    /**
     * Inserts a PPMAudit row with ID set to the current max plus 1, linked to the ID of the newest
     * InstalledPatchDetails row. An empty PPMAudit gives a NULL max, read as 0, so the new row
     * gets ID 1. If InstalledPatchDetails has no rows, nothing is written. Errors are logged at
     * FINE only.
     */
    private void addEntryPPMAudit(Connection connection,String message){

            PreparedStatement stmt = null;
            PreparedStatement patchStmt = null;
            ResultSet rs = null;
            String patchIDQuery = "select * from InstalledPatchDetails order by ID desc;";
            String maxIDQuery = "Select max(id) as ID from PPMAudit;";
            String insertQuery = "INSERT INTO PPMAudit (ID,PATCH_ID,MESSAGE,IDENTIFIER,TIME) VALUES (?,?,?,?,?);";
     
            try{
                stmt = connection.prepareStatement(maxIDQuery);
                rs = stmt.executeQuery();
                // If reading the max throws, id stays -1 and the inserted row gets ID 0.
                long id = -1;
                try{
                       if(rs.next()){
                           // The label "id" matches the alias ID because JDBC column labels are
                           // matched case-insensitively.
                           id = rs.getLong("id");
                       }
                    }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                stmt.close();
                patchStmt = connection.prepareStatement(patchIDQuery);
                rs = patchStmt.executeQuery();
                if(rs.next()){
                    stmt = connection.prepareStatement(insertQuery);
                    stmt.setLong(1,id+1);
                    stmt.setLong(2,rs.getLong("ID"));
                    stmt.setString(3,message);
                    stmt.setString(4,"");
                    stmt.setTimestamp(5,new Timestamp(System.currentTimeMillis()));
                    stmt.executeUpdate();
                }
            }
            catch(Exception ex){
                logger.log(Level.FINE,"Exception while adding value in PPMAudit ::: "+ex.getMessage());
            }
            finally{
                try{
                    if(stmt != null){
                        stmt.close();
                    }
                    if(rs != null){
                        rs.close();
                    }
                    if(patchStmt != null){
                        patchStmt.close();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
    }
}
