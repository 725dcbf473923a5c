package PelveBex;

/**
 * The columns a statement will return, where they are known before it runs.
 */
public class ResultDescription {
    public ColumnInfo[] columns;
}
