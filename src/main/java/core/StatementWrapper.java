/*
 * Passes every Statement method to the wrapped statement through @Delegate.
 */
package core;

import java.sql.Statement;
import lombok.experimental.Delegate;

public class StatementWrapper implements Statement {
    @Delegate private final Statement target;
    public StatementWrapper(Statement target) { this.target = target; }
}
