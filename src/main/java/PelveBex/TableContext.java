package PelveBex;

/**
 * The table a read runs over: its schema-file definition (or null) and the columns found for it.
 */
public class TableContext {
    public final TableInfo table;
    public ColumnInfo[] columns;

    public TableContext(TableInfo table) {
        this.table = table;
    }
}
