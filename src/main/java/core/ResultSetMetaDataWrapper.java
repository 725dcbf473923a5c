/*
 * Passes every ResultSetMetaData method to the wrapped instance through Lombok's @Delegate.
 */
package core;

import java.sql.ResultSetMetaData;
import lombok.experimental.Delegate;

public class ResultSetMetaDataWrapper implements ResultSetMetaData {
    @Delegate private final ResultSetMetaData target;
    public ResultSetMetaDataWrapper(ResultSetMetaData target) { this.target = target; }
}
