// Stand-in for the host framework's backup/restore exception, carrying its error code.
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {

    public BackupRestoreException(BackupErrors error) {
        super(error.name());
    }

    public BackupRestoreException(RestoreErrors error) {
        super(error.name());
    }
}
