package PelveBex;

/** A read's table: its schema-file definition (or null) and its columns. */
public class TableContext {
    public final TableInfo table;
    public ColumnInfo[] columns;

    public TableContext(TableInfo table) {
        this.table = table;
    }
}
