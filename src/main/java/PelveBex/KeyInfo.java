/*
 * Immutable description of one primary-key column: its table, column, sequence and key name.
 */
package PelveBex;

public class KeyInfo {
    public final String catalog;
    public final String schema;
    public final String table;
    public final String column;
    public final int sequence;
    public final String keyName;

    public KeyInfo(String catalog, String schema, String table, String column, int sequence, String keyName) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.sequence = sequence;
        this.keyName = keyName;
    }
}
