package core;

import java.sql.*;
import javax.sql.PooledConnection;
import lombok.experimental.Delegate;

public class LogicalConnection implements Connection {
    @Delegate private final Connection physical;
    private final PooledConnection pooled;

    public LogicalConnection(Connection physical, PooledConnection pooled) {
        this.physical = physical;
        this.pooled = pooled;
    }

    public void close() throws SQLException {
        DriverCore.call(() -> pooled.getClass().getMethod("fireConnectionEvent", int.class, Exception.class).invoke(pooled, 1, null));
    }
}
