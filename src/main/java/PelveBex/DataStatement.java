package PelveBex;

/**
 * A prepared SQL command with its query timeout.
 */
public interface DataStatement {
    SqlCommand getCommand();

    /** Seconds; 0 or less means none. */
    int getQueryTimeout();

    void setQueryTimeout(int seconds);
}
