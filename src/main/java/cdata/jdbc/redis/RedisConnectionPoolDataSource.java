/*
 * Hands out pooled connections for one fixed JDBC URL. The no-argument form connects through a new
 * RedisDriver directly. The user-and-password form goes through DriverManager, so some registered
 * driver must accept the URL. The log writer and login timeout are not stored: the setters do
 * nothing and the getters return null and 0.
 */
package cdata.jdbc.redis;

import java.io.PrintWriter;
import java.sql.*;
import javax.sql.*;

public class RedisConnectionPoolDataSource implements ConnectionPoolDataSource {
    private final String url;

    public RedisConnectionPoolDataSource(String url) { this.url = url; }
    public PooledConnection getPooledConnection() throws SQLException { return new RedisPooledConnection(new RedisDriver().connect(url)); }
    public PooledConnection getPooledConnection(String user, String password) throws SQLException { return new RedisPooledConnection(DriverManager.getConnection(url, user, password)); }
    public PrintWriter getLogWriter() { return null; }
    public void setLogWriter(PrintWriter out) { }
    public void setLoginTimeout(int seconds) { }
    public int getLoginTimeout() { return 0; }
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
