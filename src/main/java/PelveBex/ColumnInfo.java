/*
 * Immutable description of one column: its catalog, schema and table, its name, a java.sql.Types
 * code with type name, its size and whether it may be null.
 */
package PelveBex;

public class ColumnInfo {
    public final String catalog;
    public final String schema;
    public final String table;
    public final String name;
    public final int dataType;
    public final String typeName;
    public final int columnSize;
    public final boolean nullable;

    public ColumnInfo(String catalog, String schema, String table, String name, int dataType, String typeName, int columnSize, boolean nullable) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = name;
        this.dataType = dataType;
        this.typeName = typeName;
        this.columnSize = columnSize;
        this.nullable = nullable;
    }
}
