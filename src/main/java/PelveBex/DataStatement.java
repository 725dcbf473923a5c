package PelveBex;

public interface DataStatement {
    SqlCommand getCommand();

    /** Seconds; 0 or less means none. */
    int getQueryTimeout();

    void setQueryTimeout(int seconds);
}
