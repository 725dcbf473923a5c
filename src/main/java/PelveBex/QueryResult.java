package PelveBex;

import java.util.List;

public class QueryResult implements RowReader {
    private final ColumnInfo[] columns;
    private final List<Object[]> rows;
    private int position = -1;

    public QueryResult(ColumnInfo[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    public boolean next() {
        return ++position < rows.size();
    }

    public Object getValue(int index) {
        return rows.get(position)[index];
    }

    public String getString(int index) {
        return Utils.toText(getValue(index));
    }

    public void close() {
    }
}
