package PelveBex;

public interface RowReader extends KeyReader {
    ColumnInfo[] getColumns();

    /** The value at a 0-based column index: String, Long, Double, Boolean or null. */
    Object getValue(int index) throws Exception;

    void close();
}
