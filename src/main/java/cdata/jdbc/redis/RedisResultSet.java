/*
 * Result set for ordinary query results; the package-private constructor passes ResultData and the
 * connection to ResultSetBase.
 */
package cdata.jdbc.redis;

import core.ResultSetBase;
import core.ResultData;
import core.CoreConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RedisResultSet extends ResultSetBase implements ResultSet {
    RedisResultSet(ResultData data, CoreConnection connection) throws SQLException {
        super(data, connection);
    }
}
