/*
 * A hook that is told of errors and asked whether one can be recovered from.
 */
package PelveBex;

public interface ErrorRecovery {
    void onError(Exception ex);

    boolean recover(Exception ex);
}
