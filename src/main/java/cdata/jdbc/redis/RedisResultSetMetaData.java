/*
 * Result set metadata that hands the connection, column descriptors and column metadata unchanged
 * to ResultSetMetaDataBase; only this package can construct it.
 */
package cdata.jdbc.redis;

import core.ResultSetMetaDataBase;
import core.CoreConnection;
import core.ColumnMetadata;
import core.ColumnDescriptor;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RedisResultSetMetaData extends ResultSetMetaDataBase implements ResultSetMetaData {
    RedisResultSetMetaData(CoreConnection connection, ColumnDescriptor[] fieldInfo, ColumnMetadata columnInfo) throws SQLException {
        super(connection, fieldInfo, columnInfo);
    }
}
