package PelveBex;

/**
 * A column that identifies a row (DatabaseMetaData.getBestRowIdentifier).
 */
public class RowIdentifierInfo {
    public final int scope;
    public final ColumnInfo column;

    public RowIdentifierInfo(int scope, ColumnInfo column) {
        this.scope = scope;
        this.column = column;
    }
}
