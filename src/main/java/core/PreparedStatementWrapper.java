/*
 * Passes every PreparedStatement method to the wrapped statement through Lombok's @Delegate.
 */
package core;

import java.sql.PreparedStatement;
import lombok.experimental.Delegate;

public class PreparedStatementWrapper implements PreparedStatement {
    @Delegate private final PreparedStatement target;
    public PreparedStatementWrapper(PreparedStatement target) { this.target = target; }
}
