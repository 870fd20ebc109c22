/*
 * Provides the shared steps of backup and restore: version and edition checks, 7-Zip archiving and
 * extraction, starting and stopping the PostgreSQL server, database lookups, and stopping, copying
 * and deleting the probe tray icon executable. Callers get the single instance through
 * getInstance; all state is the logger, the separator character and the compiled probe name
 * pattern. Database lookups build a connection with getConnection from properties that
 * BackupDBUtil reads, and most of them log or swallow failures and fall back to a fixed result.
 * External commands go through runCommand, which has a timeout, or executeCmd, which copies the
 * output to the log and rejects a non-zero exit code. killTrayIcon chains getProbeNameFromDB,
 * runCommand, killProcess and deleteTrayIcon in that order.
 */
package jdbc;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreErrors;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.zoho.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipCompress;
import com.zoho.toolkit.commons.archive.SevenZipExtract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupRestoreCommonUtil {
    private static BackupRestoreCommonUtil handler = null;
    private BackupRestoreCommonUtil() {
    }
    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot
     * create two. The instance fields, including the logger taken from BackupDBUtil, are
     * initialised at that first construction.
     */
    public static synchronized BackupRestoreCommonUtil getInstance(){
        if(handler == null){
            handler = new BackupRestoreCommonUtil();
        }
        return handler;
    }

    char fs = File.separatorChar;
    Logger logger = BackupDBUtil.getInstance().getLogger("BACKUPDB");
    /**
     * Allows one or more Unicode letters, digits, underscores or whitespace characters; matches()
     * has to cover the whole name, so a single other character rejects it.
     */
    private Pattern probeNamePattern = Pattern.compile("[\\p{L}\\p{N}_\\s]+");


    /**
     * The backup and the running installation must report the same build number. A null or empty
     * value on either side gives false, and a number that is not numeric makes parseInt throw out
     * of this method. For example, "12345" against "12345" gives true, and "12345" against "12346"
     * gives false.
     */
    public boolean checkVersion(String backupDirPath) throws Exception {
        String backupAboutVer=OpmCommonUtil.getBuildNumber(backupDirPath+fs+"html"+fs+"About.properties");
        String aboutVer=OpmCommonUtil.getBuildNumber(FileConstants.ABOUT_PROPERTIES);
        if((backupAboutVer != null) && (aboutVer != null) && (!backupAboutVer.equals("")) && (!aboutVer.equals(""))){
            if (Integer.parseInt(aboutVer) == Integer.parseInt(backupAboutVer)){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Any failure to open or parse the file is rethrown as a RestoreException with a localised
     * message; the stream is closed in the finally block whether or not loading succeeded.
     */
    public Properties loadPropertyFile(String fileName) throws Exception {
        Properties prop;
        FileInputStream fis=null;
        try{
            prop = new Properties();
            prop.load(fis = new FileInputStream(fileName));
            return prop;
        }
        catch(Exception ex){
           throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.propertyfilereadfailed"), ex);
        }
        finally{
            if(fis != null){
                fis.close();
            }
        }
    }

    /**
     * A role value that contains one of the two initializer markers becomes "CENTRAL" or "PROBE";
     * any other value is returned unchanged, and a missing property or a failed lookup gives null.
     */
    public String getServerRole() {
        String serverRole = null;
        try {
            serverRole = NmsUtil.loadInterfacesList().getProperty("serverRole");

            if (serverRole != null && serverRole.contains("InitializeCentral")) {
                serverRole = "CENTRAL";
            } else if (serverRole != null && serverRole.contains("InitializeProbe")) {
                serverRole = "PROBE";
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return serverRole;
    }

    /**
     * Returns true once the process has ended, including when it was destroyed after the 90 second
     * limit (1000 * 90 ms). It returns false only if starting the process or the wait throws. The
     * exit code is never examined.
     */
    public boolean runCommand(List command, String workingDir) {
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(new File(workingDir));
            // Stdout and stderr are discarded, so neither can fill up and block the process; stdin is closed.
            pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            final Process p = pb.start();
            p.getOutputStream().close();
            p.getErrorStream().close();
            // finish is an absolute deadline; started at t, the process is destroyed on the first
            // poll after t + 90000 ms.
            long now = System.currentTimeMillis();
            long timeoutInMillis = 1000L * 90;
            long finish = now + timeoutInMillis;
            // Poll until the process exits, destroying it once the timeout has passed
            while (isAlive(p)) {
                Thread.sleep(10);
                if (System.currentTimeMillis() > finish) {
                    // destroy() only requests termination, so the loop keeps polling until the
                    // process has actually exited.
                    p.destroy();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * exitValue() throws IllegalThreadStateException while the process is still running, so
     * catching that exception is what marks it as alive.
     */
    private boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Acts only on Windows, where taskkill /F /IM forcibly ends every process with that image
     * name; on other systems nothing is done. All failures, including a non-zero exit from
     * executeCmd, are only printed.
     */
    public void killProcess(String processName) {
        try {
            if (System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0) {
                String[] taskKill = {
                    "taskkill",
                    "/F",
                    "/IM",
                    ""
                };

                // taskkill matches whole image names, so ".exe" is added when missing: "tray"
                // becomes "tray.exe" and "tray.exe" stays unchanged.
                if (processName.endsWith(".exe")) {
                    taskKill[3] = processName;
                } else {
                    taskKill[3] = processName + ".exe";
                }
                List<String> killList = Arrays.asList(taskKill);
                executeCmd(killList,System.getProperty("server.dir"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Runs the command to completion, writing every output line to the log, and throws IOException
     * when the exit code is not 0. An interruption while waiting is printed and not rethrown, and
     * the process is destroyed and all readers are closed in every case.
     */
    private void executeCmd(List cmdList, String homeDir) throws IOException {
        logger.log(Level.INFO, "Executing :: " + cmdList);
        ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
        int exitValue = 0;
        processBuilder.redirectErrorStream(true);
        processBuilder.directory(new File(homeDir));
        Process p = processBuilder.start();
        BufferedReader br=null;
        BufferedReader brr=null;
        InputStreamReader isr=null;
        InputStream is=null;
        try {
            // Standard output is read to the end before waitFor, so a process that writes a lot
            // cannot block on a full pipe.
            brr = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String outLine = null;
            while ((outLine = brr.readLine()) != null) {
                logger.log(Level.INFO, outLine);
            }

            is = p.getErrorStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                logger.log(Level.INFO, line);
            }

            p.waitFor();
            exitValue = p.exitValue();
            if (exitValue != 0) {
                logger.log(Level.INFO, "Problem while executing .{0}", cmdList);
                throw new IOException("Problem while executing ." + cmdList);
            }
        } catch (final InterruptedException e) {
            e.printStackTrace();
        } finally {
            p.destroy();
            if (br != null) {
                br.close();
            }
            if (brr != null) {
                brr.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (is != null) {
                is.close();
            }

        }
    }

    /**
     * Wraps any failure from the stop call in an Exception that keeps the original as its cause.
     */
    public void stopPostgresServer() throws Exception {
        try {
            logger.log(Level.INFO, "Please wait ! Trying to stop database server .....");
            CreateWebNmsDB.stopPgsqld();
            logger.log(Level.INFO, "Successfully stopped database server.");
        } catch (Exception ex) {
            throw new Exception("Exception occured while trying to stop DB Server", ex);
        }
    }

    public void startPostgresServer(String url) throws Exception {
        try {
            logger.log(Level.INFO, "Please wait ! Trying to start database server .....");
            // The call is told not to create a database and not to exit; success is judged
            // afterwards from CreateWebNmsDB's static isDemonstarted flag and not from a return
            // value.
            CreateWebNmsDB.main(new String[]{"NMS_HOME", ".", "URL", url, "CREATE_DB", "false", "EXIT", "false"});
            if (!CreateWebNmsDB.isDemonstarted) {
                throw new Exception("Unable to start database server.");
            }
            logger.log(Level.INFO, "Successfully started database server.");
        } catch (Exception ex) {
            throw new Exception("Exception occured while trying to start DB Server", ex);
        }
    }

    /**
     * Returns a fixed-size list: set(...) works, but add or remove throws
     * UnsupportedOperationException.
     */
    public List<String> getExcludeFileListForConfDir() {
        return Arrays.asList("Ports.properties", "database_params.conf", "DatabaseAliases.conf", "DatabaseSchema.conf", "DataManagement.xml", "DataManagement.dtd", "wrapper.conf", "wrapper_linux.conf", "database_params_dbconfig.conf.bkp");
    }

    /**
     * Builds an uncompressed (Store level) 7-Zip archive of the listed entries under baseDir. Any
     * failure, including a missing password for an online backup, is logged and reported as false
     * and is never thrown. Without a password and outside an online backup, the archive is written
     * unencrypted.
     */
    public boolean zipFile(File zipFile, File baseDir, List<String> includeFileList, final String archivePassword, List<String> recursiveExcludeList, boolean isOnlineBackup) {
        SevenZipArchiver sevenZArchiver = null;
        SevenZipCompress sevenZipCompress = null;
        SevenZipCompress.Builder sevenZipBuilder = null;
        try {
            logger.log(Level.FINE, "Going to zip the backup file :: [{0}]", zipFile);
            sevenZArchiver = SevenZip.archiverBaseDir(new File(FileConstants.ARCHIVER_DIR).toPath());
            sevenZipBuilder = SevenZip.compressBuilder().archiveFile(zipFile.toPath()).baseDirectory(baseDir.toPath()).entriesToInclude(includeFileList).validateExtension(false);
            sevenZipBuilder = sevenZipBuilder.level(SevenZipCompress.Level.Store);
            if (archivePassword == null) {
                if (isOnlineBackup) {
                    throw new BackupRestoreException(BackupErrors.PROBLEM_GENERATING_PASSWORD);
                }
            } else {
                // Only the password branch sets BaseDirInclusion.ENTIRE; the unencrypted path
                // keeps the builder's default inclusion.
                sevenZipBuilder = sevenZipBuilder.password(archivePassword.toCharArray()).baseDirInclusion(BaseDirInclusion.ENTIRE);
            }
            if (recursiveExcludeList != null) {
                sevenZipBuilder = sevenZipBuilder.entriesToExcludeRecursively(recursiveExcludeList);
            }
            sevenZipCompress = sevenZipBuilder.build();
            sevenZArchiver.compress(sevenZipCompress);
            return true;

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while zipping file", ex);
            return false;
        }

    }
    
    /**
     * Never returns false: a success returns true, and every failure is logged and rethrown as a
     * RestoreException. A null password extracts without decryption.
     */
    public boolean unZipFile(File zipFile, File destination, List<String> includeFileList, String archivePassword) throws Exception {
        SevenZipExtract sevenZipExtract = null;
        SevenZipArchiver sevenZipArchiver = null;
        SevenZipExtract.Builder sevenZipBuilder = null;
        try{
            sevenZipArchiver = SevenZip.archiverBaseDir(new File(FileConstants.ARCHIVER_DIR).toPath());
            sevenZipBuilder = SevenZip.extractBuilder().archiveFile(zipFile.toPath()).destination(destination.toPath()).entriesToInclude(includeFileList);
            if (archivePassword != null) {
                sevenZipBuilder = sevenZipBuilder.password(archivePassword);
            }
            sevenZipExtract = sevenZipBuilder.build();
            sevenZipArchiver.extract(sevenZipExtract);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while unzipping file : ", ex);
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.extractzipfailed"), ex);
        }
    }

    /**
     * Reads only the first row that the query returns. Its name is passed through
     * validatedProbeName, so a name that fails validation comes back as "". Any error, including a
     * missing configuration or connection, is logged and gives null.
     */
    public String getProbeNameFromDB() {
        String probeName = null;
        String query = "select NAME from ManagedObject where TYPE='Region'";
        try {
            Properties dbProps = BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF);
            try (Connection connection = getConnection(dbProps);
                 PreparedStatement stmt = connection.prepareStatement(query);
                 ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    probeName = validatedProbeName(rs.getString("NAME"));
                }
            }

        }
        catch(Exception e){
            logger.log(Level.INFO,"Error while getting probeName");
            e.printStackTrace();
        }
        return probeName;
    }

    /**
     * The JDBC driver class named in driverName is loaded before DriverManager is asked for the
     * URL, user name and password. Every failure becomes a RestoreException.
     */
    public Connection getConnection(Properties dbProps) throws RestoreException {
        try {

            Class.forName(dbProps.getProperty("driverName"));
            return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("userName"), dbProps.getProperty("password"));

        } catch (Exception ex) {
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.backup.getdbconnectionfailed"), ex);
        }
    }

    // Accepts only short names made of letters, digits, underscores and whitespace; otherwise returns an empty name
    private String validatedProbeName(String probeName) {
        Matcher matcher = probeNamePattern.matcher(probeName);
        // Both the length and the pattern must hold: "Probe_01" (8 characters) is returned as it
        // is, while "Branch-Office" fails on the hyphen and "RegionalProbeEast01" (19 characters)
        // fails on length; both give "".
        if (probeName.length() <= 15 && matcher.matches()) {
            return probeName;
        }
        return "";
    }

    /**
     * Reads the archive path from the zipFileName property. Any failure, including a missing
     * property or an unreadable archive, is thrown as INCORRECT_CONTENTS_OR_PASSWORD_IN_ZIP and
     * never reported as false.
     */
    public boolean checkPasswordProtected(Properties prop) throws BackupRestoreException {
        SevenZipArchiver sevenZArchiver = null;
        try {
            String zipFileName = prop.getProperty("zipFileName");
            sevenZArchiver = SevenZip.archiverBaseDir(new File(FileConstants.ARCHIVER_DIR).toPath());
            if (!(sevenZArchiver.isEncrypted(new File(zipFileName).toPath()))) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to verify if zip is encrypted", ex);
            throw new BackupRestoreException(RestoreErrors.INCORRECT_CONTENTS_OR_PASSWORD_IN_ZIP);
        }
    }

    /**
     * Paths are relative to the installation directory and are joined with the platform separator,
     * so on Windows the first one is conf\Persistence\persistence-configurations.xml.
     */
    public List<String> getBackupFiles() {
        List<String> backupFiles = new ArrayList<>();
        backupFiles.add("conf" + fs + "Persistence" + fs + "persistence-configurations.xml");
        backupFiles.add("images" + fs + "maps");
        backupFiles.add("images" + fs + "deviceicons");
        backupFiles.add("users");
        backupFiles.add("MLModels");
        backupFiles.add("apiclient" + fs + "fluidicv2" + fs + "map.html");
        backupFiles.add("user_data");
        return backupFiles;
    }

    /**
     * Tries to delete at most six times, sleeping 5 seconds after each failed attempt, so it waits
     * about 30 seconds in the worst case. If the file still exists after that, nothing is
     * reported.
     */
    public void deleteTrayIcon(File trayIcon) {
        try {
            int count=0;
            while(count<6 && !trayIcon.delete()){
                count++;
                Thread.sleep(5000);
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Exception occurred deleting trayIcon : " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Extraction takes whole top-level directories, while getFilesToRestore narrows conf and
     * apiclient down to specific subdirectories; the two lists must stay in step with that
     * difference.
     */
    public List<String> getFilesToExtract() {
        List<String> restoreFiles=new ArrayList<>();
        restoreFiles.add("conf");
        restoreFiles.add("html");
        restoreFiles.add("images");
        restoreFiles.add("users");
        restoreFiles.add("apiclient");
        restoreFiles.add("MLModels");
        restoreFiles.add("user_data");
        return restoreFiles;
    }
    public List<String> getFilesToRestore(){
        List<String> restoreFiles=new ArrayList<>();
        restoreFiles.add("conf" +fs+ "OpManager");
        restoreFiles.add("conf" +fs+ "Persistence");
        restoreFiles.add("html");
        restoreFiles.add("images");
        restoreFiles.add("users");
        restoreFiles.add("apiclient"+fs+"fluidicv2");
        restoreFiles.add("MLModels");
        restoreFiles.add("user_data");
        return restoreFiles;
    }
    public List<String> getNCMFiles(){
        List<String> ncmFiles=new ArrayList<>();
        ncmFiles.add("config_backup");
        ncmFiles.add("schedule_results");
        ncmFiles.add("tftp_files");
        ncmFiles.add("templates");
        return ncmFiles;
    }
    /**
     * Counts the rows with STATUS 2 and returns true only when the query returns a row whose count
     * is 0. A count of 1 or more, or any error, gives false.
     */
    public boolean isPGMigrationCompleted(){
        String query = "select count(ID) from PostgresMigrationStatus where STATUS = 2";
        try{
            Properties dbProps = BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF);
            try (Connection conn = getConnection(dbProps);
                 PreparedStatement stmt = conn.prepareStatement(query);
                 ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    logger.log(Level.INFO, "BackupRestoreCommonUtil.isPGMigrationCompleted() :: count :: {0}", count);
                    if (count == 0) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "BackupRestoreCommonUtil.isPGMigrationCompleted() :: Exception occurred while trying to fetch PG Migration progress status ", e);
        }
        return false;
    }
    /**
     * Returns the stored ISPREPOPULATED flag, parsed with Boolean.parseBoolean, so only "true" in
     * any case gives true. Every other path gives true: a missing row, an exception, or an
     * unreachable PostgreSQL server whose password equals its user name ignoring case. In that
     * last case the method returns before trying to start anything.
     */
    public boolean isFreshStart(Properties dbProps){
        String query = "select ISPREPOPULATED from DBPrepopulatedDetails where MODULE_NAME='isFreshStart'";
        Statement statement = null;
        ResultSet resultSet = null;
        boolean isDBServerStarted = false;
        Connection connection = null;
        try {
            if (!BackupDBUtil.getInstance().checkConnection(dbProps.getProperty("hostName"), Integer.parseInt(dbProps.getProperty("port")))) {
                if (dbProps.getProperty("dbServerName").toUpperCase().equalsIgnoreCase("POSTGRESQL") && dbProps.getProperty("password").equalsIgnoreCase(dbProps.getProperty("userName"))) {
                    return true;
                }

                // The server is started only when the host and port did not answer;
                // isDBServerStarted records this so that the finally block stops only a server
                // that this method started.
                startPostgresServer(dbProps.getProperty("url"));
                isDBServerStarted = true;
            }

            connection = getConnection(dbProps);
            statement = connection.createStatement();
            resultSet = statement.executeQuery(query);
            if (resultSet.next()) {
                return Boolean.parseBoolean(resultSet.getString(1));
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "BackupRestoreCommonUtil.isFreshStart() :: Exception occurred while trying to find is product fresh start ", ex);
        }finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
                // Stopping comes after the connection is closed, so the server is not shut down
                // under an open session.
                if (isDBServerStarted) {
                    stopPostgresServer();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "BackupRestoreCommonUtil.isFreshStart() :: Exception occurred while trying to close the resource statements ", ex);
            }
        }
        return true;
    }

    /**
     * The plain tray icon is checked first, and the Plus one is copied only when the plain one is
     * absent, so at most one executable goes into the bin folder of the backup. BIN_DIR is joined
     * without a separator, so it must already end with one. Failures, such as a missing parent for
     * the new bin directory, are only logged.
     */
    public void copyProbeTrayIconToBackupDir(String backupDir){
        try {
            String probeName = NOCServerCommAPI.getInstance().getRegionID();
            String trayIconName="OpManagerProbeTrayIcon-"+probeName+".exe";
            String plusTrayIconName = "OpManagerPlusProbeTrayIcon-" + probeName + ".exe";
            File trayIcon = new File(FileConstants.BIN_DIR+trayIconName);
            File plusTrayIcon=new File(FileConstants.BIN_DIR+plusTrayIconName);
            File binDir=new File(backupDir+fs+"bin");
            if(!binDir.exists()) {
                Files.createDirectory(binDir.toPath());
            }
            if (BackupDBUtil.getInstance().isProbeTrayIconExists(trayIcon,trayIconName)) {
                BackupDBUtil.getInstance().copyFile(trayIcon.getCanonicalPath(), backupDir + fs + "bin" + fs + trayIconName);
            } else if(BackupDBUtil.getInstance().isProbeTrayIconExists(plusTrayIcon,plusTrayIconName)) {
                BackupDBUtil.getInstance().copyFile(plusTrayIcon.getCanonicalPath(), backupDir + fs + "bin" + fs + plusTrayIconName);
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "BackupRestoreCommonUtil.copyProbeTrayIconToBackupDir() :: Exception occurred while trying to copy probe trayicon ", e);
        }
    }

    /**
     * Backup and current roles match when they are equal or when both are null. When both are null
     * the edition is not compared and the method returns true. When the roles match and are not
     * null, a ProductEdition that differs from the current license type gives false. Any role
     * mismatch gives false.
     */
    public boolean checkEditionCompatibility(Properties prop) {
        String bkpServerRole  = prop.getProperty("SERVER_ROLE");
        String serverRole =getServerRole();
        boolean rolesMatch=(bkpServerRole!=null)?(bkpServerRole.equals(serverRole)):(serverRole==null);
        if(rolesMatch) {
            if (serverRole != null &&
                    !prop.getProperty("ProductEdition").equals(LicenseUtil.getInstance().getLicenseTypeString())) {
                logger.log(Level.INFO,"\nERROR: Backup taken from "+prop.getProperty("ProductEdition")+" cannot be restored in "+LicenseUtil.getInstance().getLicenseTypeString()+".\n");
                return false;
            }
            return true;
        }
        // Only the null side of the mismatch is replaced with wording for the log message; at
        // least one side is not null here, because two nulls would have matched above.
        if(bkpServerRole == null) {
           bkpServerRole ="a different";
        } else if(serverRole == null) {
            serverRole = "a different";
        }
        logger.log(Level.INFO,"\n***************************************************************************************************************************************************");
        logger.log(Level.INFO,"* Product type does not match. Backup has been taken in "+bkpServerRole+" setup, trying to restore in "+serverRole+" setup.");
        logger.log(Level.INFO,"* Please contact helpdesk@vendor.example for further assistance");
        logger.log(Level.INFO,"****************************************************************************************************************************************************\n");
        return false;
    }
    /**
     * For each tray icon executable found in the bin folder of the backup, the matching executable
     * under BIN_DIR for the current probe is stopped, force-killed and deleted. Nothing happens if
     * that folder is missing.
     */
    public void killTrayIcon(String backupTempDir)
    {
        File destDirectory = new File(backupTempDir + fs + "bin");
        if (destDirectory.exists()) {
            String[] destDirList = destDirectory.list();
            for (String subFile : destDirList) {
                if (subFile.contains("OpManagerProbeTrayIcon") || subFile.contains("OpManagerPlusProbeTrayIcon")) {
                    // The probe name is read again from the database for each matching file. An
                    // invalid name comes back as "", which produces a name such as
                    // "OpManagerProbeTrayIcon-.exe".
                    String probeName = getProbeNameFromDB();
                    boolean isPlusProbe = subFile.contains("OpManagerPlusProbeTrayIcon");
                    if (probeName != null) {
                        String trayExeName = (isPlusProbe ? "OpManagerPlusProbeTrayIcon-" : "OpManagerProbeTrayIcon-") + probeName + ".exe";
                        File trayIcon = new File(FileConstants.BIN_DIR + trayExeName);
                        if (BackupDBUtil.getInstance().isProbeTrayIconExists(trayIcon, trayExeName)) {
                            logger.log(Level.INFO, "Removing Probe TrayIcon");
                            List<String> stopTrayIconCmd = new ArrayList<>();
                            stopTrayIconCmd.add(FileConstants.BIN_DIR + "trayIcon.bat");
                            stopTrayIconCmd.add("-stop");
                            stopTrayIconCmd.add(isPlusProbe ? "11" : "3");
                            stopTrayIconCmd.add(probeName);
                            // Steps run in order: the batch script's stop request, bounded by
                            // runCommand's timeout, then a forced kill by image name, and then the
                            // retrying delete.
                            runCommand(stopTrayIconCmd, FileConstants.BIN_DIR);
                            killProcess(trayExeName);
                            deleteTrayIcon(trayIcon);
                        }
                    }
                    else{
                        logger.log(Level.INFO,"error in getting probeName");
                    }
                }
            }
        }
    }
}
