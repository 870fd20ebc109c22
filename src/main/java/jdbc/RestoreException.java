package jdbc;

/**
 * A restore step failed; the message is the text shown to the user.
 */
public class RestoreException extends Exception {

    public RestoreException(String message) {
        super(message);
    }

    public RestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
