package jdbc;

/**
 * A backup step failed; the message is the text shown to the user.
 */
public class BackupException extends Exception {

    public BackupException(String message) {
        super(message);
    }
}
