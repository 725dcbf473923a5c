package PelveBex;

/**
 * Told of errors; tries to bring the connection back after one.
 */
public interface ErrorRecovery {
    void onError(Exception ex);

    /** True when the connection is usable again. */
    boolean recover(Exception ex);
}
