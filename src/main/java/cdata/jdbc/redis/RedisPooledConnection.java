/*
 * Implements javax.sql.PooledConnection over one physical Connection. getConnection hands out a
 * single LogicalConnection, created on first use and reused until close. Listeners registered here
 * hear about close or error events through fireConnectionEvent. close shuts the logical
 * connection, then the physical one, and drops every listener. Statement event listeners are not
 * supported.
 */
package cdata.jdbc.redis;

import core.DriverCore;
import core.LogicalConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class RedisPooledConnection implements PooledConnection {
    /**
     * Null once close has run.
     */
    private Connection physicalConnection;
    /**
     * Created on the first getConnection and returned by every later call; LogicalConnection
     * receives this pooled connection along with the physical one.
     */
    private Connection logicalConnection;
    /**
     * Each access also synchronizes on the list itself, so iteration in fireConnectionEvent never
     * overlaps an add, remove or clear.
     */
    private final Vector<ConnectionEventListener> listeners = new Vector<ConnectionEventListener>();
    
    /**
     * Package-private, so only code in this package creates pooled connections.
     */
    RedisPooledConnection(Connection connection) throws SQLException {
        physicalConnection = connection;
        logicalConnection = null;
    }

    @Override
    public Connection getConnection() throws SQLException{
        // After close the physical connection is null, so this call first notifies listeners with
        // an error event, then throws.
        if(physicalConnection == null){
            fireConnectionEvent(2,new Exception("Invalid physical connection."));
            throw new SQLException("Invalid physical connection.");
        }
        if(logicalConnection == null){
            logicalConnection = new LogicalConnection(physicalConnection,this);
        }
        return logicalConnection;
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener){
        synchronized (listeners){
        listeners.add(listener); 
        }
    }

    @Override
    public void close() throws SQLException {
        // The logical connection is closed before the physical one while holding the instance
        // lock; listeners are cleared afterwards under their own lock, so events fired after close
        // returns reach nobody.
        synchronized (this){
        if(null != logicalConnection){
        logicalConnection.close();
        logicalConnection = null;
        }
        if(null != physicalConnection){
        physicalConnection.close();
        physicalConnection = null;
        }
        }
        synchronized (listeners){
        listeners.clear();
        }
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        synchronized (listeners){
        listeners.remove(listener);
        }

    }
    
    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // eventType: 1 = connection closed, 2 = connection error
    public void fireConnectionEvent(int eventType, Exception e){
        // Each listener gets its own ConnectionEvent carrying e converted by
        // DriverCore.toSQLException; null entries are skipped, and any type other than 1 or 2
        // produces no callback.
        synchronized (listeners){
            for(int i = 0;i < listeners.size(); i++){
                ConnectionEventListener listener = listeners.elementAt(i);
                if(listener != null){
                    ConnectionEvent event = new ConnectionEvent(this,DriverCore.toSQLException(e));
                    switch (eventType){
                        case 1:
                            listener.connectionClosed(event);
                            break;
                        case 2:
                            listener.connectionErrorOccurred(event);
                            break;
                        default:
                    }
                }
            }
        }
    }
}
