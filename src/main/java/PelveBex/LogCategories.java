package PelveBex;

/**
 * The part of the driver that a log line comes from.
 */
public enum LogCategories {
    GENERAL, CONNECTION
}
