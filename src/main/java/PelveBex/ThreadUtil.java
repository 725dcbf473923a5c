package PelveBex;

final class ThreadUtil {
    private ThreadUtil() {
    }

    /**
     * Keeps the interrupt visible to the thread's later work.
     */
    static void handleInterrupt(InterruptedException ex) {
        Thread.currentThread().interrupt();
    }
}
