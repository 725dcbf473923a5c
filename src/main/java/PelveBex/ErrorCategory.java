package PelveBex;

/**
 * What an error is about; SQL marks errors in the statement the user gave.
 */
public enum ErrorCategory {
    GENERAL, SQL, CONNECTION
}
