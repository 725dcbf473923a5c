/*
 * Carries one parsed SqlCommand and a query timeout in seconds, which stays 0 until
 * setQueryTimeout changes it.
 */
package PelveBex;

/** A prepared command; its timeout in seconds. */
public class RedisStatement implements DataStatement {
    private final SqlCommand command;
    private int queryTimeout;

    public RedisStatement(ConnectionProperties properties, SqlCommand command) {
        this.command = command;
    }

    public SqlCommand getCommand() {
        return command;
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }

    public void setQueryTimeout(int seconds) {
        queryTimeout = seconds;
    }
}
