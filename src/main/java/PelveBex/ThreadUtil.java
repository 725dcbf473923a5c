/*
 * Restores the current thread's interrupt flag after an InterruptedException has been caught.
 */
package PelveBex;

final class ThreadUtil {
    private ThreadUtil() {
    }

    static void handleInterrupt(InterruptedException ex) {
        Thread.currentThread().interrupt();
    }
}
