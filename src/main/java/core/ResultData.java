/*
 * Holds a result's column descriptors, read-only flag and rows in memory; read drains a RowReader
 * into it.
 */
package core;

import java.util.*;
import PelveBex.*;

public class ResultData {
    public final ColumnDescriptor[] columns;
    public final ColumnMetadata metadata;
    public final List<Object[]> rows;

    public ResultData(ColumnInfo[] columns, List<Object[]> rows, boolean readOnly) {
        this.columns = Arrays.stream(columns).map(ColumnDescriptor::new).toArray(ColumnDescriptor[]::new);
        this.metadata = new ColumnMetadata(readOnly);
        this.rows = rows;
    }

    public static ResultData read(RowReader reader, int maxRows, boolean readOnly) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try {
            // A maxRows of zero or below means no limit; the limit is checked before next, so no
            // row past it is fetched.
            while ((maxRows <= 0 || rows.size() < maxRows) && reader.next()) {
                Object[] row = new Object[reader.getColumns().length];
                for (int i = 0; i < row.length; i++)
                    row[i] = reader.getValue(i);
                rows.add(row);
            }
            return new ResultData(reader.getColumns(), rows, readOnly);
        } finally {
            // The reader is closed even when reading fails, and also when the limit stops reading
            // with rows left.
            reader.close();
        }
    }
}
