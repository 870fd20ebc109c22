// Stand-in for the host framework's backup error codes.
package com.adventnet.db.adapter;

public enum BackupErrors {
    PROBLEM_GENERATING_PASSWORD
}
