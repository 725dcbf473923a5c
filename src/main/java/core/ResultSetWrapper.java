/*
 * Passes every ResultSet method to the wrapped result set through @Delegate.
 */
package core;

import java.sql.ResultSet;
import lombok.experimental.Delegate;

public class ResultSetWrapper implements ResultSet {
    @Delegate private final ResultSet target;
    public ResultSetWrapper(ResultSet target) { this.target = target; }
}
