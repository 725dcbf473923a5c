/*
 * Maps a data type name to its java.sql.Types number through JDBCType.
 */
package PelveBex;

import java.sql.JDBCType;

/** Data type names (JDBC names, string, int, datetime) as java.sql.Types values. */
public final class DataTypes {
    private DataTypes() {
    }

    public static int parseType(String name) throws ProcessingException {
        // Trimmed and upper-cased, so " int " and "INT" both resolve.
        String n = name.trim().toUpperCase();
        try {
            // Example: "datetime" becomes TIMESTAMP and yields Types.TIMESTAMP; any other name
            // must be a JDBCType constant.
            return JDBCType.valueOf(n.equals("STRING") ? "VARCHAR" : n.equals("INT") ? "INTEGER" : n.equals("DATETIME") ? "TIMESTAMP" : n).getVendorTypeNumber();
        } catch (IllegalArgumentException ex) {
            // The message quotes the name as the caller wrote it, before trimming.
            throw Errors.create(new ErrorInfo(Utils.format("Unknown data type '{0}'.", name)));
        }
    }
}
