package PelveBex;

/**
 * The connection properties; names are case-insensitive.
 */
public interface ConnectionProperties {
    /** The value, or null when the property is not set. */
    String get(String name);

    /** The table of that name, or null when there is none. */
    TableInfo findTable(String catalog, String schema, String table) throws Exception;
}
