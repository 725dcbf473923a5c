/*
 * Redis-named parameter metadata for callable statements. All of its behaviour comes from
 * PreparedParameterMetaDataBase over the given parameter info.
 */
package cdata.jdbc.redis;

import core.CallableParameterInfo;
import core.PreparedParameterMetaDataBase;

import java.sql.ParameterMetaData;

public class RedisCallableParameterMetaData extends PreparedParameterMetaDataBase implements ParameterMetaData {
    RedisCallableParameterMetaData(CallableParameterInfo parameterInfo) {
        super(parameterInfo);
    }
}
