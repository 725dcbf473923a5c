/*
 * Result set built on ProcedureResultSetBase for createSPResultSet; the package-private
 * constructor passes ResultData and the connection through.
 */
package cdata.jdbc.redis;

import core.ProcedureResultSetBase;
import core.ResultData;
import core.CoreConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RedisSPResultSet extends ProcedureResultSetBase implements ResultSet {
    RedisSPResultSet(ResultData data, CoreConnection connection) throws SQLException {
        super(data, connection);
    }
}
