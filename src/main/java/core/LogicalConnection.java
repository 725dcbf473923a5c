package core;

import java.sql.*;
import javax.sql.PooledConnection;
import lombok.experimental.Delegate;

/** Handed out by a pooled connection: close tells its listeners (fireConnectionEvent(1, null)); the physical connection stays open. */
public class LogicalConnection implements Connection {
    @Delegate private final Connection physical;
    private final PooledConnection pooled;

    public LogicalConnection(Connection physical, PooledConnection pooled) { this.physical = physical; this.pooled = pooled; }

    public void close() throws SQLException {
        DriverCore.call(() -> pooled.getClass().getMethod("fireConnectionEvent", int.class, Exception.class).invoke(pooled, 1, null));
    }
}
