/*
 * Restores a database backup archive from the command line. main builds a RestoreBackup, whose
 * constructor prepares the backup folder and log, and restoreDB then parses the arguments, checks
 * the archive's MIME type and, outside upgrade, that the server and a local PostgreSQL are
 * stopped. When checkPasswordProtected returns true the whole restore is handed to MEServer.
 * Otherwise the archive is unpacked into a temporary backupDir, validatePasswordForRestore obtains
 * the password, extractPropertyFile pulls About.properties, version, SQL, edition and FIPS checks
 * run, and RestoreDB.doRestore does the work. The methods share backupDir, errMsg and the static
 * isUpgrade flag, and an empty errMsg at the end means success.
 */
package jdbc;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.mickey.startup.MEServer;

import java.io.Console;
import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestoreBackup {

	private char fs = File.separatorChar;
	private String rootDir = ".";
	/**
	 * Last message recorded during a restore; restoreDB reports success only when this is still
	 * empty at the end of its normal path.
	 */
	private String errMsg = "";
	private Logger logger;
	/**
	 * Temporary extraction directory set by restoreDB, read by extractPropertyFile and deleted by
	 * doCleanUp; it stays null on the delegated path.
	 */
	private File backupDir;
	private BackupDBUtil backupDBUtil;
	/**
	 * Set from the isPPM system property in restoreDB; it makes passwords come from stored product
	 * stats instead of the console, skips the running-server and FIPS checks, and stops main from
	 * calling System.exit.
	 */
	private static boolean isUpgrade = false;

	public AbstractRestoreDB restoreDB;
	/**
	 * PrintAnimate keeps spinning while this is true and prints its completion text once it turns
	 * false.
	 */
	public static boolean restoreInProgress = false;

	private Console console = null;
	private ITOMSecurityUtil securityUtil  =  null;

	public RestoreBackup() {
		// The log file path is built under this root, while the folder created below is relative
		// to the working directory.
		rootDir = System.getProperty("webnms.rootdir");
		backupDBUtil = BackupDBUtil.getInstance();
		securityUtil = ITOMSecurityUtil.getInstance();
		restoreInProgress = true;
		console = System.console();
		File f = new File("backup");
		if (!f.exists()) {
			f.mkdir();
		}
		String logFileName = rootDir + fs + "backup" + fs + "restorelog%g.txt";
		logger = backupDBUtil.getLogger("BACKUPDB", logFileName, true);
	}

	/**
	 * Unpacks Backup.properties and the inner archive from the outer archive without a password
	 * and checks both MIME types. It then gets the inner archive's password either from the stored
	 * upgrade key pair or from the console. On success it leaves Backuprestore.properties in
	 * backupDir and the password in prop as bkp_Key/bkp_Value, where extractPropertyFile later
	 * decrypts it. Returns false after printing a message when a check fails, and wraps any
	 * exception in RestoreException.
	 */
	private boolean validatePasswordForRestore(Properties prop, File backupDir) throws RestoreException {

		File outerZipFile = null, innerZipFile = null, propFile = null;
		String key = null;

		try {
			String zipFileName = prop.getProperty("zipFileName");
			outerZipFile = new File(zipFileName);
			BackupRestoreCommonUtil.getInstance().unZipFile(outerZipFile, backupDir, Arrays.asList("Backup.properties", prop.getProperty("innerZipFileName")), null);
			innerZipFile = new File(backupDir.getAbsolutePath() + fs + prop.getProperty("innerZipFileName"));
			propFile = new File(backupDir.getAbsolutePath() + fs + "Backup.properties");
			if(!backupDBUtil.checkMIMEType(propFile, "text/x-java-properties") || !backupDBUtil.checkMIMEType(innerZipFile, "application/x-7z-compressed")) {
				logger.log(Level.FINE, "Invalid MIME type for files inside outer zip.");
				ConsoleOut.println(NmsUtil.GetString("dbmaintanence.restore.backup.invalid"));
				return false;
			} else {
				// Backup.properties is merged before the checks below, because ISUPGRADE_BACKUP
				// and HINT come from it.
				prop.putAll(BackupRestoreCommonUtil.getInstance().loadPropertyFile(propFile.getAbsolutePath()));
			}
			if(isUpgrade) {
				logger.log(Level.FINE, "Gathering upgrade backup details automatically.");
				// The password stored for the upgrade is decrypted from the two product stats, and
				// the same encrypted pair is copied into prop for later steps.
				BackupRestoreCommonUtil.getInstance().unZipFile(innerZipFile, backupDir, Arrays.asList("Backuprestore.properties"), securityUtil.decryptWithKey(UpdateManager.getProductStat("bkp_Key"), UpdateManager.getProductStat("bkp_Value")));
				prop.setProperty("bkp_Key", UpdateManager.getProductStat("bkp_Key"));
				prop.setProperty("bkp_Value", UpdateManager.getProductStat("bkp_Value"));
				return true;
			} else {
				String backupPassword = null;
				if(prop.getProperty("ISUPGRADE_BACKUP", "FALSE").equalsIgnoreCase("TRUE")) {
					logger.log(Level.FINE, "The zip file backup taken during the upgrade cannot be restored.");
					ConsoleOut.println(NmsUtil.GetString("dbmaintanence.restore.upgrade.message"));
					return false;
				}
				if(prop != null && prop.containsKey("HINT")) {
					ConsoleOut.println(NmsUtil.GetString("dbmaintanence.restore.passwordhint.message")+prop.getProperty("HINT"));
				}
				ConsoleOut.print(NmsUtil.GetString("dbmaintanence.backup.password.requiredmessage"));
				// readPassword reads without echo; System.console() is null without an interactive
				// console, and the resulting exception reaches the catch and becomes a
				// RestoreException.
				backupPassword = String.copyValueOf(console.readPassword());
				if(!backupDBUtil.verifyZipPassword(innerZipFile, backupPassword)) {
					backupPassword = null;
					logger.log(Level.FINE, "Invalid password passed during restore.");
					ConsoleOut.println(NmsUtil.GetString("dbmaintanence.restore.password.invalid"));
					return false;
				}
				BackupRestoreCommonUtil.getInstance().unZipFile(innerZipFile, backupDir, Arrays.asList("Backuprestore.properties"), backupPassword);
				// The password is kept only in encrypted form under a fresh random key, so prop
				// never holds it in plain text.
				key = securityUtil.getBase64RandomKey();
				prop.setProperty("bkp_Key", key);
				prop.setProperty("bkp_Value", securityUtil.encryptWithKey(key, backupPassword));
				key = null;
				backupPassword = null;
				return true;
			}
		} catch (Exception e) {
			throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.invalidbackupfile"), e);
		}

	}

	/**
	 * Runs one restore from the given arguments. Checks fail fast with false, and checks after the
	 * password step depend on properties that step unpacked. Any exception logs the restorefailed
	 * message and returns false, and the finally block always calls doCleanUp.
	 */
	public boolean restoreDB(String args[]) {
		File file = null;
		try {
			Properties prop = new Properties();
			backupDBUtil.initializeResourceBundle(rootDir);
			parseArgs(args, prop);
			backupDBUtil.loadSystemProperties();
			String zipFileName = prop.getProperty("zipFileName");
			// A bare name is looked up under the backup folder, so "b.zip" becomes "backup/b.zip";
			// a name containing a separator is used as given.
			zipFileName = zipFileName.contains(String.valueOf(fs))? zipFileName : ("backup" + fs + zipFileName);
			file = new File(zipFileName);
			if (!file.exists() || file.isDirectory()) {
				errMsg = NmsUtil.GetString("dbmaintanence.restore.specifyabsoulutepath");
				logger.log(Level.INFO, errMsg);
				return false;
			}
			if (prop.get("isDebugMode") != null) {
				backupDBUtil.enableDebug(logger);
			}
			/* Restore parameters are collected automatically during upgrade */
			isUpgrade = Boolean.getBoolean("isPPM");
			if(!backupDBUtil.checkMIMEType(file, "application/x-7z-compressed")) {
				logger.log(Level.FINE, "Improper MIME type for backup zip was found.");
				ConsoleOut.println(NmsUtil.GetString("dbmaintanence.restore.backup.invalid"));
				return false;
			}	
			Properties dbProps = backupDBUtil.getDBProps(FileConstants.DBPARAMS_CONF);
			if (!isUpgrade) {
				// The web server answering on this host's configured port is taken to mean the
				// product is still running.
				if(backupDBUtil.checkConnection(InetAddress.getLocalHost().getHostName(), Integer.parseInt(NmsUtil.getWebServerPort()))) {
					errMsg =  "\n***************************************************************************" ;
					logger.log(Level.INFO,errMsg);
					errMsg =  "*  The OpManager server is running. Please stop the server and try again. *" ;
					logger.log(Level.INFO,errMsg);
					errMsg =  "***************************************************************************\n";
					logger.log(Level.INFO,errMsg);
					return false;
				} else if(dbProps.getProperty("dbServerName").toUpperCase().equalsIgnoreCase("POSTGRESQL") && 
						backupDBUtil.checkConnection(dbProps.getProperty("hostName"), Integer.parseInt(dbProps.getProperty("port"))) && 
						dbProps.getProperty("hostName").equalsIgnoreCase("localhost")) {
					errMsg =  "\n*****************************************************************************************************************************************************" ;
					logger.log(Level.INFO,errMsg);
					errMsg =  "*  The DB server is running. Please stop the PostgreSQL server by executing the stopPgsql.bat/sh under the OpManager\\bin directory and try again.   *" ;
					logger.log(Level.INFO,errMsg);
					errMsg =  "*****************************************************************************************************************************************************\n";
					logger.log(Level.INFO,errMsg);
					return false;
				} else if(BackupRestoreCommonUtil.getInstance().isFreshStart(dbProps)) {
					logger.log(Level.SEVERE,"\nRestore attempted in fresh start. Fresh start restoration not supported. Please start the product once and try again!\n");
					return false;
				}
			}
			
			// The resolved path is stored back so every later step, including the delegated
			// restore, opens the same file.
			prop.setProperty("zipFileName", file.getPath());
			// On this branch MEServer does the entire restore, and none of the later checks or
			// temporary extraction run.
			if(BackupRestoreCommonUtil.getInstance().checkPasswordProtected(prop)) {
				boolean result = false;
				try{
					int restoreStatus = -1;

					LoggerUtil.initLog("restore");

					Starter.loadSystemProperties();

					Logger.getLogger("RestoreBackup").log(Level.INFO,"**************        Restore operation started\t  \t**********************");
					Logger.getLogger("RestoreBackup").log(Level.INFO,"Restore started on "+backupDBUtil.getFormattedDate()+" at "+backupDBUtil.getFormattedTime());

					restoreStatus = new MEServer().restoreDB(prop.getProperty("zipFileName"), "");
					// Only the RESTORE_SUCCESSFULLY_COMPLETED status counts as success; any other
					// status or any exception gives false.
					if(restoreStatus ==  BackupRestoreConfigurations.RESTORE_STATUS.RESTORE_SUCCESSFULLY_COMPLETED.getValue()){
						result = true;
					}else{
						result = false;
					}
				}catch (Exception ex){
					result = false;
				}finally
				{
					if(result){
						Logger.getLogger("RestoreBackup").log(Level.INFO,"Restore finished at : "+backupDBUtil.getFormattedDate()+" at "+backupDBUtil.getFormattedTime());
						Logger.getLogger("RestoreBackup").log(Level.INFO,"*******************   Restore DB Completed ***********************");
					}else{
						errMsg = NmsUtil.GetString("dbmaintanence.restore.restorefailed");
						Logger.getLogger("RestoreBackup").log(Level.SEVERE,errMsg);
						Logger.getLogger("RestoreBackup").log(Level.SEVERE,"*******************   Restore DB Failed ***********************");
					}
				}
				return result;
			}
			logger.log(Level.FINE,"**************        Restore operation started\t  \t**********************");
			logger.log(Level.FINE,"Restore started on "+backupDBUtil.getFormattedDate()+" at "+backupDBUtil.getFormattedTime());
			// The temporary directory is created next to the archive; null is treated as missing
			// write privileges.
			backupDir = backupDBUtil.getTempDir(file.getParent());
			if (backupDir == null) {
				errMsg = NmsUtil.GetString("dbmaintanence.backup.privilegenotavailable");
				System.out.println(errMsg);
				return false;
			}
			// This must come first, because it sets bkp_Key/bkp_Value and unpacks
			// Backuprestore.properties, which the following lines read.
			if(!validatePasswordForRestore(prop, backupDir)) {
				return false;
			}
			extractPropertyFile(zipFileName, backupDir.getPath(), prop);
			// Supplies DBSERVERNAME, SQL_VERSION, BACKUP_FORMAT and FIPS_MODE used by the checks
			// below.
			prop.putAll(BackupRestoreCommonUtil.getInstance().loadPropertyFile(backupDir.getPath() + fs + "Backuprestore.properties"));
			// checkVersion reads the same directory that extractPropertyFile just filled.
			if (!BackupRestoreCommonUtil.getInstance().checkVersion(backupDir.getPath())) {
				errMsg = NmsUtil.GetString("dbmaintanence.restore.buildnumberdifferent");
				logger.log(Level.INFO, errMsg);
				return false;
			}
			String bkpSqlVersion = null;

			if ("MSSQL".equals(prop.getProperty("DBSERVERNAME"))
					&& (bkpSqlVersion = prop.getProperty("SQL_VERSION")) != null) {
				Long sqlVersion = backupDBUtil.getSQLVersion(dbProps);
				Long backupSqlVersion = Long.parseLong(bkpSqlVersion);
				// Only a move from below 14 to 14 or above is refused: a backup at 13 going to a
				// server at 15 stops here, while 14 to 14 or 15 to 13 passes this check.
				if (sqlVersion >= 14 && backupSqlVersion < 14) {
					logger.log(Level.INFO,errMsg = "\n***************************************************************************************************************************************************");
					logger.log(Level.INFO,errMsg = "* Backup taken in SQL version "+bkpSqlVersion+" cannot be restored to SQL version "+sqlVersion+", as it is not supported by RestoreBackup.bat");
					logger.log(Level.INFO,errMsg = "* Please contact product-support@vendor.example for further assistance");
					logger.log(Level.INFO,errMsg = "****************************************************************************************************************************************************\n");
					return false;
				}
			}
			if(!BackupRestoreCommonUtil.getInstance().checkEditionCompatibility(prop)) {
				return false;
			}
			if (!isUpgrade) {
				// A backup without FIPS_MODE counts as "not_enabled", so it restores only into a
				// setup where FIPS mode is off.
				String backupFIPSMode = prop.getProperty("FIPS_MODE", "not_enabled");
				String setupFIPSMode = OpmCommonUtil.isFIPSModeEnabled() ? "enabled" : "not_enabled";
				if (!backupFIPSMode.equalsIgnoreCase(setupFIPSMode)) {
					logger.log(Level.INFO, errMsg = "\n***********************************************************************************************************************************");
					logger.log(Level.INFO, errMsg = "*  Product mode does not match. Backup has been taken in a FIPS " + backupFIPSMode + " setup, trying to restore it in a FIPS " + setupFIPSMode + " setup.  *");
					logger.log(Level.INFO, errMsg = "***********************************************************************************************************************************\n");
					return false;
				}
			}

			// STARTED is written before the restore and reset at the end of the normal path and on
			// the MSSQL_INSERT refusal; exceptions after this point leave it set.
			backupDBUtil.updateStartupProperties("RESTORATION_STATUS", "STARTED",true);
			// RestoreDB reads the extraction directory from prop, not from this object.
			prop.put("backupDir", backupDir);

			String bkpFormat = prop.getProperty("BACKUP_FORMAT");
			String bkpMode = prop.getProperty("BACKUP_MODE");

			// MSSQL_INSERT backups are refused here only outside upgrade; during upgrade they go
			// on to RestoreDB.
			if (!isUpgrade && "MSSQL_INSERT".equalsIgnoreCase(bkpFormat)) {
				logger.log(Level.INFO, errMsg = "\n*****************************************************************************************************************************************************");
				logger.log(Level.INFO, errMsg = "*  The backup file used was taken without MSSQL native client. Please restore a backup taken with MSSQL native client from the OpManager server.  *");
				logger.log(Level.INFO, errMsg = "*****************************************************************************************************************************************************\n");
				backupDBUtil.updateStartupProperties("RESTORATION_STATUS", null,false);
				return false;
			} else {
				restoreDB = new RestoreDB();
			}

			// Only these four formats reach doRestore; with any other value nothing is restored
			// and errMsg takes whatever RestoreDB reports. A missing BACKUP_FORMAT makes this line
			// throw, which ends in the catch with false.
			if (bkpFormat.equals("PGSQLOUTFILE") || bkpFormat.equals("PGSQLOUTFILE_CONFIG") || bkpFormat.equals("BCP") || bkpFormat.equals("MSSQL_INSERT")) {

				restoreDB.doRestore(prop);
			}
			// Replaces errMsg with RestoreDB's message, which alone decides the return value
			// below.
			errMsg = restoreDB.getErrorMsg();
			// Cleanup runs here and again in finally; it only deletes backupDir, so the second
			// call has nothing left to remove.
			doCleanUp();
			logger.log(Level.FINE,"Restore finished at : "+backupDBUtil.getFormattedDate()+" at "+backupDBUtil.getFormattedTime());
			logger.log(Level.FINE,"*******************   Restore DB Completed ***********************");
			backupDBUtil.updateStartupProperties("RESTORATION_STATUS", null,false);
		} catch (Exception ex) {
			errMsg = NmsUtil.GetString("dbmaintanence.restore.restorefailed");
			logger.log(Level.SEVERE,errMsg, ex);
			return false;
		}finally{
			doCleanUp();
		}
		// Reached only by the normal path; every early exit above has already returned false.
		return errMsg.isEmpty();
	}

	public String getErrorMsg() {
		return errMsg;
	}

	/**
	 * Pulls html/About.properties out of the inner archive already unpacked in backupDir,
	 * decrypting the password from the bkp_Key/bkp_Value pair that validatePasswordForRestore
	 * stored. It therefore needs backupDir set and that method to have succeeded first. The outer
	 * archive is only checked for existence. Any failure becomes a RestoreException carrying the
	 * extractzipfailed message.
	 */
	private void extractPropertyFile(String zipFileName, String destDir, Properties prop) throws RestoreException {
		// Same bare-name rule as restoreDB, so an already resolved path is left as is.
		if (zipFileName.indexOf(fs) == -1) {
			zipFileName = "backup" + fs + zipFileName;
		}
		File outerZipFile = null, innerZipFile = null;
		try {
			outerZipFile = new File(zipFileName);
			innerZipFile = new File(backupDir.getPath() + fs + prop.getProperty("innerZipFileName"));
			if (!outerZipFile.exists()) {
				logger.log(Level.FINE, "Provided path for backup zip is invalid.");
				throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.specifyabsoulutepath"));
			}
			logger.log(Level.INFO, "\nExtracting property file please wait .....");
			BackupRestoreCommonUtil.getInstance().unZipFile(innerZipFile, new File(destDir), Arrays.asList("html" + fs + "About.properties"),securityUtil.decryptWithKey(prop.getProperty("bkp_Key"), prop.getProperty("bkp_Value")));
			logger.log(Level.INFO, "\nExtraction completed.");
		} catch (Exception ex) {
			logger.log(Level.FINE, "Exception occurred while extracting property file. Message: "+ex.getMessage());
			throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.extractzipfailed"), ex);
		}
	}

	/**
	 * Removes the temporary extraction directory when one was created; on the delegated path
	 * backupDir is null and only the log lines are written.
	 */
	private void doCleanUp() {
		logger.log(Level.FINE, "Deleting temporary files if exists ...");
		if(backupDir != null) {
			OpmCommonUtil.deleteDirectory(backupDir.getPath());
		}
		logger.log(Level.FINE, "temp files deleted successfully.");
	}

	/**
	 * Reads leading options into prop, matching them case-insensitively and skipping unknown ones.
	 * The loop stops at the first argument that does not start with "-". Any problem prints a
	 * message and ends the process with status 1, so restoreDB continues only with a file name
	 * present.
	 */
	private void parseArgs(String args[], Properties prop) {

		// This local errMsg hides the field; parse errors never reach getErrorMsg.
		String errMsg = null;
		int i = 0;
		File zipFile = null;
		String usage = "\nUsage: java jdbc.RestoreBackup [-filename Backup file] [-threads (1-15)] [-debug]\n";
		try {
			while (i < args.length && args[i].startsWith("-")) {

				String arg = args[i++].toLowerCase();
				// "-filename" as the last argument matches no branch and is ignored, which then
				// triggers the missing-filename message below.
				if (arg.equals("-filename") && i < args.length) {

					prop.put("zipFileName", args[i]);
					zipFile = new File(args[i++]);
					// The regex strips the last extension: "Backup_1.zip" gives
					// "Backup_1_Internal.zip", "a.b.zip" gives "a.b_Internal.zip" and "bk" gives
					// "bk_Internal.zip".
					prop.put("innerZipFileName", zipFile.getName().replaceFirst("[.][^.]+$", "")+"_Internal.zip");

				} else if (arg.equals("-debug")) {

					prop.put("isDebugMode", true);
				} else if(arg.equals("-ignoreerrors")){

					prop.put("ignoreErrors",true);
				} else if (arg.equals("-threads")){

					try {
						// A missing or non-numeric count, or one outside 1 to 15, lands in the catch below.
						int threadCount = Integer.parseInt(args[i++]);
						if (threadCount < 1 || threadCount > 15) throw new NumberFormatException();
						prop.put("threads",threadCount);
					} catch (Exception e) {
						// The loop keeps going after this, so "-threads 20 -debug" still sets
						// debug before the process exits.
						errMsg = MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.invalidargument2"),"threads","1 and 15");
					}
				}else if (arg.equals("-processall")){
					
					logger.log(Level.INFO,"All files processed for violation");
					prop.put("processAllTablesForViolation",true);
				}
			}
			// A thread error takes priority over the missing-filename message, so only one message
			// is printed.
			if (errMsg == null && prop.getProperty("zipFileName") == null) {
				errMsg = MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.mandatoryargument"), "filename", usage);
			}
		} catch (Exception ex) {
			errMsg = usage;
		}
		if (errMsg != null) {
			System.out.println(errMsg);
			System.exit(1);
		}
	}

	public static void main(String args[]) {
		RestoreBackup restoreBackup = new RestoreBackup();
		boolean restored = restoreBackup.restoreDB(args);
		// Outside upgrade the process exits with status 0 after a restore without errors and 1
		// otherwise. During upgrade it returns so the caller keeps running.
		if (!isUpgrade) {
			System.exit(restored ? 0 : 1);
		}
	}

	/**
	 * Console spinner that cycles through four characters, backspacing over the previous one every
	 * 75 ms until restoreInProgress is false. It then prints the completion text and stops.
	 * Interruptions and other exceptions are swallowed, so only the flag ends the loop.
	 */
	static class PrintAnimate extends Thread {

		public void run() {
			int i = 0;
			char r[] = { '|', '/', '-', '\\' };
			do {
				System.out.print("\b" + r[i]); // backspace + current character each time it is printed...
				// Wraps the index from 3 back to 0, so it always stays within the four-element
				// array.
				if (++i > 3) {
					i = 0;
				}
				try {
					if (!restoreInProgress) {
						System.out.println("\b O.K. \n\nRestoring is Successfully completed.\n"); // backspace + at finish
						break;
					} else {
						Thread.sleep(75L);
					} // no I18N
				} catch (InterruptedException intex) {
				} catch (Exception e) {
				}
			} while (true);
		}
	}

}
