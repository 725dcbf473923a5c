/*
 * Pairs an integer scope with the column it refers to; both are fixed when the object is
 * constructed.
 */
package PelveBex;

public class RowIdentifierInfo {
    public final int scope;
    public final ColumnInfo column;

    public RowIdentifierInfo(int scope, ColumnInfo column) {
        this.scope = scope;
        this.column = column;
    }
}
