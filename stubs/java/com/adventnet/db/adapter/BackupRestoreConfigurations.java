// Stand-in for the host framework's backup/restore settings: the restore status codes.
package com.adventnet.db.adapter;

public class BackupRestoreConfigurations {

    public enum RESTORE_STATUS {
        RESTORE_SUCCESSFULLY_COMPLETED(0), RESTORE_FAILED(1);

        private final int value;

        RESTORE_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
