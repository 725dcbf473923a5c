/*
 * Wraps a single ColumnInfo for use by the core layer.
 */
package core;

public class ColumnDescriptor {
    public final PelveBex.ColumnInfo info;
    public ColumnDescriptor(PelveBex.ColumnInfo info) { this.info = info; }
}
