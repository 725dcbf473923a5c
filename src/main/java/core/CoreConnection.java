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

    public Statement createStatement() throws SQLException { return factory.createStatement(this, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { return factory.createPreparedStatement(sql, this, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT, Statement.NO_GENERATED_KEYS); }
    public CallableStatement prepareCall(String sql) throws SQLException { return factory.createCallableStatement(sql, this, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT); }
    public DatabaseMetaData getMetaData() throws SQLException { return factory.createDatabaseMetaData(this); }
    public boolean getAutoCommit() throws SQLException { return DriverCore.call(data::isAutoCommit); }
    public boolean isClosed() { return closed; }

    public void close() throws SQLException {
        if (!closed)
            DriverCore.call(() -> { data.close(); return closed = true; });
    }
}
