/*
 * Builds RowSetMetaDataImpl column descriptions from ColumnDescriptor info and delegates
 * ResultSetMetaData to them, reporting one read-only flag for all columns.
 */
package core;

import java.sql.*;
import javax.sql.rowset.RowSetMetaDataImpl;
import PelveBex.ColumnInfo;
import lombok.experimental.Delegate;

public class ResultSetMetaDataBase implements ResultSetMetaData {
    @Delegate(types = ResultSetMetaData.class) private final RowSetMetaDataImpl columns;
    private final ColumnMetadata metadata;

    public ResultSetMetaDataBase(CoreConnection connection, ColumnDescriptor[] columns, ColumnMetadata metadata) throws SQLException { this.columns = describe(columns); this.metadata = metadata; }

    static RowSetMetaDataImpl describe(ColumnDescriptor[] columns) throws SQLException {
        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        // With zero columns the count is left unset and the loop does nothing.
        if (columns.length > 0)
            md.setColumnCount(columns.length);
        for (int i = 1; i <= columns.length; i++) {
            ColumnInfo c = columns[i - 1].info;
            md.setColumnName(i, c.name);
            // The label is always the column name.
            md.setColumnLabel(i, c.name);
            md.setColumnType(i, c.dataType);
            md.setColumnTypeName(i, c.typeName);
            md.setNullable(i, c.nullable ? columnNullable : columnNoNulls);
        }
        return md;
    }

    /**
     * Gives the same answer for every column index, without checking the index.
     */
    public boolean isReadOnly(int column) { return metadata.readOnly; }
}
