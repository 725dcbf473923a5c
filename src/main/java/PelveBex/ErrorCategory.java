/*
 * Broad class of an error; ErrorInfo starts at GENERAL.
 */
package PelveBex;

public enum ErrorCategory {
    GENERAL, SQL, CONNECTION
}
