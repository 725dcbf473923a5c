/*
 * Copies a ResultData into an in-memory CachedRowSet and serves ResultSet calls from it through
 * @Delegate. It overrides next, close, isClosed, getWarnings and getMetaData.
 */
package core;

import java.sql.*;
import javax.sql.rowset.*;
import lombok.experimental.Delegate;

public class ResultSetBase implements ResultSet {
    @Delegate(types = ResultSet.class) private final CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
    protected final ResultData data;
    protected final CoreConnection connection;
    private boolean closed;

    public ResultSetBase(ResultData data, CoreConnection connection) throws SQLException {
        this.data = data; this.connection = connection;
        rows.setMetaData(ResultSetMetaDataBase.describe(data.columns));
        for (Object[] row : data.rows) {
            rows.moveToInsertRow();
            for (int i = 0; i < data.columns.length; i++)
                rows.updateObject(i + 1, i < row.length ? row[i] : null);
            rows.insertRow();
        }
        // Leaving the insert row and rewinding puts the cursor before the first row, as a new
        // ResultSet expects.
        rows.moveToCurrentRow();
        rows.beforeFirst();
    }

    /** false again after the last row, where CachedRowSet would throw */
    public boolean next() throws SQLException { return rows.size() > 0 && !rows.isAfterLast() && rows.next(); }

    public void close() throws SQLException { rows.close(); closed = true; }
    public boolean isClosed() { return closed; }
    public SQLWarning getWarnings() { return null; }
    /**
     * Builds the metadata through the connection's factory on each call, not from the row set.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return connection.factory.createResultSetMetaData(connection, data.columns, data.metadata); }
}
