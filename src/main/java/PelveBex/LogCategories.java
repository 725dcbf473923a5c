/*
 * The categories a log entry can belong to.
 */
package PelveBex;

public enum LogCategories {
    GENERAL, CONNECTION
}
