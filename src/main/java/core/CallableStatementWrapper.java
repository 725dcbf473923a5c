/*
 * Forwards every CallableStatement method to the wrapped target statement.
 */
package core;

import java.sql.CallableStatement;
import lombok.experimental.Delegate;

public class CallableStatementWrapper implements CallableStatement {
    @Delegate private final CallableStatement target;
    public CallableStatementWrapper(CallableStatement target) { this.target = target; }
}
