/*
 * Redis-named database metadata. Every method comes from DatabaseMetaDataBase for the given
 * connection.
 */
package cdata.jdbc.redis;

import core.CoreConnection;
import core.DatabaseMetaDataBase;

import java.sql.DatabaseMetaData;

public class RedisDatabaseMetaData extends DatabaseMetaDataBase implements DatabaseMetaData {
    RedisDatabaseMetaData(CoreConnection connection) {
        super(connection);
    }
}
