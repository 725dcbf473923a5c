/*
 * JDBC Connection over a DataConnection. The ClassFactory creates statements and metadata.
 * Transaction, read-only, isolation and warning calls go to the DataConnection through DriverCore,
 * which turns failures into SQLException. Connection methods not written here are generated by
 * Lombok and forwarded to a proxy that throws SQLFeatureNotSupportedException.
 */
package core;

import static java.sql.ResultSet.*;

import java.sql.*;
import PelveBex.DataConnection;
import lombok.experimental.Delegate;

public class CoreConnection implements Connection {
    @Delegate(types = Connection.class) private final Connection unsupported = DriverCore.unsupported(Connection.class);
    public final DataConnection data;
    public final ClassFactory factory;
    private boolean closed;

    public CoreConnection(DataConnection data, ClassFactory factory) { this.data = data; this.factory = factory; }

    /**
     * Each of these three creators asks for forward-only, read-only cursors held over commit.
     */
    public Statement createStatement() throws SQLException { return factory.createStatement(this, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { return factory.createPreparedStatement(sql, this, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT, Statement.NO_GENERATED_KEYS); }
    public CallableStatement prepareCall(String sql) throws SQLException { return factory.createCallableStatement(sql, this, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT); }
    public DatabaseMetaData getMetaData() throws SQLException { return factory.createDatabaseMetaData(this); }
    public boolean getAutoCommit() throws SQLException { return DriverCore.call(data::isAutoCommit); }
    public boolean isClosed() { return closed; }
    /**
     * Validity depends only on the local closed flag. The timeout is ignored and no command
     * reaches the server.
     */
    public boolean isValid(int timeout) { return !closed; }

    /** Redis runs each command at once: false begins a transaction, true is what the connection already is. */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if (!autoCommit)
            DriverCore.run(data::beginTransaction);
    }

    public void setReadOnly(boolean readOnly) throws SQLException { DriverCore.run(() -> data.setReadOnly(readOnly)); }
    public void commit() throws SQLException { DriverCore.run(data::commit); }
    public void rollback() throws SQLException { DriverCore.run(data::rollback); }
    public void setTransactionIsolation(int level) throws SQLException { DriverCore.run(() -> data.setTransactionIsolation(level)); }
    /**
     * Reports TRANSACTION_NONE whatever level was passed to setTransactionIsolation.
     */
    public int getTransactionIsolation() { return TRANSACTION_NONE; }
    public void clearWarnings() throws SQLException { DriverCore.run(data::clearWarnings); }
    public SQLWarning getWarnings() { return null; }
    /**
     * The catalog is the name of the first catalog the DataConnection lists.
     */
    public String getCatalog() throws SQLException { return DriverCore.call(() -> data.getCatalogs()[0].name); }

    public void close() throws SQLException {
        // closed becomes true only when data.close returns normally, so a failed close can be
        // tried again.
        if (!closed)
            DriverCore.call(() -> { data.close(); return closed = true; });
    }
}
