// Stand-in for the host framework's restore engine, which is not rebuilt: it reports a failed restore.
package com.zoho.mickey.startup;

import com.adventnet.db.adapter.BackupRestoreConfigurations;

import java.util.logging.Logger;

public class MEServer {

    public int restoreDB(String backupFile, String password) {
        Logger.getLogger("MEServer").severe("The framework restore engine is not part of this stand-in; " + backupFile + " was not restored.");
        return BackupRestoreConfigurations.RESTORE_STATUS.RESTORE_FAILED.getValue();
    }
}
