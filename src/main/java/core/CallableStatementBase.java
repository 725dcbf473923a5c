/*
 * Callable statement whose PreparedStatement methods come from PreparedStatementBase. Every
 * CallableStatement-only method is forwarded to a proxy that throws
 * SQLFeatureNotSupportedException.
 */
package core;

import java.sql.*;
import lombok.experimental.Delegate;

public class CallableStatementBase extends PreparedStatementBase implements CallableStatement {
    @Delegate(types = CallableStatement.class, excludes = PreparedStatement.class) private final CallableStatement unsupported = DriverCore.unsupported(CallableStatement.class);

    public CallableStatementBase(String sql, CoreConnection connection, int type, int concurrency, int holdability) throws SQLException {
        super(sql, connection, type, concurrency, holdability, Statement.NO_GENERATED_KEYS);
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Parameter metadata is looked up by the procedure name parsed from the SQL. It is then
        // built from that procedure's columns through the connection's factory.
        String name = command(sql, null).getProcedureName();
        return connection.factory.createCallableParameterMetaData(new CallableParameterInfo(DriverCore.call(() -> connection.data.getProcedureColumns(null, null, name))));
    }
}
