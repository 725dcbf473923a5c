/*
 * Records only whether a column is read-only.
 */
package core;

public class ColumnMetadata {
    public final boolean readOnly;
    public ColumnMetadata(boolean readOnly) { this.readOnly = readOnly; }
}
