package PelveBex;

/**
 * The connection properties; names are case-insensitive.
 */
public interface ConnectionProperties {
    String get(String name);

    TableInfo findTable(String catalog, String schema, String table) throws Exception;
}
