/*
 * Redis-named callable statement. The constructor passes the SQL, the connection and the result
 * set type, concurrency and holdability straight to CallableStatementBase.
 */
package cdata.jdbc.redis;

import core.CallableStatementBase;
import core.CoreConnection;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class RedisCallableStatement extends CallableStatementBase implements CallableStatement {
    public RedisCallableStatement(String sql, CoreConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        super(sql, connection, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
}
