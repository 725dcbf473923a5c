/*
 * Plain statement over StatementBase whose one change is to always report forward-only scrolling.
 */
package cdata.jdbc.redis;

import core.StatementBase;
import core.CoreConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RedisStatement extends StatementBase implements Statement {
    public RedisStatement(CoreConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        super(connection, NO_GENERATED_KEYS, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public int getResultSetType() throws SQLException {
        // Returned whatever resultSetType the constructor received, even though that value still
        // reaches the base class.
        return ResultSet.TYPE_FORWARD_ONLY;
    }
}
