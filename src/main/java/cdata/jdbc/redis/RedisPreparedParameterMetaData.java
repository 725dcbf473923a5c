/*
 * Parameter metadata for Redis prepared statements that adds nothing of its own: the constructor
 * hands the parameter list and PreparedParameterInfo straight to PreparedParameterMetaDataBase.
 */
package cdata.jdbc.redis;

import core.PreparedParameterInfo;
import core.PreparedParameterMetaDataBase;
import core.QueryParameter;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

public class RedisPreparedParameterMetaData extends PreparedParameterMetaDataBase implements ParameterMetaData {
    public RedisPreparedParameterMetaData(List<QueryParameter> sourceParameters, PreparedParameterInfo parameterInfo) throws SQLException {
        super(sourceParameters, parameterInfo);
    }
}
